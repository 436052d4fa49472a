/*
 * Two-way text channel between the page's JavaScript and native code.
 */
package ee.Belderex.SpotlightRoomEscape;

import org.json.JSONObject;

public interface IJSBridge {
    void fromJS(String str);
    void toJS(String str);
    void toJS(JSONObject jsObject);
}
