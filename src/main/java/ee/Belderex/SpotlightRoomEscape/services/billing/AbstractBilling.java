/*
 * Turns billing commands from JavaScript into abstract store operations and reports outcomes back
 * as JSON messages. handleAction first passes every action to the base service, then dispatches
 * initBilling, loadBillingProducts, loadBillingInv, billingBuy and billingConsume to the abstract
 * methods, taking their arguments out of data. A subclass reports results by calling the protected
 * success and fail methods. Each of these builds an object with an "action" key, adds "data" for
 * the product, inventory and purchase successes, and sends it through jsBridge.
 */
package ee.Belderex.SpotlightRoomEscape.services.billing;

import android.app.Activity;

import ee.Belderex.SpotlightRoomEscape.IJSBridge;
import ee.Belderex.SpotlightRoomEscape.services.AbstractService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractBilling extends AbstractService {

    public AbstractBilling(final Activity act, final IJSBridge jsb) {
        super(act, jsb);
    }

    /**
     * Receives the productId string taken from a billingBuy message.
     */
    protected abstract void billingBuy(String productId);

    protected abstract void billingConsume(String token);

    protected void billingInvFail() {
        final JSONObject obj = new JSONObject();
        try {
            obj.put("action", "billingInvFail");
            this.jsBridge.toJS(obj);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The products array is put unchanged under "data", giving for example
     * {"action":"billingInvSuccess","data":[...]}.
     */
    protected void billingInvSuccess(final JSONArray products) {
        final JSONObject obj = new JSONObject();
        try {
            obj.put("action", "billingInvSuccess");
            obj.put("data", products);
            this.jsBridge.toJS(obj);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    protected void billingProductsFail() {
        final JSONObject obj = new JSONObject();
        try {
            obj.put("action", "billingProductsFail");
            this.jsBridge.toJS(obj);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    protected void billingProductsSuccess(final JSONArray products) {
        final JSONObject obj = new JSONObject();
        try {
            obj.put("action", "billingProductsSuccess");
            obj.put("data", products);
            this.jsBridge.toJS(obj);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    protected void billingPurchaseSuccess(final JSONObject data) {
        final JSONObject obj = new JSONObject();
        try {
            obj.put("action", "billingPurchaseSuccess");
            obj.put("data", data);
            this.jsBridge.toJS(obj);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    protected abstract void connect();

    /**
     * Connection outcomes go out under billingInit names, so JS listens for billingInitFail and
     * billingInitSuccess rather than connection names.
     */
    protected void connectionFail() {
        final JSONObject obj = new JSONObject();
        try {
            obj.put("action", "billingInitFail");
            this.jsBridge.toJS(obj);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    protected void connectionSuccess() {
        final JSONObject obj = new JSONObject();
        try {
            obj.put("action", "billingInitSuccess");
            this.jsBridge.toJS(obj);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    protected void consumeFail() {
        final JSONObject obj = new JSONObject();
        try {
            obj.put("action", "billingConsumeFail");
            this.jsBridge.toJS(obj);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    protected void consumeSuccess() {
        final JSONObject obj = new JSONObject();
        try {
            obj.put("action", "billingConsumeSuccess");
            this.jsBridge.toJS(obj);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleAction(String action, JSONObject data) {
        // The base class sees the action before any billing dispatch happens.
        super.handleAction(action, data);

        if (action.equals("initBilling")) {
            connect();
        } else if (action.equals("loadBillingProducts")) {
            try {
                loadBillingProducts(data.getJSONArray("idList"));
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        } else if (action.equals("loadBillingInv")) {
            loadBillingInv();
        } else if (action.equals("billingBuy")) {
            try {
                // get throws JSONException when productId is absent. A value that is not a string
                // passes get, then fails the cast with a ClassCastException that is not caught
                // here.
                billingBuy((String) data.get("productId"));
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        } else if (action.equals("billingConsume")) {
            try {
                // The same rules apply to "token": a missing key is printed and ignored, and a
                // value that is not a string fails the cast.
                billingConsume((String) data.get("token"));
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
    }

    protected abstract void loadBillingInv();

    protected abstract void loadBillingProducts(JSONArray list);

    /**
     * Sent as billingPurchaseFail, the counterpart of the message that billingPurchaseSuccess
     * sends.
     */
    protected void purchaseFail() {
        final JSONObject obj = new JSONObject();
        try {
            obj.put("action", "billingPurchaseFail");
            this.jsBridge.toJS(obj);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }
}
