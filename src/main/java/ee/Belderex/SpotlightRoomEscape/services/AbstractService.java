/*
 * Base for the services: it stores the activity and the JS bridge, then calls init from the
 * constructor. By default the back press is allowed, and actions, activity results, pause and
 * resume are ignored, so a subclass overrides only what it needs.
 */
package ee.Belderex.SpotlightRoomEscape.services;

import android.app.Activity;
import android.content.Intent;

import ee.Belderex.SpotlightRoomEscape.IActionHandler;
import ee.Belderex.SpotlightRoomEscape.IJSBridge;

import org.json.JSONObject;

/**
 * Base for every service. It keeps the activity and the bridge to JS, then calls init, so a
 * service is ready before any action arrives. Every action reaches every service, and each one
 * acts on its own.
 */
public abstract class AbstractService implements IActionHandler {

    protected Activity activity;
    protected IJSBridge jsBridge;

    public AbstractService(Activity activity, IJSBridge jsBridge) {
        this.activity = activity;
        this.jsBridge = jsBridge;
        // init runs inside this constructor, before a subclass's own field initializers and
        // constructor body have run, so an override can't rely on those fields yet.
        init();
    }

    protected void init() {
    }

    @Override
    public Boolean backPressAllowed() {
        return true;
    }

    @Override
    public void handleAction(String action, JSONObject args) {
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
