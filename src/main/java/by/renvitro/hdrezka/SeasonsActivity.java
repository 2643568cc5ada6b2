/*
 * Shows the seasons and episodes of a series taken from ExtraStore, one translation at a time, and
 * opens streams for a tapped episode. onCreate takes the saved season, episode and translation
 * from the first history entry for this movie. When there are several translations, a spinner
 * picks the SeasonsInfo and each pick rebuilds the list. buildList expands and marks the saved
 * episode only when it belongs to the translation on screen, and onGroupExpand re-checks the
 * selected child whenever a group opens. A tap records history, fetches that episode's streams on
 * a ProgressTask and hands them to MovieActivity.
 */
package by.renvitro.hdrezka;

import android.app.ActionBar;
import android.app.ExpandableListActivity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Spinner;

import by.renvitro.hdrezki.R;
import by.renvitro.parser.Episode;
import by.renvitro.parser.MovieInfo;
import by.renvitro.parser.Season;
import by.renvitro.parser.SeasonsInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

public class SeasonsActivity extends ExpandableListActivity {
    /**
     * True while the groupIndex/childIndex pair should be shown checked; onCreate first sets it to
     * mean that a history entry was found.
     */
    private boolean hasSelection;

    private int groupIndex;
    private int childIndex;
    private MovieInfo movie;
    private String savedSeasonId;
    private String savedEpisodeId;
    private String savedTranslationId;
    private SeasonsInfo seasons;
    private boolean fromDownload;

    /**
     * Wraps a translation for the spinner; ArrayAdapter displays toString, so each row shows the
     * translation label.
     */
    private static class TranslationItem {
        private final SeasonsInfo seasonsInfo;

        public TranslationItem(SeasonsInfo seasonsInfo) {
            this.seasonsInfo = seasonsInfo;
        }

        @Override
        public String toString() {
            return seasonsInfo.getTranslationInfo();
        }
    }

    /**
     * Builds group and child maps keyed by "NAME" for SimpleExpandableListAdapter from the current
     * translation's seasons. A child label repeats the season name, so season S with episode E
     * reads "S E". The loop also records the list positions of the saved season and episode, and
     * hasSelection is reset first so it reflects only this translation.
     */
    private void buildList() {
        Logger.log("setListAdapter");
        hasSelection = false;

        List<Map<String, ?>> groupList = new ArrayList<>();
        List<List<Map<String, ?>>> childList = new ArrayList<>();

        for (Season season : seasons.getEpisodes()) {
            Map<String, String> group = new HashMap<>();
            boolean selectedGroup = false;
            if (season.getId().equals(savedSeasonId)) {
                selectedGroup = true;
                groupIndex = groupList.size();
                hasSelection = true;
            }
            groupList.add(group);
            group.put("NAME", season.getName());
            List<Map<String, ?>> children = new ArrayList<>();

            for (Episode episode : season.getEpisodes()) {
                Map<String, String> curChildMap = new HashMap<>();
                // childIndex is set only inside the saved season; if the saved episode is not
                // found there, it keeps its previous value.
                if (hasSelection && selectedGroup && episode.getId().equals(savedEpisodeId)) {
                    childIndex = children.size();
                }
                children.add(curChildMap);
                curChildMap.put("NAME", season.getName() + " " + episode.getName());
            }
            childList.add(children);
        }

        // Set up our adapter
        SimpleExpandableListAdapter adapter =
                new SimpleExpandableListAdapter(
                        this,
                        groupList,
                        android.R.layout.simple_expandable_list_item_1,
                        new String[]{"NAME"},
                        new int[]{android.R.id.text1},
                        childList,
                        R.layout.child_expandable_item,
                        new String[]{"NAME"},
                        new int[]{android.R.id.text1}
                );
        setListAdapter(adapter);
        // Nothing is expanded when the saved season is absent or history names another
        // translation; a null saved translation counts as matching. && binds tighter than ||, so
        // the translation test applies only once a season was found.
        if (!hasSelection || savedTranslationId != null && !savedTranslationId.equals(seasons.getTranslationId())) {
            hasSelection = false;
            return;
        }
        // Expanding the group triggers onGroupExpand, which checks the saved child.
        getExpandableListView().expandGroup(groupIndex);
    }

