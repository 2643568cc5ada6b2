/*
 * Shows one movie's poster and listing info at once, then loads the full info in the background
 * and fills in the description and, for a film with more than one translation, a translation
 * spinner. The play and download buttons both go through open, which waits on that full info. A
 * series hands the full info to SeasonsActivity through ExtraStore. A film fetches its streams for
 * the chosen translation. openStreams and openStream use only the Context they are given, not this
 * activity's fields; they pick a quality and then start a player or a download.
 */
package by.renvitro.hdrezka;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import by.renvitro.hdrezki.R;
import by.renvitro.parser.MovieInfo;
import by.renvitro.parser.SeasonsInfo;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Pair;

/**
 * One movie, read from ExtraStore under "EXTRA_MOVIE_INFO": poster, info, and the description
 * once the full info is loaded. A film plays or downloads in the chosen translation; a series
 * opens SeasonsActivity.
 */
public class MovieActivity extends PermissionActivity {
    /**
     * The listing entry read at creation; its link is what the full info is fetched from, and it
     * is what favorites store.
     */
    private MovieInfo movie;
    /**
     * Null until the background load delivers a result; open checks it before doing anything.
     */
    private MovieInfo fullInfo;
    /**
     * Shown only for a film with more than one translation; its selected position picks the
     * translation in open.
     */
    private Spinner translations;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the layout inflates with it.
        this.setTheme(AppSettings.getThemeStyle(this));
        setContentView(R.layout.movie_activity);
        // Expects a MovieInfo under this key; any other type there makes the cast throw
        // ClassCastException.
        movie = (MovieInfo) ExtraStore.getExtra("EXTRA_MOVIE_INFO");
        setTitle(movie.getName());
        ImageView poster = findViewById(R.id.movieImage);
        // Resized to 166 by 250; no_image shows while loading and also replaces a poster that
        // fails to load.
        Glide.with(poster).load(movie.getImg()).override(166, 250).placeholder(R.drawable.no_image).error(R.drawable.no_image).into(poster);
        ((TextView) findViewById(R.id.movieInfo)).setText(movie.getInfo());
        translations = findViewById(R.id.translations);

        new ProgressTask<MovieInfo>(this) {
            @Override
            public MovieInfo doWork() {
                try {
                    // Runs off the main thread; any failure is logged and null is returned
                    // instead.
                    return ParserFacade.getMovieInfo(movie.getLink());
                } catch (Exception e) {
                    Logger.log(e);
                }
                return null;
            }

            @Override
            public void onResult(MovieInfo result) {
                fullInfo = result;
                ((TextView) findViewById(R.id.description)).setText(result.getDescription());
                // A film chooses its translation here, a series in SeasonsActivity.
                if (!result.isSeries() && result.getSeasons().size() > 1) {
                    // Names are added in getSeasons order, so a spinner position in open indexes
                    // the same SeasonsInfo.
                    List<String> names = new ArrayList<>();
                    for (SeasonsInfo info : result.getSeasons()) {
                        names.add(info.getTranslationInfo());
                    }
                    translations.setAdapter(new ArrayAdapter<>(MovieActivity.this, android.R.layout.simple_spinner_item, names));
                    translations.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onEmpty() {
                Toaster.showGenericError(getContext());
            }
        }.execute();
    }

    public void onPlayClick(View view) {
        open(true);
    }

    public void onDownloadClick(View view) {
        // open(false) is called only from onGranted, so a download starts only once storage
        // permission is granted.
        requestStoragePermission(new PermissionCallback() {
            @Override
            public void onGranted() {
                open(false);
            }
        });
    }

    public void onFavoriteClick(View view) {
        // Stores the listing entry, not fullInfo, so a favorite can be added before the full info
        // loads.
        MovieStorage.addFavorite(this, movie);
        Toast.makeText(this, "Добавлено в избранное", Toast.LENGTH_SHORT).show();
    }

    /**
     * Nothing happens until the full info is loaded.
     */
    private void open(final boolean play) {
        if (fullInfo == null) {
            return;
        }
        if (fullInfo.isSeries()) {
            // Replaces the listing entry under the same key with the full info that
            // SeasonsActivity reads.
            ExtraStore.putExtra("EXTRA_MOVIE_INFO", fullInfo);
            // The extra carries !play, so true means download.
            startActivity(new Intent(this, SeasonsActivity.class).putExtra("EXTRA_MOVIE_DOWNLOAD", !play));
            return;
        }
        // Example: with three translations and the second chosen, position 1 gives that
        // SeasonsInfo's id; with no translations, translationId is null and goes to getStreams as
        // is.
        List<SeasonsInfo> seasons = fullInfo.getSeasons();
        // With one translation the spinner has no selection (-1).
        final String translationId = seasons.isEmpty() ? null
                : seasons.get(Math.max(translations.getSelectedItemPosition(), 0)).getTranslationId();
        new ProgressTask<List<Pair<String, String>>>(this) {
            @Override
            public List<Pair<String, String>> doWork() {
                try {
                    return ParserFacade.getStreams(fullInfo.getId(), translationId);
                } catch (Exception e) {
                    Logger.log(e);
                }
                // An empty list on failure sends onResult to the broken-stream message rather than
                // onEmpty.
                return Collections.emptyList();
            }

            @Override
            public void onResult(List<Pair<String, String>> result) {
                if (result.isEmpty()) {
                    Toaster.showBrokenError(getContext());
                } else {
                    // The movie goes into history only once at least one stream was found.
                    MovieStorage.addToHistory(getContext(), fullInfo);
                    openStreams(getContext(), fullInfo.getName(), result, play);
                }
            }

            @Override
            public void onEmpty() {
                Toaster.showGenericError(getContext());
            }
        }.execute();
    }

    /**
     * The streams are (quality, url) pairs, lowest first. With maxResolution the last is taken,
     * otherwise the user picks the quality. play opens a player, otherwise the file downloads.
     */
    static void openStreams(final Context context, final String title, final List<Pair<String, String>> streams, final boolean play) {
        if (AppSettings.isMaxResolution(context)) {
            // Takes the last pair, which is the highest quality given the ordering; open calls
            // this only with a non-empty list.
            openStream(context, title, streams.get(streams.size() - 1).getSecond(), play);
            return;
        }
        // qualities runs parallel to streams, so the dialog's which is a direct index into
        // streams.
        String[] qualities = new String[streams.size()];
        for (int i = 0; i < qualities.length; i++) {
            qualities[i] = streams.get(i).getFirst();
        }
        new AlertDialog.Builder(context).setTitle("Качество").setItems(qualities, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openStream(context, title, streams.get(which).getSecond(), play);
            }
        }).show();
    }

    private static void openStream(Context context, String title, String url, boolean play) {
        if (!play) {
            // The movie's name is passed as the download's title.
            DownloadHelper.startPublicDownload(context, url, title);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        if (AppSettings.isAlwaysChooseDialog(context)) {
            // Wrapping in a chooser makes the system ask for a player every time, even when a
            // default is set.
            intent = Intent.createChooser(intent, title);
        }
        context.startActivity(intent);
    }
}
