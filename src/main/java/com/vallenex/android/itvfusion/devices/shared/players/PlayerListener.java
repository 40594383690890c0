/*
 * Callbacks through which a MinervaPlayer reports playback events, each carrying the Playable and
 * its PlayMode; onStop also tells whether parental control caused the stop and whether playback is
 * switching, and onSeek gives direction and seconds.
 */
package com.vallenex.android.itvfusion.devices.shared.players;

import com.vallenex.android.interfaces.Playable;

public interface PlayerListener {

	public void onStartPlayback(Playable item, MinervaPlayer.PlayMode mode);

	public void onSeek(Playable item, MinervaPlayer.PlayMode mode, boolean forward, int seekSeconds);

	public void onPause(Playable item, MinervaPlayer.PlayMode mode);

	public void onError(Playable item, MinervaPlayer.PlayMode mode);

	public void onStop(Playable item, MinervaPlayer.PlayMode mode, boolean byParentalControl, boolean playbackIsChanging);

	public void onFinish(Playable item, MinervaPlayer.PlayMode mode);

	public void onGesture(int type);

}
