/*
 * Runs the main catalog screen: three tabs holding a paged movie grid, a history list and a
 * favorites list, with the grid filtered by category, subcategory, year or a search query. Startup
 * runs as a chain: onCreate sets AppSettings.baseUrl from the saved mirror and builds the views,
 * then starts UpdateChecker. Its onPostExecute starts InfoLoader with a derived jar url, which
 * initializes ParserFacade, fills the category and year spinners and loads the first page. Paging
 * is driven by onScroll through loadNextPage, which runs one PageLoader at a time for the current
 * MovieAdapter. Every filter or search change swaps in a fresh adapter, so page state starts over.
 */
package by.renvitro.hdrezka;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import by.renvitro.hdrezka.MovieStorage.HistoryEntry;
import by.renvitro.hdrezki.R;
import by.renvitro.parser.InitialInfo;
import by.renvitro.parser.LinkInfo;
import by.renvitro.parser.MovieInfo;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

@SuppressWarnings("deprecation")
public class MainActivity extends Activity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    /**
     * Declared as AbsListView but cast to GridView wherever the column count is set, so the layout
     * must supply a GridView.
     */
    private AbsListView gridView;
    private EditText searchEdit;
    private Spinner categorySpinner;
    private Spinner subCategorySpinner;
    private Spinner yearSpinner;
    /**
     * The adapter for the grid's current filter; it is replaced, never cleared, on each category,
     * subcategory, year or search change, and it carries that filter's paging state.
     */
    private MovieAdapter movieAdapter;
    /**
     * Tracks the most recent PageLoader so loadNextPage can keep at most one page request running.
     */
    private AsyncTask<Void, Void, List<MovieInfo>> loadTask;
    private ArrayAdapter<CategoryItem> categoryAdapter;
    /**
     * Re-read from the "liveSearch" preference (default true) in onResume; it gates per-keystroke
     * searching in both search inputs.
     */
    private boolean liveSearch;
    /**
     * Written by UpdateChecker on its background thread and read later by the download button;
     * when non-empty it replaces the download link built from the version code.
     */
    private String apkLink;
    private TabHost tabHost;
    private AbsListView historyList;
    private AbsListView favoritesList;

    /**
     * Only API 21+ can report a charge level; on older devices this always returns false, so the
     * battery part of the TV heuristic never matches there.
     */
    @SuppressLint("NewApi")
    private boolean isBatteryEmpty() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager batteryManager = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);
            final int currentCharge = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            if (currentCharge == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the leanback feature on API 21+ and the older television feature below it, then falls
     * back to a hardware heuristic.
     */
    private boolean isTelevision() {
        PackageManager pm = getPackageManager();
        int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.LOLLIPOP && pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            return true;
        } else if (version < Build.VERSION_CODES.LOLLIPOP && pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)) {
            return true;
        } else {
            // A device reporting no battery charge, with USB host and Ethernet, is treated as a TV box
            if (isBatteryEmpty() && pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST) && pm.hasSystemFeature("android.hardware.ethernet")) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * A device without a touchscreen counts as TV mode first, then the system UI mode, then the
     * isTelevision checks. The result chooses the update feed and whether the action bar menu is
     * shown.
     */
    private boolean isTvMode() {
        PackageManager pm = getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
            return true;
        } else {
            UiModeManager manager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
            if (manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                return true;
            } else {
                if (isTelevision()) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Requires movieAdapter to be non-null. It does nothing while the current adapter is loading
     * or after an empty page ended it. Otherwise it asks for pageNumber + 1, so an adapter at page
     * 2 requests page 3.
     */
    private void loadNextPage() {
        if (!movieAdapter.loading && !movieAdapter.endReached) {
            if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                // This list is not loading, so the running task is a replaced list's
                loadTask.cancel(false);
                loadTask = null;
            }
            // After the cancel above, loadTask is null here, so a new loader is always created in
            // that case.
            if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
                loadTask = new PageLoader(movieAdapter.info, movieAdapter.pageNumber + 1, movieAdapter.query);
                loadTask.execute();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape uses the "columns" preference, stored as a string with default "3"; portrait
        // is always 2 columns. The same rule is repeated in onCreate and onResume.
        int columnsCount = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("columns", "3")) : 2;
        ((GridView) gridView).setNumColumns(columnsCount);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The only context menu item is the delete entry, so any selection removes the pressed
        // row. The list is identified by the row view's parent, and the entry is removed both from
        // MovieStorage and from the list's adapter, so the row disappears without a reload.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        View view = menuInfo.targetView;
        if (view.getParent() == historyList) {
            HistoryEntry historyEntry = (HistoryEntry) historyList.getAdapter().getItem(menuInfo.position);

            MovieStorage.removeFromHistory(this, historyEntry.getMovie());
            ArrayAdapter<HistoryEntry> adapter = (ArrayAdapter<HistoryEntry>) historyList.getAdapter();
            adapter.remove(historyEntry);
        }
        if (view.getParent() == favoritesList) {
            HistoryEntry historyEntry = (HistoryEntry) favoritesList.getAdapter().getItem(menuInfo.position);

            MovieStorage.removeFavorite(this, historyEntry.getMovie());
            ArrayAdapter<HistoryEntry> adapter = (ArrayAdapter<HistoryEntry>) favoritesList.getAdapter();
            adapter.remove(historyEntry);

        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Installs Tls12SocketFactory as the default for every HttpsURLConnection. Any failure
            // is only logged and startup continues.
            HttpsURLConnection.setDefaultSSLSocketFactory(new Tls12SocketFactory());
        } catch (Throwable e) {
            Logger.log(e);
        }
        try {
            // Prints the first signing certificate as a char string; any failure is logged and
            // ignored.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);
            System.out.println(info.signatures[0].toCharsString());
        } catch (Throwable e) {
            Logger.log(e);
            e.printStackTrace();
        }
        // Picks a random index from 0 to 1352, skips that many lines of the raw useragents
        // resource and takes the next one. For example, index 5 yields the sixth line, so the
        // resource needs at least index + 1 lines. The value is only logged here.
        Random random = new Random();
        int lineId = random.nextInt(1353);
        Scanner scanner = new Scanner(getResources().openRawResource(R.raw.useragents));
        for (int i = 0; i < lineId; i++) {
            scanner.nextLine();
        }
        String userAgent = scanner.nextLine();
        scanner.close();
        Logger.log("agent=" + userAgent);
        // One legacy mirror value is replaced before the scheme is chosen. A value that already
        // starts with a scheme is used as is, the two hosts in the switch get https, and any other
        // bare host gets http prepended.
        String mirror = AppSettings.getMirror(this);
        if (mirror.equals("hdrezka.ag")) {
            mirror = "rezka.ag";
        }
        if (mirror.startsWith("http://") || mirror.startsWith("https://")) {
            // AppSettings.baseUrl is static and is later handed to ParserFacade.init by
            // InfoLoader, so it has to be set before UpdateChecker starts at the end of this
            // method.
            AppSettings.baseUrl = mirror;
        } else {
            switch (mirror) {
                case "hdrezka.club":
                case "rezka.ag":
                    AppSettings.baseUrl = "https://" + mirror;
                    break;
                default:
                    AppSettings.baseUrl = "http://" + mirror;
                    break;
            }
        }

        // The theme is set before setContentView so the inflated views use it.
        setTheme(AppSettings.getThemeStyle(this));
        Logger.log(getIntent().toUri(Intent.URI_INTENT_SCHEME));

        // Window features must be requested before setContentView; this one enables the title bar
        // spinner that PageLoader shows and hides.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.main_activity);

        tabHost = findViewById(android.R.id.tabhost);
        // setup() is required before adding tabs to a TabHost found by id. The tags tag1 to tag3
        // are the values compared in onTabChanged, and tab2 and tab3 are also the history and
        // favorites list views.
        tabHost.setup();

        TabSpec tab1 = tabHost.newTabSpec("tag1");

        tab1.setIndicator("Каталог");
        tab1.setContent(R.id.tab1);

        tabHost.addTab(tab1);

        TabSpec tab2 = tabHost.newTabSpec("tag2");

        tab2.setIndicator("История");
        tab2.setContent(R.id.tab2);

        tabHost.addTab(tab2);

        TabSpec tab3 = tabHost.newTabSpec("tag3");

        tab3.setIndicator("Избранное");
        tab3.setContent(R.id.tab3);

        tabHost.addTab(tab3);


        searchEdit = findViewById(R.id.search);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action runs a search; returning false for other
                // actions leaves them to default handling.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    return false;
                }
                onSearchClick(v);
                return true;
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // With live search on, each edit of non-empty text switches to the catalog tab and
                // replaces the grid adapter. The text serves as both link and name, with the flag
                // true that every search path passes, and no year query. The spinners are hidden
                // because they do not apply to search results.
                if (!liveSearch) {
                    return;
                }
                if (s.length() > 0) {
                    tabHost.setCurrentTab(0);
                    LinkInfo linkInfo = new LinkInfo(s.toString(), s.toString(), true, null);
                    movieAdapter = new MovieAdapter(MainActivity.this, linkInfo);
                    gridView.setAdapter(movieAdapter);
                    categorySpinner.setVisibility(View.GONE);
                    subCategorySpinner.setVisibility(View.GONE);
                    yearSpinner.setVisibility(View.GONE);
                } else {
                    // Clearing the text brings the filters back; giving the category spinner its
                    // own adapter again resets its selection, so the category listing can replace
                    // the search results.
                    categorySpinner.setVisibility(View.VISIBLE);
                    subCategorySpinner.setVisibility(View.INVISIBLE);
                    yearSpinner.setVisibility(View.VISIBLE);
                    categorySpinner.setAdapter(categorySpinner.getAdapter());
                }

            }
        });

        historyList = findViewById(R.id.tab2);
        historyList.setOnItemClickListener(this);
        // When the history list loses focus, focus is handed to the tab bar in a posted runnable
        // so it runs after the current focus change finishes. onTabChanged replaces this listener
        // the first time the history tab is chosen.
        historyList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                System.out.println(hasFocus);
                if (!hasFocus) {
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            tabHost.setFocusable(true);
                            tabHost.requestFocus();
                        }
                    });
                }
            }
        });
        favoritesList = findViewById(R.id.tab3);
        favoritesList.setOnItemClickListener(this);

        // Long-press on history or favorites rows opens the one-item menu built in
        // onCreateContextMenu.
        registerForContextMenu(historyList);
        registerForContextMenu(favoritesList);

        // The root link "/" is the only category until InfoLoader appends the site categories
        // after it.
        LinkInfo rootLinkInfo = new LinkInfo("/", "Все", false, null);

        categorySpinner = findViewById(R.id.categories);
        categoryAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        categoryAdapter.add(new CategoryItem(rootLinkInfo));
        categorySpinner.setAdapter(categoryAdapter);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A category with sublinks fills the subcategory spinner, whose first entry points
                // back at the parent link, so loading is left to the subcategory selection. A
                // category without sublinks loads directly.
                CategoryItem item = categoryAdapter.getItem(position);
                LinkInfo linkInfo = item.info;
                List<LinkInfo> subLinks = linkInfo.getSubLinks();
                if (subLinks != null && subLinks.size() > 0) {
                    subCategorySpinner.setVisibility(View.VISIBLE);
                    List<CategoryItem> list = new ArrayList<>();
                    list.add(new CategoryItem(new LinkInfo(linkInfo.getLink(), "Все", false, null)));
                    for (LinkInfo subLink : subLinks) {
                        list.add(new CategoryItem(subLink));
                    }
                    subCategorySpinner.setAdapter(new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_spinner_item, list));
                } else {
                    subCategorySpinner.setVisibility(View.INVISIBLE);
                    movieAdapter = new MovieAdapter(MainActivity.this, linkInfo);
                    gridView.setAdapter(movieAdapter);
                }
                // The year is reset either way; the year listener does nothing for position 0 when
                // the new adapter has no year query, so this does not trigger a second reload.
                yearSpinner.setSelection(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        subCategorySpinner = findViewById(R.id.subCategories);
        subCategorySpinner.setVisibility(View.INVISIBLE);
        subCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each subcategory choice starts a fresh adapter, which begins again at page 1,
                // and the year filter is reset.
                CategoryItem item = (CategoryItem) subCategorySpinner.getAdapter().getItem(position);
                movieAdapter = new MovieAdapter(MainActivity.this, item.info);
                gridView.setAdapter(movieAdapter);
                yearSpinner.setSelection(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        yearSpinner = findViewById(R.id.year);
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // MovieAdapter.query holds the chosen year, since search puts its text in the
                // LinkInfo instead. A rebuild happens for any real year, or for position 0 when
                // the current adapter still has a year, which clears it. It reuses the current
                // adapter's link, so picking entry 3 keeps the category and adds that year string
                // as the query.
                if (position != 0 || (movieAdapter != null && movieAdapter.query != null)) {
                    String selectedItem = position > 0 ? (String) parent.getAdapter().getItem(position) : null;
                    movieAdapter = new MovieAdapter(MainActivity.this, movieAdapter.info, selectedItem);
                    gridView.setAdapter(movieAdapter);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        gridView = findViewById(R.id.gridView);


        SharedPreferences appSettings = PreferenceManager.getDefaultSharedPreferences(this);
        // Same rule as onConfigurationChanged: the preference column count in landscape, 2 in
        // portrait.
        int columnsCount = Integer.parseInt(appSettings.getString("columns", "3"));
        columnsCount = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? columnsCount : 2;
        ((GridView) gridView).setNumColumns(columnsCount);
        gridView.setOnItemClickListener(this);
        gridView.setOnScrollListener(this);
        try {
            // Passes the installed versionCode to DownloadHelper.cancelDownload; a failed package
            // lookup is only logged.
            DownloadHelper.cancelDownload(this, getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log(e);
        }
        // Captured before checkVersionChanged runs, so the changelog is filtered against the code
        // saved by an earlier launch.
        int savedVersionCode = AppSettings.getSavedVersionCode(this);
        if (AppSettings.checkVersionChanged(this)) {
            String[] changes = getResources().getStringArray(R.array.changes);
            int[] changesVersions = getResources().getIntArray(R.array.changes_version);
            StringBuilder sb = new StringBuilder();
            // changes and changes_version are parallel arrays. With a saved code of 40 and
            // versions {39, 41, 42}, entries 1 and 2 are joined with newlines, and no dialog is
            // shown when nothing is newer.
            for (int i = 0; i < changesVersions.length; i++) {
                if (changesVersions[i] > savedVersionCode) {
                    sb.append(changes[i]);
                    sb.append('\n');
                }
            }
            if (sb.length() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(sb.toString())
                        .setTitle("Что нового:");
                builder.setPositiveButton("Хорошо", null);
                builder.setNeutralButton("Поддержать", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example"));
                        startActivity(intent);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(final String tabId) {
                System.out.println(tabId);
                // Captures the view focused at the moment of the switch. When the newly shown
                // history or favorites list later loses focus, focus returns to that view. The
                // listener is replaced on every switch to that tab.
                final View focused = getCurrentFocus();
                if(tabId.equals("tag2")) {
                    historyList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if(!hasFocus) {
                                focused.requestFocus();
                            }
                        }
                    });
                }
                if(tabId.equals("tag3")) {
                    favoritesList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if(!hasFocus) {
                                focused.requestFocus();
                            }
                        }
                    });
                }
            }
        });
        // Runs on the thread pool rather than the serial executor. Its onPostExecute always starts
        // InfoLoader, so the catalog loads only after this check finishes, whether or not it found
        // an update.
        new UpdateChecker().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Uses item id 1, but onContextItemSelected does not check the id, so this single item
        // always means delete.
        menu.add(Menu.NONE, 1, Menu.NONE, "Удалить");
    }

    @Override
    protected Dialog onCreateDialog(final int version) {
        return new AlertDialog.Builder(this)
                .setMessage("Доступна новая версия")
                .setNeutralButton("Показать", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppSettings.getSavedUrl(MainActivity.this)));
                        startActivity(intent);
                    }
                })
                .setPositiveButton("Скачать", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String apkLink = "https://app-site.example/hdrezka_" + version + ".apk";
                        if (!TextUtils.isEmpty(MainActivity.this.apkLink)) {
                            apkLink = MainActivity.this.apkLink;
                        }
                        DownloadHelper.startDownload(MainActivity.this, apkLink, "HDRezka", null, version);
                        Toast.makeText(MainActivity.this, "Закачка начата (в фоне)", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Игнорировать", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppSettings.setIgnoredVersionCode(MainActivity.this, version);
                    }
                })
                .create();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.log("onCreateOptionsMenu");
        // In TV mode it returns false, so no options menu appears and the in-layout noBarPanel
        // stays visible for search and settings. Otherwise the panel is hidden and the action bar
        // menu takes its place. Either way an analytics event records which branch ran.
        if (isTvMode()) {
            FirebaseAnalytics.getInstance(this).logEvent("tv", null);
            return false;
        } else {
            FirebaseAnalytics.getInstance(this).logEvent("tv_no", null);
            findViewById(R.id.noBarPanel).setVisibility(View.GONE);
        }
        getMenuInflater().inflate(R.menu.action_bar, menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                Logger.log("onMenuItemActionExpand");
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search action view restores the filters the same way as clearing
                // the in-layout search text.
                Logger.log("onMenuItemActionCollapse");
                categorySpinner.setVisibility(View.VISIBLE);
                subCategorySpinner.setVisibility(View.INVISIBLE);
                yearSpinner.setVisibility(View.VISIBLE);
                categorySpinner.setAdapter(categorySpinner.getAdapter());
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                Logger.log("onQueryTextChange " + newText);
                // Returning false for ignored changes leaves them to the SearchView's default
                // handling; empty text never starts a search.
                if (!liveSearch || TextUtils.isEmpty(newText)) {
                    return false;
                }
                tabHost.setCurrentTab(0);
                LinkInfo linkInfo = new LinkInfo(newText, newText, true, null);
                movieAdapter = new MovieAdapter(MainActivity.this, linkInfo);
                gridView.setAdapter(movieAdapter);
                categorySpinner.setVisibility(View.GONE);
                subCategorySpinner.setVisibility(View.GONE);
                yearSpinner.setVisibility(View.GONE);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting always searches, even with live search turned off, and clears focus
                // so the keyboard closes.
                Logger.log("onQueryTextSubmit=" + query);
                tabHost.setCurrentTab(0);
                searchView.clearFocus();
                LinkInfo linkInfo = new LinkInfo(query, query, true, null);
                movieAdapter = new MovieAdapter(MainActivity.this, linkInfo);
                gridView.setAdapter(movieAdapter);
                categorySpinner.setVisibility(View.GONE);
                subCategorySpinner.setVisibility(View.GONE);
                yearSpinner.setVisibility(View.GONE);
                return true;
            }
        });
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MovieInfo movieInfo;
        // History and favorites rows hold HistoryEntry objects, so their movie is unwrapped, while
        // grid rows are MovieInfo from the current movieAdapter.
        if (parent.getId() == historyList.getId() || parent.getId() == favoritesList.getId()) {
            movieInfo = ((HistoryEntry) parent.getAdapter().getItem(position)).getMovie();
        } else {
            movieInfo = movieAdapter.getItem(position);
        }
        Intent intent = new Intent(MainActivity.this, MovieActivity.class);
        // The movie is handed over through ExtraStore rather than the intent, so the intent
        // carries no extras.
        ExtraStore.putExtra("EXTRA_MOVIE_INFO", movieInfo);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.setting) {
            onSettingsClick(null);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences appSettings = PreferenceManager.getDefaultSharedPreferences(this);
        // Re-applied on every resume so a column count changed in SettingsActivity takes effect on
        // return.
        int columnsCount = Integer.parseInt(appSettings.getString("columns", "3"));
        columnsCount = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? columnsCount : 2;
        ((GridView) gridView).setNumColumns(columnsCount);
        // Both lists are rebuilt from MovieStorage on each resume; history is shown in reverse of
        // its stored order.
        ArrayList<HistoryEntry> history = MovieStorage.getHistory(this);
        Collections.reverse(history);
        historyList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, history));
        favoritesList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, MovieStorage.getFavorites(this)));

        liveSearch = appSettings.getBoolean("liveSearch", true);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loading starts when fewer than columns × 4 items lie past the first visible one. With 3
        // columns, 40 items and first visible 29, 11 < 12 triggers a load. A fresh adapter reports
        // 0 and 0, so its first page also loads this way. ParserFacade.initialized keeps requests
        // back until InfoLoader has initialized the parser.
        if (ParserFacade.initialized && (totalItemCount - firstVisibleItem) < ((GridView) gridView).getNumColumns() * 4) {
            if (movieAdapter != null) {
                loadNextPage();
            }
        }
    }

    /**
     * Runs regardless of liveSearch and even for empty text; it mirrors onQueryTextSubmit for the
     * in-layout search field.
     */
    public void onSearchClick(View view) {
        String query = searchEdit.getText().toString();
        Logger.log("onQueryTextSubmit=" + query);
        tabHost.setCurrentTab(0);
        searchEdit.clearFocus();
        LinkInfo linkInfo = new LinkInfo(query, query, true, null);
        movieAdapter = new MovieAdapter(MainActivity.this, linkInfo);
        gridView.setAdapter(movieAdapter);
        categorySpinner.setVisibility(View.GONE);
        subCategorySpinner.setVisibility(View.GONE);
        yearSpinner.setVisibility(View.GONE);
    }

    public void onSettingsClick(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * Fetches one page on a background thread and appends it to the adapter that was current when
     * the loader was created.
     */
    private class PageLoader extends AsyncTask<Void, Void, List<MovieInfo>> {

        private LinkInfo info;
        private int page;
        private String query;
        /**
         * Field initializers run before the constructor body, so this captures the adapter that
         * asked for the page. If the grid switches adapters mid-request, the results still go to
         * the old one.
         */
        private final MovieAdapter adapter = movieAdapter;

        public PageLoader(LinkInfo info, int page, String query) {
            this.info = info;
            this.page = page;
            this.query = query;
            // Setting loading on the UI thread before execute makes repeated onScroll calls skip
            // loadNextPage until this request ends.
            movieAdapter.loading = true;
            movieAdapter.info = info;
            Logger.log("Load " + info + " page " + page);
        }

        @Override
        protected List<MovieInfo> doInBackground(Void... params) {
            // Any failure returns null, so onPostExecute only clears loading and leaves pageNumber
            // unchanged; the next scroll asks for the same page again.
            try {
                return ParserFacade.getList(info, page, query);
            } catch (Exception e) {
                Logger.log(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<MovieInfo> result) {
            super.onPostExecute(result);
            if (result != null) {
                // An empty page marks the end so no further requests are made. A non-empty page
                // advances pageNumber, so page 3 with 20 items sets pageNumber to 3 and adds those
                // 20.
                if (result.size() == 0) {
                    adapter.endReached = true;
                    Logger.log("Finish load all pages " + page);
                } else {
                    adapter.pageNumber = page;
                    adapter.addAll(result);
                }
            }
            // A loader cancelled by loadNextPage does not reach onPostExecute, so its adapter
            // stays marked loading; that adapter has already been replaced.
            adapter.loading = false;
            setProgressBarIndeterminateVisibility(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setProgressBarIndeterminateVisibility(true);
        }
    }

    /**
     * Holds one filter's results plus its paging state: pageNumber starts at 0 so the first
     * request is page 1, and query holds the year filter or null.
     */
    private static class MovieAdapter extends ArrayAdapter<MovieInfo> {

        boolean loading;
        boolean endReached;
        LinkInfo info;
        int pageNumber;
        String query;

        public MovieAdapter(Context context, LinkInfo info) {
            this(context, info, null);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates or recycles list_item and puts the item's toString into
            // movieName. The holder cached in the view's tag then avoids repeated lookups, and the
            // name and info texts are set explicitly.
            View v = super.getView(position, convertView, parent);
            ViewHolder tag = (ViewHolder) v.getTag();
            if (tag == null) {
                tag = new ViewHolder(v.findViewById(R.id.movieName), v.findViewById(R.id.movieInfo), v.findViewById(R.id.movieImage));
                v.setTag(tag);
            }
            MovieInfo movieInfo = getItem(position);
            tag.titleView.setText(movieInfo.getName());
            tag.infoView.setText(movieInfo.getInfo());
            // Glide resizes the poster to 166 by 250 and shows no_image both while loading and on
            // failure.
            com.bumptech.glide.Glide.with(tag.posterView).load(movieInfo.getImg()).override(166, 250).placeholder(R.drawable.no_image).error(R.drawable.no_image).into(tag.posterView);
            return v;
        }

        public MovieAdapter(Context context, LinkInfo info, String query) {
            super(context, R.layout.list_item, R.id.movieName);
            this.info = info;
            this.query = query;
        }

        /**
         * Holds the three row views cast from the list_item layout, created once per row view and
         * reused when the row is recycled.
         */
        private static class ViewHolder {
            TextView titleView;
            TextView infoView;
            ImageView posterView;

            public ViewHolder(View titleView, View infoView, View posterView) {
                this.titleView = (TextView) titleView;
                this.infoView = (TextView) infoView;
                this.posterView = (ImageView) posterView;
            }
        }
    }

    /**
     * params[0] is the jar url built by UpdateChecker. Init and the initial info fetch both run in
     * the background, and any Throwable yields null.
     */
    private class InfoLoader extends AsyncTask<String, Void, InitialInfo> {

        @Override
        protected InitialInfo doInBackground(String... params) {
            try {
                ParserFacade.init(getApplicationContext(), params[0], AppSettings.baseUrl);
                return ParserFacade.getInitialInfo();
            } catch (Throwable e) {
                Logger.log(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(InitialInfo result) {
            if (result != null) {
                // Site categories are appended after the root entry, the year spinner is filled
                // from the returned years, and the first page is requested. This relies on the
                // category spinner having already set movieAdapter.
                for (LinkInfo linkInfo : result.getLinksInfo()) {
                    categoryAdapter.add(new CategoryItem(linkInfo));
                }
                yearSpinner.setAdapter(new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_spinner_item, result.getYears()));
                loadNextPage();
            } else {
                // A null result, from any failed init or fetch, shows the blocked error instead.
                Toaster.showBlockedError(MainActivity.this);
            }
        }
    }

    /**
     * Wraps a LinkInfo so that spinners, which display toString, show the link's name.
     */
    private class CategoryItem {
        @Override
        public String toString() {
            return info.getName();
        }

        private final LinkInfo info;

        public CategoryItem(LinkInfo info) {
            this.info = info;
        }
    }

    private class UpdateChecker extends AsyncTask<Void, Void, Integer> {

        boolean tvMode;

        String url;

        /**
         * Created on the UI thread, so isTvMode runs here rather than in doInBackground; the
         * result picks which update feed is fetched.
         */
        public UpdateChecker() {
            tvMode = isTvMode();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                int currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                // The feed is JSON, so the content type check is disabled and the JSON is taken
                // from the parsed body text.
                Document document = Jsoup.connect(tvMode ? "https://app-site.example/hdrezka_tv" : "https://app-site.example/hdrezka").ignoreContentType(true).get();
                String jsonString = document.body().text();

                JSONObject object = new JSONObject(jsonString);
                String pageUrl = object.getString("url");
                // The page url is stored only when it starts with "http", so an empty or relative
                // value keeps the earlier saved url.
                if(pageUrl.startsWith("http")) {
                    Logger.log("Set url " + pageUrl);
                    AppSettings.setSavedUrl(MainActivity.this, pageUrl);
                }
                int newVersion = object.getInt("version");
                // When "link" is absent, optString gives an empty string, the URL constructor
                // throws and the catch logs it. In that case no update is offered and url stays
                // unset.
                apkLink = object.optString("link");
                URL apkUrl = new URL(apkLink);
                // The parser jar is served from the same host as the update link
                url = apkUrl.getProtocol() + "://" + apkUrl.getHost() + "/hd.jar";
                Logger.log("version " + newVersion);
                // An update is offered only when the server version is newer and not the one the
                // user ignored. With current 50, server 52 and ignored 51 it returns 52; with
                // ignored 52 it returns null.
                if (newVersion > currentVersion) {
                    int rememberedIgnoredVersionCode = AppSettings.getIgnoredVersionCode(MainActivity.this);
                    if (rememberedIgnoredVersionCode != newVersion) {
                        return newVersion;
                    }
                }
            } catch (Exception e) {
                Logger.log(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer newVersion) {
            // The dialog appears only for a returned version, but InfoLoader is always started
            // with url, so the catalog's initialization waits on this task.
            Logger.log("onPostExecute=" + newVersion);
            if(newVersion != null) {
                Logger.log("new version");
                showDialog(newVersion);
            }
            Logger.log(url);
            new InfoLoader().execute(url);
        }
    }

}
