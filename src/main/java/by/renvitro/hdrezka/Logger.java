/*
 * Forwards messages to the Crashlytics log. logWithTag joins tag and message with a colon, and
 * String.valueOf lets any object, even null, be logged.
 */
package by.renvitro.hdrezka;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Logger {
    public static void logWithTag(String tag, String message) {
        log(tag + ":" + message);
    }

    public static void log(Object message) {
        FirebaseCrashlytics.getInstance().log(String.valueOf(message));
    }

}
