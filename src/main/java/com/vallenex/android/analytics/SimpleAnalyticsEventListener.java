package com.vallenex.android.analytics;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;

/**
 * Implements a event listener that does nothing
 * Use this if you only want to implement some of the methods in the interface {@link com.vallenex.android.analytics.AnalyticsEventListener}
 */
public class SimpleAnalyticsEventListener implements AnalyticsEventListener{

    /**
     * Every callback here has an empty body. A subclass overrides only the events it handles, and
     * the rest stay no-ops.
     */
    @Override
    public void onStartPlayback(Playable playableAsset, CommonInfo specificAsset, int source){

    }

    @Override
    public void onStopPlayback(Playable playableAsset, CommonInfo specificAsset, int source, boolean playedToTheEnd){

    }

    @Override
    public void onTabEnter(int type) {

    }

    @Override
    public void onTabExit(int type) {

    }

    @Override
    public void onLogin() {

    }

    @Override
    public void onLogout() {

    }

    @Override
    public void onSearch(int source, String value) {

    }

    @Override
    public void onVodPurchase(Playable asset) {

    }

    /**
     * Like the other callbacks, trick-play events are ignored unless a subclass overrides this
     * method.
     */
    @Override
    public void onTrickplay(Playable playableAsset, CommonInfo specificAsset, int playAction, int trickPlayDirection, int time2) {

    }

}
