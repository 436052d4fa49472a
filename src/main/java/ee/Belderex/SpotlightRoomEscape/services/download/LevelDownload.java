/*
 * Downloads a level archive through the system DownloadManager, unpacks it into the app's private
 * level folder and reports permission, progress and result to JavaScript. A loadLevelBundle
 * message checks the level id, stores levelId, fileName and url, and load points the WebView at
 * the url. The WebView's download listener then enqueues a DownloadManager request, after a
 * storage-permission check on Android M and above. A broadcast receiver registered in load waits
 * for the completion broadcast that matches downloadID, then unzips or reports levelBundleError,
 * and unregisters itself. These fields are shared across the steps, so only one download is
 * tracked at a time.
 */
package ee.Belderex.SpotlightRoomEscape.services.download;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import ee.Belderex.SpotlightRoomEscape.IJSBridge;
import ee.Belderex.SpotlightRoomEscape.R;
import ee.Belderex.SpotlightRoomEscape.services.AbstractService;
import ee.Belderex.SpotlightRoomEscape.utils.DecompressFast;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LevelDownload extends AbstractService {

    private DownloadManager downloadManager;
    /**
     * -1 means no download is tracked. enqueue sets it, and it returns to -1 once the matching
     * download succeeds or fails.
     */
    private long downloadID = -1;
    private BroadcastReceiver downloadReceiver;
    private String fileName;
    private String levelId;
    /**
     * The base url from the message with fileName appended; a base ending in "/levels/" with id 7
     * gives a url ending in "/levels/7.zip".
     */
    private String url;
    private WebView webView;

    public LevelDownload(final Activity act, final IJSBridge jsb) {
        super(act, jsb);
    }

    private void createReceiver() {
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                System.out.println("onReceive");
                // get the refid from the download manager
                final long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                // if downloadID not equal
                if (referenceId != downloadID) {
                    // Completion broadcasts for other downloads are ignored. A missing extra reads
                    // as 0, which never equals the idle value -1.
                    return;
                }

                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {

                    final DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadID);

                    final Cursor c = downloadManager.query(query);
                    if (c.moveToFirst()) {
                        if (c.getCount() > 0) {
                            final int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);

                            if (c.getInt(columnIndex) == DownloadManager.STATUS_SUCCESSFUL) {
                                System.out.println("STATUS_SUCCESSFUL");
                                // Cleared before unzipping, so later progress requests report 0
                                // instead of querying the finished download.
                                downloadID = -1;
                                unzipLevel();
                                destroyReceiver();
                            } else if (c.getInt(columnIndex) == DownloadManager.STATUS_FAILED) {
                                System.out.println("STATUS_FAILED");
                                downloadID = -1;
                                toJS("levelBundleError");
                                destroyReceiver();
                            }
                        }
                    }
                    c.close();
                }

            }
        };

        final IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Registered on the activity, so it must be removed through destroyReceiver. load calls
        // destroyReceiver first so that repeated loads don't stack receivers.
        activity.registerReceiver(downloadReceiver, filter);
    }

    private boolean deleteFile(final String fileName) {
        final File destinationFile = activity
                .getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + "/" + fileName);
        if (destinationFile != null) {
            return destinationFile.delete();
        }
        return false;
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved first. With base
     * /x/levels, the name "../y" resolves to /x/y, which doesn't start with "/x/levels/", so the
     * result is false. The trailing separator keeps a sibling such as "levels2" from matching. An
     * IOException counts as outside.
     */
    private boolean isWithin(final File base, final String name) {
        try {
            final String basePath = base.getCanonicalPath() + File.separator;
            return new File(base, name).getCanonicalPath().startsWith(basePath);
        } catch (final IOException e) {
            return false;
        }
    }

    private void destroyReceiver() {
        if (downloadReceiver != null) {
            activity.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }

    /**
     * Always sends one levelBundleProgress message. The value is 0 when idle, when the total is
     * still unknown (-1), or when the query throws, for example on an empty cursor. 512 of 2048
     * bytes gives 25.0, which rounds to 25.
     */
    private void getProgress() {
        double percentage = 0;
        if (downloadID != -1) {
            Cursor cursor = null;
            try {
                final DownloadManager.Query positionQuery = new DownloadManager.Query();
                positionQuery.setFilterById(downloadID);
                cursor = downloadManager.query(positionQuery);
                cursor.moveToFirst();

                final int columnTotal = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                final int columnDownloaded = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);

                final long bytesTotal = cursor.getLong(columnTotal);
                final long bytesDownloaded = cursor.getLong(columnDownloaded);
                if (bytesTotal != -1) {
                    percentage = bytesDownloaded * 100.0 / bytesTotal;
                }
            } catch (final Exception ignored) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        final JSONObject obj = new JSONObject();
        try {
            obj.put("action", "levelBundleProgress");
            obj.put("value", Math.round(percentage));
            this.jsBridge.toJS(obj);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The old receiver is dropped and a new one registered before the download can start, and any
     * leftover archive with the same name is deleted first. loadUrl makes the WebView request the
     * url, and the listener set in init handles the download it returns.
     */
    private void load() {
        destroyReceiver();
        createReceiver();
        deleteFile(fileName);
        webView.loadUrl(url);
    }

    private void toJS(String action) {
        final JSONObject obj = new JSONObject();
        try {
            obj.put("action", action);
            this.jsBridge.toJS(obj);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Extracts into filesDir/resources/levels/<levelId>, the folder that handleAction checks the
     * id against. On failure it sends levelBundleError and keeps the archive. On success it
     * deletes the archive and sends levelBundleLoaded.
     */
    private void unzipLevel() {
        final File zippedLevel = activity
                .getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + "/" + fileName);
        try {
            new DecompressFast(zippedLevel.getAbsolutePath(),
                    activity.getFilesDir().getCanonicalPath() + "/resources/levels/" + levelId).unzip();
        } catch (final Exception e) {
            e.printStackTrace();
            toJS("levelBundleError");
            destroyReceiver();
            return;
        }

        deleteFile(fileName);
        toJS("levelBundleLoaded");
    }

    /**
     * Of the listener's arguments, only url is used. The file is saved as fileName, so
     * loadLevelBundle must have set it first. The returned id replaces downloadID, which the
     * receiver and getProgress both key on.
     */
    public void downloadLevel(final String url, final String userAgent, final String contentDisposition,
            final String mimeType) {
        final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setAllowedOverMetered(true);
        request.setAllowedOverRoaming(true);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS,
                fileName);
        downloadID = downloadManager.enqueue(request);
    }

    @Override
    public void handleAction(String action, JSONObject data) {
        super.handleAction(action, data);

        if (action.equals("levelBundleHasPermissions")) {
            // Below Android M the permission is granted at install, so the answer is true.
            Boolean hasPermissions = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hasPermissions = activity
                        .checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
            }

            final JSONObject obj = new JSONObject();
            try {
                obj.put("action", "levelBundlePermissions");
                obj.put("hasPermissions", hasPermissions);

                this.jsBridge.toJS(obj);
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        } else if (action.equals("getLevelBundleProgress")) {
            getProgress();
        } else if (action.equals("loadLevelBundle")) {
            try {
                final String id = data.getString("levelId");
                final File downloads = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (!isWithin(new File(activity.getFilesDir(), "resources/levels"), id)
                        || (downloads != null && !isWithin(downloads, id + ".zip"))) {
                    // Fires when the id would leave the levels folder or its archive name would
                    // leave the Downloads folder. The second check is skipped when external
                    // storage is unavailable, and the fields are set only after both checks pass.
                    toJS("levelBundleError");
                    return;
                }
                levelId = id;
                fileName = levelId + ".zip";
                url = data.getString("url") + fileName;

                load();
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        } else if (action.equals("write_granted")) {
            // Restarts the whole load after permission is granted, because the listener only asked
            // for the permission and did not enqueue anything.
            load();
        } else if (action.equals("write_revoked")) {
            toJS("levelBundleErrorPermissions");
            destroyReceiver();
        }
    }

    @Override
    protected void init() {
        super.init();
        webView = activity.findViewById(R.id.webView);
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, final String userAgent,
                    final String contentDisposition, final String mimeType,
                    final long contentLength) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (activity
                            .checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        System.out.println("Permission is granted");
                        downloadLevel(url, userAgent, contentDisposition, mimeType);
                    } else {
                        System.out.println("Permission is revoked");
                        // Request code 1. The download is not retried here; a later write_granted
                        // message starts it again through load.
                        ActivityCompat
                                .requestPermissions(
                                        activity,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        1);
                    }
                } else {
                    System.out.println("Permission is granted");
                    downloadLevel(url, userAgent, contentDisposition, mimeType);
                }
            }
        });
    }

}
