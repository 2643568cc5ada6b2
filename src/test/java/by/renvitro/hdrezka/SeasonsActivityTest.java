/*
 * Exercises SeasonsActivity, reached from MovieActivity by pressing Смотреть or Скачать and built
 * from the intent that MovieActivity starts. The tests cover a translation switch that reloads the
 * seasons, an episode that plays or downloads, the last watched episode being checked on
 * reopening, and an episode whose streams can't be found. Seasons and episodes are passed as
 * zero-based list positions, while the expected video paths count from 1: clickEpisode(activity,
 * 0, 1) becomes season 1, episode 2.
 */
package by.renvitro.hdrezka;

import static by.renvitro.hdrezka.AppStart.prefs;
import static by.renvitro.hdrezka.AppStart.settle;
import static by.renvitro.hdrezka.Screens.openMovie;
import static by.renvitro.hdrezka.Screens.press;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ExpandableListView;
import android.widget.Spinner;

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
public class SeasonsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void site() {
        prefs().edit().putString("mirror", AppStart.SITE).commit();
    }

    private static SeasonsActivity openSeasons(String name) {
        MovieActivity movie = openMovie(name);
        press(movie, "Смотреть");
        return Screens.next(movie, SeasonsActivity.class);
    }

    private static void clickEpisode(SeasonsActivity activity, int season, int episode) {
        // The group is expanded first so that the child exists in the list. onChildClick is then
        // called directly, with no child view, in place of a tap.
        activity.getExpandableListView().expandGroup(season);
        activity.onChildClick(activity.getExpandableListView(), null, season, episode, 0);
        settle();
    }

    @Test
    public void translationsSwitchTheSeasonsAndAnEpisodePlays() {
        SeasonsActivity activity = openSeasons("Тени старого города");
        assertEquals("Тени старого города", activity.getTitle());
        // The first translation lists two seasons; after selecting position 1 the list shows one.
        assertEquals(2, activity.getExpandableListAdapter().getGroupCount());
        activity.<Spinner>findViewById(R.id.translations).setSelection(1);
        settle();
        assertEquals(1, activity.getExpandableListAdapter().getGroupCount());
        clickEpisode(activity, 0, 1);
        // Item 0 of the quality dialog gives 360p. The path reads movie 23, translation 3, season
        // 1, episode 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(AppStart.SITE + "/video/23/3/1/2/360p.mp4", view.getDataString());
        // The history entry is the title followed by the season and episode of the one just
        // played.
        assertEquals("Тени старого города Сезон 1-Серия 2", MovieStorage.getHistory(context).get(0).toString());
    }

    @Test
    public void reopeningChecksTheLastWatchedEpisodeOfItsTranslation() {
        SeasonsActivity activity = openSeasons("Тени старого города");
        activity.<Spinner>findViewById(R.id.translations).setSelection(1);
        settle();
        // The quality dialog is never answered here. Reopening still selects translation position
        // 1 and checks child (0, 2) at its flat list position.
        clickEpisode(activity, 0, 2);
        activity = openSeasons("Тени старого города");
        assertEquals(1, activity.<Spinner>findViewById(R.id.translations).getSelectedItemPosition());
        ExpandableListView list = activity.getExpandableListView();
        assertEquals(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 2)), list.getCheckedItemPosition());
    }

    @Test
    public void downloadEnqueuesTheEpisode() {
        // maxResolution skips the quality dialog. Clicking (1, 0) enqueues 1080p at once: movie
        // 22, translation 1, season 2, episode 1.
        prefs().edit().putBoolean("maxResolution", true).commit();
        MovieActivity movie = openMovie("Северный ветер");
        press(movie, "Скачать");
        Screens.grant(movie);
        SeasonsActivity activity = Screens.next(movie, SeasonsActivity.class);
        clickEpisode(activity, 1, 0);
        Cursor download = Screens.download();
        assertEquals(AppStart.SITE + "/video/22/1/2/1/1080p.mp4", download.getString(download.getColumnIndex("uri")));
    }

    @Test
    public void streamsThatCannotBeFoundShowTheBrokenError() {
        SeasonsActivity activity = openSeasons("Северный ветер");
        MovieInfo series = (MovieInfo) ExtraStore.getExtra("EXTRA_MOVIE_INFO");
        // a series whose page the app never listed
        ExtraStore.putExtra("EXTRA_MOVIE_INFO", new MovieInfo("99", "Нет такого", "", "", "", true, "", series.getSeasons()));
        // The reused seasons give the new info episodes to click, while its page is one the site
        // doesn't list, so the broken toast follows.
        activity = Robolectric.buildActivity(SeasonsActivity.class).setup().get();
        clickEpisode(activity, 0, 0);
        assertEquals("Что-то поломалось \uD83D\uDE25", ShadowToast.getTextOfLatestToast());
    }
}
