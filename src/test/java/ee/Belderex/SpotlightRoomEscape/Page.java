/*
 * Test driver around a MainActivity built with Robolectric. send calls fromJS as the page would,
 * take collects what the app sent to the page through the PageWebView shadow, and request hands
 * URLs to the WebViewClient. Each of these idles the main looper, so posted work has run before a
 * test looks. download and answerPermission do the system's part, and played keeps download from
 * playing a request twice.
 */
package ee.Belderex.SpotlightRoomEscape;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Plays the page's part for MainActivity under Robolectric, and the phone's where Robolectric
 * leaves it open: the person who answers the permission request, and DownloadManager.
 */
public class Page {

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;
    private final PageWebView shadow;
    /**
     * How many enqueued downloads have been played so far; download starts from this index.
     */
    private int played;

    public Page() {
        // setup creates, starts, resumes and shows the activity, so the WebView and its client
        // already exist.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        shadow = Shadow.extract(webView);
        idle();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so answers the app has posted are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a message as the page's jsBridge call does, and lets the app answer. */
    public void send(String json) {
        activity.fromJS(json);
        idle();
    }

    /** The messages that the app has sent to the page since the last call. */
    public List<String> take() {
        idle();
        // Copied and then cleared, so each call returns only the messages sent since the previous
        // call.
        List<String> messages = new ArrayList<>(shadow.messages);
        shadow.messages.clear();
        return messages;
    }

    public void grant() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Answers the storage permission request as the person at the phone would. */
    public void answerPermission(boolean grant) {
        if (grant) {
            // Granting first makes the permission check agree with the answer delivered below.
            grant();
        }
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE })
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] { grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
        // The way the phone answers: it ends the request, then calls onRequestPermissionsResult.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, 1), ClassParameter.from(Intent.class, answer));
        idle();
    }

    public ShadowDownloadManager downloadManager() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** Plays DownloadManager for each download that the app has enqueued since the last call. */
    public void download() {
        ShadowDownloadManager downloads = downloadManager();
        // Each request is played once; when nothing new has been enqueued, the loop does nothing.
        for (; played < downloads.getRequestCount(); played++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(played));
            File destination = new File(request.getDestination().getPath());
            // Fetches the request's URL over the network into its destination, replacing any
            // earlier file there.
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                destination.getParentFile().mkdirs();
                Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // Total size and bytes so far are set equal, so the progress reads as complete.
                request.setTotalSize(destination.length());
                request.setBytesSoFar(destination.length());
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (IOException e) {
                // A failed fetch still sends the completion broadcast below, with status FAILED,
                // so the app sees the failure.
                request.setStatus(DownloadManager.STATUS_FAILED);
            }
            activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) played));
            idle();
        }
    }

    /** Hands a URL to the WebViewClient as the page's request for it would. */
    public WebResourceResponse request(final String url) {
        // A null result means the client does not handle the URL, and the WebView loads it itself.
        // The request is a GET that is not for the main frame, with no gesture and null headers.
        return shadow.getWebViewClient().shouldInterceptRequest(webView, new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return null;
            }
        });
    }
}
