/*
 * Drives MovieActivity from the user's side and checks what each action leaves behind: the intents
 * it starts, the dialogs, the toasts and the lists kept by MovieStorage. Screens.openMovie reaches
 * each screen by searching the title from MainActivity and building MovieActivity from the intent
 * MainActivity started. Buttons are then pressed by their visible text. The tests cover a film, a
 * series, a download and two failures. Expected video paths follow the form StandIns.moviePage
 * builds: movie id, translation id, then quality and .mp4.
 */
package by.renvitro.hdrezka;

import static by.renvitro.hdrezka.AppStart.prefs;
import static by.renvitro.hdrezka.AppStart.settle;
import static by.renvitro.hdrezka.Screens.openMovie;
import static by.renvitro.hdrezka.Screens.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import by.renvitro.hdrezki.R;
import by.renvitro.parser.MovieInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MovieActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test. It points the mirror at AppStart.SITE before any activity starts,
     * because every stream address asserted below begins with AppStart.SITE.
     */
    @Before
    public void site() {
        prefs().edit().putString("mirror", AppStart.SITE).commit();
    }

    @Test
    public void filmPlaysInTheChosenTranslationAndQuality() {
        MovieActivity activity = openMovie("Белые ночи");
        assertEquals("Белые ночи", activity.getTitle());
        assertEquals("2020, Россия", activity.<TextView>findViewById(R.id.movieInfo).getText().toString());
        assertEquals("Студентка остаётся летом в пустом городе.", activity.<TextView>findViewById(R.id.description).getText().toString());
        Spinner translations = activity.findViewById(R.id.translations);
        // The spinner offers three translations. Position 1 is the second one, and the expected
        // path then holds movie id 3 and translation id 2 before the quality.
        assertEquals(3, translations.getCount());
        translations.setSelection(1);
        press(activity, "Смотреть");
        // Item 1 of the quality dialog is the second quality it lists, and 720p is the stream
        // expected from it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Here the view intent arrives wrapped in a chooser, with the playable intent in
        // EXTRA_INTENT. The next test turns alwaysChooseDialog off and gets ACTION_VIEW directly.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(AppStart.SITE + "/video/3/2/720p.mp4", view.getDataString());
        assertEquals("video/*", view.getType());
        // Robolectric gives each test a fresh application, so no earlier history entry can stand
        // at index 0 ahead of this film.
        assertEquals("Белые ночи", MovieStorage.getHistory(context).get(0).toString());

        press(activity, "В избранное");
        assertEquals("Добавлено в избранное", ShadowToast.getTextOfLatestToast());
        assertEquals("Белые ночи", MovieStorage.getFavorites(context).get(0).toString());
    }

    @Test
    public void maxResolutionPlaysTheBestWithoutAsking() {
        // With maxResolution on and the chooser off, pressing Смотреть starts ACTION_VIEW at once:
        // no quality dialog, no chooser. 1080p is expected for movie 1, translation 1.
        prefs().edit().putBoolean("maxResolution", true).putBoolean("alwaysChooseDialog", false).commit();
        MovieActivity activity = openMovie("Тихая гавань");
        press(activity, "Смотреть");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(AppStart.SITE + "/video/1/1/1080p.mp4", view.getDataString());
    }

    @Test
    public void downloadAsksForStorageFirst() {
        MovieActivity activity = openMovie("Долгая дорога");
        // The spinner is GONE for this film, yet the expected download path still carries
        // translation 2.
        assertEquals(View.GONE, activity.findViewById(R.id.translations).getVisibility());
        press(activity, "Скачать");
        // Download first raises a storage permission request. The quality dialog is clicked only
        // after grant answers that request, and item 0 gives the 360p stream.
        Screens.grant(activity);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Cursor download = Screens.download();
        assertEquals(AppStart.SITE + "/video/2/2/360p.mp4", download.getString(download.getColumnIndex("uri")));
        assertEquals("Долгая дорога", download.getString(download.getColumnIndex("title")));
    }

    @Test
    public void seriesOpensItsSeasons() {
        // For a series, pressing Смотреть starts SeasonsActivity instead of asking for a quality.
        // Its intent says this is not a download.
        MovieActivity activity = openMovie("Северный ветер");
        press(activity, "Смотреть");
        Intent seasons = shadowOf(activity).getNextStartedActivity();
        assertEquals(SeasonsActivity.class.getName(), seasons.getComponent().getClassName());
        assertFalse(seasons.getBooleanExtra("EXTRA_MOVIE_DOWNLOAD", true));
        // The parsed movie is handed over through ExtraStore, not the intent; this series carries
        // two seasons.
        assertEquals(2, ((MovieInfo) ExtraStore.getExtra("EXTRA_MOVIE_INFO")).getSeasons().size());
        // Pressing Скачать leads to the same screen, only after the permission grant, with the
        // download flag set to true.
        press(activity, "Скачать");
        Screens.grant(activity);
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("EXTRA_MOVIE_DOWNLOAD", false));
    }

    @Test
    public void unreadablePageAndMissingStreamsShowTheirErrors() {
        // This title's page can't be read. Pressing Смотреть shows the broken toast and adds
        // nothing to history.
        MovieActivity activity = openMovie("Вторая попытка");
        press(activity, "Смотреть");
        assertEquals("Что-то поломалось \uD83D\uDE25", ShadowToast.getTextOfLatestToast());
        assertTrue(MovieStorage.getHistory(context).isEmpty());

        // MovieActivity takes its movie from ExtraStore, so it can be built here with no intent.
        // Id 99 names a page that StandIns.moviePage answers with 404, and the second error toast
        // is expected.
        ExtraStore.putExtra("EXTRA_MOVIE_INFO", new MovieInfo("99", "Нет такого", AppStart.SITE + "/films/99.html", "", "", false));
        Robolectric.buildActivity(MovieActivity.class).setup();
        settle();
        assertEquals("Что-то не так \uD83D\uDE25", ShadowToast.getTextOfLatestToast());
    }
}
