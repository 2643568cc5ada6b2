/*
 * Drives MainActivity under Robolectric against the site at AppStart.SITE and checks the catalogue
 * screen. It covers categories, years, grid paging, sub-category and year filters, and searches
 * from the TV panel and the action bar. Each test starts the activity through AppStart.start and
 * calls settle after each action, so background loads are finished before the assertions. The
 * expected names and counts are those of the pages that site serves.
 */
package by.renvitro.hdrezka;

import static by.renvitro.hdrezka.AppStart.items;
import static by.renvitro.hdrezka.AppStart.prefs;
import static by.renvitro.hdrezka.AppStart.settle;
import static by.renvitro.hdrezka.AppStart.start;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.Spinner;

import by.renvitro.hdrezki.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    private MainActivity activity;

    @Before
    public void site() {
        // Set before every test, so each activity reads the same mirror.
        prefs().edit().putString("mirror", AppStart.SITE).commit();
        // a new process: no parser from an earlier test pages the grid in before the new one
        ParserFacade.initialized = false;
    }

    @Test
    public void catalogueListsPagesWithPosters() throws Exception {
        activity = start(true).get();
        assertEquals(List.of("Все", "Фильмы", "Сериалы", "Мультфильмы"), items(activity, R.id.categories));
        assertEquals("Все годы", items(activity, R.id.year).get(0));
        // Twelve entries in all, the first being the all-years entry.
        assertEquals(12, items(activity, R.id.year).size());
        GridView grid = activity.findViewById(R.id.gridView);
        // The first page holds 10 movies.
        assertEquals(10, grid.getCount());
        ImageView poster = grid.getChildAt(0).findViewById(R.id.movieImage);
        // The poster loads asynchronously, so this polls up to 100 times, 50 ms plus a settle
        // each, until its first pixel has the expected color.
        for (int i = 0; i < 100 && !(poster.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) poster.getDrawable()).getBitmap().getPixel(0, 0) == 0xff1e4f8c); i++) {
            Thread.sleep(50);
            settle();
        }
        assertEquals(0xff1e4f8c, ((BitmapDrawable) poster.getDrawable()).getBitmap().getPixel(0, 0));
        // Expected totals after each scroll to the end: 10 becomes 20, then 25, then stays 25, so
        // a request past the last page adds nothing.
        int[] pages = {20, 25, 25};
        for (int count : pages) {
            // Selecting the last position brings the grid to its end, where the next page is
            // expected to load.
            grid.setSelection(grid.getCount() - 1);
            settle();
            assertEquals(count, grid.getCount());
        }
    }

    @Test
    public void subCategoryAndYearNarrowTheList() {
        activity = start(true).get();
        // Position 1 is the second category; its sub-categories are listed behind a leading "Все"
        // entry.
        activity.<Spinner>findViewById(R.id.categories).setSelection(1);
        settle();
        assertEquals(List.of("Все", "Драмы", "Комедии"), items(activity, R.id.subCategories));
        assertEquals(10, items(activity, R.id.gridView).size());
        // Position 2 is the second real sub-category, after "Все".
        activity.<Spinner>findViewById(R.id.subCategories).setSelection(2);
        settle();
        assertEquals("Свадьба в мае", items(activity, R.id.gridView).get(0));
        assertEquals(6, items(activity, R.id.gridView).size());
        // The year is chosen by its label rather than a fixed position.
        activity.<Spinner>findViewById(R.id.year).setSelection(items(activity, R.id.year).indexOf("2016"));
        settle();
        assertEquals(List.of("Свадьба в мае"), items(activity, R.id.gridView));
        // Position 3 is a category with no sub-categories, so that spinner becomes invisible.
        activity.<Spinner>findViewById(R.id.categories).setSelection(3);
        settle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.subCategories).getVisibility());
        assertEquals(List.of("Ёжик и звёзды", "Большое плавание"), items(activity, R.id.gridView));
    }

    @Test
    public void pageOfAReplacedListStaysOutOfTheNewOne() {
        activity = start(true).get();
        // a page loads while another category is chosen
        activity.onScroll(activity.findViewById(R.id.gridView), 9, 1, 10);
        Spinner categories = activity.findViewById(R.id.categories);
        // The listener is called directly, so the category changes before settle lets the pending
        // page load finish.
        categories.getOnItemSelectedListener().onItemSelected(categories, null, 3, 3);
        settle();
        // Only the new category's two movies remain; the old category's page did not join them.
        assertEquals(List.of("Ёжик и звёзды", "Большое плавание"), items(activity, R.id.gridView));
    }

    @Test
    public void tvPanelSearchesOnImeActionAndButton() {
        // With live search off, typing alone must not change the grid.
        prefs().edit().putBoolean("liveSearch", false).commit();
        activity = start(false).get();
        EditText search = activity.findViewById(R.id.search);
        search.setText("ВЕТЕР");
        settle();
        assertEquals(10, items(activity, R.id.gridView).size());
        // The IME search action runs the search that typing did not.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertEquals(List.of("Северный ветер"), items(activity, R.id.gridView));
        // The categories spinner is hidden while search results are shown.
        assertEquals(View.GONE, activity.findViewById(R.id.categories).getVisibility());
        search.setText("нет такого");
        ((ViewGroup) activity.findViewById(R.id.noBarPanel)).getChildAt(1).performClick();
        settle();
        // A query with no match leaves the grid empty.
        assertEquals(List.of(), items(activity, R.id.gridView));
    }

    @Test
    public void actionBarSearchesLiveAndOnSubmit() {
        activity = start(true).get();
        MenuItem item = AppStart.menu(activity).findItem(R.id.search);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        // false sets the text without submitting, so this result comes from live search.
        search.setQuery("тени", false);
        settle();
        assertEquals(List.of("Тени старого города"), items(activity, R.id.gridView));
        // true submits the query as well.
        search.setQuery("дача", true);
        settle();
        assertEquals(List.of("Дача на троих"), items(activity, R.id.gridView));
        // Collapsing the search view brings the categories spinner back.
        item.collapseActionView();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.categories).getVisibility());
    }

    @Test
    public void textFieldSearchesLive() {
        // liveSearch is not set here, so the TV text field searches as its text changes by
        // default.
        activity = start(false).get();
        activity.<EditText>findViewById(R.id.search).setText("дача");
        settle();
        assertEquals(List.of("Дача на троих"), items(activity, R.id.gridView));
    }
}
