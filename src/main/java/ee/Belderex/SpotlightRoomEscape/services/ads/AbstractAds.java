/*
 * Routes ad commands from JavaScript to subclass hooks and reports ad lifecycle events back as
 * JSON messages. handleAction(action, data) first lets the base service see each action, then maps
 * the four ad action names to showVideo, showInter or showBanner. Subclasses call the protected
 * event methods, each of which sends an object with only an "action" key through jsBridge.
 */
package ee.Belderex.SpotlightRoomEscape.services.ads;

import android.app.Activity;

import ee.Belderex.SpotlightRoomEscape.IJSBridge;
import ee.Belderex.SpotlightRoomEscape.services.AbstractService;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractAds extends AbstractService {

    public AbstractAds(final Activity act, final IJSBridge jsb) {
        super(act, jsb);
    }

    /**
     * A JSONException from put is printed and the message is dropped, so JS receives nothing for
     * that event.
     */
    private void sendAction(String action) {
        final JSONObject obj = new JSONObject();
        try {
            obj.put("action", action);
            this.jsBridge.toJS(obj);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unknown action names fall through with no effect, and a null action throws
     * NullPointerException from equals.
     */
    public void handleAction(String action) {
        if (action.equals("showVideo")) {
            showVideo();
        } else if (action.equals("showInter")) {
            showInter();
        } else if (action.equals("showBanner")) {
            showBanner(true);
        } else if (action.equals("hideBanner")) {
            showBanner(false);
        }
    }

    @Override
    public void handleAction(String action, JSONObject data) {
        super.handleAction(action, data);
        handleAction(action);
    }

    protected abstract void showBanner(boolean show);

    protected abstract void showInter();

    protected abstract void showVideo();

    protected void videoLoaded() {
        sendAction("videoLoaded");
    }

    protected void videoFailed() {
        sendAction("videoFailed");
    }

    protected void videoComplete() {
        sendAction("videoComplete");
    }

    protected void videoClosed() {
        sendAction("videoClosed");
    }

    protected void interLoaded() {
        sendAction("interLoaded");
    }

    protected void interFailed() {
        sendAction("interFailed");
    }

    protected void interClosed() {
        sendAction("interClosed");
    }
}