    /**
     * Checks the tapped child and records it in history with the current translation. Its streams
     * are then loaded on a ProgressTask. doWork returns an empty list after an exception, and
     * onResult shows the broken-content error for any empty list.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                int childPosition, long id) {
        Logger.log(groupPosition + " " + childPosition);
        groupIndex = groupPosition;
        childIndex = childPosition;
        ExpandableListView listView = getExpandableListView();


        // Checked state works on flat row positions, so the group/child pair is packed and
        // converted to a row index in the expanded list.
        int position = listView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupIndex, childIndex));

        listView.setItemChecked(position, true);
        hasSelection = true;
        List<Season> seasons = this.seasons.getEpisodes();
        final Season season = seasons.get(groupPosition);
        final Episode episode = season.getEpisodes().get(childPosition);

        MovieStorage.saveHistory(this, movie, season, episode, this.seasons.getTranslationId());

        new ProgressTask<List<Pair<String, String>>>(this) {
            @Override
            public void onEmpty() {
                Toaster.showGenericError(getContext());
            }

            @Override
            public void onResult(List<Pair<String, String>> result) {
                if (result.isEmpty()) {
                    Toaster.showBrokenError(getContext());
                } else {
                    // The title joins the movie, season and episode names; the last argument is
                    // false when the screen was opened with the download flag.
                    MovieActivity.openStreams(getContext(),
                            movie.getName() + " " + season.getName() + " - " + episode.getName(),
                            result, !fromDownload);
                }
            }

            @Override
            public List<Pair<String, String>> doWork() {
                try {
                    return ParserFacade.getEpisodeStreams(movie.getId(),
                            SeasonsActivity.this.seasons.getTranslationId(), season.getId(), episode.getId());
                } catch (Exception e) {
                    Logger.log(e);
                }
                return Collections.emptyList();
            }
        }.execute();

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView so the inflated views use the chosen theme.
        this.setTheme(AppSettings.getThemeStyle(this));
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.seasons_activity);
        // The movie must already be in ExtraStore under this key, and its seasons list must be
        // non-empty because get(0) is read below.
        movie = (MovieInfo) ExtraStore.getExtra("EXTRA_MOVIE_INFO");
        fromDownload = getIntent().getBooleanExtra("EXTRA_MOVIE_DOWNLOAD", false);
        List<MovieStorage.HistoryEntry> history = MovieStorage.getHistory(this);
        // Only the first history entry for this movie is used; break stops the scan there.
        for (MovieStorage.HistoryEntry entry : history) {
            if (entry.getMovie().getId().equals(movie.getId())) {
                savedSeasonId = entry.getSeasonId();
                savedEpisodeId = entry.getEpisodeId();
                savedTranslationId = entry.getTranslation();
                hasSelection = true;
                break;
            }
        }

        setTitle(movie.getName());
        List<SeasonsInfo> seasons = movie.getSeasons();

        Spinner spinner = findViewById(R.id.translations);
        // With a single translation the chooser row is hidden and that translation is used
        // directly.
        if (seasons.size() > 1) {
            List<TranslationItem> spinnerItems = new ArrayList<>();
            for (SeasonsInfo info : seasons) {
                spinnerItems.add(new TranslationItem(info));
            }
            ArrayAdapter<TranslationItem> spinnerAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, spinnerItems);
            spinner.setAdapter(spinnerAdapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Switches the shown translation and rebuilds, which re-decides whether the
                    // saved episode belongs to it.
                    SeasonsActivity.this.seasons = SeasonsActivity.this.movie.getSeasons().get(position);
                    buildList();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            View view = findViewById(R.id.llTranslations);
            view.setVisibility(View.GONE);
        }

        // The first translation is the default until the spinner listener replaces it.
        this.seasons = seasons.get(0);
        boolean shown = false;
        // If the saved translation exists, selecting it in the spinner leaves the list building to
        // the listener. For example, a match at index 2 calls setSelection(2), sets shown, and
        // skips buildList here. Otherwise the list is built now with the first translation.
        if (hasSelection && seasons.size() > 1) {
            if (savedTranslationId != null) {
                for (int i = 0; i < seasons.size(); i++) {
                    SeasonsInfo info = seasons.get(i);
                    if (savedTranslationId.equals(info.getTranslationId())) {
                        spinner.setSelection(i);
                        shown = true;
                        break;
                    }
                }
            }
            if (!shown) {
                buildList();
            }
        } else {
            buildList();
        }
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        // Each time any group opens, the selected child is checked again by its flat row index,
        // since expanding a group shifts the flat positions of the rows below it.
        super.onGroupExpand(groupPosition);
        if (hasSelection) {
            setSelectedChild(groupIndex, childIndex, true);
            int position = getExpandableListView().getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupIndex, childIndex));
            ExpandableListView listView = getExpandableListView();
            listView.setItemChecked(position, true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home arrow enabled in onCreate closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
