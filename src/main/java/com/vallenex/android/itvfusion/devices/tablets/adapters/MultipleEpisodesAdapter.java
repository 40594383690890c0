/*
 * Feeds an expandable list in one of two modes, chosen by the runtime type of the constructor's
 * array. With a NumberedItem array, groups are episodes, and each group's children are TvProgram
 * sources kept in a sparse array by group position. A caller marks a group with setLoading, which
 * shows a single loading row, and later hands the episode to setSources, which stores its
 * programs. With any other array, the array is stored at key 0 and its TvProgram sources are shown
 * as groups with no children. Group and child types pick between layouts, and one activated group
 * or child row is highlighted.
 */
package com.vallenex.android.itvfusion.devices.tablets.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeItemObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.NumberedItem;
import com.vallenex.android.interfaces.SourcedItem;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvEpisode;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.utils.DetailedInfoProvider;
import com.vallenex.android.utils.ItvLog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MultipleEpisodesAdapter extends BaseExpandableListAdapter {

	private static final String TAG = MultipleEpisodesAdapter.class.getSimpleName();

	private final Context mContext;
	/**
	 * Identity sentinel for a group that is still loading. Its one null entry yields one child
	 * row, getChildType spots it by reference, and getChild returns null for it, so
	 * isChildSelectable rejects it.
	 */
	private static final TvProgram[] LOADING_SOURCES = {null};
	/**
	 * Default for group positions with no entry, giving zero children.
	 */
	private static final TvProgram[] VOID_SOURCES = new TvProgram[0];
	private final SparseArray<TvProgram[]> mSources;
	/**
	 * Null in program mode; getGroupCount, getChildrenCount and getGroup branch on this.
	 */
	private final CommonInfo[] mEpisodes;

	private final DetailedInfoProvider mInfoProvider;

	private final Date mSourceStartDate;
	private final SimpleDateFormat mDateFormatter;
	
	/**
	 * The group row is activated when mActivatedChild is -1; otherwise the child at
	 * mActivatedChild in mActivatedGroup is. The initial values activate the first group row.
	 */
	private int mActivatedGroup = 0;
	private int mActivatedChild = -1;
	
	private final String airedOn;
	private final String left;
	private final String startsIn;
	
	public MultipleEpisodesAdapter(Context context, CommonInfo[] sources) {
		mContext = context;
		mInfoProvider = new DetailedInfoProvider(mContext);
		mSources = new SparseArray<TvProgram[]>();
		// The test checks the array's runtime component type, not the types of its elements.
		if( sources instanceof NumberedItem[] ) {
			mEpisodes = sources;
		} else {
			mEpisodes = null;
			// In program mode the array must be a TvProgram[] at runtime, or this cast throws
			// ClassCastException.
			mSources.put(0, (TvProgram[])sources);
		}
		mSourceStartDate = new Date();
		mDateFormatter = new SimpleDateFormat("MM/dd", mContext.getResources().getConfiguration().locale);
		
		airedOn = mContext.getResources().getString(R.string.aired_on);
		left = mContext.getResources().getString(R.string.left);
		startsIn = mContext.getResources().getString(R.string.starts_in);
	}

	/**
	 * Episode mode only. Finds the first episode equal to the given one, stores its programs under
	 * that position (replacing a loading sentinel) and returns the position. If none matches,
	 * nothing changes and -1 is returned.
	 */
	public int setSources(TvEpisode source) {
		for(int i = 0; i < mEpisodes.length; i++) {
			if( mEpisodes[i].equals(source) ) {
				TvProgram[] children = source.getSources();
				mSources.put(i, children);
				notifyDataSetInvalidated();
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Puts the sentinel under the position, so the group shows one loading child until setSources
	 * replaces it.
	 */
	public void setLoading(int forEpisodeWithPosition) {
		mSources.put(forEpisodeWithPosition, LOADING_SOURCES);
		notifyDataSetInvalidated();
	}

	@Override
	public int getGroupCount() {
		return mEpisodes != null ? mEpisodes.length
				: mSources.get(0, VOID_SOURCES).length;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Program mode: the groups are the programs themselves and have no children.
		if (mEpisodes == null) {
			return 0;
		}
		// Episode mode: 0 before any load, 1 while loading, then the number of stored programs.
		TvProgram[] sources = mSources.get(groupPosition, VOID_SOURCES);
		return sources.length;
	}

	@Override
	public CommonInfo getGroup(int groupPosition) {
		CommonInfo result;
		if (mEpisodes != null) {
			// The index must be in range here; program mode instead returns null past the end.
			result = mEpisodes[groupPosition];
		} else {
			CommonInfo[] sources = mSources.get(0, VOID_SOURCES);
			result = sources.length > groupPosition ? sources[groupPosition]
					: null;
		}
		return result;
	}

	@Override
	public TvProgram getChild(int groupPosition, int childPosition) {
		TvProgram[] sources = mSources.get(groupPosition, VOID_SOURCES);
		return sources.length > childPosition ? sources[childPosition] : null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Every id is 0 and hasStableIds is false, so rows cannot be told apart by id.
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		// Because there are two group types, a recycled convertView comes from a row of the same
		// type and is rebound rather than re-inflated.
		switch (getGroupType(groupPosition)) {
		case 0:
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.preview_episode_item, parent, false);
			}
			// Episode groups must be ItvTvEpisodeItemObject instances, or this cast fails.
			setEpisodeViewContent((ItvTvEpisodeItemObject) getGroup(groupPosition),
					convertView);
			break;
		case 1:
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.preview_source_item, parent, false);
			}
			setSourceViewContent(((TvProgram) getGroup(groupPosition)),
					convertView);
			break;
		default:
			break;
		}
		
		// A group row shows as activated only when it is the activated group and no child is
		// activated.
		convertView.setActivated(groupPosition == mActivatedGroup && -1 == mActivatedChild);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		switch (getChildType(groupPosition, childPosition)) {
		case 0:
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.preview_source_item, parent, false);
			}
			setSourceViewContent(getChild(groupPosition, childPosition),
					convertView);
			break;
		case 1:
			if (convertView == null) {
				// The loading row needs no data binding; only its layout is inflated.
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.preview_loading_item, parent, false);
			}
			break;
		default:
			break;
		}
		
		convertView.setActivated(groupPosition == mActivatedGroup && childPosition == mActivatedChild);
		return convertView;
	}

	private void setEpisodeViewContent(ItvTvEpisodeItemObject episode, View view) {

		
		if (episode.isRestricted()) {
			((TextView) view.findViewById(R.id.title))
					.setText(R.string.restricted);
		} else {
			((TextView) view.findViewById(R.id.title))
					.setText(episode.getTitle());
		}

		float episodeNumberTextSize;
		String episodeNumber = episode.getNumberAsString(
				mContext.getString(R.string.episode_brief), 2);
		// The size resource is picked by string length. For example, a three-character number uses
		// up_to_four and a five-character one uses up_to_six. The integer is passed to
		// setTextSize, which reads it as scaled pixels.
		if( episodeNumber.length() <= 4 )  {
			episodeNumberTextSize = mContext.getResources().getInteger(R.integer.preview_source_item_episode_up_to_four); 
		} else {
			episodeNumberTextSize = mContext.getResources().getInteger(R.integer.preview_source_item_episode_up_to_six);
		}
		
		TextView number = (TextView) view.findViewById(R.id.number);
		number.setTextSize(episodeNumberTextSize);
		number.setText(episodeNumber);
		
		LinearLayout sources = (LinearLayout) view.findViewById(R.id.sources);
		// Recycled rows keep the icons of their previous episode, so the strip is cleared before
		// one icon is added per available source; null entries add nothing.
		sources.removeAllViews();
		MultipleAvailableSources.Source[] available = episode.getAvailableSources();
		for (MultipleAvailableSources.Source source : available) {
			if (source == null)
				continue;
			switch (source) {
			case CATCHUP_TV:
				ImageView catchup = new ImageView(mContext);
				catchup.setImageResource(R.drawable.source_catchup);
				sources.addView(catchup);
				break;
			case LIVE_TV:
				ImageView live = new ImageView(mContext);
				live.setImageResource(R.drawable.source_livetv);
				sources.addView(live);
				break;
			case RECORDINGS:
				ImageView rec = new ImageView(mContext);
				rec.setImageResource(R.drawable.source_recording);
				sources.addView(rec);
				break;
			case FUTURE_LIVE_TV:
				ImageView future = new ImageView(mContext);
				future.setImageResource(R.drawable.source_upcoming);
				sources.addView(future);
			default:
				break;
			}
		}
		view.setTag(episode);
	}
	
	private void setSourceViewContent(TvProgram source, View view) {
		
		TvChannel channel = source.getChannel();
		// The thumbnail and title are set only when the program has a channel.
		if(channel != null) {
			try {
				// The same dimension is passed for width and height, so the channel image is
				// requested square. Failures of the instance lookup or missing resources are
				// logged, and the rest of the row is still bound.
				ItvFusionApp.getInstance(EpgDataManager.class).putThumbnail(channel, mContext.getResources().getDimensionPixelSize(R.dimen.preview_source_item_channel_dimen),
	                    mContext.getResources().getDimensionPixelSize(R.dimen.preview_source_item_channel_dimen), (ImageView)view.findViewById(R.id.poster));
			} catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			} catch (Resources.NotFoundException e) {
				ItvLog.w(TAG, e.toString());
			}
			((TextView)view.findViewById(R.id.title)).setText(channel.getChannelNumber() + " | " + channel.getCallSign());
		}
		
		((TextView) view.findViewById(R.id.time)).setText(getSourceTiming(source));
		
		ImageView sourceView = (ImageView)view.findViewById(R.id.type);
		// The program must also implement SourcedItem for this cast to succeed.
		switch ( ((SourcedItem)source).getSource() ) {
		case CATCHUP_TV:
			sourceView.setImageResource(R.drawable.source_catchup);
			break;
		case LIVE_TV:
			sourceView.setImageResource(R.drawable.source_current);
			break;
		case RECORDINGS:
			sourceView.setImageResource(R.drawable.source_recording);
			break;
		case FUTURE_LIVE_TV:
			sourceView.setImageResource(R.drawable.source_upcoming);
			break;
		default:
			// Unknown sources clear the icon so a recycled row does not keep a previous one.
			sourceView.setImageDrawable(null);
			break;
		}
		view.setTag(source);
	}
	
	/**
	 * Picks one of three texts against the current time. Ended programs show the aired label and
	 * start date as MM/dd, running ones the time left, and future ones the time until start.
	 */
	private String getSourceTiming(TvProgram source) {
		long time = System.currentTimeMillis();
		StringBuilder result = new StringBuilder();
		// An end time equal to now does not count as past, so it falls to the running case with
		// zero seconds left.
		if( source.getEndDateTime() < time ) {
			result.append(airedOn).append(" ");
			// One shared Date is overwritten on each call instead of a new one being allocated.
			mSourceStartDate.setTime( source.getStartDateTime() );
			result.append(mDateFormatter.format(mSourceStartDate));
		} else {
			if( source.getStartDateTime() < time ) {
				// Remaining milliseconds become whole seconds, truncated. For example, start
				// 10:00, end 11:00 and now 10:30 give 1800000 ms, so delta is 1800; it is passed
				// to formatDuration with an extra 0 argument and followed by the left label.
				int delta = (int) ((source.getEndDateTime()-time)/1000L);
				String timing = mInfoProvider.formatDuration(delta, 0);
				result.append(timing).append(" ").append(left);
			} else {
				// Same conversion measured to the start: a program starting 90 seconds from now
				// gives delta 90, shown after the starts-in label.
				int delta = (int) ((source.getStartDateTime()-time)/1000L);
				String timing = mInfoProvider.formatDuration(delta);
				result.append(startsIn).append(" ").append(timing);
			}
		}
		
		return result.toString();
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// The loading row and out-of-range positions give null, so they cannot be selected.
		return getChild(groupPosition, childPosition) != null;
	}
	
	/**
	 * Pass -1 as childPosition to activate the group row itself.
	 */
	public void setActivatedItem(int groupPosition, int childPosition) {
		mActivatedGroup = groupPosition;
		mActivatedChild = childPosition;
		notifyDataSetInvalidated();
	}
	
	@Override
	public int getChildTypeCount() {
		return 2;
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		TvProgram[] sources = mSources.get(groupPosition, VOID_SOURCES);
		// Compared by reference: only the sentinel array marks a loading group, and any other
		// array, even one holding a single null, is a normal source list.
		return sources == LOADING_SOURCES ? 1 : 0;
	}

	@Override
	public int getGroupTypeCount() {
		return 2;
	}

	@Override
	public int getGroupType(int groupPosition) {
		ItvLog.d(TAG, "requested group type " + groupPosition);
		// Episode-type groups get type 0 (episode layout); all others get type 1 (source layout).
		return getGroup(groupPosition).getType() == ItvObjectType.EPISODE ? 0: 1;
	}
}
