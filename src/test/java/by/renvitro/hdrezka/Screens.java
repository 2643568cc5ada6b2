/*
 * Helpers the activity tests share to act as the user or the system. They find a movie through the
 * TV search panel, press a button by its text, answer a permission request, click dialog buttons,
 * follow a started activity and read the latest download. Each action ends with AppStart.settle
 * before returning, and the tests assert straight after these calls.
 */
package by.renvitro.hdrezka;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import by.renvitro.hdrezki.R;

import java.util.ArrayList;

import org.robolectric.Robolectric;

import org.robolectric.RuntimeEnvironment;

/**
 * What the tests do as the user or the system would.
 */
class Screens {

    /**
     * Answers the activity's pending permission request as a user who allows it.
     */
    static void grant(Activity activity) {
        // Robolectric records the permission request as an activity started for result. The names
        // it carries are sent back in the result together with PERMISSION_GRANTED.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
        AppStart.settle();
    }

    /**
     * Presses a button of the dialog; its listener runs from the main looper.
     */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        AppStart.settle();
    }

    /**
     * The DownloadManager's last download, its columns readable.
     */
    static Cursor download() {
        DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // The unfiltered query returns every download. The loop then walks to the last row, taken
        // as the latest. For 3 rows, moveToFirst lands on row 0 and the loop moves twice to row 2.
        // With one row the loop doesn't run. With none there is no row to read.
        Cursor cursor = downloads.query(new DownloadManager.Query());
        cursor.moveToFirst();
        for (int i = 1; i < cursor.getCount(); i++) {
            cursor.moveToNext();
        }
        return cursor;
    }

    /**
     * Presses the button of the screen that shows that text.
     */
    static void press(Activity activity, String text) {
        ArrayList<View> buttons = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view in the window whose text contains the string,
        // ignoring case. The first match is clicked, so the text must pick out the wanted button.
        // No match makes get(0) throw IndexOutOfBoundsException.
        activity.getWindow().getDecorView().findViewsWithText(buttons, text, View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        AppStart.settle();
    }

    /**
     * Finds the movie with the TV panel's live search and opens it from the grid.
     */
    static MovieActivity openMovie(String name) {
        // start(false) gives the TV layout, whose search field sits in its panel.
        MainActivity main = AppStart.start(false).get();
        main.<EditText>findViewById(R.id.search).setText(name);
        AppStart.settle();
        GridView grid = main.findViewById(R.id.gridView);
        // Position 0 is the first result, so the name must find the wanted title first.
        // MainActivity only records the intent it started, and the screen is built from that
        // intent by hand.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        MovieActivity movie = Robolectric.buildActivity(MovieActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AppStart.settle();
        return movie;
    }

    /**
     * The screen that the activity started last.
     */
    static <T extends Activity> T next(Activity activity, Class<T> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Robolectric doesn't launch started activities. The intent is checked against the class
        // asked for, then built into that screen and set up.
        T next = Robolectric.buildActivity(type, intent).setup().get();
        AppStart.settle();
        return next;
    }
}
