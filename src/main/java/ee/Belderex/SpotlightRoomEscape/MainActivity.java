/*
 * Hosts the game page in a full-screen WebView and relays JSON messages both ways between its
 * JavaScript and native services. The page calls fromJS through the jsBridge interface, and the
 * message moves to the UI thread. There handleAction broadcasts it to every service before the
 * activity acts on its own actions such as quit, trace and openLink. Native code answers through
 * toJS, which evaluates fromJava(...) in the page. Services are created in onCreate, some by
 * reflection and so possibly null, and lifecycle calls, activity results and permission results
 * are forwarded to them.
 */
package ee.Belderex.SpotlightRoomEscape;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.apptutti.sdk.ApptuttiSDK;
import com.apptutti.sdk.ICSPhoneUiListener;

import ee.Belderex.SpotlightRoomEscape.services.download.LevelDownload;
import ee.Belderex.SpotlightRoomEscape.services.share.Share;
import ee.Belderex.SpotlightRoomEscape.services.sol.SolReader;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity
        extends AppCompatActivity
        implements IJSBridge, IActionHandler {

    /**
     * Assigned in onCreate; toJS, setFullScreen and openLink all use it, so none of them may run
     * before onCreate.
     */
    private WebView webView;

    /**
     * ads, billing and save come from getInstance and stay null if reflection fails, which is why
     * most calls on them are null-guarded; the other three are constructed directly and are never
     * null after onCreate.
     */
    private IActionHandler ads;
    private IActionHandler billing;
    private IActionHandler save;
    private IActionHandler solReader;
    private IActionHandler share;
    private IActionHandler download;


    /** Define methods **/

    private void apptuttiCustomerInfoFailed() {
        // Sent to the page when the SDK's customer-info lookup fails; the message carries only its
        // action name.
        try {
            JSONObject jsObject = new JSONObject();
            jsObject.put("action", "apptuttiCustomerInfoFailed");
            toJS(jsObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void apptuttiCustomerInfoSuccess(String customerInfo) {
        try {
            // The SDK's string is passed through unchanged as customerInfo.
            JSONObject jsObject = new JSONObject();
            jsObject.put("action", "apptuttiCustomerInfoSuccess");
            jsObject.put("customerInfo", customerInfo);
            toJS(jsObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // instantiate a handler from the services package by reflection
    private IActionHandler getInstance(String type) {
        IActionHandler instance = null;

        String ns = "ee.Belderex.SpotlightRoomEscape.services";
        // type is relative to the services package, so "ads.ApptuttiAds" resolves to
        // ee.Belderex.SpotlightRoomEscape.services.ads.ApptuttiAds.
        String className = ns + "." + type;

        try {
            Class<?> handlerClass = Class.forName(className);
            // The class must have a public constructor taking (Activity, IJSBridge); this activity
            // is passed as both arguments.
            Constructor<?> constructor = handlerClass.getConstructor(
                    Activity.class,
                    IJSBridge.class);
            instance = (IActionHandler) constructor.newInstance(this, this);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        // Any reflective failure is only printed, so null is returned and the caller must tolerate
        // a missing service.
        return instance;
    }

    /**
     * Step between parsing in fromJS and dispatch; it always runs on the UI thread.
     */
    private void readyToHandleAction(String action, JSONObject jsObject) {
        handleAction(action, jsObject);
    }

    private boolean startDeepLinkIntent(String url) {
        final String[] allowedUrlProtocols = {"market://", "hiapplink://", "appmarket://"};
        final String[] internalUrlProtocols = {"http://", "https://"};

        boolean startIntent = false;
        Intent intent;

        for (String protocol : allowedUrlProtocols) {
            if (url.startsWith(protocol)) {
                startIntent = true;
                break;
            }
        }

        if (!startIntent) {
            for (String protocol : internalUrlProtocols) {
                if (url.startsWith(protocol)) {
                    startIntent = true;
                    break;
                }
            }
        }

        if (startIntent) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
        return startIntent;
    }

    private void setFullScreen() {
        // Hides the status and navigation bars; IMMERSIVE_STICKY lets a swipe show them briefly
        // without clearing the flags. Reapplied on every onResume.
        webView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }


    /** Override methods **/

    @Override
    public Boolean backPressAllowed() {
        // The activity never vetoes a back press itself; onBackPressed asks ads instead.
        return true;
    }

    /**
     * Called by the page's JavaScript on a WebView background thread, so only parsing happens here
     * and dispatch is posted to the UI thread. Malformed JSON is printed and dropped.
     */
    @JavascriptInterface
    @Override
    public void fromJS(String json) {
        try {
            final JSONObject jsObject = new JSONObject(json);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A message without a string "action" leaves action null and is ignored.
                    String action = null;

                    try {
                        action = jsObject.getString("action");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (action != null) {
                        // Exceptions thrown while handling fireBaseTrackError reach the UI thread
                        // uncaught; for every other action they are printed and swallowed.
                        if (action.equals("fireBaseTrackError")) {
                            readyToHandleAction(action, jsObject);
                        } else {
                            try {
                                readyToHandleAction(action, jsObject);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every action goes to all six services in this fixed order, each deciding whether it applies,
     * and then to the activity's own cases below. An action a service handles can also match one
     * of those cases.
     */
    @Override
    public void handleAction(String action, JSONObject jsObject) {
        if (ads != null) ads.handleAction(action, jsObject);
        if (billing != null) billing.handleAction(action, jsObject);
        if (save != null) save.handleAction(action, jsObject);
        if (solReader != null) solReader.handleAction(action, jsObject);
        share.handleAction(action, jsObject);
        download.handleAction(action, jsObject);

        // quit uses the SDK's exit flow when it reports support for "exit"; otherwise the activity
        // finishes and the process is ended with System.exit(0).
        if (action.equals("quit")) {
            if(ApptuttiSDK.getInstance().isSupport("exit")) {
                ApptuttiSDK.getInstance().exit();
            } else {
                finish();
                System.exit(0);
            }
        } else if (action.equals("trace")) {
            // trace prints the whole message to standard output.
            System.out.println(jsObject);
        } else if (action.equals("apptuttiPrivacyPolicy")){
            ApptuttiSDK.getInstance().PrivacyPolicy();
        } else if (action.equals("apptuttiCustomerInfo")){
            // The lookup is asynchronous; its result returns to the page as
            // apptuttiCustomerInfoSuccess or apptuttiCustomerInfoFailed.
            ApptuttiSDK.getInstance().CSContactInformationAPI(new ICSPhoneUiListener() {
                @Override
                public void onFailed() {
                    apptuttiCustomerInfoFailed();
                }

                @Override
                public void onSucceed(String s) {
                    apptuttiCustomerInfoSuccess(s);
                }
            });
        } else if (action.equals("openLink")) {
            try {
                // A missing url throws JSONException and the action is dropped.
                String url = jsObject.getString("url");

                // Example: an https URL opens outside the app and returns true; a file: URL
                // returns false and replaces the current page.
                if (!startDeepLinkIntent(url)) {
                    webView.loadUrl(url);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Empty because the activity receives results through onActivityResult, which forwards them to
     * billing and save.
     */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only billing and save get activity results; the other services never see them.
        if (billing != null) billing.handleActivityResult(requestCode, resultCode, data);
        if (save != null) save.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // super is never called, so a back press never closes the activity by itself; unless ads
        // refuses, the page receives backPressed and decides.
        if (!ads.backPressAllowed())
            return;

        try {
            JSONObject jsObject = new JSONObject();
            jsObject.put("action", "backPressed");
            toJS(jsObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView);

        WebSettings webSettings = webView.getSettings();
        // Force dark exists only from API 29 (Q), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            webSettings.setForceDark(WebSettings.FORCE_DARK_ON);

        // The page is loaded from a file URL and talks to native code through jsBridge, so
        // JavaScript, file access and DOM storage are enabled.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Exposes this activity to the page as jsBridge; only methods marked @JavascriptInterface,
        // here fromJS, are callable from it.
        webView.addJavascriptInterface(this, "jsBridge");
        webView.loadUrl("file:android_asset/index.html");


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                System.out.println(description + "; error code: " + errorCode);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(@NonNull WebView view, @NonNull WebResourceRequest request) {
                // serve downloaded files from internal storage, otherwise fall back to the bundled assets
                String fileName = request.getUrl().toString().replace("file:///android_asset/", "");
                // Drops any query string after the asset prefix is removed. Example:
                // levels/a.js?v=2 becomes levels/a.js, which is read from
                // getFilesDir()/levels/a.js.
                fileName = fileName.split("\\?")[0];
                try {
                    // A file in internal storage wins over the bundled asset at the same path;
                    // when it is absent the open fails and the default asset load is used.
                    FileInputStream fis = new FileInputStream(getFilesDir() + "/" + fileName);
                    return new WebResourceResponse("text/html", "utf-8", fis);
                } catch (IOException e) {
                    System.out.println("Loading via default URL: " + fileName);
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels WebView navigation for URLs handed to another app, which
                // includes every http and https link.
                return startDeepLinkIntent(url);
            }
        });



        // Names are relative to the services package; any of these three may be null if its class
        // or constructor is missing.
        ads = getInstance("ads.ApptuttiAds");
        billing = getInstance("ApptuttiBilling");
        save = getInstance("GooglePlaySave");
        solReader = new SolReader(this, this);
        share = new Share(this, this);
        download = new LevelDownload(this, this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only ads and billing follow the lifecycle; the other services get no pause or resume
        // calls.
        if (ads != null) ads.onPause();
        if (billing != null) billing.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is routed to download with null args. An empty grantResults, as when the
        // request is interrupted, counts as revoked.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    download.handleAction("write_granted", null);
                } else {
                    download.handleAction("write_revoked", null);
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setFullScreen();

        if (ads != null) ads.onResume();
        if (billing != null) billing.onResume();
    }

    @Override
    public void toJS(String json) {
        // Posting to the WebView runs the load on the UI thread whatever thread calls toJS. The
        // text is pasted in as a JavaScript literal, e.g. {"action":"backPressed"} becomes
        // javascript:fromJava({"action":"backPressed"}), so it must be valid JSON object text.
        webView.post(() -> webView.loadUrl("javascript:fromJava(" + json + ")"));
    }

    @Override
    public void toJS(JSONObject jsObject) {
        toJS(jsObject.toString());
    }

}
