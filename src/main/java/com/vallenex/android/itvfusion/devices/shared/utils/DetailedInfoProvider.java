package com.vallenex.android.itvfusion.devices.shared.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.MinervaActivity;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.interfaces.VodBundle;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.multiscreen.CompanionScreenType;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.remotescheduler.Dvr;
import com.vallenex.android.remotescheduler.ItvRecordingObject;
import com.vallenex.android.remotescheduler.RecAsset;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/*
 * 
 * All bits needed to get detailed info on a VideoDetails object in one simple class.  
 * Added a context in, it generates some hooks to context only needed from time to time
 *
 */

public class DetailedInfoProvider {

	private static final String TAG = DetailedInfoProvider.class.getSimpleName();
	
	private Context context;
	//formatter for the date stuff to get an accurate time
	private SimpleDateFormat mDateFormatter;
	private final Date mDateInstance;
	//what is currently playing and its playback position, when known
	private Long mPlaybackTime = null;
	/**
	 * Set only by the three-argument constructor; left null by the one-argument one, so every read
	 * of mPlaybackTime must follow a check that mCurrentlyPlaying matched.
	 */
	private CommonInfo mCurrentlyPlaying = null;

	private String datePattern = "";
	private String dateYearPattern = "";
	private String timePattern = "";
	private String dateTimePattern = "";
	private String dateYearTimePattern = "";
	
	//fairly static description of things
	private final String castPrefix;
	private final String directorPrefix;
	private final String restricted;
	
	//some useful units of time
	private static final int MIN_DURATION = 60;
	private static final int HR_DURATION = MIN_DURATION * 60;
	private static final int DAY_DURATION = HR_DURATION * 24;
	
	//largest unit formatDuration splits a duration into: MINUTE gives only minutes,
	//HOUR adds hours, DAY adds days
	public static final int MINUTE = 0;
	public static final int HOUR = 1;
	public static final int DAY = 2;
	
	
	//instantiates all of it's string on construction
	public DetailedInfoProvider(Context cxt) {
		context = cxt;
		//set up date and time formatting
		mDateFormatter = (SimpleDateFormat) DateFormat.getDateInstance(
				DateFormat.SHORT);
		// The short date pattern keeps the year; datePattern is derived from it for dates in the
		// current year, and both are later joined with the short time pattern.
		dateYearPattern = mDateFormatter.toPattern();
		datePattern = UIUtils.getCurrentYearDatePattern(dateYearPattern);
		// The same field is reused as the time formatter, and formatStartTime later re-applies a
		// pattern to it on every call, so the instance is shared state and not safe across
		// threads.
		mDateFormatter = (SimpleDateFormat) DateFormat.getTimeInstance(
				DateFormat.SHORT);
		timePattern = mDateFormatter.toPattern();
		dateTimePattern = datePattern + ", " + timePattern;
		dateYearTimePattern = dateYearPattern + ", " + timePattern;

		ItvLog.d(TAG, dateTimePattern);
		
		// A single reusable Date avoids allocating one per formatted time; it is mutated by
		// formatStartTime.
		mDateInstance = new Date();
		
		castPrefix = cxt.getString(R.string.cast) + " ";
		directorPrefix = cxt.getString(R.string.director) + " ";
		restricted = cxt.getString(R.string.restricted);
	}
	
	//creates the info provider and records the time played plus what was actually playing
	public DetailedInfoProvider(Context cxt, CommonInfo currentPlaying, long playbackTime) {
		this(cxt);
		mCurrentlyPlaying = currentPlaying;
		mPlaybackTime = playbackTime;
	}
	
	/*
	 * The title methods
	 */
	
	public String getTitle(VideoDetails videoDetails) {
		return (videoDetails.isRestricted() ? restricted : videoDetails.getTitle());
	}

	public String getSecondaryTitle(VideoDetails videoDetails) {
		return (videoDetails.isRestricted() ? restricted : videoDetails.getEpisodeTitle());
	}
	
	/*
	 * The Season, Episode, duration shortcut method
	 */
	
