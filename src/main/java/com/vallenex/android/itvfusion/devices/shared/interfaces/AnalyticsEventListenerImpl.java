/*
 * Turns player, navigation, search, login/logout and VOD purchase callbacks into analytics JSON
 * events and hands each one to the app's AnalyticsDataManager. Each callback picks an Event and,
 * where needed, fills an EnumMap of Param values from the Playable type, builds the JSON through
 * AnalyticsEventFactory, and passes it to the private addEvent method. A single mPlaybackStarted
 * flag links onStartPlayback and onStopPlayback, so a start is reported once and a stop only after
 * a start. Factory and manager exceptions are caught in each callback and only logged as warnings,
 * so a failed event never reaches the caller.
 */
package com.vallenex.android.itvfusion.devices.shared.interfaces;

import static com.vallenex.android.analytics.AnalyticsEventFactory.NULL;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.analytics.AnalyticsDataManager;
import com.vallenex.android.analytics.AnalyticsEventFactory;
import com.vallenex.android.analytics.AnalyticsEventFactory.Event;
import com.vallenex.android.analytics.AnalyticsEventFactory.Param;
import com.vallenex.android.analytics.AnalyticsEventFactory.WrongParameterException;
import com.vallenex.android.analytics.AnalyticsEventListener;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.interfaces.VodBundle;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer.PlayMode;
import com.vallenex.android.utils.ItvLog;

import java.util.EnumMap;

import org.json.JSONObject;

public final class AnalyticsEventListenerImpl implements AnalyticsEventListener {

	private static final String TAG = AnalyticsEventListenerImpl.class.getSimpleName();

	/**
	 * Set by onStartPlayback and cleared by onStopPlayback, so repeated start callbacks without a
	 * stop in between produce a single start event, and a stop without a prior start is ignored.
	 */
	private boolean mPlaybackStarted = false;

