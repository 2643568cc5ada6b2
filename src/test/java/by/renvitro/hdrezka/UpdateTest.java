/*
 * Checks the update check at start, with StandIns.updateHost as the server answering it. A newer
 * version is offered in a dialog whose buttons open the version page, download the package or
 * ignore that version. The TV asks for its own page, the parser jar is copied into the cache, and
 * start still completes when the host can't be reached. Tests change the offered version by
 * writing stubs/.work/version and the host's address through stubs/.work/hosts. The @After step
 * puts both back, so each test starts from the default.
 */
package by.renvitro.hdrezka;

import static by.renvitro.hdrezka.AppStart.prefs;
import static by.renvitro.hdrezka.AppStart.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The update host is the stand-in of stubs/run; stubs/.work/version sets the version it offers.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Relative paths, so the tests run from the project folder. StandIns.version prefers the
     * number in this file over the manifest's versionCode.
     */
    private static final Path VERSION = Path.of("stubs/.work/version");
    private static final Path HOSTS = Path.of("stubs/.work/hosts");
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void site() {
        prefs().edit().putString("mirror", AppStart.SITE).commit();
    }

    @After
    public void hostAsItWas() throws Exception {
        Files.deleteIfExists(VERSION);
        // Points the host name back at the loopback address where StandIns serves HTTPS.
        Files.writeString(HOSTS, "127.0.0.1 app-site.example\n");
    }

    @Test
    public void newerVersionIsOfferedShownAndDownloaded() throws Exception {
        // With version 31 offered, start shows the new-version dialog.
        Files.writeString(VERSION, "31");
        MainActivity activity = start(true).get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Доступна новая версия", shadowOf(dialog).getMessage());

        // The neutral button opens the page named in the url field of updateHost's answer for the
        // phone.
        Screens.click(dialog, DialogInterface.BUTTON_NEUTRAL);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://app-site.example/hdrezka.html", page.getDataString());

        // The positive button enqueues the package named in updateHost's link field, hdrezka_
        // followed by the version.
        Screens.click(dialog, DialogInterface.BUTTON_POSITIVE);
        Cursor download = Screens.download();
        assertEquals("https://app-site.example/hdrezka_31.apk", download.getString(download.getColumnIndex("uri")));
        // The row's _id is the DownloadManager id. Its shadow request is set to running, so
        // DownloadHelper reports that status both by version and by id.
        long id = download.getLong(download.getColumnIndex("_id"));
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_RUNNING);
        assertEquals(DownloadHelper.DownloadStatus.RUNNING, DownloadHelper.getDownloadInfo(context, 31).getStatus());
        assertEquals(DownloadHelper.DownloadStatus.RUNNING, DownloadHelper.getDownloadInfoById(context, id).getStatus());
        assertTrue(DownloadHelper.containsDownloadId(context, id));
        downloads.remove(id); // cleared by the user
        // Once the user removes the row, lookup by version 31 finds nothing.
        assertNull(DownloadHelper.getDownloadInfo(context, 31));

        // once that version is installed, its own download is cancelled at start
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 31;
        // containsDownloadId turning false shows that the saved id itself was dropped, not only
        // the download row.
        start(true);
        assertFalse(DownloadHelper.containsDownloadId(context, id));
        assertNull(DownloadHelper.getDownloadInfo(context, 31));
    }

    @Test
    public void ignoredVersionIsNotOfferedAgain() throws Exception {
        Files.writeString(VERSION, "31");
        start(true);
        // The negative button ignores version 31. The next start adds no dialog, so the shown list
        // keeps the first one only.
        Screens.click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        start(true);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void tvAsksItsOwnAddressAndParserJarIsCached() throws Exception {
        // No version file is written, so updateHost offers the manifest's own versionCode. The TV
        // saves the url from its own page's answer and shows no dialog.
        start(false);
        assertEquals("https://app-site.example/hdrezka_tv.html", AppSettings.getSavedUrl(context));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // The cached dx.jar must equal target/hd.jar byte for byte; updateHost serves that jar as
        // hd.jar.
        assertArrayEquals(Files.readAllBytes(Path.of("target/hd.jar")),
                Files.readAllBytes(new File(context.getCacheDir(), "dx.jar").toPath()));
    }

    @Test
    public void hostDownStillStartsWithTheBlockedToast() throws Exception {
        // the name leads where nothing answers
        Files.writeString(HOSTS, "127.0.0.2 app-site.example\n");
        // Nothing answers at the redirected address. Start still completes with the blocked toast
        // and writes no dx.jar.
        start(true);
        assertEquals("Что-то поломалось или ресурс заблокирован \uD83D\uDE25", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(context.getCacheDir(), "dx.jar").exists());
    }
}
