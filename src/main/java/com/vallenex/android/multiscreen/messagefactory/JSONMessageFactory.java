/*
 * Builds the protocol 2.0 JSON command strings that are sent to the set-top box. Pull, remote-key
 * and notification messages reuse static template objects that the static block fills once, while
 * push and transcode messages are built fresh on each call. The messages fill in the customer id
 * from StbManager, the device id from SessionDataManager and the caller's command id as RandomNum.
 * Each method returns toString of the object at that moment, so a later call does not change a
 * string already returned.
 */
package com.vallenex.android.multiscreen.messagefactory;

import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONMessageFactory extends AbsMessageFactory {

    public static final String COMMAND_TAG = "Command";
    public static final String CUSTOMER_ID_TAG = "CustomerID";
    public static final String DEVICE_ID_TAG = "DeviceID";
    public static final String CONTENT_TYPE_TAG = "ContentType";
    public static final String URI_TAG = "URI";
    public static final String POSITION_TAG = "Position";
    public static final String RANDOM_NUM_TAG = "RandomNum";
    public static final String KEY_CODE_TAG = "KeyCode";
    public static final String PROTOCOL_VERSION_TAG = "ProtocolVersion";
    public static final String PLAY_STATUS_TAG = "PlayStatus";
    public static final String REQUESTED_CAPABILITY_TAG = "RequestCapability";
    public static final String RESPONDING_CAPABILITY_TAG = "RespondingCapability";
    
    public static final String TRANSCODING_CAPABILITY = "Transcoding";

    /**
     * Templates shared by all calls to their method; the static block sets their fixed fields
     * once, and each call overwrites the per-message fields on the same object.
     */
    private static JSONObject mPullMessage = new JSONObject();
    private static JSONObject mRemoteKeyMessage = new JSONObject();
    private static JSONObject mNotificationMessage = new JSONObject();
    private static JSONObject mTranscodeMessage = new JSONObject();

    static {
        // A JSONException here is only logged, and the templates then lack any field not yet put.
        try {
            mPullMessage.put(COMMAND_TAG, "PullContent");
            mPullMessage.put(PROTOCOL_VERSION_TAG, "2.0");
            
            mRemoteKeyMessage.put(COMMAND_TAG, "RemoteKey");
            mRemoteKeyMessage.put(PROTOCOL_VERSION_TAG, "2.0");
            
            mNotificationMessage.put(COMMAND_TAG, "Notification");
            mNotificationMessage.put(PROTOCOL_VERSION_TAG, "2.0");
            
            mTranscodeMessage.put(COMMAND_TAG, "ContentAvailable");
            mNotificationMessage.put(PROTOCOL_VERSION_TAG, "2.0");
        } catch (JSONException e) {
            ItvLog.w(JSONMessageFactory.class.getSimpleName(), "JSON2 objects creation failed");
        }
    }

    public static String newHelloMessage() {
        return "";
    }

    public static String newPullMessage(Integer commandId) {
        try {
            // Customer and device ids are written only when the template has no customer id yet or
            // its customer id differs from StbManager.customerId, so the device id is read again
            // only on such a change.
            if (!mPullMessage.has(CUSTOMER_ID_TAG) ||
                !mPullMessage.optString(CUSTOMER_ID_TAG).equals(StbManager.customerId)) {
                mPullMessage.put(CUSTOMER_ID_TAG, StbManager.customerId);
                mPullMessage.put(DEVICE_ID_TAG, SessionDataManager.getInstance().getDeviceId());
            }
            // The command id is sent as text: 42 gives "RandomNum":"42", and a null Integer gives
            // the text null.
            mPullMessage.put(RANDOM_NUM_TAG, String.valueOf(commandId));
        } catch (JSONException ignore) {}

        return mPullMessage.toString();
    }

    public static String newPushMessage(String url, Integer startPos, Integer commandId, String app) {
        // A new object on each call, so nothing from an earlier push remains; ContentType is the
        // caller's app string as given.
        JSONObject pushMessage = new JSONObject();

        try {
            pushMessage.put(COMMAND_TAG, "PushContent");
            pushMessage.put(PROTOCOL_VERSION_TAG, "2.0");
            pushMessage.put(CUSTOMER_ID_TAG, StbManager.customerId);
            pushMessage.put(DEVICE_ID_TAG, SessionDataManager.getInstance().getDeviceId());
            pushMessage.put(CONTENT_TYPE_TAG, app);
            pushMessage.put(URI_TAG, url);
            // The start position is sent as text, e.g. 3000 gives "Position":"3000".
            pushMessage.put(POSITION_TAG, String.valueOf(startPos));
            pushMessage.put(RANDOM_NUM_TAG, String.valueOf(commandId));

        } catch (JSONException ignore) {}
        return pushMessage.toString();
    }

    public static String newRemoteKeyMessage(ItvScreenRemoteKey key, Integer commandId) {
        try {
            if (!mRemoteKeyMessage.has(CUSTOMER_ID_TAG) ||
                !mRemoteKeyMessage.optString(CUSTOMER_ID_TAG).equals(StbManager.customerId)) {
                mRemoteKeyMessage.put(CUSTOMER_ID_TAG, StbManager.customerId);
                mRemoteKeyMessage.put(DEVICE_ID_TAG, SessionDataManager.getInstance().getDeviceId());
            }
            // The key's getRemoteKey() value is sent as text; a null key throws
            // NullPointerException, which the JSONException catch does not handle.
            mRemoteKeyMessage.put(KEY_CODE_TAG, String.valueOf(key.getRemoteKey()));
            mRemoteKeyMessage.put(RANDOM_NUM_TAG, String.valueOf(commandId));

        } catch (JSONException ignore) {}

        return mRemoteKeyMessage.toString();
    }

    public static String newStopCommand(Integer commandId) {
        return "";
    }

    public static String newNotificationMessage(Integer playStatus, Integer commandId) {
        try {
            if (!mNotificationMessage.has(CUSTOMER_ID_TAG) ||
                    !mNotificationMessage.optString(CUSTOMER_ID_TAG).equals(StbManager.customerId)) {
                mNotificationMessage.put(CUSTOMER_ID_TAG, StbManager.customerId);
                mNotificationMessage.put(DEVICE_ID_TAG, SessionDataManager.getInstance().getDeviceId());
            }
            // playStatus is sent as text with no range check, e.g. NOTIFICATION_PLAY_RESTRICTED
            // gives "PlayStatus":"2".
            mNotificationMessage.put(PLAY_STATUS_TAG, String.valueOf(playStatus));
            mNotificationMessage.put(RANDOM_NUM_TAG, String.valueOf(commandId));
        } catch (JSONException ignore) {}
        return mNotificationMessage.toString();
    }
    
    /**
     * Asks for transcoded content: Command is GetContent, RequestCapability names Transcoding, and
     * ContentType comes from app.getType(), so a null app throws outside the catch.
     */
    public static String newTranscodeMessage(String url, ExternalSourceType app, Integer commandId) {
        JSONObject msg = new JSONObject();
        try {
            msg.put(COMMAND_TAG, "GetContent");
            msg.put(PROTOCOL_VERSION_TAG, "2.0");
            msg.put(CUSTOMER_ID_TAG, StbManager.customerId);
            msg.put(DEVICE_ID_TAG, SessionDataManager.getInstance().getDeviceId());
            msg.put(URI_TAG, url);
            msg.put(CONTENT_TYPE_TAG, app.getType());
            msg.put(RANDOM_NUM_TAG, String.valueOf(commandId));
            msg.put(REQUESTED_CAPABILITY_TAG, TRANSCODING_CAPABILITY);
        } catch (JSONException ignore) {}
        return msg.toString();
    }
}
