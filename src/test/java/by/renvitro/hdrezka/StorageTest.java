/*
 * Covers what the app keeps on the device. History and favourites are opened and deleted from
 * their tabs, and history links follow a changed mirror. A favourites file that can't be parsed is
 * left as it is. The settings screen must hold every key, and a backup is exported and imported
 * through SettingsActivity. MovieStorage is called directly to seed and read the lists. The
 * screens are reached through MainActivity's tabs and the PreferenceFragment that SettingsActivity
 * shows.
 */
package by.renvitro.hdrezka;

import static by.renvitro.hdrezka.AppStart.prefs;
import static by.renvitro.hdrezka.AppStart.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import by.renvitro.hdrezki.R;
import by.renvitro.parser.MovieInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The movie all tests store. Its link begins with AppStart.SITE, so the mirror test can see
     * only that part replaced.
     */
    private final MovieInfo movie = new MovieInfo("1", "Тихая гавань", AppStart.SITE + "/films/drama/1.html", "", "", false);

    @Before
    public void site() {
        prefs().edit().putString("mirror", AppStart.SITE).commit();
    }

    /**
     * The same checks run for either list. It must hold one row. A click opens MovieActivity with
     * that row's movie in ExtraStore. A long click offers a menu whose item 0 deletes the row,
     * leaving the list empty.
     */
    private void checkOpensAndDeletes(MainActivity activity, int listId) {
        ListView list = activity.findViewById(listId);
        assertEquals(1, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(MovieActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(movie.getLink(), ((MovieInfo) ExtraStore.getExtra("EXTRA_MOVIE_INFO")).getLink());
        list.getChildAt(0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(0, list.getCount());
    }

    @Test
    public void historyAndFavouritesOpenAndDelete() {
        // The lists are seeded between two starts, and only the activity from the second start is
        // checked.
        start(true);
        MovieStorage.addToHistory(context, movie);
        MovieStorage.addFavorite(context, movie);
        MainActivity activity = start(true).get();
        checkOpensAndDeletes(activity, R.id.tab2);
        checkOpensAndDeletes(activity, R.id.tab3);
        assertTrue(MovieStorage.getHistory(context).isEmpty());
        assertTrue(MovieStorage.getFavorites(context).isEmpty());
    }

    @Test
    public void historyFollowsTheMirror() {
        start(true);
        MovieStorage.addToHistory(context, movie);
        // After the mirror changes and the app starts again, the saved link keeps its path and
        // only its base is replaced.
        prefs().edit().putString("mirror", "http://mirror.example").commit();
        start(true);
        assertEquals("http://mirror.example/films/drama/1.html", MovieStorage.getHistory(context).get(0).getMovie().getLink());
    }

    @Test
    public void corruptFavouritesAreNotOverwritten() throws Exception {
        Path favor = new File(context.getFilesDir(), "favor").toPath();
        // The file holds JSON cut off mid-object. addFavorite must leave those bytes untouched
        // rather than replace them with a list of one.
        Files.writeString(favor, "[{\"id\":\"1\"");
        MovieStorage.addFavorite(context, movie);
        assertEquals("[{\"id\":\"1\"", Files.readString(favor));
    }

    private static PreferenceFragment settings() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // SettingsActivity places its PreferenceFragment in android.R.id.content, where it is
        // looked up.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Export and import both run in this order: the preference's click listener, a permission
     * request, then a confirm dialog whose positive button is clicked.
     */
    private static void confirm(String key) {
        PreferenceFragment fragment = settings();
        Preference preference = fragment.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        Screens.grant(fragment.getActivity());
        Screens.click((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void settingsScreenHoldsEverySetting() {
        PreferenceFragment fragment = settings();
        for (String key : new String[]{"mirror", "server", "theme", "columns", "liveSearch", "maxResolution", "alwaysChooseDialog"}) {
            assertNotNull(key, fragment.findPreference(key));
        }
    }

    @Test
    public void backupExportedThenImportedBringsBackFavouritesAndHistory() {
        start(true);
        MovieStorage.addToHistory(context, movie);
        MovieStorage.addFavorite(context, movie);
        // Export saves both lists. Removing them and then importing must bring back the title in
        // history and the link in favourites.
        confirm("export");
        MovieStorage.removeFromHistory(context, movie);
        MovieStorage.removeFavorite(context, movie);
        confirm("import");
        assertEquals("Тихая гавань", MovieStorage.getHistory(context).get(0).toString());
        assertEquals(movie.getLink(), MovieStorage.getFavorites(context).get(0).getMovie().getLink());
    }

    @Test
    public void importWithoutBackupShowsTheError() {
        confirm("import");
        // With nothing exported, the import toast mentions hdrezka_backup.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("hdrezka_backup"));
    }
}
