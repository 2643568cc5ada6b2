/*
 * Checks what MainActivity sets up at start. Passing true to AppStart.start gives the phone layout
 * and false gives the TV layout. The phone has three tabs and a menu with search and settings. The
 * TV has a panel and no menu. Settings fix the base address in AppSettings.baseUrl, the theme and
 * the grid's column count when the activity starts. A what's-new dialog is shown once after the
 * saved version changes. Each test reads back the views, dialogs and fields that start leaves
 * behind.
 */
package by.renvitro.hdrezka;

import static by.renvitro.hdrezka.AppStart.menu;
import static by.renvitro.hdrezka.AppStart.prefs;
import static by.renvitro.hdrezka.AppStart.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.TabHost;

import by.renvitro.hdrezki.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void site() {
        prefs().edit().putString("mirror", AppStart.SITE).commit();
    }

    @Test
    public void phoneShowsTabsAndActionBar() {
        MainActivity activity = start(true).get();
        TabHost tabHost = activity.findViewById(android.R.id.tabhost);
        String[] titles = {"Каталог", "История", "Избранное"};
        for (int i = 0; i < 3; i++) {
            // Tab tags run from tag1 to tag3. Loop index i checks tag i+1 against titles[i], so i
            // = 0 expects Каталог on tag1.
            assertEquals(titles[i], shadowOf(shadowOf(tabHost).getSpecByTag("tag" + (i + 1))).getIndicatorLabel());
        }
        // On the phone the panel is gone and search lives in the menu as a SearchView.
        assertEquals(View.GONE, activity.findViewById(R.id.noBarPanel).getVisibility());
        assertTrue(menu(activity).findItem(R.id.search).getActionView() instanceof SearchView);
        menu(activity).performIdentifierAction(R.id.setting, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tvKeepsThePanel() {
        MainActivity activity = start(false).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noBarPanel).getVisibility());
        // The TV start adds no menu items. Child 2 of the panel opens settings instead.
        assertEquals(0, menu(activity).size());
        ((ViewGroup) activity.findViewById(R.id.noBarPanel)).getChildAt(2).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsTakeEffectAtStart() {
        // With the mirror empty, the server preference decides the base address, and theme 2 gives
        // Holo_Large.
        prefs().edit().putString("mirror", "").putString("server", "hdrezka.ag").putString("theme", "2").commit();
        MainActivity activity = start(true).get();
        assertEquals("https://rezka.ag", AppSettings.baseUrl);
        // that site can't be reached from here
        assertEquals("Что-то поломалось или ресурс заблокирован \uD83D\uDE25", ShadowToast.getTextOfLatestToast());
        assertEquals(R.style.Holo_Large, (int) shadowOf(activity).callGetThemeResId());
        // In portrait with no columns preference the grid has 2 columns. Landscape with columns 4
        // gives 4.
        assertEquals(2, ((GridView) activity.findViewById(R.id.gridView)).getNumColumns());

        // The qualifier holds for the rest of this test, so the second and third starts run in
        // landscape.
        RuntimeEnvironment.setQualifiers("+land");
        prefs().edit().putString("server", "hdrezka.club").putString("theme", "1").putString("columns", "4").commit();
        activity = start(true).get();
        assertEquals("https://hdrezka.club", AppSettings.baseUrl);
        assertEquals(R.style.Holo_Default, (int) shadowOf(activity).callGetThemeResId());
        assertEquals(4, ((GridView) activity.findViewById(R.id.gridView)).getNumColumns());

        // A mirror given as host and port without a scheme overrides the server and yields
        // AppStart.SITE. Removing theme falls back to Theme_Holo_Light.
        prefs().edit().putString("mirror", "127.0.0.1:8585").remove("theme").commit();
        activity = start(true).get();
        assertEquals(AppStart.SITE, AppSettings.baseUrl);
        assertEquals(android.R.style.Theme_Holo_Light, (int) shadowOf(activity).callGetThemeResId());
    }

    @Test
    public void whatsNewListsTheChangesSinceTheSavedVersion() {
        Context context = RuntimeEnvironment.getApplication();
        // A saved version_code of 28 makes start show what changed since then. The message joins
        // changes[2] and changes[3], each followed by a newline.
        context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putInt("version_code", 28).commit();
        start(true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String[] changes = context.getResources().getStringArray(R.array.changes);
        assertEquals("Что нового:", shadowOf(dialog).getTitle());
        assertEquals(changes[2] + "\n" + changes[3] + "\n", shadowOf(dialog).getMessage());
        // A second start adds no dialog, so the shown list stays at one: the first start must have
        // stored the current version.
        start(true);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
