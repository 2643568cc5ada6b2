/*
 * Runs the app under Robolectric from a plain main method. It points the mirror preference at
 * SITE, starts MainActivity, waits for the background loads, and prints the tabs, panel, menu,
 * spinners, grid, and any dialog or toast. CatalogueTest shares the static helpers start, settle,
 * items, menu and prefs, and relies on start returning only after the work begun during setup has
 * finished.
 */
package by.renvitro.hdrezka;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TabHost;

import by.renvitro.hdrezki.R;
import by.renvitro.parser.MovieInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start, not a test: the app under Robolectric, its host here, started as Android
 * starts it (MainActivity through create, start, resume and visible), with the stand-ins of
 * stubs/run serving. Its background work is let finish, then it prints what the screen shows.
 * The argument "tv" starts it on a device without a touchscreen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /** The site stand-in, which the app reaches through its mirror setting. */
    static final String SITE = "http://127.0.0.1:8585";

    public static void main(String[] args) {
        // JUnitCore creates the class itself and passes no arguments, so the mode reaches the test
        // through a system property; it defaults to phone.
        System.setProperty("start.mode", args.length > 0 ? args[0] : "phone");
        Result result = new JUnitCore().run(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit code is 0 only when the single test passed; failures are printed with their
        // traces first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        // TV mode means the device reports no touchscreen.
        boolean tv = "tv".equals(System.getProperty("start.mode"));
        // commit writes synchronously, so the mirror is set before the activity reads its
        // settings.
        prefs().edit().putString("mirror", SITE).commit();
        MainActivity activity = start(!tv).get();
        System.out.println("Режим: " + (tv ? "ТВ" : "телефон") + ", сайт " + AppSettings.baseUrl);
        // Robolectric's TabHost keeps the tabs as specs, without indicator views.
        ShadowTabHost tabHost = shadowOf(activity.<TabHost>findViewById(android.R.id.tabhost));
        List<String> titles = new ArrayList<>();
        // Each label is read from the tab spec stored under its tag.
        for (String tag : new String[]{"tag1", "tag2", "tag3"}) {
            titles.add(shadowOf(tabHost.getSpecByTag(tag)).getIndicatorLabel());
        }
        System.out.println("Вкладки: " + titles);
        if (activity.findViewById(R.id.noBarPanel).getVisibility() == View.VISIBLE) {
            System.out.println("Панель: поле поиска, кнопки «Найти» и «Настройки»");
        }
        Menu menu = menu(activity);
        // A menu may exist without visible items; only a visible one is printed.
        if (menu != null && menu.hasVisibleItems()) {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < menu.size(); i++) {
                items.add(menu.getItem(i).getTitle().toString());
            }
            System.out.println("Меню: " + items);
        }
        System.out.println("Категории: " + items(activity, R.id.categories));
        if (activity.findViewById(R.id.subCategories).getVisibility() == View.VISIBLE) {
            System.out.println("Подкатегории: " + items(activity, R.id.subCategories));
        }
        System.out.println("Годы: " + items(activity, R.id.year));
        System.out.println("Сетка: " + items(activity, R.id.gridView));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be closed, so it is printed only while it is showing.
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("Диалог: " + shadowOf((AlertDialog) dialog).getTitle() + " " + shadowOf((AlertDialog) dialog).getMessage());
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Сообщение: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * What a spinner or a list offers; movies by name.
     */
    static List<String> items(Activity activity, int id) {
        List<String> items = new ArrayList<>();
        // A view with no adapter yields an empty list, since the loop condition checks for null
        // first.
        Adapter adapter = activity.<AdapterView<?>>findViewById(id).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Movies are listed by name and anything else through String.valueOf, so a null item
            // prints as "null".
            items.add(item instanceof MovieInfo ? ((MovieInfo) item).getName() : String.valueOf(item));
        }
        return items;
    }

    /**
     * The action bar's menu, or null without one.
     */
    static Menu menu(Activity activity) {
        ActionMenuView view = find(activity.getWindow().getDecorView(), ActionMenuView.class);
        return view == null ? null : view.getMenu();
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, root first: returns the first view of the type in pre-order, or null.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // A view that is not a ViewGroup ends the loop at once, as a leaf.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static SharedPreferences prefs() {
        // The default SharedPreferences of the Robolectric application.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * MainActivity on a device with or without a touchscreen, its background work finished.
     */
    static ActivityController<MainActivity> start(boolean touchscreen) {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Sets whether the device reports a touchscreen feature, which is what separates the phone
        // and TV starts.
        packageManager.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, touchscreen);
        // An installed package is signed.
        packageManager.getInternalMutablePackageInfo("by.renvitro.hdrezki").signatures = new Signature[]{new Signature("00")};
        // On a device the first frame (and the spinners' first selection) comes before any answer
        // from the network: the background work started meanwhile runs once the screen is shown.
        List<Runnable> started = new ArrayList<>();
        // During setup each AsyncTask's work is only collected, not run.
        ShadowPausedAsyncTask.overrideExecutor(started::add);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The override is cleared right after setup, so only tasks begun during setup are held
        // back.
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable work : started) {
            // The held work goes to the real pool in the order it was started.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(work);
        }
        settle();
        return controller;
    }

    /**
     * Runs the main looper, its clock kept with real time (so frames and layouts happen), until
     * the AsyncTasks' pool and the looper both stay idle.
     */
    static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Each round advances the looper clock by 10 ms and sleeps 10 ms of real time. The loop
        // stops after three quiet rounds in a row, or after 3000 rounds. Example: busy, quiet,
        // quiet, busy, quiet, quiet, quiet stops at the seventh round, because the busy round
        // reset the count.
        for (int quiet = 0, i = 0; quiet < 3 && i < 3000; i++) {
            looper.idleFor(Duration.ofMillis(10));
            // Busy means a pool thread is working, a task is queued, or the main looper has
            // pending messages.
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !looper.isIdle();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Interruption is rethrown unchecked, so callers need no throws clause.
                throw new RuntimeException(e);
            }
        }
    }
}
