/*
 * Abstract contract for a media player. Subclasses implement loading a Playable through
 * setItvObject, transport control (start, pause, resume, stop, ff, rew), view handling and
 * fullscreen. The base class keeps only the current PlayMode and the Singleton class key. Callers
 * attach a PlayerManager and a PlayerListener through the setters, and each subclass decides how
 * it uses them.
 */
package com.vallenex.android.itvfusion.devices.shared.players;

import android.view.View;
import android.view.ViewGroup;

import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.Singleton;

/**
 * this class contains all methods that related to the general playing features
 */
public abstract class MinervaPlayer implements Singleton {

	public enum PlayMode {
		RESTART_TV, CUTV, VOD, TRAILER, LIVE, RECORDING, UNKNOWN
	};

	/**
	 * Starts as UNKNOWN and nothing here changes it, so getMode reports UNKNOWN until a subclass
	 * assigns a mode.
	 */
	protected PlayMode mMode = PlayMode.UNKNOWN;

	abstract public boolean isActive();

	abstract public ItvPlayableObject pullPlayable();

	abstract public boolean setItvObject(Playable item);

	abstract public void start();

	abstract public void pause();

	abstract public void stop();

	abstract public void stop(boolean finished);

	public abstract void resume();

	abstract public void resetSurface();

	abstract public void setFullScreenManager(PlayerManager fullScreenManager);

	public abstract void onControllerSet(View videoControllerView);

	abstract public void setPlayerListener(PlayerListener pl);

	abstract public ViewGroup getDetailsOverlay();

	abstract public void hide();

	abstract public void show();

	abstract public void hideController() throws InstantiationException;

	abstract public void goFullScreen(boolean enable) throws InstantiationException;

	abstract public boolean onBackPressed() throws InstantiationException;

	abstract public int getPosition();

	public abstract void ff();

	abstract public void rew();

	public PlayMode getMode() {
		return mMode;
	}

	public abstract boolean isSeekable();

	/**
	 * Returns the abstract base class rather than getClass(), so every subclass that does not
	 * override this reports the same MinervaPlayer key.
	 */
	@Override
	public Class<? extends Singleton> hashClass() {
		return MinervaPlayer.class;
	}

	public abstract TrackingDataManager.TrackingInfoProvider getTrackingProvider();

}
