/*
 * Builds recording-related model objects (recorded assets, scheduled tasks, channels and the
 * scheduler user) from server JSON, and makes new instances from existing ones by calling each
 * setter with the matching getter. The JSON parsers for assets and tasks look up the owning DVR
 * through RecordingsDataManager, resolve the channel name there, and attach a TvChannel only when
 * EpgDataManager is already instantiated. Any exception inside those two parsers is caught and
 * rethrown as a ParseException with error offset 0 that carries the whole input JSON text. The
 * asset parser also reads the current RemoteSchedulerManager user's API level, so that user must
 * be set before assets are parsed.
 */
package com.vallenex.android.remotescheduler;

import android.annotation.SuppressLint;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.interfaces.TvChannel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecFactory {

    /**
     * Fills a new RecAsset from an existing one, one getter to one setter, including playback URL,
     * position and playable id.
     */
    public static RecAsset createAsset(RecAsset obj) {

        RecAsset retVal = new RecAsset();

        retVal.setUri(obj.getUri());
        retVal.setId(obj.getId());
        retVal.setRecScheduleId(obj.getRecScheduleId());
        retVal.setSrsRecordTaskID(obj.getSrsRecordTaskID());
        retVal.setChannelId(obj.getChannelId());
        retVal.setStartDateTime(obj.getStartDateTime());
        retVal.setDuration(obj.getDuration());
        retVal.setSeriesTask(obj.isSeriesTask());
        retVal.setEnabled(obj.isEnabled());
        retVal.setDeviceId(obj.getDeviceId());
        retVal.setTitle(obj.getTitle());
        retVal.setDeviceName(obj.getDeviceName());
        retVal.setStatus(obj.getStatus());
        retVal.setNetworkDVR(obj.isNetworkDVR());
        retVal.setPlaybackUrl(obj.getPlaybackUrl());
        retVal.setStartTime(obj.getStartTime());
        retVal.setDurationString(obj.getDurationString());
        retVal.setGenre(obj.getGenre());
        retVal.setDirector(obj.getDirector());
        retVal.setCast(obj.getCast());
        retVal.setRating(obj.getRating());
        retVal.setYear(obj.getYear());
        retVal.setDescription(obj.getDescription());
        retVal.setEpisodeTitle(obj.getEpisodeTitle());
        retVal.setPosition(obj.getPosition());
        retVal.setPlayableId(obj.getPlayableId());
        retVal.setRatingData(obj.getRatingData());
        retVal.setChannelName(obj.getChannelName());
        retVal.setChannel(obj.getChannel());
        retVal.setAdditionalStatusInfo(obj.getAdditionalStatusInfo());
        return retVal;
    }

    /**
     * Parses one recorded asset. The DVR lookup comes first, because the device name, the
     * network-DVR flag and the URI prefix all come from it. Later the status taken from
     * writeStatus can be replaced, depending on the resources list and the user's API level.
     */
    @SuppressLint("SimpleDateFormat")
    public static RecAsset createAsset(JSONObject obj) throws ParseException, InstantiationException {

        try {

            // A missing deviceID gives an empty string. An unknown id throws here, inside the try,
            // so the outer catch wraps this message again in its own ParseException.
            String deviceID = obj.optString("deviceID");
            Dvr scheduler = ItvFusionApp.getInstance(RecordingsDataManager.class).getDVRById(deviceID);
            if (scheduler == null) {
                throw new ParseException(
                        "DVR " + deviceID + " not found", 0);
            }

            RecAsset retVal = new RecAsset();
            SimpleDateFormat formatter = new SimpleDateFormat("EEE, MM/dd HH:mm");

            // The position is parsed as a time of day in UTC, so the resulting milliseconds equal
            // the elapsed time. For example "00:01:30" gives 90000 ms, which becomes position 90
            // further down. An unparseable value fails the whole asset.
            String lastPlaybackPosition = obj.optString("lastPlaybackPosition", "00:00:00");
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = sdf.parse(lastPlaybackPosition);

            retVal.setId( obj.optString( "id", null ) );
            retVal.setRecScheduleId( obj.optString("recordScheduleID", null) );
            // The channel id is -1 when the key is absent or its object has no id. When the key is
            // present, its value must be an object for this line to go through.
            retVal.setChannelId( obj.has("scheduledChannelId") ? obj.optJSONObject("scheduledChannelId").optInt("id", -1) : -1 );
            // A trailing Z is rewritten as an explicit +00:00 offset before parsing with the
            // shared ISO8601Format. A missing startTime becomes an empty string, which fails to
            // parse and so fails the asset.
            retVal.setStartDateTime( RecordingsDataManager.ISO8601Format.parse( obj.optString("startTime").replace("Z", "+00:00")).getTime() );
            retVal.setDuration( obj.optInt("recordedDuration") );
            retVal.setDeviceId(deviceID);
            retVal.setDeviceName( scheduler != null ? scheduler.getName() : "");
            retVal.setNetworkDVR( scheduler != null ? scheduler.isNDVR() : false );
            retVal.setTitle( obj.optString( "title", null ) );
            retVal.setAdditionalStatusInfo( obj.optString("additionalStatusInfo", null) );
            // This is true only for the exact string SERIES_PROGRAM.
            retVal.setSeriesTask( retVal.getAdditionalStatusInfo() != null && "SERIES_PROGRAM".equals(retVal.getAdditionalStatusInfo()));
            retVal.setTitle( obj.optString("title", null) );
            // An asset is disabled only when state is exactly IDLE.ATRISK. A missing state reads
            // as an empty string and leaves the asset enabled.
            retVal.setEnabled( !obj.optString("state").equals("IDLE.ATRISK") );
            // This status is provisional. For API level 2.0 and above it is overwritten below
            // whenever a resources key exists.
            retVal.setStatus( ScheduleStatus.parse( obj.optString("writeStatus") ) );
            retVal.setChannelName(ItvFusionApp.getInstance(RecordingsDataManager.class).getChannelNameById( retVal.getChannelId() ));


            // The TvChannel is looked up only if the EPG manager already exists. Otherwise the
            // asset keeps no channel object, though the channel name above is still set.
            if( ItvFusionApp.isInstantiated( EpgDataManager.class ) ) {
                TvChannel channel = ItvFusionApp.getInstance( EpgDataManager.class ).getChannelWithId( retVal.getChannelId() );
                retVal.setChannel( channel );
            }

            boolean playableUrlFound=false;
            // The resources value may be an array or a single object. getJSONArray throws when it
            // is not an array, and a lone object is then wrapped into a one-element array. Any
            // other value leaves the array empty.
            if( obj.has("resources") ) {
            	JSONArray resources = new JSONArray();
            	try {
            		resources = obj.getJSONArray("resources");
            	}
            	catch( JSONException e) {
            		JSONObject checkResources = obj.optJSONObject("resources");
            		if(  checkResources!=null ) {
            			resources.put(checkResources);
            		}
            	}
				// Entries that are not objects or lack a string url are skipped by the empty
				// catch. The found flag turns true at the first non-empty url and stays true. The
				// first url ending in .m3u8 becomes the playback URL and ends the loop. For
				// example, [{url:a.mp4},{url:b.m3u8}] sets the flag at a.mp4 and the playback URL
				// to b.m3u8.
				for( int res=0,all=resources.length(); res<all; res++ ) {
					try {
						JSONObject resObj = resources.getJSONObject(res);
						String url     = resObj.getString("url");
						if( playableUrlFound || !url.isEmpty() ) playableUrlFound=true;
						if( url.endsWith(".m3u8")) {
							retVal.setPlaybackUrl( url );
							break;
						}
					}
					catch( JSONException e) {}
				}
			}

            // The rating string is set only from a parentalLevel object in the JSON. Without one,
            // DEFAULT_PARENTAL feeds only the rating data built below, and the rating string is
            // left unset.
            JSONObject assetPCR = obj.optJSONObject("parentalLevel");
            if (assetPCR != null) {
                retVal.setRating( assetPCR.optString("rating") );
            }
            else {
                assetPCR = ItvRecordingObject.DEFAULT_PARENTAL;
            }
            // The display text is the weekday, month/day and 24-hour time. The formatter has no
            // time zone set, so the JVM default zone is used.
            retVal.setStartTime( formatter.format(new Date(retVal.getStartDateTime())) );
            // This keeps the raw recordedDuration text, while the numeric duration above comes
            // from optInt on the same key.
            retVal.setDurationString( obj.optString("recordedDuration") );
            retVal.setGenre( obj.optString("genre") );
            retVal.setDirector( obj.optString("director") );
            retVal.setCast( obj.optString("actor") );
            retVal.setYear( obj.optString("year") );
            retVal.setDescription( obj.optString("description") );
            retVal.setEpisodeTitle( obj.optString("epizodeTitle") );
            retVal.setSrsRecordTaskID( obj.optString("srsRecordTaskID") );
            // optInt gives 0 when id is missing or not numeric.
            retVal.setPlayableId( obj.optInt("id") );
            retVal.setPosition( (int)(d.getTime() / 1000) );
            retVal.setRatingData(new ParentalControlManager.AssetParentalData( assetPCR ));
            // The URI has the form "[xtvDeviceId]id". For example, XTV device D1 and asset id 42
            // give "[D1]42".
            retVal.setUri("[" + scheduler.getXtvDeviceId() + "]" + retVal.getId() );


		    // For API level 2.0 and above, when resources is present, the status becomes
		    // ASSET_INGESTED if any entry had a non-empty url, and ASSET_FAILED otherwise. This
		    // happens even when no .m3u8 URL was found.
		    if( RemoteSchedulerManager.getInstance().getRSUser().apiLevel>=RSUser.REMOTE_SCHEDULER_20) {
		    	if( obj.has("resources") )
		    		retVal.setStatus(playableUrlFound ? ScheduleStatus.ASSET_INGESTED : ScheduleStatus.ASSET_FAILED);
		    }

            return retVal;

        } catch (Exception e) {
            throw new ParseException(
                "unable to parse " + obj.toString() + " thrown " + e.toString(),
                0);
        }
    }

    /**
     * Fills a new RecTask from an existing one, including end time, channel and rating data.
     */
    public static RecTask createTask(RecTask obj) {

        RecTask retVal = new RecTask();
        retVal.setUri(obj.getUri());
        retVal.setId(obj.getId());
        retVal.setRecScheduleId(obj.getRecScheduleId());
        retVal.setChannelId(obj.getChannelId());
        retVal.setChannel(obj.getChannel());
        retVal.setStartDateTime(obj.getStartDateTime());
        retVal.setDuration(obj.getDuration());
        retVal.setSeriesTask(obj.isSeriesTask());
        retVal.setEnabled(obj.isEnabled());
        retVal.setNetworkDVR(obj.isNetworkDVR());
        retVal.setDeviceId(obj.getDeviceId());
        retVal.setAdditionalStatusInfo(obj.getAdditionalStatusInfo());
        retVal.setTitle( obj.getTitle());
        retVal.setDeviceName(obj.getDeviceName());
        retVal.setStatus(obj.getStatus());
        retVal.setStartTime( obj.getStartTime() );
        retVal.setEndTime( obj.getEndTime() );
        retVal.setDurationString(obj.getDurationString());
        retVal.setGenre(obj.getGenre());
        retVal.setDirector(obj.getDirector());
        retVal.setCast(obj.getCast());
        retVal.setRating(obj.getRating());
        retVal.setYear(obj.getYear());
        retVal.setDescription(obj.getDescription());
        retVal.setEpisodeTitle(obj.getEpisodeTitle());
        retVal.setRatingData( obj.getRatingData());
        retVal.setChannelName( obj.getChannelName());
        return retVal;
    }

    /**
     * Parses one scheduled task. Unlike the asset parser, it reads deviceId with a lowercase d,
     * and an unknown DVR does not fail: the device name becomes empty and the network-DVR flag
     * false.
     */
    public static RecTask createTask(JSONObject obj) throws ParseException, InstantiationException {

        try {

            RecTask retVal = new RecTask();
            Dvr  scheduler = ItvFusionApp.getInstance(RecordingsDataManager.class).getDVRById(obj.optString("deviceId"));
            String additionalStatusInfo = obj.optString("additionalStatusInfo", null);

            JSONObject assetPCR = obj.optJSONObject("parentalLevel");
            // Here the default parental object feeds both the rating string and the rating data,
            // while the asset parser uses it only for rating data.
            if (assetPCR == null) assetPCR = ItvRecordingObject.DEFAULT_PARENTAL;

            retVal.setId( obj.optString( "id", null ) );
            retVal.setRecScheduleId( obj.optString("recordScheduleID", null) );
            retVal.setChannelId( obj.optInt("taskChannelId", -1) );
            retVal.setStartDateTime( RecordingsDataManager.ISO8601Format.parse( obj.optString("taskStartDateTime").replace("Z", "+00:00")).getTime() );
            // taskDuration is divided by 1000 and truncated. For example, 5400999 gives 5400.
            retVal.setDuration( (int)(obj.optLong("taskDuration")/1000) );
            retVal.setDeviceId( obj.optString("deviceId"));
            retVal.setDeviceName( scheduler != null ? scheduler.getName() : "");
            retVal.setNetworkDVR(scheduler != null ? scheduler.isNDVR() : false );
            retVal.setAdditionalStatusInfo( additionalStatusInfo );
            retVal.setTitle( obj.optString("title", "" ) );
            retVal.setSeriesTask( additionalStatusInfo != null && additionalStatusInfo.equals("SERIES_PROGRAM"));
            retVal.setEnabled( !obj.optString("state").equals("IDLE.ATRISK") );
            // Status and the enabled flag both come from the same state field here, while assets
            // take status from writeStatus.
            retVal.setStatus( ScheduleStatus.parse( obj.optString("state") ) );
            retVal.setChannelName(ItvFusionApp.getInstance(RecordingsDataManager.class).getChannelNameById( retVal.getChannelId() ));


            if( ItvFusionApp.isInstantiated( EpgDataManager.class ) ) {
                TvChannel channel = ItvFusionApp.getInstance( EpgDataManager.class ).getChannelWithId( retVal.getChannelId() );
                retVal.setChannel( channel );
            }

            retVal.setRating( assetPCR.optString("rating") );
            // Start and end times are kept as the raw JSON strings, not formatted like the asset
            // start time.
            retVal.setStartTime( obj.optString("taskStartDateTime") );
            retVal.setEndTime( obj.optString("taskEndDateTime") );
            // This is the raw taskDuration text, not the divided value stored as the duration.
            retVal.setDurationString( obj.optString("taskDuration") );
            retVal.setGenre( obj.optString("genreList") );
            retVal.setDirector( obj.optString("directorList") );
            retVal.setCast( obj.optString("castList") );
            retVal.setYear( obj.optString("year") );
            retVal.setDescription( obj.optString("description") );
            retVal.setEpisodeTitle( obj.optString("epizodeTitle") );
            retVal.setRatingData(new ParentalControlManager.AssetParentalData( assetPCR ));
            // The task URI prefix is the deviceId string itself, not the DVR's XTV device id used
            // for assets.
            retVal.setUri("[" + retVal.getDeviceId() + "]" + retVal.getId() );
            return retVal;

        } catch (Exception e) {

            throw new ParseException(
                    "unable to parse " + obj.toString() + " thrown " + e.toString(),
                    0);
        }
    }

    /**
     * Reads a channel with defaults: -1 for a missing id or number, empty strings for missing
     * text, false for the DVR flag and 0 for the start and end times. This method throws nothing.
     */
    public static RecChannel createChannel(JSONObject obj) {

        RecChannel retVal = new RecChannel();

        retVal.setName( obj.optString( "name" ) );
        retVal.setId( obj.optInt( "channelId", -1 ) );
        retVal.setNumber( obj.optInt( "channelNumber", -1 ) );
        retVal.setCallSign( obj.optString( "callSign" ) );
        retVal.setdVREnabled( obj.optBoolean( "isDVREnabled" ) );
        retVal.sethLSUrl( obj.optString( "hlsUrl" ) );
        retVal.setChannelType( obj.optString( "channelType" ) );
        retVal.setStationType( obj.optString( "stationType" ) );
        retVal.setStartTime( obj.optLong( "mStartTime" ) );
        retVal.setEndTime( obj.optLong( "mEndTime" ) );

        return retVal;
    }

    /**
     * Fills a new RecChannel from an existing one, field by field.
     */
    public static RecChannel createChannel(RecChannel obj) {

        RecChannel retVal = new RecChannel();

        retVal.setName(obj.getName());
        retVal.setId(obj.getId());
        retVal.setNumber(obj.getNumber());
        retVal.setCallSign(obj.getCallSign());
        retVal.setdVREnabled(obj.isdVREnabled());
        retVal.sethLSUrl(obj.gethLSUrl());
        retVal.setChannelType(obj.getChannelType());
        retVal.setStationType(obj.getStationType());
        retVal.setStartTime(obj.getStartTime());
        retVal.setEndTime(obj.getEndTime());

        return retVal;
    }

    /**
     * Parses the login response. A JSONException is thrown if the text is not JSON or lacks a user
     * or customerData object; every other field falls back to a default.
     */
    public static RSUser createRSUser( String response ) throws JSONException {


        RSUser retVal           = new RSUser();

        JSONObject userObj      = new JSONObject(response).getJSONObject("user");
        JSONObject serverData   = userObj.optJSONObject("serverData");


	    if( serverData!=null ) {
		    // The version is compared as a string, not as a number. For example, "2.1" compares at
		    // or above "2" and gives level 2.0, while "1.9" or a missing version (an empty string)
		    // gives level 1.0.
		    if( serverData.optString("version").compareTo("2") >= 0 ) {
			    retVal.apiLevel = RSUser.REMOTE_SCHEDULER_20;
		    }
		    else {
			    retVal.apiLevel = RSUser.REMOTE_SCHEDULER_10;
		    }
	    }
	    else {
		    retVal.apiLevel = RSUser.REMOTE_SCHEDULER_10;
	    }


        JSONObject customerData = userObj
                                      .getJSONObject( "customerData" );


        // Missing numbers default to -1, missing strings to null and missing flags to false.
        retVal.setAccountId( userObj.optInt( "accountId", -1 ));
        retVal.setPin( customerData.optString( "pin", null ) );
        retVal.setActive( customerData.optBoolean( "active", false ) );
        retVal.setCustomerId( customerData.optString( "customerId", null ) );
        retVal.setTimeZone( customerData.optString( "timeZone", null ) );
        retVal.setUtcOffset( customerData.optInt( "utcOffset", -1 ) );
        retVal.setTimeStyle( customerData.optString( "timeStyle", null ) );
        retVal.setRSDVRServiceEnabled( customerData.optBoolean( "isRSDVRServiceEnabled", false ) );
        retVal.setWHDVRServiceEnabled( customerData.optBoolean( "isWHDVRServiceEnabled", false ) );
        retVal.setPPVServiceEnabled( customerData.optBoolean( "isPPVServiceEnabled", false ) );
        retVal.setPromoChannelServiceEnabled( customerData.optBoolean( "isPromoChannelServiceEnabled", false ) );
        retVal.setEmail( userObj.optString( "email", null ) );
        retVal.setUsername( userObj.optString( "username", null ) );


        return retVal;
    }

    /**
     * Wraps a RecTask into an ExtendedRecTask with the master, current and force-single flags
     * cleared and a new empty children list. The task's end time is not carried over.
     */
    public static ExtendedRecTask createExtendedRecTask(RecTask obj) {

        ExtendedRecTask retVal = new ExtendedRecTask();

        retVal.setChannelId(obj.getChannelId());
        retVal.setChannel(obj.getChannel());
        retVal.setDeviceId(obj.getDeviceId());
        retVal.setDeviceName(obj.getDeviceName());
        retVal.setDuration(obj.getDuration());
        retVal.setId(obj.getId());
        retVal.setRecScheduleId(obj.getRecScheduleId());
        retVal.setSeriesTask(obj.isSeriesTask());
        retVal.setStartDateTime(obj.getStartDateTime());
        retVal.setTitle(obj.getTitle());
        retVal.setAdditionalStatusInfo(obj.getAdditionalStatusInfo());
        retVal.setEnabled(obj.isEnabled());
        retVal.setChannelName(obj.getChannelName());
        retVal.setStatus(obj.getStatus());
        retVal.setNetworkDVR(obj.isNetworkDVR());
        retVal.setUri(obj.getUri());
        retVal.setMasterTask(false);
        retVal.setCurrentTask(false);
        retVal.setForceSingle(false);
        retVal.setChildren(new ArrayList<>());

        retVal.setRating(obj.getRating());
        retVal.setStartTime(obj.getStartTime());
        retVal.setDurationString(obj.getDurationString());
        retVal.setGenre(obj.getGenre());
        retVal.setDirector(obj.getDirector());
        retVal.setCast(obj.getCast());
        retVal.setYear(obj.getYear());
        retVal.setDescription(obj.getDescription());
        retVal.setEpisodeTitle(obj.getEpisodeTitle());
        retVal.setRatingData(obj.getRatingData());

        return retVal;
    }

    /**
     * Wraps a RecAsset into an ExtendedRecAsset the same way as for tasks. It also carries over
     * the playback URL, playable id, position and channel.
     */
    public static ExtendedRecAsset createExtendedRecAsset(RecAsset obj) {

        ExtendedRecAsset retVal = new ExtendedRecAsset();

        retVal.setChannelId(obj.getChannelId());
        retVal.setDeviceId(obj.getDeviceId());
        retVal.setDeviceName(obj.getDeviceName());
        retVal.setDuration(obj.getDuration());
        retVal.setId(obj.getId());
        retVal.setRecScheduleId(obj.getRecScheduleId());
        retVal.setSeriesTask(obj.isSeriesTask());
        retVal.setStartDateTime(obj.getStartDateTime());
        retVal.setTitle(obj.getTitle());
        retVal.setAdditionalStatusInfo(obj.getAdditionalStatusInfo());
        retVal.setEnabled(obj.isEnabled());
        retVal.setChannelName(obj.getChannelName());
        retVal.setStatus(obj.getStatus());
        retVal.setNetworkDVR(obj.isNetworkDVR());
        retVal.setPlaybackUrl(obj.getPlaybackUrl());
        retVal.setPlayableId(obj.getPlayableId());
        retVal.setPosition(obj.getPosition());
        retVal.setUri(obj.getUri());
        retVal.setMasterTask(false);
        retVal.setCurrentTask(false);
        retVal.setForceSingle(false);
        retVal.setChildren(new ArrayList<>());

        retVal.setRating( obj.getRating());
        retVal.setStartTime( obj.getStartTime());
        retVal.setDurationString( obj.getDurationString());
        retVal.setGenre( obj.getGenre());
        retVal.setDirector( obj.getDirector());
        retVal.setCast( obj.getCast());
        retVal.setYear( obj.getYear());
        retVal.setDescription( obj.getDescription());
        retVal.setEpisodeTitle( obj.getEpisodeTitle());
        retVal.setRatingData( obj.getRatingData());
        retVal.setChannel( obj.getChannel() );

        return retVal;
    }

}
