/*
 * Contract for native services that receive JS actions, activity results, pause/resume events and
 * back-press vetoes.
 */
package ee.Belderex.SpotlightRoomEscape;

import android.content.Intent;

import org.json.JSONObject;

public interface IActionHandler {
    Boolean backPressAllowed();
    void handleAction(String action, JSONObject args);
    void handleActivityResult(int requestCode, int resultCode, Intent data);
    void onPause();
    void onResume();
}