	@Override
	public void onLogin() {
		// Only this callback checks that the analytics manager exists before building the event;
		// when it does not, the login is silently not recorded.
		if (ItvFusionApp.isInstantiated(AnalyticsDataManager.class)) {
			try {
				ItvLog.d(TAG, "Adding analytics event LOGIN");
				JSONObject loginEvent = AnalyticsEventFactory.createEvent(Event.LOGIN);
				addEvent(loginEvent);
			} catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			} catch (WrongParameterException e) {
				ItvLog.w(TAG, e.toString());
			}
		}

	}

	@Override
	public void onLogout() {
		// No instantiation check here, so any InstantiationException raised while fetching the
		// manager in addEvent lands in the catch below and is only logged.
		try {
			ItvLog.d(TAG, "Adding analytics event LOGOUT");
			JSONObject logoutEvent = AnalyticsEventFactory.createEvent(Event.LOG_OFF);
			addEvent(logoutEvent);
		} catch (InstantiationException e) {
			ItvLog.w(TAG, e.toString());
		} catch (WrongParameterException e) {
			ItvLog.w(TAG, e.toString());
		}
	}

	@Override
	public void onStartPlayback(Playable playable, CommonInfo subObject, int playMode) {
		// The guard runs before the type switch, so the flag is set on the first call even for a
		// Playable type that yields no event.
		if (!mPlaybackStarted) {
			Event event = null;
			EnumMap<Param, Object> params = new EnumMap<Param, Object>(Param.class);
			int logLevelId = 3;
			int objectTypeId = -1;
			String objectId = null;
			int protocolTypeId = 2;
			// The factory's NULL value is kept as the sub-object id whenever the sub-object is
			// absent or has no id, rather than a Java null.
			Object subObjectId = NULL;

			// object type ids depend on the kind of content being played
			switch (playable.getType()) {
			case TV_CHANNEL:
				event = Event.TUNE_IN;
				objectTypeId = 1;
				objectId = playable.getAnalyticsObjectId();
				if (subObject != null && subObject.getAnalyticsSubObjectId() != null) {
					subObjectId = subObject.getAnalyticsSubObjectId();
				}
				break;

			case TV_SCHEDULE:
				event = Event.START_PLAYING;
				// playMode is used as a PlayMode ordinal, so a value outside the enum's range
				// throws ArrayIndexOutOfBoundsException; for example a RESTART_TV ordinal gives
				// objectTypeId 12, any other mode gives 3.
				if (PlayMode.values()[playMode] == PlayMode.RESTART_TV) {
					objectTypeId = 12;
				} else {
					objectTypeId = 3;
				}
				objectId = playable.getAnalyticsObjectId();
				if (subObject != null && subObject.getAnalyticsSubObjectId() != null) {
					subObjectId = subObject.getAnalyticsSubObjectId();
				}
				break;

			case ASSET:
				event = Event.START_PLAYING;
				objectTypeId = 7;
				objectId = playable.getAnalyticsObjectId();
				if (subObject != null && subObject.getAnalyticsSubObjectId() != null) {
					subObjectId = subObject.getAnalyticsSubObjectId();
				}
				break;

			case RECORDING:
				event = Event.START_PLAYING;
				// Network recordings get objectTypeId 8 and every other source type gets 9.
				if (playable.getExternalSourceType() == ExternalSourceType.NETWORK_RECORDING) {
					objectTypeId = 8;
				} else {
					objectTypeId = 9;
				}
				objectId = playable.getAnalyticsObjectId();
				if (subObject != null && subObject.getAnalyticsSubObjectId() != null) {
					subObjectId = subObject.getAnalyticsSubObjectId();
				}
				break;

			case TRAILER:
				event = Event.START_PLAYING;
				objectTypeId = 13;
				objectId = playable.getAnalyticsObjectId();
				// Trailers never read the sub-object, so SUB_OBJECT_ID stays at the NULL default.
				break;

			default:
				break;
			}

			// Types that hit the default branch leave event null and send nothing, but still fall
			// through to set mPlaybackStarted below.
			if (event != null) {
				ItvLog.d(TAG, "adding " + event.name());
				try {
					params.put(Param.LOG_LEVEL_ID, logLevelId);
					params.put(Param.OBJECT_TYPE_ID, objectTypeId);
					params.put(Param.OBJECT_ID, objectId);
					params.put(Param.SUB_OBJECT_ID, subObjectId);
					params.put(Param.PROTOCOL_TYPE_ID, protocolTypeId);
					JSONObject startEvent = AnalyticsEventFactory.createEvent(event, params);
					addEvent(startEvent);

				} catch (InstantiationException e) {
					ItvLog.w(TAG, e.toString());
				} catch (WrongParameterException e) {
					ItvLog.w(TAG, e.toString());
				}
			}
			// Setting the flag outside the event check means a later onStopPlayback will be
			// accepted even if no start event was sent.
			mPlaybackStarted = true;

		}
	}

	@Override
	public void onTabEnter(int typeOrdinal) {

		// typeOrdinal must be a valid ItvFragmentType ordinal, otherwise the array lookup throws.
		ItvFragmentType type = ItvFragmentType.values()[typeOrdinal];
		Event event = null;
		switch (type) {
		case LIVE_TV:
			event = Event.ENTER_EPG;
			break;
		case VOD:
			event = Event.ENTER_WEB_VOD;
			break;
		// Fragment types other than LIVE_TV and VOD produce no enter event.
		default:
			break;
		}

		if (event != null) {
			ItvLog.d(TAG, "adding " + event.name());
			try {
				JSONObject enterEvent = AnalyticsEventFactory.createEvent(event);
				addEvent(enterEvent);

			} catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			} catch (WrongParameterException e) {
				ItvLog.w(TAG, e.toString());
			}
		}

	}

	@Override
	public void onSearch(int ordinal, String query) {

		ItvFragmentType type = ItvFragmentType.values()[ordinal];
		Event event = null;
		EnumMap<Param, Object> params = new EnumMap<Param, Object>(Param.class);
		int logLevelId = 3;

		switch (type) {
		case LIVE_TV:
			event = Event.SEARCH_EPG;
			break;
		case VOD:
			event = Event.SEARCH_VOD;
			break;
		// The SEARCH fragment maps to a federated search event; any other type sends nothing.
		case SEARCH:
			event = Event.SEARCH_FEDERATED;
			break;

		default:
			break;
		}

		if (event != null) {
			ItvLog.d(TAG, "adding " + event.name());

			try {
				params.put(Param.LOG_LEVEL_ID, logLevelId);
				// The raw query string is sent as the event value under the EVENT_VLAUE key.
				params.put(Param.EVENT_VLAUE, query);
				JSONObject searchEvent = AnalyticsEventFactory.createEvent(event, params);
				addEvent(searchEvent);

			} catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			} catch (WrongParameterException e) {
				ItvLog.w(TAG, e.toString());
			}
		}

	}

	@Override
	public void onStopPlayback(Playable playable, CommonInfo subObject, int playMode, boolean finishedPlayback) {
		// Requires a preceding start; without one, or with a null playable, nothing is sent and
		// the flag is left unchanged.
		if (playable != null && mPlaybackStarted ) {

			Event event = null;
			EnumMap<Param, Object> params = new EnumMap<Param, Object>(Param.class);
			int logLevelId = 3;
			int objectTypeId = -1;
			String objectId = null;
			int protocolTypeId = 2;
			Object subObjectId = NULL;
			// Player status and duration start at the NULL default; TV_CHANNEL fills only the
			// duration, so its status stays NULL.
			Object playerStatusId = NULL;
			Object duration = NULL;

			switch (playable.getType()) {

			case TV_CHANNEL:
				event = Event.TUNE_OUT;
				objectTypeId = 1;
				objectId = playable.getAnalyticsObjectId();
				if (subObject != null && subObject.getAnalyticsSubObjectId() != null) {
					subObjectId = subObject.getAnalyticsSubObjectId();
				}
				// Live channels report the playback duration, while the other types report the
				// current playback position as DURATION.
				duration = playable.getPlaybackDuration();
				break;

			case TV_SCHEDULE:
				event = Event.STOP_PLAYING;
				if (PlayMode.values()[playMode] == PlayMode.RESTART_TV) {
					objectTypeId = 12;
				} else {
					objectTypeId = 3;
				}
				objectId = playable.getAnalyticsObjectId();
				if (subObject != null && subObject.getAnalyticsSubObjectId() != null) {
					subObjectId = subObject.getAnalyticsSubObjectId();
				}
				duration = playable.getPosition();
				// finishedPlayback maps to status 1 and an interrupted stop to 2, for example a
				// user stopping a recording mid-way sends PLAYER_STATUS_ID 2.
				playerStatusId = finishedPlayback ? 1 : 2;
				break;

			case ASSET:
				event = Event.STOP_PLAYING;
				objectTypeId = 7;
				objectId = playable.getAnalyticsObjectId();
				if (subObject != null && subObject.getAnalyticsSubObjectId() != null) {
					subObjectId = subObject.getAnalyticsSubObjectId();
				}
				duration = playable.getPosition();
				playerStatusId = finishedPlayback ? 1 : 2;
				break;

			case RECORDING:
				event = Event.STOP_PLAYING;
				if (playable.getExternalSourceType() == ExternalSourceType.NETWORK_RECORDING) {
					objectTypeId = 8;
				} else {
					objectTypeId = 9;
				}
				objectId = playable.getAnalyticsObjectId();
				if (subObject != null && subObject.getAnalyticsSubObjectId() != null) {
					subObjectId = subObject.getAnalyticsSubObjectId();
				}
				duration = playable.getPosition();
				playerStatusId = finishedPlayback ? 1 : 2;
				break;

			case TRAILER:
				event = Event.STOP_PLAYING;
				objectTypeId = 13;
				objectId = playable.getAnalyticsObjectId();
				duration = playable.getPosition();
				playerStatusId = finishedPlayback ? 1 : 2;
				break;

			default:
				break;
			}

			if (event != null) {
				ItvLog.d(TAG, "adding " + event.name());
				try {
					params.put(Param.LOG_LEVEL_ID, logLevelId);
					params.put(Param.OBJECT_TYPE_ID, objectTypeId);
					params.put(Param.OBJECT_ID, objectId);
					params.put(Param.PROTOCOL_TYPE_ID, protocolTypeId);
					params.put(Param.SUB_OBJECT_ID, subObjectId);
					params.put(Param.PLAYER_STATUS_ID, playerStatusId);
					params.put(Param.DURATION, duration);
					JSONObject stopPlayingEvent = AnalyticsEventFactory.createEvent(event, params);
					addEvent(stopPlayingEvent);

				} catch (InstantiationException e) {
					ItvLog.w(TAG, e.toString());
				} catch (WrongParameterException e) {
					ItvLog.w(TAG, e.toString());
				}
			}
			// Cleared whether or not an event was built, so the next onStartPlayback is reported
			// again.
			mPlaybackStarted = false;
		}

	}

	@Override
	public void onTabExit(int typeOrdinal) {
		ItvFragmentType type = ItvFragmentType.values()[typeOrdinal];
		Event event = null;
		switch (type) {
		case LIVE_TV:
			event = Event.EXIT_EPG;
			break;
		case VOD:
			event = Event.EXIT_WEB_VOD;
			break;
		default:
			break;
		}

		if (event != null) {
			ItvLog.d(TAG, "adding " + event.name());
			try {
				JSONObject exitEvent = AnalyticsEventFactory.createEvent(event);
				addEvent(exitEvent);

			} catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			} catch (WrongParameterException e) {
				ItvLog.w(TAG, e.toString());
			}
		}
	}

	/**
	 * Shared by every callback; InstantiationException from getting the manager is thrown to the
	 * caller, whose catch block logs it.
	 */
	private void addEvent(JSONObject event) throws InstantiationException {
		ItvLog.d(TAG, event.toString());
		AnalyticsDataManager analyticsManager = ItvFusionApp.getInstance(AnalyticsDataManager.class);
		analyticsManager.addEvent(event);
	}

	@Override
	public void onTrickplay(Playable playable, CommonInfo subObject, int playMode, int trickplayType,
			int trickplayDuration) {
		// Not gated by mPlaybackStarted, so trickplay events are sent whether or not a start was
		// reported.
		if (playable != null) {
			Event event = null;
			EnumMap<Param, Object> params = new EnumMap<Param, Object>(Param.class);
			int logLevelId = 3;
			int objectTypeId = -1;
			String objectId = null;
			int protocolTypeId = 2;
			Object subObjectId = NULL;

			switch (playable.getType()) {

			case TV_CHANNEL:
				// Live channel trickplay keeps the caller's trickplayDuration, while every other
				// type below replaces it with the playable's position.
				event = Event.LIVE_TRICKPLAY;
				objectTypeId = 1;
				objectId = playable.getAnalyticsObjectId();
				if (subObject != null && subObject.getAnalyticsSubObjectId() != null) {
					subObjectId = subObject.getAnalyticsSubObjectId();
				}
				break;

			case TV_SCHEDULE:
				event = Event.ASSET_TRICKPLAY;
				if (PlayMode.values()[playMode] == PlayMode.RESTART_TV) {
					objectTypeId = 12;
				} else {
					objectTypeId = 3;
				}
				objectId = playable.getAnalyticsObjectId();
				// The parameter is overwritten here, so for schedules the DURATION sent is the
				// current position, not the value passed in.
				trickplayDuration = playable.getPosition();
				if (subObject != null && subObject.getAnalyticsSubObjectId() != null) {
					subObjectId = subObject.getAnalyticsSubObjectId();
				}
				break;

			case ASSET:
				event = Event.ASSET_TRICKPLAY;
				objectTypeId = 7;
				objectId = playable.getAnalyticsObjectId();
				trickplayDuration = playable.getPosition();
				if (subObject != null && subObject.getAnalyticsSubObjectId() != null) {
					subObjectId = subObject.getAnalyticsSubObjectId();
				}
				break;	

			case RECORDING:
				event = Event.ASSET_TRICKPLAY;
				if (playable.getExternalSourceType() == ExternalSourceType.NETWORK_RECORDING) {
					objectTypeId = 8;
				} else {
					objectTypeId = 9;
				}
				objectId = playable.getAnalyticsObjectId();
				trickplayDuration = playable.getPosition();
				if (subObject != null && subObject.getAnalyticsSubObjectId() != null) {
					subObjectId = subObject.getAnalyticsSubObjectId();
				}
				break;

			case TRAILER:
				event = Event.ASSET_TRICKPLAY;
				objectTypeId = 13;
				objectId = playable.getAnalyticsObjectId();
				trickplayDuration = playable.getPosition();
				break;

			default:
				break;
			}

			if (event != null) {
				ItvLog.d(TAG, "adding " + event.name());
				try {
					params.put(Param.LOG_LEVEL_ID, logLevelId);
					params.put(Param.OBJECT_TYPE_ID, objectTypeId);
					params.put(Param.OBJECT_ID, objectId);
					params.put(Param.PROTOCOL_TYPE_ID, protocolTypeId);
					params.put(Param.SUB_OBJECT_ID, subObjectId);
					params.put(Param.DURATION, trickplayDuration);
					params.put(Param.TRICKPLAY_TYPE, trickplayType);
					JSONObject assetTrickplayEvent = AnalyticsEventFactory.createEvent(event, params);
					addEvent(assetTrickplayEvent);

				} catch (InstantiationException e) {
					ItvLog.w(TAG, e.toString());
				} catch (WrongParameterException e) {
					ItvLog.w(TAG, e.toString());
				}
			}

		}

	}

	@Override
	public void onVodPurchase(Playable asset) {
		if (asset != null) {

			try {
				// VodBundle is tested first, so an object that is both a bundle and an asset is
				// reported as a bundle purchase.
				if (asset instanceof VodBundle) {
					ItvLog.d(TAG, "Adding analytics event PURCHASE VOD BUNDLE");
					EnumMap<Param, Object> params = new EnumMap<Param,Object>(Param.class);

					params.put(Param.LOG_LEVEL_ID, 3);
					// Bundles use objectTypeId 14 and send no protocol type, with the sub-object
					// id taken from the asset itself.
					params.put(Param.OBJECT_TYPE_ID, 14);
					params.put(Param.OBJECT_ID, asset.getAnalyticsObjectId());
					params.put(Param.SUB_OBJECT_ID, asset.getAnalyticsSubObjectId());
					// The cast assumes any VodBundle passed here is also Purchasable; otherwise a
					// ClassCastException is thrown, which the catch blocks below do not handle.
					params.put(Param.EVENT_VLAUE, ((Purchasable) asset).getPrice());
					JSONObject purchaseVodBundle = AnalyticsEventFactory.createEvent(Event.PURCHASE_VOD_BUNDLE, params);
					addEvent(purchaseVodBundle);
					
				} else if (asset instanceof VodAsset) {
					ItvLog.d(TAG, "Adding analytics event PURCHASE VOD ASSET");
					EnumMap<Param, Object> params = new EnumMap<Param,Object>(Param.class);
					
					params.put(Param.LOG_LEVEL_ID, 3);
					params.put(Param.OBJECT_TYPE_ID, 7);
					params.put(Param.OBJECT_ID, asset.getAnalyticsObjectId());
					// Protocol type is 2 when the asset is technically playable and 3 otherwise; a
					// Playable that is neither bundle nor asset sends nothing.
					params.put(Param.PROTOCOL_TYPE_ID, asset.isTechnicallyPlayable() ? 2 : 3);
					params.put(Param.EVENT_VLAUE, ((Purchasable) asset).getPrice());
					JSONObject purchaseVodAsset = AnalyticsEventFactory.createEvent(Event.PURCHASE_VOD, params);
					addEvent(purchaseVodAsset);
				}
			} catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			} catch (WrongParameterException e) {
				ItvLog.w(TAG, e.toString());
			}
		}
	}
}
