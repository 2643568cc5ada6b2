/*
 * Shows one of three fixed short error toasts of increasing detail; like any Toast, these must be
 * called on a thread with a Looper, normally the main thread.
 */
package by.renvitro.hdrezka;

import android.content.Context;
import android.widget.Toast;

public class Toaster {

    public static void showGenericError(Context ctx) {
        Toast.makeText(ctx, "Что-то не так \uD83D\uDE25", Toast.LENGTH_SHORT).show();
    }

    public static void showBrokenError(Context ctx) {
        Toast.makeText(ctx, "Что-то поломалось \uD83D\uDE25", Toast.LENGTH_SHORT).show();
    }

    public static void showBlockedError(Context ctx) {
        Toast.makeText(ctx, "Что-то поломалось или ресурс заблокирован \uD83D\uDE25", Toast.LENGTH_SHORT).show();
    }
}
