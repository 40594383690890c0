/*
 * Fills a details display for one selected item in two places: a layout inflated into a holder
 * frame, and an optional overlay whose child views are looked up by id once setDetailsOverlay
 * receives a view group. displayDetails records the new item and clears both places. It then
 * inflates a layout chosen by the item's type (asset, recording or schedule, trailer) into the
 * holder, and for VideoDetails items it fills the overlay through onDetailsUpdated. Overlay fields
 * stay null until setDetailsOverlay is given a non-null group, and each overlay write checks its
 * view for null, so the holder path works without an overlay. formatDuration turns a count of
 * seconds into hour and minute text for both paths.
 */
package com.vallenex.android.itvfusion.devices.shared.handlers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.vod.ItvTrailerObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.interfaces.DetailsOverlay;

public class DetailsHandler implements DetailsOverlay {

    /**
     * Root of the overlay views; null until setDetailsOverlay is called with a group, and null
     * again after it is called with null.
     */
    private ViewGroup detailsOverlay;
    /**
     * Frame that receives the inflated details layout; when it is null, displayDetails skips
     * inflation and clear skips removing views.
     */
    private final FrameLayout detailsHolder;
    private Context mContext;

    private TextView title;
    private ViewFlipper posterFlipper;
    private ImageView poster;
    private ImageView channelLogo;
    private TextView channelNumber;
    private TextView channelCallsign;
    private TextView secondaryTitle;
    private TextView duration;
    private TextView episode;
    private TextView rating;
    private TextView genre;
    private TextView date;
    private TextView cast;

    private TextView description;

    /**
     * Pixel sizes read from dimension resources when an overlay is attached and passed to the
     * thumbnail requests; reset to 0 when the overlay is dropped.
     */
    private int posterWidth;
    private int posterHeight;

    /**
     * Item passed to the most recent displayDetails call, which hands the previous value back to
     * its caller.
     */
    private CommonInfo displayedDetails;
    public DetailsHandler(Context context, FrameLayout detailsFrame) {
        mContext = context;
        detailsHolder = detailsFrame;
        displayedDetails = null;
        detailsOverlay = null;
    }

    /**
     * Caches each overlay child by id, or drops every reference when overlay is null; it neither
     * clears nor refills what is already shown, so the overlay only gets content on the next
     * displayDetails or onDetailsUpdated call.
     */
    public void setDetailsOverlay(ViewGroup overlay) {
        detailsOverlay = overlay;
        if(detailsOverlay != null) {
            posterFlipper = (ViewFlipper)detailsOverlay.findViewById(R.id.poster_flipper);
            poster = (ImageView)detailsOverlay.findViewById(R.id.poster);
            channelLogo = (ImageView)detailsOverlay.findViewById(R.id.channel_logo);
            channelNumber = (TextView)detailsOverlay.findViewById(R.id.channel_number);
            channelCallsign = (TextView)detailsOverlay.findViewById(R.id.channel_callsign);
            title = (TextView)detailsOverlay.findViewById(R.id.title);
            secondaryTitle = (TextView)detailsOverlay.findViewById(R.id.secondary_title);
            duration = (TextView)detailsOverlay.findViewById(R.id.duration);
            episode = (TextView)detailsOverlay.findViewById(R.id.episode);
            rating = (TextView)detailsOverlay.findViewById(R.id.rating);
            genre = (TextView)detailsOverlay.findViewById(R.id.genre);
            date = (TextView)detailsOverlay.findViewById(R.id.date);
            cast = (TextView)detailsOverlay.findViewById(R.id.cast);

            description = (TextView)detailsOverlay.findViewById(R.id.description);
            posterWidth = mContext.getResources().getDimensionPixelSize(R.dimen.poster_width);
            posterHeight = mContext.getResources().getDimensionPixelSize(R.dimen.poster_height);
        } else {
            posterFlipper = null;
            poster = null;
            channelLogo = null;
            channelNumber = null;
            channelCallsign = null;
            title = null;
            secondaryTitle = null;
            duration = null;
            episode = null;
            rating = null;
            genre = null;
            date = null;
            cast = null;
            description = null;
            posterWidth = 0;
            posterHeight = 0;
        }
    }