	public Spannable getSeasonDurationSpannable(VideoDetails videoDetails) {
		SpannableStringBuilder seasonDurationSpannable = new SpannableStringBuilder();
        int length = 0;
        //grab the season/episode and duration if they exist
        if (videoDetails instanceof Episodic) {
        	Episodic epi = (Episodic) videoDetails;
        	String season = epi.getSeasonEpisodeString(context, R.string.season_brief, R.string.episode_brief);
        	if (season != null && !"".equals(season)) {
        		length = season.length();
        		seasonDurationSpannable.append(season).append(" | ");
        		// The bold span covers only the season/episode text, not the trailing " | "
        		// separator.
        		seasonDurationSpannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,
                    length, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        	}
        }
		/*
		 * If we are not a bundle add the duration
		 */
		if (!(videoDetails instanceof VodBundle)) {
			seasonDurationSpannable.append(formatDuration(videoDetails.getDuration(),MINUTE));
		}
		return seasonDurationSpannable;
	}
	
	/*
	 * The rating and genre methods
	 */
	
	public Spannable getRatingGenreSpannable(VideoDetails videoDetails) {
        SpannableStringBuilder ratingGenreSpannable = new SpannableStringBuilder();
        String rating = videoDetails.getRating();
        int length = 0;

        if (rating != null) {
        	ratingGenreSpannable.append(rating);
        }

        // Captured before the genre is appended so the bold span covers only the rating; with no
        // rating the span is empty.
        length = ratingGenreSpannable.length();
        /*
         * if we aren't restricted, add a genre
         */
        if (!videoDetails.isRestricted()) {
		    if (length > 0) {
		        ratingGenreSpannable.append(" | ");
		    }
		    String genre = videoDetails.getGenre();
		    if (genre != null) {
		    	ratingGenreSpannable.append(genre);
			}
        } 
        
        ratingGenreSpannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,
                length, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return ratingGenreSpannable;
	}
	
	/*
	 * This likely belongs elsewhere, it provides the "channel number" and "call sign" for the
	 * detailed info box
	 */
	
	public Spannable getChannelNumberCallSign(VideoDetails videoDetails) {
        SpannableStringBuilder channelNumberCallSignSpannable = new SpannableStringBuilder();

        /*
         * we don't use the channel number/call sign in recordings... 
         */
        if (videoDetails instanceof TvRecording) {
        	return channelNumberCallSignSpannable;
        }
        if (videoDetails instanceof TvAsset) {
			TvAsset progAsset = (TvAsset) videoDetails;
			TvChannel channel = progAsset.getChannel();
			if (channel != null) {
				channelNumberCallSignSpannable.append(channel.getChannelNumber())
					.append(" | ");
				int start = channelNumberCallSignSpannable.length();
				channelNumberCallSignSpannable.append(channel.getCallSign());
				channelNumberCallSignSpannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
						start, channelNumberCallSignSpannable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			}
        }

        return channelNumberCallSignSpannable;
	}
	
	/*
	 * This is an amazingly badly named method, but what it generates is the first portion,
	 * or the "tag" portion of the schedule information bar in the detailed info section
	 */
	
