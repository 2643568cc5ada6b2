/*
 * Reads and writes app settings kept in two stores. The default shared preferences hold user
 * choices: mirror or server, theme, maximum resolution and the choose-dialog flag. A private
 * "config" preferences file holds the saved URL and the saved and ignored version codes.
 * checkVersionChanged compares the installed version code with the stored one and stores the
 * installed code every time, so each call changes what the next call sees.
 */
package by.renvitro.hdrezka;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import by.renvitro.hdrezki.R;

public class AppSettings {
    static String baseUrl = "https://rezka.ag/";

    /**
     * Returns the installed package's version code, or 0 when the package manager cannot find this
     * package.
     */
    private static int readVersionCode(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static int getIgnoredVersionCode(Context context) {
        return context.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE).getInt("version_code_ignore", 0);
    }

    /**
     * A non-empty "mirror" value wins. A null or empty one falls back to "server", which defaults
     * to the built-in host.
     */
    public static String getMirror(Context context) {
        String mirror = PreferenceManager.getDefaultSharedPreferences(context).getString("mirror", null);
        if (!TextUtils.isEmpty(mirror)) {
            return mirror;
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getString("server", "rezka.ag");
    }

    /**
     * Maps the stored "theme" string to a style. "1" and "2" pick the app's own styles, while "0"
     * or any other value gives the platform's light Holo theme.
     */
    public static int getThemeStyle(Context context) {
        String themeString = PreferenceManager.getDefaultSharedPreferences(context).getString("theme", "0");
        switch (themeString) {
            case "1": return R.style.Holo_Default;
            case "2": return R.style.Holo_Large;
        }
        return android.R.style.Theme_Holo_Light;
    }

    public static String getSavedUrl(Context context) {
        return context.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE).getString("url", "http://4pda.ru/forum/index.php?showtopic=730699");
    }

    public static int getSavedVersionCode(Context context) {
        return context.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE).getInt("version_code", 0);
    }

    public static boolean isMaxResolution(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("maxResolution", false);
    }

    /**
     * The current code is saved before deciding. With a stored code, any difference counts, so
     * saved 5 and installed 6 returns true, and the next call sees 6 and 6 and returns false. With
     * no stored code (0), the result is true only when the saved URL no longer ends with the
     * default URL's suffix.
     */
    public static boolean checkVersionChanged(Context context) {
        int savedCode = getSavedVersionCode(context);
        int versionCode = readVersionCode(context);
        saveVersionCode(context, versionCode);
        if ((savedCode != 0 && versionCode != savedCode) ||
                (savedCode == 0 && !getSavedUrl(context).endsWith("730699"))) {
            return true;
        }
        return false;
    }

    public static boolean isAlwaysChooseDialog(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("alwaysChooseDialog", true);
    }

    public static void setIgnoredVersionCode(Context context, int versionCode) {
        context.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putInt("version_code_ignore", versionCode).apply();
    }

    public static void setSavedUrl(Context context, String url) {
        context.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("url", url).apply();
    }

    private static void saveVersionCode(Context c, int versionCode) {
        c.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putInt("version_code", versionCode).apply();
    }
}
