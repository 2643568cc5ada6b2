/*
 * Keeps favorites and watch history as JSON arrays in the app-private files "favor" and "history",
 * plus a plain-text "db" file of id:link lines that the loaded parser uses to look up movie pages.
 * Every change reads the whole array, drops the entry with the same movie id, optionally appends a
 * fresh one and rewrites the file, so each id appears at most once and the newest entry is last.
 * Links are stored with the current base address swapped for a placeholder, which is swapped back
 * on reading.
 */
package by.renvitro.hdrezka;

import android.content.Context;
import android.os.Environment;

import by.renvitro.parser.Episode;
import by.renvitro.parser.MovieInfo;
import by.renvitro.parser.Season;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovieStorage {

    /**
     * Moves the movie to the end of the favorites, replacing any older entry with the same id;
     * favorites carry no season or episode data. Read, parse and write failures are logged and
     * swallowed, so callers get no signal.
     */
    public static void addFavorite(Context context, MovieInfo movie) {
        try {
            JSONArray js = readJsonArray(context, "favor");
            int pos = -1;
            for (int i = 0; i < js.length(); i++) {
                if (js.getJSONObject(i).getString("id").equals(movie.getId())) {
                    pos = i;
                    break;
                }
            }
            // Copies every element except index pos into a new array; only the first match is
            // dropped, which is enough because every write keeps ids unique.
            if (pos > -1) {
                JSONArray array = new JSONArray();
                for (int i = 0, s = js.length(); i < s; i++) {
                    if (i != pos) {
                        array.put(js.get(i));
                    }
                }
                js = array;
            }
            js.put(toJson(movie, null, null, null));
            // MODE_PRIVATE truncates the file, so the whole array is written back each time.
            FileOutputStream out = context.openFileOutput("favor", Context.MODE_PRIVATE);
            PrintWriter writer = new PrintWriter(out);
            writer.print(js.toString());
            writer.close();
            out.close();
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    /**
     * Appends an id:link line to "db" only when no line for this id exists yet, so an existing
     * link is never replaced. The raw link is stored, without the placeholder swap used for
     * favorites and history.
     */
    static void saveMovieUrl(Context context, MovieInfo movie) throws FileNotFoundException {
        if (findMovieUrl(context, movie.getId()) == null) {
            PrintWriter pw = new PrintWriter(context.openFileOutput("db", Context.MODE_APPEND));
            pw.println(movie.getId() + ":" + movie.getLink());
            pw.close();
        }
    }

    public static void addToHistory(Context context, MovieInfo movie) {
        saveHistory(context, movie, null, null, null);
    }

    /**
     * Same read, drop-by-id, append and rewrite cycle as addFavorite, on the "history" file.
     * Season and episode are stored only when both are non-null, so a later call without them
     * erases the saved position for that movie.
     */
    public static void saveHistory(Context context, MovieInfo movie, Season season, Episode episode, String translationName) {
        try {
            JSONArray js = readJsonArray(context, "history");
            int pos = -1;
            for (int i = 0; i < js.length(); i++) {
                if (js.getJSONObject(i).getString("id").equals(movie.getId())) {
                    pos = i;
                    break;
                }
            }
            if (pos > -1) {
                JSONArray array = new JSONArray();
                for (int i = 0, s = js.length(); i < s; i++) {
                    if (i != pos) {
                        array.put(js.get(i));
                    }
                }
                js = array;
            }
            js.put(toJson(movie, season, episode, translationName));
            FileOutputStream out = context.openFileOutput("history", Context.MODE_PRIVATE);
            PrintWriter writer = new PrintWriter(out);
            writer.print(js.toString());
            writer.close();
            out.close();
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    /**
     * Writes an object holding the "favorites" and "history" arrays to a fixed file name in the
     * external storage root, replacing any earlier backup. A local file that doesn't parse throws
     * JSONException before anything is written.
     */
    public static void exportBackup(Context context) throws FileNotFoundException, IllegalAccessException, JSONException {
        JSONObject object = new JSONObject();
        object.put("favorites", readJsonArray(context, "favor"));
        object.put("history", readJsonArray(context, "history"));
        File dir = Environment.getExternalStorageDirectory();
        if (!dir.exists()) {
            throw new IllegalAccessException("Не могу найти карту памяти :\'(");
        }
        File file = new File(dir, "hdrezka_backup");
        PrintWriter writer = new PrintWriter(new FileOutputStream(file));
        writer.print(object.toString());
        writer.close();
    }

    /**
     * Season and episode are stored by both id and name so HistoryEntry.toString can prefer names
     * and fall back to ids.
     */
    private static JSONObject toJson(MovieInfo movie, Season season, Episode episode, String translationName) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("id", movie.getId());
        obj.put("name", movie.getName());
        // The placeholder lets stored links follow a later change of AppSettings.baseUrl: with
        // base B, B/film/1 is stored as SERVER_URL/film/1 and fromJson turns it back into the base
        // current at read time.
        obj.put("link", movie.getLink().replace(AppSettings.baseUrl, "SERVER_URL"));
        obj.put("img", movie.getImg());
        obj.put("info", movie.getInfo());
        if (season != null && episode != null) {
            obj.put("season", season.getId());
            obj.put("episode", episode.getId());
            obj.put("seasonName", season.getName());
            obj.put("episodeName", episode.getName());
            obj.put("translation", translationName);
        }
        return obj;
    }

    /**
     * Returns favorites in file order, oldest first. If the file doesn't parse the list is empty;
     * if one entry lacks a required field, the entries before it are returned and the rest are
     * dropped.
     */
    public static ArrayList<HistoryEntry> getFavorites(Context context) {
        ArrayList<HistoryEntry> arrayList = new ArrayList<>();
        try {
            JSONArray js = readJsonArray(context, "favor");
            for (int i = 0; i < js.length(); i++) {
                arrayList.add(fromJson(js.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Logger.log(e);
        }
        return arrayList;
    }

    /**
     * Returns the link from the first line whose id matches, or null when the file is missing or
     * has no such id; blank lines are skipped.
     */
    static String findMovieUrl(Context context, String id) throws FileNotFoundException {

        String url = null;
        if (context.getFileStreamPath("db").exists()) {
            Scanner scanner = new Scanner(context.openFileInput("db"));
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine().trim();
                if (line.isEmpty())
                    continue;
                // The limit of 2 splits only at the first colon, so a link containing colons stays
                // whole: "42:a:b" gives id "42" and link "a:b".
                String[] parts = line.split(":", 2);
                if (parts[0].equals(id)) {
                    url = parts[1];
                    break;
                }
            }
            scanner.close();
        }
        return url;
    }

    public static ArrayList<HistoryEntry> getHistory(Context context) {
        ArrayList<HistoryEntry> arrayList = new ArrayList<>();
        try {
            JSONArray js = readJsonArray(context, "history");
            for (int i = 0; i < js.length(); i++) {
                arrayList.add(fromJson(js.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Logger.log(e);
        }
        return arrayList;
    }

    /**
     * A missing or empty file reads as empty; one that doesn't parse throws, so that no write
     * replaces it.
     */
    private static JSONArray readJsonArray(Context context, String file) throws JSONException {
        JSONArray array = new JSONArray();
        try {
            InputStream in = context.openFileInput(file);
            Scanner scanner = new Scanner(in);
            StringBuilder builder = new StringBuilder();
            while (scanner.hasNextLine()) {
                builder.append(scanner.nextLine());
            }
            scanner.close();
            in.close();
            if (builder.length() > 0) {
                array = new JSONArray(builder.toString());
            }
        } catch (IOException e) {
            Logger.log(e);
        }
        return array;
    }


    /**
     * Inverse of toJson. Optional fields fall back to null, so entries saved without season data
     * keep null fields; a missing id, name, link, img or info throws JSONException.
     */
    private static HistoryEntry fromJson(JSONObject obj) throws JSONException {
        HistoryEntry entry = new HistoryEntry();
        entry.seasonId = obj.optString("season", null);
        entry.episodeId = obj.optString("episode", null);
        entry.setSeasonName(obj.optString("seasonName", null));
        entry.setEpisodeName(obj.optString("episodeName", null));
        entry.translation = obj.optString("translation", null);
        // Besides the placeholder, links that still start with the hard-coded host are rewritten
        // to the current base too.
        entry.movie = new MovieInfo(obj.getString("id"), obj.getString("name"), obj.getString("link").replace("SERVER_URL", AppSettings.baseUrl).replace("http://hdrezka.me", AppSettings.baseUrl), obj.getString("img"), obj.getString("info"), false);
        return entry;
    }

    /**
     * Drops the favorite with this movie's id, if any, and rewrites the file even when nothing
     * matched; errors are logged and swallowed.
     */
    public static void removeFavorite(Context context, MovieInfo movie) {
        try {
            JSONArray js = readJsonArray(context, "favor");
            int pos = -1;
            for (int i = 0; i < js.length(); i++) {
                if (js.getJSONObject(i).getString("id").equals(movie.getId())) {
                    pos = i;
                    break;
                }
            }
            if (pos > -1) {
                JSONArray array = new JSONArray();
                for (int i = 0, s = js.length(); i < s; i++) {
                    if (i != pos) {
                        array.put(js.get(i));
                    }
                }
                js = array;
            }
            FileOutputStream out = context.openFileOutput("favor", Context.MODE_PRIVATE);
            PrintWriter writer = new PrintWriter(out);
            writer.print(js.toString());
            writer.close();
            out.close();
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    /**
     * History counterpart of removeFavorite, with the same drop-by-id and unconditional rewrite.
     */
    public static void removeFromHistory(Context context, MovieInfo movie) {
        try {
            JSONArray js = readJsonArray(context, "history");
            int pos = -1;
            for (int i = 0; i < js.length(); i++) {
                if (js.getJSONObject(i).getString("id").equals(movie.getId())) {
                    pos = i;
                    break;
                }
            }
            if (pos > -1) {
                JSONArray array = new JSONArray();
                for (int i = 0, s = js.length(); i < s; i++) {
                    if (i != pos) {
                        array.put(js.get(i));
                    }
                }
                js = array;
            }
            FileOutputStream out = context.openFileOutput("history", Context.MODE_PRIVATE);
            PrintWriter writer = new PrintWriter(out);
            writer.print(js.toString());
            writer.close();
            out.close();
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    /**
     * Replaces both local arrays with those from the file exportBackup writes, discarding current
     * favorites and history rather than merging; that file has no line breaks, so joining lines
     * loses nothing.
     */
    public static void importBackup(Context context) throws FileNotFoundException, IllegalAccessException, JSONException {
        File dir = Environment.getExternalStorageDirectory();
        if (!dir.exists()) {
            throw new IllegalAccessException("Не могу найти карту памяти :\'(");
        }
        File file = new File(dir, "hdrezka_backup");
        Scanner scanner = new Scanner(new FileInputStream(file));
        StringBuilder builder = new StringBuilder();
        while (scanner.hasNextLine()) {
            builder.append(scanner.nextLine());
        }
        scanner.close();
        JSONObject obj = new JSONObject(builder.toString());
        // Parsing finishes before either local file is opened, so a malformed backup leaves local
        // data untouched.
        PrintWriter pw = new PrintWriter(context.openFileOutput("favor", Context.MODE_PRIVATE));
        pw.print(obj.getJSONArray("favorites"));
        pw.close();
        pw = new PrintWriter(context.openFileOutput("history", Context.MODE_PRIVATE));
        pw.print(obj.getJSONArray("history"));
        pw.close();
    }

    /**
     * One record as rebuilt by fromJson, which fills the private fields directly; season, episode
     * and translation are null for entries saved without them.
     */
    public static class HistoryEntry {
        private MovieInfo movie;
        private String seasonId;
        private String episodeId;
        private String seasonName;
        private String episodeName;
        private String translation;

        public String getEpisodeId() {
            return episodeId;
        }

        public MovieInfo getMovie() {
            return movie;
        }

        public String getSeasonId() {
            return seasonId;
        }

        public String getTranslation() {
            return translation;
        }

        public void setEpisodeName(String episodeName) {
            this.episodeName = episodeName;
        }

        public void setSeasonName(String seasonName) {
            this.seasonName = seasonName;
        }

        /**
         * Uses names when both are present, else ids when both are present, else just the movie
         * name; name X with season S1 and episode E2 gives "X S1-E2".
         */
        @Override
        public String toString() {
            if (episodeName != null && seasonName != null) {
                return movie.getName() + " " + seasonName + "-" + episodeName;
            } else if (episodeId != null && seasonId != null) {
                return movie.getName() + " " + seasonId + "-" + episodeId;
            } else {
                return movie.getName();
            }
        }
    }


}