	public String getTimingString(VideoDetails videoDetails) {
		String timingString = "";
		/*
		 * For recordings
		 */
		if (videoDetails instanceof TvRecording) {
			/*
			 * a playing recording will return "time remaining"
			 */
			if (isCurrentlyPlaying(videoDetails)) {
				timingString = context.getString(R.string.time_remaining);
			} else {
				/*
				 * if not in progress recordings are either SCHEDULED or RECORDING or FAILED or DISABLED
				 * depending on status, or may not exist
				 */
				timingString = getRecordingStatus(videoDetails);
			}
		/*
		 * If it's a Tvasset (Schedules), the three strings here are either (a) aired on time1, time2 for progs on 
		 * that have aired (b) time remaining when the assets is live or lastly (c) "starts in" when they are 
		 * in the future
		 */
		} else if (videoDetails instanceof TvAsset) {
			TvAsset progAsset = (TvAsset) videoDetails;
			long currentTime = System.currentTimeMillis();
			/*
			 * Has it aired yet?
			 */
			if (progAsset.getEndDateTime() < currentTime) {
				timingString = context.getString(R.string.aired_on);
			/*
			 * If it hasn't aired, has it started yet?
			 */
			} else if (progAsset.getStartDateTime() < currentTime) {
				timingString = context.getString(R.string.time_remaining);
			/*
			 * It's in the future, so "starts in"
			 */
			} else {
				timingString = context.getString(R.string.starts_in);
			}
		/*
		 * If it's an on demand asset, it's either playing ("Time Remaining"),
		 * purchased with a due date ("Expires in"), or not purchased ("Rent for").
		 * In the case of not rented, the duration is shown in the rent block.
		 */
		} else if (videoDetails instanceof VodAsset) {
			Purchasable purchasable = (Purchasable) videoDetails;
			if (isCurrentlyPlaying(videoDetails)) {
				timingString = context.getString(R.string.time_remaining);
			//Expires In string can be shown for all rented and previously played assets
			} else if (purchasable.isPurchased()) {
				// A purchased asset with a due date of 0 or less gets an empty tag, matching the
				// empty value from getTimingValue.
				if(purchasable.getDueDate() > 0) {
					timingString = context.getString(R.string.expires_in);
				}
			} else {
				//not purchased yet
				timingString = context.getString(R.string.rent_for);
			}
		}
		return timingString;
	}
	
	/*
	 * Now to cover the second half of the sentence structure, the time and how long
	 */
	
	public String getTimingValue(VideoDetails videoDetails) {
		String timingValue = "";
		if (videoDetails instanceof TvRecording) {
			TvRecording recording = (TvRecording) videoDetails;
			/*
			 * for playing recordings return the time left until the end of the recording
			 */
			if (isCurrentlyPlaying(videoDetails)) {
				// Timestamps are in milliseconds; clamping at 0 avoids a negative remainder when
				// playback has run past the recorded end.
				long remaining = Math.max((recording.getEndDateTime() - mPlaybackTime),0); 
				timingValue = formatDuration((int)(remaining/1000),MINUTE)+ " " +
						context.getString(R.string.left);

			/*
			 * Other recordings will show the day, start time, and end time
			 */
			} else {
				String format = "EEE, " + dateTimePattern;
				long startTime = recording.getStartDateTime();
				Calendar date = Calendar.getInstance();
				int currentYear = date.get(Calendar.YEAR);
				date.setTimeInMillis(startTime);
				int startYear = date.get(Calendar.YEAR);
				// Start times outside the current year switch to the pattern that includes the
				// year, which also drops the weekday prefix.
				if (currentYear != startYear) {
					 format = dateYearTimePattern;
				}
				timingValue = formatStartTime(recording.getStartDateTime(), format)
						+ " - "
						+ formatStartTime(recording.getEndDateTime(), timePattern);
			}
		} else if (videoDetails instanceof TvAsset) {
			TvAsset progAsset = (TvAsset) videoDetails;
			long currentTime = System.currentTimeMillis();
			if (progAsset.getEndDateTime() < currentTime) {
				timingValue = formatStartTime(progAsset.getStartDateTime(), dateTimePattern) + " - "
						+ formatStartTime(progAsset.getEndDateTime(), timePattern);
			} else if (progAsset.getStartDateTime() < currentTime) {
				timingValue = formatDuration((int) ((progAsset.getEndDateTime() - currentTime) / 1000), MINUTE)
						+ " " + context.getString(R.string.left);
			} else {
				// No precision given, so it splits into days and hours, e.g. 90000 seconds gives
				// "1 day, 1 hour" with the unit strings.
				timingValue = formatDuration((int) ((progAsset.getStartDateTime() - currentTime) / 1000));
			}
		} else if (videoDetails instanceof VodAsset) {
			Purchasable purchasable = ((Purchasable) videoDetails);
			//if playing, return minutes left
			if (isCurrentlyPlaying(videoDetails)) {
				// Here duration and playback time are treated as seconds in the same unit, unlike
				// the millisecond timestamps for recordings.
				int remaining = videoDetails.getDuration() - mPlaybackTime.intValue();
				timingValue = formatDuration(remaining,MINUTE)+ " " +
						context.getString(R.string.left);
			//if purchased return time left before expiration
			//if not purchased return rental price and days
			} else if (purchasable.isPurchased()) {
				//a due date of 0 shows no expiration
				if(purchasable.getDueDate() > 0) {
					timingValue = formatDuration((int)((purchasable.getDueDate() - System.currentTimeMillis()) / 1000));
				}
			} else  {
				timingValue = formatRentPriceDuration(purchasable);
			}
		}
		return timingValue;
	}
	
	
	/*
	 * There is two variations of the string shown for recordings, one for recordings that have happened and one
	 * for ones in the future.  We need to get the values to generate this string, which is present in the
	 * system.
	 */
	
