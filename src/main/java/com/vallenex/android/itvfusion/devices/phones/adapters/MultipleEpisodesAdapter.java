/*
 * Feeds an ExpandableListView in one of two modes picked in the constructor from the runtime type
 * of the array it is given. If the array is a NumberedItem[], each group is an episode, and its
 * children are the TvProgram sources later stored under that group's index by setSources.
 * Otherwise the array is treated as a TvProgram[] and stored under key 0 of mSources, so every
 * group is a source and no group has children. setLoading puts a placeholder under a group index
 * until setSources replaces it. Group and child types decide which row layout is inflated and
 * bound, and the group last filled by setSources is drawn activated.
 */
package com.vallenex.android.itvfusion.devices.phones.adapters;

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
import com.vallenex.android.backoffice.BrandingDataManager;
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

  /**
   * Sentinel recognised by identity in getChildType. Its single null element makes
   * getChildrenCount report one child, which is shown as the loading row, and makes getChild
   * return null, so isChildSelectable is false for it.
   */
  private static final TvProgram[] LOADING_SOURCES = new TvProgram[] { null };
  /**
   * Fallback for SparseArray lookups of absent keys, so they give zero groups or children instead
   * of null.
   */
  private static final TvProgram[] VOID_SOURCES = new TvProgram[] {};

  private final DetailedInfoProvider mInfoProvider;
  private final CommonInfo[] mEpisodes;
  /**
   * Sources keyed by group index in episode mode; in source mode only key 0 is used, and it holds
   * every group.
   */
  private final SparseArray<TvProgram[]> mSources;
  private final Context mContext;
  private final String airedOn;
  private final String left;
  private final String startsIn;

  /**
   * One Date that getSourceTiming reuses for each format call instead of allocating a new one per
   * bind.
   */
  private final Date mSourceStartDate;
  private final SimpleDateFormat mDateFormatter;

  /**
   * Group drawn activated in getGroupView; -1 matches no group until setSources finds one.
   */
  private int mActivatedGroup = -1;
  /**
   * -1 means no branding colour was read, so the colours from the layout are kept.
   */
  private int mTitleTextColor = -1;
  private int mContentTextColor = -1;

  public MultipleEpisodesAdapter(Context context, CommonInfo[] episodes) {
    super();
    mContext = context;
    mInfoProvider = new DetailedInfoProvider(mContext);
    mSources = new SparseArray<TvProgram[]>();
    // instanceof on an array checks the array's runtime component type, not its elements. The else
    // branch casts to TvProgram[], which throws ClassCastException unless the array was created
    // with a TvProgram-compatible component type.
    if ((episodes instanceof NumberedItem[]) == true) {
      mEpisodes = episodes;
    } else {
      mEpisodes = null;
      mSources.put(0, (TvProgram[]) episodes);
    }
    mSourceStartDate = new Date();
    // Two-digit month then day, in the configured locale; used only for sources that have already
    // aired.
    mDateFormatter = new SimpleDateFormat("MM/dd", mContext.getResources().getConfiguration().locale);
    airedOn = mContext.getResources().getString(R.string.aired_on);
    left = mContext.getResources().getString(R.string.left);
    startsIn = mContext.getResources().getString(R.string.starts_in);
    // If BrandingDataManager can't be obtained, the warning is logged and both colours stay -1.
    try {
      mTitleTextColor = ItvFusionApp.getInstance(BrandingDataManager.class).getTitleTextColor();
      mContentTextColor = ItvFusionApp.getInstance(BrandingDataManager.class).getContenetTextColor();
    } catch (InstantiationException e){
       ItvLog.w(TAG, e.toString());
     }
  }

  /**
   * Matches the episode against mEpisodes with equals, stores episode.getSources() under that
   * index (replacing any loading placeholder), activates the group and returns the index. When
   * nothing matches it returns -1 and changes nothing. It reads mEpisodes, which the constructor
   * sets only in episode mode.
   */
  public int setSources(TvEpisode episode) {
    for (int index = 0; index < mEpisodes.length; index += 1) {
      if (mEpisodes[index].equals(episode) == false) {
        continue;
      }
      final TvProgram[] sources = episode.getSources();
      mSources.put(index, sources);
      mActivatedGroup = index;
      // Invalidation makes the list rebuild its rows, so child counts and the activated state are
      // read again.
      notifyDataSetInvalidated();
      return index;
    }
    return -1;
  }

  /**
   * Marks a group as waiting for its sources. A later setSources for the same episode replaces the
   * sentinel.
   */
  public void setLoading(int position) {
    mSources.put(position, LOADING_SOURCES);
    notifyDataSetInvalidated();
  }

  @Override
  public int getGroupCount() {
    return mEpisodes != null ? mEpisodes.length : mSources.get(0, VOID_SOURCES).length;
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    // In source mode the groups are the sources themselves, so no group expands.
    if (mEpisodes == null) {
      return 0;
    }
    final TvProgram[] sources = mSources.get(groupPosition, VOID_SOURCES);
    return sources.length;
  }

  @Override
  public CommonInfo getGroup(int position) {
    final CommonInfo item;
    if (mEpisodes != null) {
      item = mEpisodes[position];
    } else {
      final CommonInfo[] sources = mSources.get(0, VOID_SOURCES);
      // In source mode an out-of-range position gives null instead of throwing; episode mode
      // indexes the array directly.
      item = sources.length > position ? sources[position] : null;
    }
    return item;
  }

  @Override
  public TvProgram getChild(int groupPosition, int childPosition) {
    final TvProgram[] sources = mSources.get(groupPosition, VOID_SOURCES);
    return sources.length > childPosition ? sources[childPosition] : null;
  }

  @Override
  public long getGroupId(int groupPosition) {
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
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    // Because getGroupTypeCount returns 2, a recycled convertView arriving here was built for the
    // same type and has the views that branch looks up.
    switch (getGroupType(groupPosition)) {
      case 0:
        // Branding colours are set only when a row is first inflated; recycled rows keep the
        // colours they got then.
        if (convertView == null) {
          convertView = LayoutInflater.from(mContext).inflate(R.layout.preview_episode_item, parent, false);
          if(mTitleTextColor != -1){
            ((TextView)convertView.findViewById(R.id.title)).setTextColor(mTitleTextColor);
          }
          if(mContentTextColor != -1){
            ((TextView)convertView.findViewById(R.id.number)).setTextColor(mContentTextColor);
            ((TextView)convertView.findViewById(R.id.available_on)).setTextColor(mContentTextColor);
          }
        }
        // The cast requires every episode-type group to be an ItvTvEpisodeItemObject.
        setEpisodeViewContent((ItvTvEpisodeItemObject) getGroup(groupPosition), convertView);
        break;
      case 1:
        if (convertView == null) {
          convertView = LayoutInflater.from(mContext).inflate(R.layout.preview_source_item, parent, false);
          if(mTitleTextColor != -1){
            ((TextView)convertView.findViewById(R.id.title)).setTextColor(mTitleTextColor);
          }
          if(mContentTextColor != -1){
            ((TextView)convertView.findViewById(R.id.time)).setTextColor(mContentTextColor);
          }
        }
        setSourceViewContent((TvProgram) getGroup(groupPosition), convertView);
        break;
    }
    // Set on every bind, so a recycled row doesn't keep the highlight of the group it showed
    // before.
    convertView.setActivated(groupPosition == mActivatedGroup);
    return convertView;
  }

  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                           ViewGroup parent) {
    switch (getChildType(groupPosition, childPosition)) {
      case 0:
        if (convertView == null) {
          convertView = LayoutInflater.from(mContext).inflate(R.layout.preview_source_item, parent, false);
          if(mTitleTextColor != -1){
            ((TextView)convertView.findViewById(R.id.title)).setTextColor(mTitleTextColor);
          }
          if(mContentTextColor != -1){
            ((TextView)convertView.findViewById(R.id.time)).setTextColor(mContentTextColor);
          }
        }
        setSourceViewContent(getChild(groupPosition, childPosition), convertView);
        break;
      // The loading row has no data to bind; its inflated layout is shown as is.
      case 1:
        if (convertView == null) {
          convertView = LayoutInflater.from(mContext).inflate(R.layout.preview_loading_item, parent, false);
        }
        break;
    }
    return convertView;
  }


  private void setEpisodeViewContent(ItvTvEpisodeItemObject episode, View view) {
    if (episode.isRestricted() == true) {
      ((TextView) view.findViewById(R.id.title)).setText(R.string.restricted);
    } else {
      ((TextView) view.findViewById(R.id.title)).setText(episode.getTitle());
    }
    // Text size steps down for longer labels. A label of up to four characters uses the up_to_four
    // integer, and five or more use up_to_six.
    final String episodeNumberText = episode.getNumberAsString(mContext.getString(R.string.episode_brief), 2);
    final float episodeNumberTextSize;
    if (episodeNumberText.length() <= 4) {
      episodeNumberTextSize = mContext.getResources().getInteger(R.integer.preview_source_item_episode_up_to_four);
    } else {
      episodeNumberTextSize = mContext.getResources().getInteger(R.integer.preview_source_item_episode_up_to_six);
    }
    final TextView episodeNumberView = (TextView) view.findViewById(R.id.number);
    episodeNumberView.setTextSize(episodeNumberTextSize);
    episodeNumberView.setText(episodeNumberText);
    final LinearLayout sources = (LinearLayout) view.findViewById(R.id.sources);
    // Cleared first because a recycled row would otherwise pile up icons from earlier episodes.
    // Then one icon is added per available source, in the order getAvailableSources returns them.
    sources.removeAllViews();
    for ( final MultipleAvailableSources.Source source : episode.getAvailableSources()) {
      switch (source) {
        case CATCHUP_TV: {
          final ImageView catchup = new ImageView(mContext);
          catchup.setImageResource(R.drawable.source_catchup_light);
          sources.addView(catchup);
          break;
        }
        case LIVE_TV: {
          final ImageView live = new ImageView(mContext);
          live.setImageResource(R.drawable.source_livetv_light);
          sources.addView(live);
          break;
        }
        case FUTURE_LIVE_TV: {
          final ImageView future = new ImageView(mContext);
          future.setImageResource(R.drawable.source_upcoming_light);
          sources.addView(future);
          break;
        }
        case RECORDINGS: {
          final ImageView rec = new ImageView(mContext);
          rec.setImageResource(R.drawable.source_recording_light);
          sources.addView(rec);
          break;
        }
      }
    }
    // The tag lets click handlers recover the bound episode from the row.
    view.setTag(episode);
  }

  private void setSourceViewContent(TvProgram source, View view) {
    final TvChannel channel = source.getChannel();
    // With a channel, the title reads number then call sign; for example, channel 7 with call sign
    // XYZ gives "7 | XYZ". Without a channel, the poster and title are cleared so a recycled row
    // shows no stale channel.
    if (channel != null) {
      try {
        // Requests a square thumbnail, using the same pixel size for width and height, into the
        // poster view. A failure to get the manager or the dimension is only logged, and the rest
        // of the row is still bound.
        ItvFusionApp.getInstance(EpgDataManager.class)
            .putThumbnail(channel, mContext.getResources().getDimensionPixelSize(R.dimen.preview_source_item_channel_dimen),
                mContext.getResources().getDimensionPixelSize(R.dimen.preview_source_item_channel_dimen),
                (ImageView) view.findViewById(R.id.poster));
      } catch (InstantiationException e) {
        ItvLog.w(TAG, e.toString());
      } catch (Resources.NotFoundException e) {
        ItvLog.w(TAG, e.toString());
      }
      ((TextView) view.findViewById(R.id.title)).setText(channel.getChannelNumber() + " | " + channel.getCallSign());
    } else {
      ((ImageView) view.findViewById(R.id.poster)).setImageDrawable(null);
      ((TextView) view.findViewById(R.id.title)).setText("");
    }
    ((TextView) view.findViewById(R.id.time)).setText(getSourceTiming(source));
    final ImageView sourceView = (ImageView) view.findViewById(R.id.type);
    // The cast assumes each TvProgram shown here also implements SourcedItem. LIVE_TV uses a
    // different icon here than in the episode row, and any other source value clears the icon.
    switch (((SourcedItem) source).getSource()) {
      case CATCHUP_TV:
        sourceView.setImageResource(R.drawable.source_catchup_light);
        break;
      case LIVE_TV:
        sourceView.setImageResource(R.drawable.source_current_light);
        break;
      case FUTURE_LIVE_TV:
        sourceView.setImageResource(R.drawable.source_upcoming_light);
        break;
      case RECORDINGS:
        sourceView.setImageResource(R.drawable.source_recording_light);
        break;
      default:
        sourceView.setImageDrawable(null);
    }
    view.setTag(source);
  }

  private String getSourceTiming(TvProgram source) {
    final long time = System.currentTimeMillis();
    final StringBuilder result = new StringBuilder();
    // Already ended: the airedOn string followed by the start date as month/day.
    if ((source.getEndDateTime() < time)) {
      result.append(airedOn).append(" ");
      mSourceStartDate.setTime(source.getStartDateTime());
      result.append(mDateFormatter.format(mSourceStartDate));
    } else if (source.getStartDateTime() < time) {
      final int delta = (int) ((source.getEndDateTime() - time) / 1000);
      final String timing = mInfoProvider.formatDuration(delta, 0);
      result.append(timing).append(" ").append(left);
    } else {
      // Not started yet, including one starting exactly now (delta 0): the startsIn string
      // followed by the formatted wait.
      final int delta = (int) ((source.getStartDateTime() - time) / 1000);
      final String timing = mInfoProvider.formatDuration(delta);
      result.append(startsIn).append(" ").append(timing);
    }
    return result.toString();
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    // False for the loading placeholder, whose only element is null, and for positions past the
    // source array.
    return getChild(groupPosition, childPosition) != null;
  }

  @Override
  public int getChildTypeCount() {
    return 2;
  }

  @Override
  public int getChildType(int groupPosition, int childPosition) {
    // Compared by reference, so only the LOADING_SOURCES array itself selects the loading row, not
    // another array that happens to hold a null.
    return mSources.get(groupPosition, VOID_SOURCES) == LOADING_SOURCES ? 1 : 0;
  }

  @Override
  public int getGroupTypeCount() {
    return 2;
  }

  @Override
  public int getGroupType(int groupPosition) {
    ItvLog.d(TAG, "requested group type " + groupPosition);
    // In source mode the groups are TvPrograms, which map to type 1 unless getType reports
    // EPISODE.
    return getGroup(groupPosition).getType() == ItvObjectType.EPISODE ? 0 : 1;
  }

}
