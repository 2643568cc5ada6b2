/*
 * Tracks downloads queued with the system DownloadManager under integer keys chosen by the caller.
 * A key-to-download-id map and a set of tags are read lazily from the private files "list" and
 * "listp", cached in static fields and written back whole after each change, so they survive
 * process restarts. startDownload clears the app's external files directory and then enqueues into
 * it. getDownloadInfo and getDownloadInfoById query the manager for progress and status, and
 * cancelDownload removes both the system download and its key. startPublicDownload saves to the
 * public Downloads folder and records nothing.
 */
package by.renvitro.hdrezka;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class DownloadHelper {

    public enum DownloadStatus {
        FAILED, PAUSED, PENDING, RUNNING, SUCCESSFUL
    }

    /**
     * Snapshot of one tracked download copied from a DownloadManager cursor row; only its status
     * and local URI are exposed.
     */
    public static class DownloadInfo {
        private int key;
        private DownloadStatus status;
        private int bytesSoFar;
        private int totalSize;
        private String localUri;
        private String title;

        public DownloadStatus getStatus() {
            return status;
        }

        public String getLocalUri() {
            return localUri;
        }
    }

    /**
     * In-memory copies of the two persisted files; each stays null until its getter first loads
     * it.
     */
    private static HashSet<String> savedTags;
    private static HashMap<Integer, Long> downloadIds;
    public static boolean containsDownloadId(Context context, long downloadId) {
        return getDownloadIds(context).containsValue(downloadId);
    }

    /**
     * Loads the "list" file on first use. If that leaves the field null because the file is
     * missing or unreadable, an empty map is used and is written only when a change is saved.
     */
    private static HashMap<Integer, Long> getDownloadIds(Context context) {
        if (downloadIds == null) {
            loadDownloadIds(context);
        }
        if (downloadIds == null) {
            downloadIds = new HashMap<>();
        }
        return downloadIds;
    }

    /**
     * Same lazy pattern as getDownloadIds, for the "listp" tag file.
     */
    private static HashSet<String> getSavedTags(Context context) {
        if (savedTags == null) {
            loadSavedTags(context);
        }
        if (savedTags == null) {
            savedTags = new HashSet<>();
        }
        return savedTags;
    }

    /**
     * Any failure, such as a missing file on first run or a file holding another type, is printed
     * and swallowed, so the field keeps its previous value.
     */
    private static void loadDownloadIds(Context context) {
        try {
            FileInputStream fis = context.openFileInput("list");
            ObjectInputStream ois = new ObjectInputStream(fis);
            downloadIds = (HashMap<Integer, Long>) ois.readObject();
            ois.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loadSavedTags(Context context) {
        try {
            FileInputStream fis = context.openFileInput("listp");
            ObjectInputStream ois = new ObjectInputStream(fis);
            savedTags = (HashSet<String>) ois.readObject();
            ois.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An unknown key does nothing. Otherwise the download is removed from the system manager, the
     * key is dropped and the file is rewritten.
     */
    public static void cancelDownload(Context context, int key) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Long downloadId = getDownloadIds(context).get(key);
        if (downloadId != null) {
            downloadManager.remove(downloadId);
            getDownloadIds(context).remove(key);
            saveDownloadIds(context);
        }
    }

    /**
     * Overwrites the whole file with the current map. It is skipped while the map was never
     * loaded, and I/O errors are printed and ignored.
     */
    private static void saveDownloadIds(Context c) {
        try {
            if (downloadIds != null) {
                FileOutputStream fos = c.openFileOutput("list", Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(downloadIds);
                oos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void saveSavedTags(Context c) {
        try {
            if (savedTags != null) {
                FileOutputStream fos = c.openFileOutput("listp", Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(savedTags);
                oos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverse lookup from a system download id to its key. entry.getValue() == id unboxes the
     * Long, so the ids are compared by value. Returns null when no key maps to the id.
     */
    public static DownloadInfo getDownloadInfoById(Context context, long id) {
        HashMap<Integer, Long> ids = getDownloadIds(context);
        if (ids.containsValue(id)) {
            for (Map.Entry<Integer, Long> entry : ids.entrySet()) {
                if (entry.getValue() == id) {
                    return getDownloadInfo(context, entry.getKey());
                }
            }
        }
        return null;
    }

    /**
     * Returns null for an unknown key. Otherwise it queries the manager for that one id and copies
     * progress, total size, title, local URI and status into a new DownloadInfo.
     */
    public static DownloadInfo getDownloadInfo(Context context, int key) {
        if (!getDownloadIds(context).containsKey(key)) return null;
        long downloadId = getDownloadIds(context).get(key);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(downloadId);
        Cursor c = downloadManager.query(q);
        int bytesDownloaded, bytesTotal, status;
        String name, localUri;
        try {
            // A download that the system no longer knows gives null, as an unknown key does.
            if (!c.moveToFirst()) return null;
            bytesDownloaded = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            bytesTotal = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            name = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
            localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
        } finally {
            c.close();
        }

        DownloadInfo info = new DownloadInfo();
        info.bytesSoFar = bytesDownloaded;
        info.totalSize = bytesTotal;
        info.localUri = localUri;
        info.title = name;
        info.key = key;

        // A status code outside these five leaves info.status null.
        switch (status) {
            case DownloadManager.STATUS_FAILED: 
                info.status = DownloadStatus.FAILED; 
                break;
            case DownloadManager.STATUS_PAUSED: 
                info.status = DownloadStatus.PAUSED; 
                break;
            case DownloadManager.STATUS_PENDING: 
                info.status = DownloadStatus.PENDING; 
                break;
            case DownloadManager.STATUS_RUNNING: 
                info.status = DownloadStatus.RUNNING; 
                break;
            case DownloadManager.STATUS_SUCCESSFUL: 
                info.status = DownloadStatus.SUCCESSFUL; 
                break;
        }

        return info;
    }

    /**
     * Every file in the app's external files directory is deleted first. The new file is named
     * after the current time in milliseconds plus ".apk" and is hidden from the Downloads UI. The
     * returned id is stored under the key, overwriting any earlier id for that key, and a non-null
     * tag joins the saved tag set. If anything throws, the URL is opened with an ACTION_VIEW
     * intent instead.
     */
    public static void startDownload(Context context, String url, String title, String tag, Integer key) {
        Logger.log("startNewDownload " + url);
        deleteOldFiles(context);
        try {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager != null) {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setTitle(title);
                request.setDestinationInExternalFilesDir(context, null, System.currentTimeMillis() + ".apk");
                request.setVisibleInDownloadsUi(false);

                Long id = downloadManager.enqueue(request);
                getDownloadIds(context).put(key, id);
                saveDownloadIds(context);

                if (tag != null) {
                    getSavedTags(context).add(tag);
                    saveSavedTags(context);
                }
            } else {
                // The toast says the download service was not found or is not enabled.
                Toast.makeText(context, "Не найдена или не включена служба загрузки", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /**
     * Saves to the public Downloads directory as title + "_" + the URL's last path segment and
     * lets the media scanner index it. The id is not recorded, so getDownloadInfo cannot report on
     * this download; any exception is shown as a toast.
     */
    public static void startPublicDownload(Context context, String url, String title) {
        Logger.log("startNewDownload " + url);
        try {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager != null) {
                Uri uri = Uri.parse(url);
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.setTitle(title);
                request.allowScanningByMediaScanner();
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, title + "_" + uri.getLastPathSegment());
                downloadManager.enqueue(request);
            } else {
                Toast.makeText(context, "Не найдена или не включена служба загрузки", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            Toast.makeText(context, ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletes the direct entries of the app-specific external files directory, and does nothing
     * when that directory is null or absent. File.delete fails on non-empty subdirectories, so
     * those stay.
     */
    public static void deleteOldFiles(Context context) {
        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir != null && externalFilesDir.exists() && externalFilesDir.isDirectory()) {
            File[] files = externalFilesDir.listFiles();
            for (File file : files) {
                file.delete();
            }
        }
    }
}