	public String getRecordingStatus(VideoDetails videoDetails) {
		ItvRecordingObject recItem = null;
		String recoStatus = "";
		// Either exception leaves recItem null, so the method returns an empty string with no
		// trailing colon.
		try {
			 recItem = ItvFusionApp.getInstance(
					 RecordingsDataManager.class).get(videoDetails);
		} catch (InstantiationException e) {
			ItvLog.w(TAG, e.toString());
		} catch (EdgeCommException e) {
			//Do not log the EdgeCommException because many assets may not have recording info
		}
		if (recItem != null) {
			/*
			 * Recordings that already exist
			 */
			if (!recItem.isTask()) {
				if (ScheduleStatus.ASSET_WRITABLE == recItem.getStatus()) {
					recoStatus = context.getString(R.string.recorded_on);
				} else if (ScheduleStatus.ASSET_FULL == recItem.getStatus()) {
					recoStatus = context.getString(R.string.recorded_on);
				} else if (ScheduleStatus.ASSET_INGESTED == recItem.getStatus()) {
					recoStatus = context.getString(R.string.recorded_on);
				} else if (ScheduleStatus.ASSET_FAILED == recItem.getStatus()) {
					recoStatus = context.getString(R.string.failed_on);
				} else if (ScheduleStatus.INVALID == recItem.getStatus()) {
					recoStatus = context.getString(R.string.failed_on);
				} else {
					if (!recItem.isEnabled()) {
						recoStatus = context.getString(R.string.disabled);
					} else {
						recoStatus = context.getString(R.string.failed_on);
					}
				}
			/*
			 * Recordings that have yet to happen
			 */
			} else {
				if (ScheduleStatus.TASK_PENDING == recItem.getStatus()) {
					recoStatus = context.getString(R.string.scheduled_on);
				} else if (ScheduleStatus.TASK_RECORDING == recItem.getStatus()) {
					recoStatus = context.getString(R.string.recording_on);
				} else if (ScheduleStatus.TASK_DISABLED == recItem.getStatus()) {
					recoStatus = context.getString(R.string.disabled);
				} else if (ScheduleStatus.INVALID == recItem.getStatus()) {
					recoStatus = context.getString(R.string.failed_on);
				} else {
					if (!recItem.isEnabled()) {
						recoStatus = context.getString(R.string.disabled);
					} else {
						recoStatus = context.getString(R.string.failed_on);
					}
				}
			}
			//append the device name when there is one
			String hostName = recItem.getDeviceName();
			if (hostName != null && !"".equals(hostName)) {
				recoStatus += " " + hostName;
			}
			// The colon is always appended once a recording item exists, so the value text can
			// follow directly.
			recoStatus += ":";
		}
		return recoStatus;
	}
	
	/*
	 * When an aired schedule expires
	 */
	
	public String getExpiration(VideoDetails videoDetails) {
		StringBuilder expires = new StringBuilder("");
		if (videoDetails instanceof TvAsset) {
			TvAsset progAsset = (TvAsset) videoDetails;
			long currentTime = System.currentTimeMillis();
            long expiresDate = progAsset.getExpiresDateTime(); 
            long timeToExpiration = expiresDate - currentTime;
            // Shown only for programs that have already aired and whose expiry is still in the
            // future.
            if (progAsset.getEndDateTime() < currentTime && timeToExpiration > 0) {
                expires.append(context.getString(R.string.expires_in)).append(
                        " ").append(formatDuration((int) (timeToExpiration / 1000)));
            }
		}
		return expires.toString();
	}
	
	
	/*
	 * Cast of the info
	 */
	 
