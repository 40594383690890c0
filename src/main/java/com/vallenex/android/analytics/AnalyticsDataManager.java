/*
 * Queues analytics events as JSON objects until they are flushed, and keeps the times of queued
 * events in step with the server clock. addEvent appends under the object lock and, once
 * setServerData has set a maxEvents limit, asks AnalyticsManager to send when the queue reaches
 * that limit. flush returns a copy of the queue and empties it under the same lock.
 * onUpdateServerTime shifts the event-time field of every queued event by the offset returned from
 * the event factory.
 */
package com.vallenex.android.analytics;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.MultithreadedExecutor;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This manager is keeping track of the event queue.
 */
public class AnalyticsDataManager extends MultithreadedExecutor {
    private final static String TAG = AnalyticsDataManager.class.getSimpleName();
    private ArrayList<JSONObject> mEventQueue;

    /**
     * -1 means no limit: until setServerData runs, addEvent never forces a send.
     */
    private int mMaxQueueSize = -1;

    protected AnalyticsDataManager() {
        // Seeds the event factory with the device clock in seconds, so events made before the
        // first server time update carry local time.
        AnalyticsEventFactory.setServerTime(System.currentTimeMillis()/1000);
        mMaxQueueSize = -1;
        mEventQueue = new ArrayList<JSONObject>();
    }

    public static void instantiate(ItvFusionApp app) {
        ItvFusionApp.onSingletonInstantiated(new AnalyticsDataManager());
    }

    /**
     *
     * @return number of events in the queue
     */
    public int size() {
        return mEventQueue.size();
    }

    /**
     * Will clear the currently accumulated events so they can be used immediately if necessary.
     * @return flushed event queue
     */
    public synchronized ArrayList<JSONObject> flush() {
        // Copying before clearing keeps the returned list apart from the queue that keeps taking
        // new events.
        ArrayList<JSONObject> queue = (ArrayList<JSONObject>) mEventQueue.clone();
        mEventQueue.clear();

        ItvLog.d(TAG, "flushed queue size: " + queue.size() + " eventQueue cleared: " + (mEventQueue.size() == 0));
        return queue;
    }

    /**
     * Adds under the same lock as flush, so adding from another thread while a flush is running is
     * guarded.
     */
    public void addEvent(JSONObject event) {
        int queueSize;
        synchronized (this) {
            mEventQueue.add(event);
            queueSize = mEventQueue.size();
        }

        ItvLog.d(TAG, "adding event to queue: " + event.toString() + "\n queue size: " + queueSize);
        // The check runs outside the lock on the size recorded at add time. With maxEvents 50, the
        // 50th event calls sendNow, and so does every later add while the queue holds 50 or more.
        if (mMaxQueueSize != -1 && queueSize >= mMaxQueueSize) {
            ItvLog.i(TAG, "Events reached the maximum allowed number of " + mMaxQueueSize + ", forcing send to server");
            try {
                ItvFusionApp.getInstance(AnalyticsManager.class).sendNow();
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
    }

    public long onUpdateServerTime(long serverTimeInSeconds) {
        ItvLog.d(TAG, "Updating server time to " + serverTimeInSeconds);

        long diff = AnalyticsEventFactory.setServerTime(serverTimeInSeconds);
        // With a diff of 30, an event stamped 1000 becomes 1030; an event whose time is missing or
        // not a number is logged and left unchanged.
        if (mEventQueue.size() > 0 && diff != 0) {
            ItvLog.d(TAG, "changing timestamps of " + mEventQueue.size() + " events");

            for (JSONObject event : mEventQueue) {
                try {
                    ItvLog.d(TAG, "Old event: " + event.toString());
                    event.put(AnalyticsEventFactory.Param.EVENT_TIME.getKey(),
                            event.getLong(AnalyticsEventFactory.Param.EVENT_TIME.getKey()) + diff);
                    ItvLog.d(TAG, "New event: " + event.toString());
                } catch (JSONException e) {
                    ItvLog.d(TAG, e.toString());
                }
            }

        }
        return diff;
    }

    public void setServerData(JSONObject serverData) throws JSONException {
        // getInt throws JSONException when maxEvents is missing, and the previous limit stays in
        // place.
        mMaxQueueSize = serverData.getInt("maxEvents");
    }

    @Override
    public void cleanup() {
    }
}
