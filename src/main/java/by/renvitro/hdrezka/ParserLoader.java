/*
 * Builds the parser by loading a class from a dex jar kept in the cache directory and handing it
 * two callback objects: one that bans nothing and one that stores and looks up movie links through
 * the "db" file of MovieStorage. writeDexJar must have written dx.jar before createParser runs,
 * since the class loader reads that file.
 */
package by.renvitro.hdrezka;

import android.content.Context;
import android.os.Build;

import by.renvitro.parser.BannedRepository;
import by.renvitro.parser.DataRepository;
import by.renvitro.parser.MovieInfo;
import by.renvitro.parser.Parser;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ParserLoader {

    // Loads the parser implementation from the dex jar stored in the cache directory.
    static Parser createParser(final Context context, String url, boolean compatibilityMode) throws
            ClassNotFoundException,
            IllegalAccessException,
            InstantiationException,
            NoSuchMethodException,
            InvocationTargetException {
        // Optimized dex output goes to the code cache directory from API 21 on, and to a private
        // "outdex" directory before that.
        String dexOutputDir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getCodeCacheDir().getAbsolutePath() : context.getDir("outdex", Context.MODE_PRIVATE).getAbsolutePath();
        ClassLoader loader = new DexClassLoader(getDexPath(context),
                dexOutputDir, null, context.getClassLoader());
        Class<?> cls = loader.loadClass("by.renvitro.parser.impl.HDParser");
        // The loaded class must declare a constructor taking exactly these four types, or
        // reflection throws NoSuchMethodException.
        Constructor<?> constructor = cls.getDeclaredConstructor(BannedRepository.class, DataRepository.class, boolean.class, String.class);
        Parser parser = (Parser) constructor.newInstance(new BannedRepository() {
            @Override
            public void addBan(String link, String reason) {

            }

            @Override
            public boolean isBanned(String link) {
                return false;
            }
        }, new DataRepository() {
            @Override
            public void addMovie(MovieInfo movie) {
                // Checked failures from the append are rethrown unchecked, because the interface
                // method declares none.
                try {
                    MovieStorage.saveMovieUrl(context, movie);
                } catch (Throwable t) {
                    throw new RuntimeException(t);
                }
            }

            @Override
            public String getMovieUrl(String id) {
                // A failed lookup yields an empty string, while an id that is simply absent yields
                // null.
                try {
                    return MovieStorage.findMovieUrl(context, id);
                } catch (Throwable t) {
                    return "";
                }
            }
        }, compatibilityMode, url);
        return parser;
    }

    private static String getDexPath(Context context) {
        return new File(context.getCacheDir(), "dx.jar").getAbsolutePath();
    }

    /**
     * Overwrites dx.jar with the bytes PayloadDecoder returns for the given string; the stream is
     * closed even when the write fails.
     */
    static void writeDexJar(Context ctx, String jarUrl) throws IOException {
        byte[] data = PayloadDecoder.decode(jarUrl);
        OutputStream fos = new FileOutputStream(new File(ctx.getCacheDir(), "dx.jar"));
        try {
            fos.write(data);
        } finally {
            fos.close();
        }
    }

}