	public String getCast(VideoDetails videoDetails) {
		String result = "";
		if (videoDetails.isRestricted()) {
			return result;
		}
		String cast = videoDetails.getCast();
		
		if (cast != null && !cast.isEmpty()) {
			result = castPrefix + cast;
		}
		return result;
	}

	/*
	 * Director of the info
	 */
	 
	public String getDirector(VideoDetails videoDetails) {
		String result = "";
		if (videoDetails.isRestricted()) {
			return result;
		}
		String director = videoDetails.getDirector();
		
		if (director != null && !director.isEmpty()) {
			result = directorPrefix + director;
		}
		return result;
	}	
	
	/*
	 * Description
	 */
	
	public String getDescription(VideoDetails videoDetails) {
		String description = "";
		if (videoDetails.isRestricted()) {
			return description;
		}
        description = videoDetails.getDescription();
        String contentList = "";
        /*
         * Bundles have their content list at the end of the description string
         */
        if (videoDetails instanceof VodBundle) {
			VodBundle vodBundle = (VodBundle) videoDetails;
			List<CommonInfo> contents = vodBundle.getContents();
			if (contents != null && !contents.isEmpty()) {
				// Two separators are placed before the first title, leaving a blank line between
				// the description and the content list.
				contentList = contentList + System.getProperty("line.separator");
				for(int i=0; i < contents.size(); i++) {
					CommonInfo asset = contents.get(i);
					// Restricted entries show the restricted label instead of their title, as
					// getTitle does.
					String title = asset.isRestricted() ? restricted : asset.getTitle();
					contentList = contentList +  System.getProperty("line.separator") + title;
				}
			}
		}
        return description + contentList;
	}

	
	
	
	/*
	 * Default to maximum 
	 */
	public String formatDuration(int duration) {
		// Any precision at or above DAY enables all units, so MAX_VALUE selects days, hours and
		// minutes.
		return formatDuration(duration,Integer.MAX_VALUE);
	}
	
	/*
	 * duration in seconds, formatted up to the given largest unit
	 */

	public String formatDuration(int duration, int precision) {
		StringBuilder sB = new StringBuilder();
		int day = 0;
		int hour = 0;
		int min = 0;
		if (precision >= DAY) {
			//seperate the days from the rest of the time
			day = duration / DAY_DURATION;
			// Remainders carry down, e.g. 3700 seconds with HOUR gives hour 1 and min 1, printed
			// as "1 hr, 1 min" style text.
			duration = duration - day * DAY_DURATION;
		}
		if (precision >= HOUR) {
			//seperate the hours from the rest of the time
			hour = duration / HR_DURATION;
			duration = duration - hour * HR_DURATION;
		}
		//now figure out the mins
		min = duration / MIN_DURATION;
		//Depending on what we want to show our seperates need to be
		//a.) days b.) days, hour c.) hour d.) hour, min or e.) min
		if (day > 0) {
			sB.append(day).append(" ").append(context.getString(R.string.day_short));
			if (hour > 0) {
				sB.append(", ")
				  .append(hour).append(" ").append(context.getString(R.string.hour_short));
			}
		} else if (hour > 0) {
			sB.append(hour).append(" ").append(context.getString(R.string.hour_short));
			if (min > 0) {
				sB.append(", ")
				  .append(min).append(" ").append(context.getString(R.string.minute_short));
			}
		} else {
			sB.append(min).append(" ").append(context.getString(R.string.minute_short));
		}
		return sB.toString();
	}
	
	/*
	 * the date formatter stuff
	 */
	
	public String formatStartTime(long startTime, String pattern) {
		// Changes the shared formatter's pattern each call, so the result depends only on the
		// pattern passed in.
		mDateFormatter.applyPattern(pattern);
		mDateInstance.setTime(startTime);
		return mDateFormatter.format(mDateInstance);
	}

