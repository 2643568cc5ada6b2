/*
 * Records movies as they are parsed and maps a movie id back to its page url for stream lookups.
 */
package by.renvitro.parser;

public interface DataRepository {
    void addMovie(MovieInfo movie);

    String getMovieUrl(String id);
}
