/*
 * Builds analytics events as JSON objects whose keys are short numeric strings. Each Event
 * constant pairs a numeric type ID with an ordered list of required Param constants. Each Param
 * supplies a JSON key and the Java class its value must have. createEvent always writes the type
 * ID, a clock-adjusted time in seconds and the fixed application ID. It then copies each required
 * parameter from the caller's map, checking that it is present and has the right type, and throws
 * WrongParameterException when a check fails. setServerTime stores one static offset that every
 * later event's timestamp uses.
 */
package com.vallenex.android.analytics;

import com.vallenex.android.utils.ItvLog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsEventFactory {

    // -------------------------------- //
    // Factory data
    // -------------------------------- //

    public final static Object NULL = new Object();
    /**
     * Seconds added to the device clock when stamping events. It stays 0 until setServerTime is
     * called, so earlier events carry plain device time.
     */
    private static long mServerTimeOffset = 0;

    // -------------------------------- //
    // Factory methods
    // -------------------------------- //

    public static long setServerTime(long serverTime) {
        // Both sides are in seconds, and integer division drops the device milliseconds. Example:
        // serverTime 1000 with the device clock at 990500 ms gives 990 s and an offset of 10, so
        // an event stamped when the device reads 995 s gets time 1005.
        mServerTimeOffset = serverTime - System.currentTimeMillis() / 1000;
        return mServerTimeOffset;
    }

    public final static JSONObject createEvent(Event eventType) throws WrongParameterException {
        // Suits only events with no declared parameters, because any declared parameter is looked
        // up in the map, which is null here.
        return createEvent(eventType, null);
    }

    public final static JSONObject createEvent(Event eventType, Map<Param, Object> params) throws WrongParameterException {

        // These counts are only logged. Map keys that the event does not list are never read, so
        // they are neither written nor rejected.
        int numParams = eventType.mParams != null ? eventType.mParams.length : 0;
        int numReceived = params != null ? params.keySet().size() : 0;
        ItvLog.d(TAG, "expected " + numParams + " params, received " + numReceived + " params");

        JSONObject event = new JSONObject();

        try {

            // store event type ID
            event.put(Param.EVENT_TYPE_ID.getKey(), eventType.mKey);

            // store event time
            event.put(Param.EVENT_TIME.getKey(), (System.currentTimeMillis() / 1000) + mServerTimeOffset);

            // fixed: application ID
            event.put(Param.APPLICATION_ID.getKey(), APPLICATION_ID);

            // Events built from an ID alone have null mParams and end here with just the three
            // fixed fields.
            if (eventType.mParams != null) {

                Object param;

                // iterate parameters
                for (Param p : eventType.mParams) {

                    // A missing key and a key mapped to null look the same here, and both fail.
                    // Pass the NULL sentinel to leave a parameter out on purpose.
                    param = params.get(p);

                    if (param == null)
                        throw new WrongParameterException("Event " + eventType.name() + " is missing parameter " + p.name());

                    // The sentinel is matched by identity, and the parameter's key is then left
                    // out of the JSON entirely.
                    if (param == NULL) {
                        ItvLog.d(TAG, "Event " + eventType.name() + " skips parameter " + p.name());
                        continue;
                    }

                    // isInstance needs the exact boxed class, so DURATION given 5L (a Long instead
                    // of an Integer) is rejected. EVENT_VLAUE is declared as Object and accepts
                    // any non-null value.
                    if (p.mType.isInstance(param)) {
                        event.put(p.getKey(), param);
                    } else {
                        // Checking stops at the first bad parameter in the Event's declared order,
                        // and the partly filled JSONObject is discarded.
                        throw new WrongParameterException("Parameter " + p.name() + " expects " + p.mType.getSimpleName() + " value but received " + param.getClass().toString());
                    }

                }

            }

        } catch (JSONException e) {
            // JSONObject.put reports problems such as a NaN or infinite number as JSONException.
            // Wrapping it means callers handle a single exception type.
            throw new WrongParameterException(e);
        }

        return event;

    }

    // -------------------------------- //
    // WrongParameterException class
    // -------------------------------- //

    public static class WrongParameterException extends Throwable {

        private static final long serialVersionUID = 1L;

        /**
         * The constructors are private, so only code inside AnalyticsEventFactory can raise this
         * exception.
         */
        private WrongParameterException(String detailMessage) {
            super(detailMessage);
        }

        private WrongParameterException(Throwable throwable) {
            super(throwable);
        }

    }

    // -------------------------------- //
    // Event class
    // -------------------------------- //

    public enum Event {

        // -------------------------------- //
        // Environment
        // -------------------------------- //
        ENTER_EPG(1),
        EXIT_EPG(2),
        ENTER_WEB_VOD(3),
        EXIT_WEB_VOD(4),
        /**
         * When an entry lists parameters, every listed parameter must be in the map, and they are
         * checked in the order written.
         */
        ENTER_WIDGETS(5, Param.OBJECT_TYPE_ID, Param.OBJECT_ID),
        EXIT_WIDGETS(6, Param.OBJECT_TYPE_ID, Param.OBJECT_ID),
        ENTER_CUTV(7),
        EXIT_CUTV(8),
        ENTER_YOUTUBE(9),
        ENTER_PICASSA(10),
        ENTER_METACHANNELS(11),
        EXIT_YOUTUBE(12),
        EXIT_PICASSA(13),
        EXIT_METACHANNELS(14),
        ENTER_FAVOURITES(15),
        EXIT_FAVOURITES(16),
        // -------------------------------- //
        // Playback
        // -------------------------------- //
        PURCHASE_VOD(41, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.EVENT_VLAUE),// User purchased a VOD
        PURCHASE_PPV(42, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.SUB_OBJECT_ID),// The moment a PPV was purchased
        PURCHASE_ADMT_PPB(43, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID),// The moment a PPB ADMT  was purchased
        PURCHASE_VOD_BUNDLE(44, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.SUB_OBJECT_ID, Param.EVENT_VLAUE),// The moment a VOD bundle was purchased
        START_PLAYING(31, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.SUB_OBJECT_ID),
        BUFFERING(32),
        ASSET_TRICKPLAY(35, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.TRICKPLAY_TYPE, Param.SUB_OBJECT_ID, Param.DURATION),// Trickplay video playback event
        STOP_PLAYING(36, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.PLAYER_STATUS_ID, Param.SUB_OBJECT_ID, Param.DURATION),
        START_RECORDING(60, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.SUB_OBJECT_ID, Param.PROTOCOL_TYPE_ID),
        STOP_RECORDING(61, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.SUB_OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.DURATION, Param.EVENT_VLAUE),
        // -------------------------------- //
        // User subscribes to a channel
        // -------------------------------- //
        TUNE_IN(51, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.SUB_OBJECT_ID),
        TUNE_OUT(52, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.DURATION, Param.SUB_OBJECT_ID),
        LIVE_TRICKPLAY(53, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.TRICKPLAY_TYPE, Param.DURATION, Param.SUB_OBJECT_ID),
        // -------------------------------- //
        // User interaction with events
        // -------------------------------- //
        ADD_REMINDER(75, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.SUB_OBJECT_ID),
        ADD_BOOKMARK(76),
        ADD_FAVOURITE(77, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID),
        ADD_STAR_RATING(78, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.DURATION, Param.EVENT_VLAUE, Param.SUB_OBJECT_ID),
        DELETE_REMINDER(71, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.SUB_OBJECT_ID),
        DELETE_BOOKMARK(72),
        DELETE_FAVOURITE(73, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID),
        DELETE_RECORDING(74, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.DURATION, Param.EVENT_VLAUE),
        // -------------------------------- //
        // Search
        // -------------------------------- //
        SEARCH_FEDERATED(81, Param.LOG_LEVEL_ID, Param.EVENT_VLAUE),
        SEARCH_VOD(82, Param.LOG_LEVEL_ID, Param.EVENT_VLAUE),
        SEARCH_OTT(83, Param.LOG_LEVEL_ID, Param.EVENT_VLAUE),
        SEARCH_EPG(84, Param.LOG_LEVEL_ID, Param.EVENT_VLAUE),
        // -------------------------------- //
        // QOE events
        // -------------------------------- //
        QOE_EVENT(501),
        // -------------------------------- //
        // System
        // -------------------------------- //
        // Login/Logout events
        LOGIN(101), LOG_OFF(102),
        // Snoose sleep
        SNOOSE_SLEEP(103),
        // System boot
        BOOT(104, Param.LOG_LEVEL_ID, Param.LOG_VALUE, Param.SYSTEM_STATUS_ID),
        // System shutdown
        SHUTDOWN(105),
        // System health monitoring
        SYSTEM_HEALTH(107);

        // -------------------------------- //
        // Event members
        // -------------------------------- //

        private int mKey;
        /**
         * Left null for entries declared with only an ID. Otherwise it holds the varargs array in
         * declaration order.
         */
        private Param[] mParams; // the properties associated with an event

        // -------------------------------- //
        // Constructors
        // -------------------------------- //

        private Event(int value) {
            // An entry given a single int binds to this constructor rather than the varargs one,
            // so mParams is null and not an empty array.
            mKey = value;
            mParams = null;
        }

        private Event(int value, Param... params) {
            mKey = value;
            mParams = params;
        }

    }

    /**
     * Each constant supplies the key that createEvent writes and the class that the value passed
     * in must be an instance of.
     */
    public enum Param {

        /**
         * EVENT_TYPE_ID, EVENT_TIME and APPLICATION_ID are written directly by createEvent without
         * the type check. Their classes match the int, long and String values it puts.
         */
        EVENT_TYPE_ID("10", Integer.class),
        EVENT_TIME("11", Long.class),
        APPLICATION_ID("12", String.class),
        OBJECT_TYPE_ID("13", Integer.class),
        OBJECT_ID("14", String.class),
        PROTOCOL_TYPE_ID("15", Integer.class),
        SYSTEM_STATUS_ID("16", Integer.class),
        PLAYER_STATUS_ID("17", Integer.class),
        TRICKPLAY_TYPE("18", Integer.class),
        LOG_LEVEL_ID("19", Integer.class),
        LOG_VALUE("20", String.class),
        DURATION("21", Integer.class),
        SUB_OBJECT_ID("22", String.class),
        STRIPE_ID("23", String.class),
        PAGE_ID("24", String.class),
        PAGE_FROM("25", String.class),
        STRIPE_FROM("26", String.class),
        EVENT_VLAUE("16", Object.class),

        ;


        public String getKey() {
            return mKey;
        }

        /**
         * A numeric string used as the JSON field name instead of the enum name.
         */
        private String mKey; // the key written to the event JSON
        private Class<?> mType; // the expected value type

        private Param(String key, Class<?> type) {
            mKey = key;
            mType = type;
        }

    }

    private static final String TAG = AnalyticsEventFactory.class.getSimpleName();

    /**
     * Written as a string value, not an integer, under the APPLICATION_ID key on every event.
     */
    private static final String APPLICATION_ID = "1"; // Application string

}