	public String formatRentPriceDuration(Purchasable purchasable) {
		//free assets get a free indicator
		if (purchasable.isFree()) {
			return context.getString(R.string.free);
		}
		StringBuilder sB = new StringBuilder();
		try {
			SessionDataManager sdm = ItvFusionApp.getInstance(SessionDataManager.class);
			DecimalFormat priceFormatter = sdm.getCurrencyFormatter();
			String temp = priceFormatter.format(purchasable.getPrice());
			if (sdm.isCurrencyPrefixed()) {
				sB.append(sdm.getCurrency()).append(temp);
			} else {
				sB.append(temp).append(sdm.getCurrency());
			}
		} catch (InstantiationException ie) {
			//without session data the price is left out
		}
		sB.append(" ").append(context.getString(R.string.for_)).append(" ");
		int rentTime = purchasable.getRentTime();
		// Only exactly 1 uses the singular day string; 0 and negative values use the plural.
		if (rentTime == 1) {
			sB.append(rentTime).append(" ").append(context.getString(R.string.day));
		} else {
			sB.append(rentTime).append(" ").append(context.getString(R.string.days));
		}
		return sB.toString();
	}
	
	//should the detailed info's title be in red with ! text
	public boolean shouldShowRedText(VideoDetails videoDetails) {
		boolean notPlayable = false;
		if (videoDetails instanceof TvRecording) {
			ItvRecordingObject recItem = null;
			try {
				recItem = ItvFusionApp.getInstance(
								 RecordingsDataManager.class).get(videoDetails);
			} catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			}catch (EdgeCommException e) {
				//Do not log the EdgeCommException because many assets may not have recording info
			}
			/*
			 * scheduled recordings are never flagged
			 */
			if (recItem != null && recItem.isTask()) {
				return notPlayable;
			}
		} else if (videoDetails instanceof TvAsset) {
			TvAsset progAsset = (TvAsset) videoDetails;
			/*
			 * aired schedules without catch-up are not flagged
			 */
			long currentTime = System.currentTimeMillis();
			// Aired programs without catch-up are not flagged; live, future and catch-up programs
			// fall through to the playability check.
			if (progAsset.getEndDateTime() < currentTime && 
				!progAsset.isCatchupEnabled(currentTime)) {
				return notPlayable;
			}
		}
		/*
		 * Everything else here will just pass through to technically playable
		 */
		notPlayable = !videoDetails.isTechnicallyPlayable();
		return notPlayable;
	}
	
	//determine if if the info's progress bar should be shown
	public boolean shouldShowProgressBar(VideoDetails videoDetails) {
		boolean progressVisible = false;
		if (videoDetails instanceof VodAsset ||
			videoDetails instanceof TvRecording) {
			progressVisible = isCurrentlyPlaying(videoDetails);
		} else if (videoDetails instanceof TvAsset) {
			TvAsset progAsset = (TvAsset) videoDetails;
			long currentTime = System.currentTimeMillis();
			// Strict comparisons, so the bar is hidden at exactly the start or end instant.
			if (progAsset.getStartDateTime() < currentTime &&
				progAsset.getEndDateTime() > currentTime) {
				progressVisible = true;
			}
		}
		return progressVisible;
	}
	
	//what is the max value for the progress bar when it is shown
	public int getMaxProgressValue(VideoDetails videoDetails) {
		return videoDetails.getDuration();
	}

	//what is the current progress value for the progress bar when it is shown
	public int getCurrentProgressValue(VideoDetails videoDetails) {
		int progressValue = 0;
		if (videoDetails instanceof VodAsset) {
            if (mPlaybackTime != null) {
            	progressValue = mPlaybackTime.intValue();
            }
		} else if (videoDetails instanceof TvRecording) {
            TvRecording recItem = (TvRecording) videoDetails;
            if (mPlaybackTime != null) {
            	// Recording progress is playback timestamp minus recording start, converted from
            	// milliseconds to seconds.
            	progressValue = (int)((mPlaybackTime - recItem.getStartDateTime())/1000);
            }
		} else if (videoDetails instanceof TvAsset) {
			TvAsset progAsset = (TvAsset) videoDetails;
			long currentTime = System.currentTimeMillis();
			// Live progress in seconds since the program start, compared against getDuration as
			// the maximum.
			progressValue = (int)((currentTime - progAsset.getStartDateTime())/1000);
		}
		return progressValue;
	}
	
	//whether the info is for the asset currently playing
	private boolean isCurrentlyPlaying(VideoDetails videoDetails) {
		//The null test here helps clean up some of the timing issues when this info could not be guaranteed
		return ((videoDetails != null) && videoDetails.equals(mCurrentlyPlaying));
	}
	
	//which device do we want to ask if this asset is playable
	private ItvScreenDevice renderingDevice = null;
	public void setCompanionDevice(ItvScreenDevice device) {
		renderingDevice = device;
	}
	
	//indicates whether the current companion screen type allows playing the asset at hand
	private boolean isTargetScreenCapableOfPlaying(CommonInfo inquiredAsset) {
		boolean canPlay = false;
		// Assumes the context is a MinervaActivity; any other context would throw
		// ClassCastException.
		MinervaActivity act = (MinervaActivity) context;
		CompanionScreenType deviceType = act.getCompanionScreenType();
		switch(deviceType) { 
			case LOCAL:
				canPlay = inquiredAsset.isTechnicallyPlayable();
				break;
			case COMPANION:
				canPlay = true;
				break;
			case UNAVAILABLE:
			default:
				canPlay = false;
				break;
		}
		return canPlay;
	}
	
	/***********************************************************************
	 * 
	 * Helper method for getting the "best" recording to download
	 * This takes the target schedule of the info object passed in and grabs
	 * all of it's recordings, then picks the longest one
	 * 
	 ***********************************************************************/
	
	public Playable getRecording(TvAsset schedule) {
		Playable bestRecording = null;
    	try {
			RecordingsDataManager manager = ItvFusionApp.getInstance(RecordingsDataManager.class);
			// The null Dvr argument is cast so the intended overload is chosen.
			List<RecAsset> recordings = manager.getRecordedAssets(schedule, (Dvr) null);
			int count = recordings.size();
			if (count > 0) {
				RecAsset bestAsset = recordings.get(0);
				int bestDuration = bestAsset.getDuration();
				bestRecording = manager.get(bestAsset);
				//keep the longest recording, the first one wins ties
				for (int i = 1; i < count; i++) {
					RecAsset candidate = recordings.get(i);
					if (candidate.getDuration() > bestDuration) {
						bestRecording = manager.get(candidate);
						bestDuration = candidate.getDuration();
					}
				}	
			}
    	} catch (InstantiationException e) {
    		//gobble, recording object didn't get made do we should have a null recording
    	} catch (EdgeCommException ece) {
    		//swallow, recording does not exist, or we are not approved for that info
    	}
    	return bestRecording;
	}
	
	/************************************************************************
	 * 
	 * Resolves whether the target device being passed in may be 
	 * compatible with the playable specified.
	 * 
	 * @param asset - Playable item to check for compatibility.
	 * @return true if it is deemed the target device is compatible
	 * 
	 ***********************************************************************/
	
	public boolean isCompanionDeviceCapableOfPlaying(Playable asset) {
		boolean canPlay = false;
		boolean hasPlayback = false;
		try {
			hasPlayback = ItvFusionApp.getInstance(SessionDataManager.class).hasPlayback();
		} catch (InstantiationException e) {
			// playback stays disabled
		}
		//without a rendering device, this is false
		if (renderingDevice == null ) {
			canPlay = false;
		//we do have something to send a play intent to, let's try to figure out if it can show what it wants to
		} else {
			//for STBs the decision depends on the API level
			if (renderingDevice.getType() == ItvScreenType.STB) {
				boolean isMxApi = false;
				try {
					// API level 4 or higher lets an STB play anything; below that, TvProgram
					// assets are refused but others allowed, and hasPlayback is not consulted.
					isMxApi = ItvFusionApp.getInstance(ItvEdgeManager.class).getApiLevel() >= 4;
				} catch (InstantiationException e) {
					ItvLog.w(TAG, e.toString());
				}
				if (isMxApi) {
					canPlay = true; 
				} else {
					if (asset instanceof TvProgram) {
						canPlay = false;
					} else {
						canPlay = true;
					}
				}
			//other devices play what is technically playable when playback is enabled
			} else {
				canPlay = asset.isTechnicallyPlayable() && hasPlayback;
			}
		}
		return canPlay;
	}
}
