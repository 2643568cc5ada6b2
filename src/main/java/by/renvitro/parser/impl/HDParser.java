/*
 * Scrapes the site's HTML with jsoup into the parser model, one synchronous page fetch per call,
 * with nothing cached. getList and getMovieInfo record every movie they build in the
 * DataRepository. The stream methods later look up the page url there by movie id, so streams can
 * only be fetched for a movie that has already gone through one of those two. Banned links are
 * filtered only from list pages.
 */
package by.renvitro.parser.impl;

import by.renvitro.parser.BannedRepository;
import by.renvitro.parser.DataRepository;
import by.renvitro.parser.Episode;
import by.renvitro.parser.InitialInfo;
import by.renvitro.parser.LinkInfo;
import by.renvitro.parser.MovieInfo;
import by.renvitro.parser.Parser;
import by.renvitro.parser.Season;
import by.renvitro.parser.SeasonsInfo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Reads the site's pages with jsoup. Every link and image it returns is absolute, resolved
 * against the base url it was given. A page that can't be read throws UncheckedIOException.
 */
public class HDParser implements Parser {
    private final BannedRepository bannedRepository;
    private final DataRepository dataRepository;
    /**
     * Kept without a trailing slash, so paths starting with a slash can be appended directly.
     */
    private final String baseUrl;

    public HDParser(BannedRepository bannedRepository, DataRepository dataRepository, boolean compatibilityMode, String baseUrl) {
        this.bannedRepository = bannedRepository;
        this.dataRepository = dataRepository;
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    private static Document get(String url) {
        try {
            // Performs an HTTP GET and parses the response; IOException is wrapped so the Parser
            // methods need no throws clause.
            return Jsoup.connect(url).get();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The categories of the site's menu, each with its sub-categories, and the years of its year
     * filter, the first of which stands for all years.
     */
    @Override
    public InitialInfo getInitialInfo() {
        Document document = get(baseUrl + "/");
        List<LinkInfo> links = new ArrayList<>();
        // Each top-level menu item is one category, and the anchors in its nested list are its
        // sub-categories.
        for (Element category : document.select("#nav > li")) {
            List<LinkInfo> subLinks = new ArrayList<>();
            for (Element a : category.select("ul a")) {
                subLinks.add(new LinkInfo(a.absUrl("href"), a.text(), false, null));
            }
            // The first anchor in the item is the category's own link, since it precedes the
            // nested list; an item with no anchor makes this null and the next line throws.
            Element a = category.selectFirst("a");
            links.add(new LinkInfo(a.absUrl("href"), a.text(), false, subLinks));
        }
        // Option texts in page order, including the first all-years entry.
        return new InitialInfo(links, document.select("#year option").eachText());
    }

    /**
     * One page of a category, or of a search by name; an empty list past the last page. Banned
     * links are left out, and every movie listed goes to the data repository.
     */
    @Override
    public List<MovieInfo> getList(LinkInfo info, int page, String year) {
        String url;
        if (info.isSearch()) {
            try {
                // The query is form-encoded as UTF-8, so a space becomes a plus: "a b" is sent as
                // q=a+b.
                url = baseUrl + "/search/?q=" + URLEncoder.encode(info.getLink(), "UTF-8") + "&page=" + page;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } else {
            String link = info.getLink();
            // Absolute links are used as they are and relative ones get the base prefixed:
            // "/films/" on page 2 becomes baseUrl + "/films/?page=2".
            url = (link.startsWith("http") ? link : baseUrl + link) + "?page=" + page;
        }
        if (year != null) {
            // Appended with an ampersand because both branches already end in a query string.
            url += "&year=" + year;
        }
        List<MovieInfo> movies = new ArrayList<>();
        for (Element item : get(url).select(".item")) {
            Element title = item.selectFirst("a.title");
            String link = title.absUrl("href");
            // The ban check uses the absolute link, the same form that is stored in MovieInfo.
            if (bannedRepository.isBanned(link)) {
                continue;
            }
            MovieInfo movie = new MovieInfo(item.attr("data-id"), title.text(), link,
                    item.selectFirst("img").absUrl("src"), item.select(".info").text(), "1".equals(item.attr("data-series")));
            // Recorded even though the caller may discard the page, so its ids stay resolvable for
            // streams.
            dataRepository.addMovie(movie);
            movies.add(movie);
        }
        return movies;
    }

    /**
     * The movie's page: its description, and one SeasonsInfo per translation holding that
     * translation's seasons (none for a film).
     */
    @Override
    public MovieInfo getMovieInfo(String url, boolean compatibilityMode) {
        Document document = get(url);
        Element movie = document.selectFirst(".movie");
        List<SeasonsInfo> translations = new ArrayList<>();
        for (Element translation : document.select(".translations li")) {
            List<Season> seasons = new ArrayList<>();
            // A translation's seasons are the items of the seasons list whose data-translation
            // equals that translation's data-id; the id goes into the selector unquoted, so it
            // must be a plain token.
            for (Element season : document.select(".seasons[data-translation=" + translation.attr("data-id") + "] > li")) {
                List<Episode> episodes = new ArrayList<>();
                for (Element episode : season.select("a")) {
                    episodes.add(new Episode(episode.attr("data-id"), episode.text()));
                }
                seasons.add(new Season(season.attr("data-id"), season.attr("data-name"), episodes));
            }
            translations.add(new SeasonsInfo(translation.attr("data-id"), translation.text(), seasons));
        }
        // The name comes from the page heading, and the link is the url that was requested rather
        // than one read from the page.
        MovieInfo info = new MovieInfo(movie.attr("data-id"), movie.select("h1").text(), url,
                movie.selectFirst("img").absUrl("src"), movie.select(".info").text(), "1".equals(movie.attr("data-series")),
                movie.select(".description").text(), translations);
        // Recording the movie here makes its id resolvable for streams even when it was reached
        // without a list page.
        dataRepository.addMovie(info);
        return info;
    }

    @Override
    public List<Pair<String, String>> getStreams(String movieId, String translationId) {
        return streams(movieId, "?t=" + translationId);
    }

    @Override
    public List<Pair<String, String>> getStreams(String movieId, String translationId, String seasonId, String episodeId) {
        // Example: translation 5, season 1, episode 3 gives "?t=5&s=1&e=3".
        return streams(movieId, "?t=" + translationId + "&s=" + seasonId + "&e=" + episodeId);
    }

    /**
     * The player of the movie's page, found by id, lists the streams of the chosen translation
     * (and episode) as it gives them, lowest quality first.
     */
    private List<Pair<String, String>> streams(String movieId, String query) {
        List<Pair<String, String>> streams = new ArrayList<>();
        // The query is appended directly to the stored url, so that url must not already carry a
        // query string.
        for (Element a : get(dataRepository.getMovieUrl(movieId) + query).select("#streams a")) {
            // Each pair is the link's quality text and its absolute href, in page order.
            streams.add(new Pair<>(a.attr("data-quality"), a.absUrl("href")));
        }
        return streams;
    }
}
