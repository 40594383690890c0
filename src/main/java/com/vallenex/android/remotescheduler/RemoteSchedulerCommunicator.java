/*
 * Declares the scheduler communicator as a Communicator and Singleton, with a nested Builder that
 * hides the concrete class. initialize creates and registers a RemoteSchedulerUrlCommunicator, and
 * getInstance then requests it from ItvFusionApp by this interface.
 */
package com.vallenex.android.remotescheduler;

import android.content.Context;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.utils.ItvLog;

public interface RemoteSchedulerCommunicator extends Communicator, Singleton {
	public static final String TAG = RemoteSchedulerCommunicator.class.getSimpleName();
	
	public static class Builder {
		public static void initialize(Context context, int certificate) {
			RemoteSchedulerUrlCommunicator.instantiate(context, certificate);
		}
		
		public static RemoteSchedulerCommunicator getInstance() {
			RemoteSchedulerCommunicator instance = null;
			try {
				instance = ItvFusionApp.getInstance(RemoteSchedulerCommunicator.class);
			} catch (InstantiationException ex) {
				ItvLog.w(TAG , ex.toString());
			}
			return instance;
		}
		
		/**
		 * Returns the same registered instance as getInstance; no new object is created.
		 */
		public static RemoteSchedulerCommunicator newInstance() {
			return getInstance();
		}
	}
}
