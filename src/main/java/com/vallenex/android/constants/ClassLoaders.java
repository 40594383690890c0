/*
 * Pairs each known object class with the class loader that loaded it, so callers can find the
 * loader that matches an object's exact runtime class.
 */
package com.vallenex.android.constants;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.recommendations.ItvRatedObject;
import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.backoffice.tv.ItvProgramObject;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.vod.ItvTrailerObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.remotescheduler.ItvRecordingObject;

/***
 * known object classes together with their class loaders
 */
public enum ClassLoaders {
	ITV_COMMON_OBJECT(ItvCommonObject.class),
	ITV_CHANNEL_OBJECT(ItvChannelObject.class),
	ITV_PROGRAM_OBJECT(ItvProgramObject.class),
	ITV_TV_ASSET_OBJECT(ItvTvAssetObject.class),
	ITV_RECORDING_OBJECT(ItvRecordingObject.class),
	ITV_RATED_OBJECT(ItvRatedObject.class),
	ITV_TRAILER_OBJECT(ItvTrailerObject.class),
	ITV_VOD_ASSET_OBJECT(ItvVodAssetObject.class),
	USER_ACCOUNT_OBJECT(UserAccountObject.class),
	;

	public final Class<?> clazz;
	public final ClassLoader loader;
	
	ClassLoaders(Class<?> _class) {
		clazz = _class;
		// The loader is read once, when the enum constant is created, and the same value is
		// returned for the life of the process.
		loader = _class.getClassLoader();
	}
	
	public static ClassLoaders getForObject(Object obj) {
		if (obj == null)
			return null;
		
		Class<?> objClass = obj.getClass();
		
		// Matches by exact class identity, so a subclass of a listed class or any unlisted class
		// yields null, as does a null object.
		for (ClassLoaders cl : values())
			if (cl.clazz == objClass)
				return cl;
		
		return null;
	}
}
