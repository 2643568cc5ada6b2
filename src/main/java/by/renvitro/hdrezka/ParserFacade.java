/*
 * Holds one parser built at run time and forwards each query to it unchanged. init must come
 * first: it has ParserLoader write the dex jar named by jarUrl, builds the parser for baseUrl, and
 * only then sets initialized. Until then parser is null, so any other method fails with a
 * NullPointerException.
 */
package by.renvitro.hdrezka;

import android.content.Context;

import by.renvitro.parser.InitialInfo;
import by.renvitro.parser.LinkInfo;
import by.renvitro.parser.MovieInfo;
import by.renvitro.parser.Parser;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import kotlin.Pair;

public class ParserFacade {
    static boolean initialized = false;
    private static Parser parser;

    public static InitialInfo getInitialInfo() {
        return parser.getInitialInfo();
    }

    public static List<MovieInfo> getList(LinkInfo info, int page, String searchQuery) {
        return parser.getList(info, page, searchQuery);
    }

    /**
     * Always passes false as the parser's second getMovieInfo argument.
     */
    public static MovieInfo getMovieInfo(String url) {
        return parser.getMovieInfo(url, false);
    }

    public static List<Pair<String, String>> getStreams(String id, String translationId) {
        return parser.getStreams(id, translationId);
    }

    /**
     * Episode streams use the four-argument getStreams overload, while whole-title streams use the
     * two-argument one.
     */
    public static List<Pair<String, String>> getEpisodeStreams(String movieId, String translationId, String seasonId, String episodeId) {
        return parser.getStreams(movieId, translationId, seasonId, episodeId);
    }

    public static void init(Context context, String jarUrl, String baseUrl) throws IOException, ClassNotFoundException,
            IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        ParserLoader.writeDexJar(context, jarUrl);
        parser = ParserLoader.createParser(context, baseUrl, false);
        // This is set only after both steps succeed, so any exception thrown above leaves the flag
        // false.
        initialized = true;
    }
}
