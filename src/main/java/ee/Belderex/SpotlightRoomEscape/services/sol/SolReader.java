/*
 * Serves "getSharedObject" requests from JS by turning a slot name into a .sol file name, reading
 * that file under the app's data folder, converting it to JSON with SolToJson, and posting the
 * result back as a "handleSharedObject" message. The path goes handleAction, then parseFileName,
 * then readFile, then handleResult. readFile depends on the context field, which only init
 * assigns, so init has to run before any request arrives.
 */
package ee.Belderex.SpotlightRoomEscape.services.sol;

import android.app.Activity;
import android.content.Context;

import ee.Belderex.SpotlightRoomEscape.IJSBridge;
import ee.Belderex.SpotlightRoomEscape.R;
import ee.Belderex.SpotlightRoomEscape.services.AbstractService;
import ee.Belderex.SpotlightRoomEscape.services.utils.SolToJson;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SolReader extends AbstractService {

    /**
     * Set in init; it is null before that, and readFile dereferences it.
     */
    private Context context;

    public SolReader(Activity activity, IJSBridge jsBridge) {
        super(activity, jsBridge);
    }

    private void handleResult(JSONObject data) {
        System.out.println("*** SolReader: result: " + data);

        try {
            JSONObject message = new JSONObject();
            message.put("action", "handleSharedObject");
            message.put("data", data);

            this.jsBridge.toJS(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Names of 27 characters or fewer just get ".sol" appended. Longer names move their leading
     * overflow into a "#"-suffixed folder. For example, a 30-character name
     * "abcdefghijklmnopqrstuvwxyz0123" has cutLen 3 and becomes
     * "abc#/defghijklmnopqrstuvwxyz0123.sol".
     */
    private String parseFileName(String slotName) {
        String res;
        int len = slotName.length();
        int maxLen = 27;

        if (len <= maxLen) {
            res = slotName + ".sol";
        } else {
            int cutLen = len - maxLen;

            res = slotName.substring(0, cutLen) + "#/" + slotName.substring(cutLen, len) + ".sol";
        }

        return res;
    }

    private void readFile(String filename) {
        System.out.println("*** SolReader.readFile: " + filename);

        JSONObject data = null;

        try {
            String folder = this.context.getApplicationInfo().dataDir +
                "/ee.Belderex.SpotlightRoomEscape/" + activity.getString(R.string.sol_path);
            File base = new File(folder);
            File file = new File(folder + "/" + filename);
            // The resolved file must lie strictly inside the base folder. A slot name whose ".."
            // segments reach outside fails here, and the appended separator keeps a sibling folder
            // whose name merely starts with the base name from passing.
            if (!file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
                throw new SecurityException("Invalid slot name: " + filename);
            }
            data = SolToJson.get(new FileInputStream(file));

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any failure leaves data null, but a reply is still sent, so JS hears back even when the
        // read failed.
        handleResult(data);
    }

    @Override
    public void handleAction(String action, JSONObject message) {
        super.handleAction(action, message);

        if (action.equals("getSharedObject")) {
            try {
                // If "slotName" is absent, the exception is printed and no reply is sent at all.
                readFile(parseFileName((String) message.get("slotName")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void init() {
        super.init();

        this.context = this.activity.getApplicationContext();
    }
}