    /**
     * Swaps in the new item and returns the one it replaces; passing null still clears both places
     * and stores null.
     */
    public CommonInfo displayDetails(CommonInfo details) {
        final CommonInfo oldDetails = displayedDetails;
        displayedDetails = details;
        // Clearing first keeps at most one inflated layout in the holder; without it, each call
        // would stack another view on top of the last.
        clear();
        if (details != null) {
            if (detailsHolder != null) {
                // The type value selects the cast, so it must match the object's class; types
                // without a case leave the holder empty.
                switch (details.getType()) {
                    case ASSET:
                        displayDetails((ItvVodAssetObject)details);
                        break;
                    case RECORDING:
                    case TV_SCHEDULE:
                        displayDetails((ItvTvAssetObject)details);
                        break;
                    case TRAILER:
                        displayDetails((ItvTrailerObject)details);
                        break;
                    default:
                        break;
                }
            }
            // The overlay is filled whether or not a holder exists, and only for items that also
            // implement VideoDetails.
            if (details instanceof VideoDetails) {
                onDetailsUpdated((VideoDetails) details);
            }
        }
        return oldDetails;
    }

    /**
     * Trailers reuse the asset layout but set only title and description and hide the director and
     * cast rows; the genre, rating and duration views keep whatever the layout defines.
     */
    private void displayDetails(ItvTrailerObject details) {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View detailsView = inflater.inflate(R.layout.vod_details, null);
        ((TextView)detailsView.findViewById(R.id.vod_details_description)).setText(details.getDescription());
        ((TextView)detailsView.findViewById(R.id.vod_details_title)).setText(details.getTitle());
        detailsView.findViewById(R.id.vod_details_director).setVisibility(View.GONE);
        detailsView.findViewById(R.id.vod_details_cast).setVisibility(View.GONE);
        detailsHolder.addView(detailsView);
    }

    /**
     * Asset details: the director and cast rows are hidden when the value is an empty string, and
     * because equals is called on the value itself, both getters are expected to return non-null
     * strings.
     */
    private void displayDetails(ItvVodAssetObject details) {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View detailsView = inflater.inflate(R.layout.vod_details, null);
        ((TextView)detailsView.findViewById(R.id.vod_details_description)).setText(details.getDescription());
        ((TextView)detailsView.findViewById(R.id.vod_details_title)).setText(details.getTitle());
        ((TextView)detailsView.findViewById(R.id.vod_details_genre)).setText(details.getGenre());
        ((TextView)detailsView.findViewById(R.id.vod_details_rating)).setText(mContext.getResources().getString(R.string.rated) + " " + details.getRating());
        ((TextView)detailsView.findViewById(R.id.vod_details_duration)).setText(
                mContext.getResources().getString(R.string.duration) + " " + formatDuration(details.getDuration()));

        if(!details.getDirector().equals(""))
            ((TextView)detailsView.findViewById(R.id.vod_details_director)).setText(mContext.getResources().getString(R.string.director) + " " + details.getDirector());
        else detailsView.findViewById(R.id.vod_details_director).setVisibility(View.GONE);

        if(!details.getCast().equals(""))
            ((TextView)detailsView.findViewById(R.id.vod_details_cast)).setText(mContext.getResources().getString(R.string.cast) + " " + details.getCast());
        else detailsView.findViewById(R.id.vod_details_cast).setVisibility(View.GONE);

        detailsHolder.addView(detailsView);

    }

