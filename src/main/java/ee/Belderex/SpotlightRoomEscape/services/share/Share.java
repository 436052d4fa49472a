/*
 * Lets the JS side open the system share sheet with a link: handleAction first passes the call to
 * the base class, and then, for the "share" action, builds a plain-text ACTION_SEND intent from
 * the message's "link" value and starts it through a chooser.
 */
package ee.Belderex.SpotlightRoomEscape.services.share;

import android.app.Activity;
import android.content.Intent;

import ee.Belderex.SpotlightRoomEscape.IJSBridge;
import ee.Belderex.SpotlightRoomEscape.services.AbstractService;

import org.json.JSONException;
import org.json.JSONObject;

public class Share extends AbstractService {

    public Share(Activity activity, IJSBridge jsBridge) {
        super(activity, jsBridge);
    }

    private void share(JSONObject message) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        try {
            // If "link" is missing, the exception is only printed, and the chooser still opens
            // with no text attached.
            sendIntent.putExtra(Intent.EXTRA_TEXT, (String) message.get("link"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendIntent.setType("text/plain");

        // Passing null as the title leaves the chooser with the system's default heading.
        Intent chooser = Intent.createChooser(sendIntent, null);

        activity.startActivity(chooser);
    }

    @Override
    public void handleAction(String action, JSONObject message) {
        super.handleAction(action, message);

        if (action.equals("share")) {
            share(message);
        }
    }

}
