/*
 * The app's view of a site scraper: start-screen data, paged lists, the full movie page, and
 * stream lists for a film or for one episode of a series.
 */
package by.renvitro.parser;

import java.util.List;

import kotlin.Pair;

/**
 * The site as the app sees it. Streams are (quality, url) pairs, lowest quality first.
 */
public interface Parser {
    InitialInfo getInitialInfo();

    /**
     * A category link, or a search when the link info says so; year null means all years.
     */
    List<MovieInfo> getList(LinkInfo info, int page, String year);

    MovieInfo getMovieInfo(String url, boolean compatibilityMode);

    /**
     * Streams of a film in one translation.
     */
    List<Pair<String, String>> getStreams(String movieId, String translationId);

    /**
     * Streams of one episode, chosen by translation, season and episode ids.
     */
    List<Pair<String, String>> getStreams(String movieId, String translationId, String seasonId, String episodeId);
}