    /**
     * Schedule and recording details: a null title shows the restricted string in its place.
     */
    private void displayDetails(ItvTvAssetObject details) {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View detailsView = inflater.inflate(R.layout.live_tv_details, null);

        if (details.getTitle() != null)
            ((TextView)detailsView.findViewById(R.id.live_tv_details_title)).setText(details.getTitle());
        else
            ((TextView)detailsView.findViewById(R.id.live_tv_details_title)).setText(mContext.getString(R.string.restricted));
        ((TextView)detailsView.findViewById(R.id.live_tv_details_genre)).setText(details.getGenre());
        ((TextView)detailsView.findViewById(R.id.live_tv_details_rating)).setText(mContext.getResources().getString(R.string.rated) + " " + details.getRating());
        // Without a channel, the start-time row is left as inflated.
        TvChannel channel = details.getChannel();
        if (channel != null) {
            ((TextView) detailsView.findViewById(R.id.live_tv_details_startdatetime_onchannel)).setText(details.getStartTimeString() + " " + channel.getCallSign());
        }
        ((TextView)detailsView.findViewById(R.id.live_tv_details_duration)).setText(mContext.getResources().getString(R.string.duration) + " " + formatDuration(details.getDuration()));
        ((TextView)detailsView.findViewById(R.id.live_tv_details_description)).setText(details.getDescription());

        // Calling equals on the literal lets a null value through without throwing; only an exact
        // empty string hides the row.
        if(!"".equals(details.getDirector()))
            ((TextView)detailsView.findViewById(R.id.live_tv_details_director)).setText(mContext.getResources().getString(R.string.director) + " " + details.getDirector());
        else detailsView.findViewById(R.id.live_tv_details_director).setVisibility(View.GONE);

        if(!"".equals(details.getCast()))
            ((TextView)detailsView.findViewById(R.id.live_tv_details_cast)).setText(mContext.getResources().getString(R.string.cast) + " " + details.getCast());
        else detailsView.findViewById(R.id.live_tv_details_cast).setVisibility(View.GONE);

        detailsHolder.addView(detailsView);
    }

    /**
     * Ignores leftover seconds and leaves out a part that is zero, for example 3720 gives "1 hour
     * 2 minutes" using the resource words, and 45 gives an empty string.
     */
    private String formatDuration(int sec){

        String result = "";
        int hour = sec / 3600;
        // Minutes within the hour: 7500 seconds gives 125 minutes, and 125 % 60 leaves 5 beside
        // hour = 2.
        int min = (sec / 60) % 60;

        if(hour == 1)
            result += hour + " " + mContext.getResources().getString(R.string.hour) + " ";
        else if(hour > 1)
            result += hour + " " + mContext.getResources().getString(R.string.hours) + " ";

        if(min == 1)
            result += min + " " + mContext.getResources().getString(R.string.minute);
        else if (min > 1)
            result += min + " " + mContext.getResources().getString(R.string.minutes);

        return result;
    }

    public CommonInfo getDisplayedDetails() {
        return displayedDetails;
    }

    /**
     * Empties the holder and blanks every overlay view that exists; the flipper goes back to child
     * 0 because schedule and recording items switch it to child 1.
     */
    @Override
    public void clear() {
        if (detailsHolder != null) {
            detailsHolder.removeAllViews();
        }
        if (description != null) {
            description.setText("");
        }
        if (duration != null) {
            duration.setText("");
        }
        if (cast != null) {
            cast.setText("");
        }
        if (genre != null) {
            genre.setText("");
        }
        if (episode != null) {
            episode.setText("");
        }
        if (secondaryTitle != null) {
            secondaryTitle.setText("");
        }
        if (rating != null) {
            rating.setText("");
        }
        if (date != null) {
            date.setText("");
        }
        if (title != null) {
            title.setText("");
        }
        if (poster != null) {
            poster.setImageDrawable(null);
        }
        if (channelLogo != null) {
            channelLogo.setImageDrawable(null);
        }
        if (channelCallsign != null) {
            channelCallsign.setText("");
        }
        if (channelNumber != null) {
            channelNumber.setText("");
        }
        if (posterFlipper != null) {
            posterFlipper.setDisplayedChild(0);
        }
    }

