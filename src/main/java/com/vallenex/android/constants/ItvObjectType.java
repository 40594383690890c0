/*
 * Classifies objects into types and gives each type a browse class, a default data manager and a
 * default object class. valueOfOpt parses a constant name leniently and falls back to GENERIC.
 * getDefaultDataManager obtains a manager from ItvFusionApp.getInstance by manager class, and
 * getDefaultClass picks the concrete object class for the type. A type that matches no case in one
 * of those switches gets null from that method, so callers must handle null.
 */
package com.vallenex.android.constants;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.SearchDataManager;
import com.vallenex.android.backoffice.recommendations.RecommendationsDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.backoffice.tv.ItvProgramObject;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeItemObject;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeObject;
import com.vallenex.android.backoffice.tv.ItvTvMovieItemObject;
import com.vallenex.android.backoffice.tv.ItvTvMovieObject;
import com.vallenex.android.backoffice.tv.ItvTvSeasonItemObject;
import com.vallenex.android.backoffice.tv.ItvTvSeasonObject;
import com.vallenex.android.backoffice.tv.ItvTvShowItemObject;
import com.vallenex.android.backoffice.tv.ItvTvShowObject;
import com.vallenex.android.backoffice.vod.ItvTrailerObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodBundleObject;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.utils.ItvLog;

public enum ItvObjectType {
	GENERIC,
	VOD,
	LIVE_TV,
	LIVE_CHANNEL,
	RECORDING,
	TV_SCHEDULE(ItvProgramObject.class),
	SEASON(ItvTvSeasonItemObject.class),
	EPISODE(ItvTvEpisodeItemObject.class),
	MOVIE(ItvTvMovieItemObject.class),
	SHOW(ItvTvShowItemObject.class),
	TV_CHANNEL(ItvChannelObject.class),
	ASSET,
	CATEGORY,
	BUNDLE,
	TRAILER,
	DVR,
	FAVORITES,
	RECOMMENDATION,
	;

	private static final String TAG = ItvObjectType.class.getSimpleName();

	/**
	 * Constants given a class in parentheses use it, and all others get ItvCommonObject through
	 * the no-argument constructor.
	 */
	public final Class<? extends CommonInfo> browseClass;

	private ItvObjectType() {
		this(ItvCommonObject.class);
	}

	private ItvObjectType(Class<? extends CommonInfo> _clazz) {
		browseClass = _clazz;
	}

	public static ItvObjectType valueOfOpt(String string) {
		// valueOf needs the exact, case-sensitive constant name, so "vod" fails, is logged and
		// yields GENERIC; a null string makes valueOf throw NullPointerException, which is not
		// caught here.
		try {
			return valueOf(string);
		} catch (IllegalArgumentException e) {
			ItvLog.d(TAG, e.toString());
			return GENERIC;
		}
	}

	public AbsDataManager getDefaultDataManager() throws InstantiationException {
		AbsDataManager mgr = null;
		// SHOW, EPISODE, SEASON and MOVIE all map to SearchDataManager across two case groups,
		// while GENERIC, VOD, LIVE_TV, LIVE_CHANNEL, DVR and FAVORITES match no case and return
		// null.
		switch(this) {
			case SHOW:
			case EPISODE:
				mgr = ItvFusionApp.getInstance(SearchDataManager.class);
			break;

			case TV_SCHEDULE:
			case TV_CHANNEL:
				mgr = ItvFusionApp.getInstance(EpgDataManager.class);
			break;

			case RECORDING:
				mgr = ItvFusionApp.getInstance(RecordingsDataManager.class);
			break;

			case CATEGORY:
			case TRAILER:
			case BUNDLE:
			case ASSET:
				mgr = ItvFusionApp.getInstance(VodDataManager.class);
			break;

			case SEASON:
			case MOVIE:
				mgr = ItvFusionApp.getInstance(SearchDataManager.class);
			break;

			case RECOMMENDATION:
				mgr = ItvFusionApp.getInstance(RecommendationsDataManager.class);
			break;
		};
		return mgr;
	}

	public Class<? extends ItvCommonObject> getDefaultClass() {
		Class<? extends ItvCommonObject> clazz = null;
		// The default class can differ from browseClass, e.g. TV_SCHEDULE browses ItvProgramObject
		// but defaults to ItvTvAssetObject. RECORDING, RECOMMENDATION and the types without a data
		// manager match no case and return null.
		switch(this) {
			case SHOW:
				clazz = ItvTvShowObject.class;
			break;

			case EPISODE:
				clazz = ItvTvEpisodeObject.class;
			break;

			case TV_CHANNEL:
				clazz = ItvChannelObject.class;
			break;

			case TV_SCHEDULE:
				clazz = ItvTvAssetObject.class;
			break;

			case BUNDLE:
				clazz = ItvVodBundleObject.class;
			break;

			case TRAILER:
				clazz = ItvTrailerObject.class;
			break;

			case ASSET:
				clazz = ItvVodAssetObject.class;
			break;

			case SEASON:
				clazz = ItvTvSeasonObject.class;
			break;

			case MOVIE:
				clazz = ItvTvMovieObject.class;
			break;
			case CATEGORY:
				clazz = ItvCommonObject.class;
			break;
		};
		return clazz;
	}
}