    @Override
    public void onDetailsUpdated(VideoDetails details) {
        if(details != null) {
            // An InstantiationException from an ItvFusionApp.getInstance lookup ends filling here,
            // so every field after that point keeps its cleared value.
            try {
                String time = "";
                switch (details.getType()) {
                case ASSET:
                    ItvVodAssetObject vodAssetObject = (ItvVodAssetObject)details;
                    if (poster != null) {
                        // Requests the asset thumbnail at the poster size into the poster view.
                        ItvFusionApp.getInstance(VodDataManager.class).putThumbnail(vodAssetObject, posterWidth, posterHeight, poster);
                    }
                    // For assets, the date line shows only the year.
                    time = vodAssetObject.getYear();
                    break;
                case RECORDING:
                case TV_SCHEDULE:
                    ItvTvAssetObject tvAssetObject = (ItvTvAssetObject)details;
                    TvChannel channel = tvAssetObject.getChannel();
                    if (posterFlipper != null) {
                        // Child 1 is the channel page; the poster image is dropped so no earlier
                        // image remains behind it.
                        posterFlipper.setDisplayedChild(1);
                        if (poster != null) {
                            poster.setImageDrawable(null);
                        }
                        // Only channelLogo is checked here, so channelNumber and channelCallsign
                        // are assumed to exist whenever the logo view does.
                        if (channelLogo != null && channel != null) {
                            channelNumber.setText(channel.getChannelNumber());
                            channelCallsign.setText(channel.getCallSign());
                            // The logo height is derived from the poster width, for example a
                            // width of 175 px gives (int)(175 / 1.75) = 100 px.
                            ItvFusionApp.getInstance(EpgDataManager.class).putThumbnail(channel, posterWidth,
                                    (int)(posterWidth / 1.75f), channelLogo);
                        }
                    }
                    // The date line depends on the item: recordings show when they were recorded,
                    // running schedules show their start time, and any other schedule shows its
                    // expiry.
                    if(tvAssetObject.getType() == ItvObjectType.RECORDING) {
                        time = mContext.getResources().getString(R.string.recorded_on) + " " + tvAssetObject.getStartTimeString();
                    }
                    else {
                        if (tvAssetObject.isCurrentlyRunning())
                            time = mContext.getResources().getString(R.string.air_time) + " " + tvAssetObject.getStartTimeString();
                        else
                            time = mContext.getResources().getString(R.string.expires_on) + " " + tvAssetObject.getExpiresDateTimeString();
                    }
                    if (secondaryTitle != null) {
                        secondaryTitle.setText(tvAssetObject.getEpisodeTitle());
                    }
                    if (episode != null) {
                        episode.setText(tvAssetObject.getSeasonEpisodeString(episode.getContext(),
                                R.string.season_brief, R.string.episode_brief));
                    }
                    break;
                 // Trailers have no type-specific parts, so only the shared fields are written and
                 // the date line stays empty.
                 case TRAILER:
                    break;
                default:
                    return;
                }
                if (title != null) {
                    title.setText(details.getTitle());
                }
                if (description != null) {
                    description.setText(details.getDescription());
                }
                if (duration != null) {
                    duration.setText(formatDuration(details.getDuration()));
                }
                if (cast != null) {
                    // Cast is written only when it is non-empty, so the text blanked by clear()
                    // remains otherwise.
                    if(details.getCast() != null && !details.getCast().equals(""))
                        cast.setText(mContext.getResources().getString(R.string.cast) + " " + details.getCast());
                }
                if (rating != null) {
                    String ratingString = details.getRating();
                    // Closed captions extend the rating text, for example "PG" becomes "PG | "
                    // followed by the cc string.
                    if (details.isCC()) {
                        ratingString += " | " + mContext.getResources().getString(R.string.cc);
                    }
                    rating.setText(ratingString);
                }
                if (genre != null) {
                    genre.setText(details.getGenre());
                }
                if (date != null) {
                    date.setText(time);
                }
            } catch (InstantiationException e) {
            }
        }
    }
}
