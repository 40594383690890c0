/*
 * Loads the full video details for one item in the background and, for VOD assets that have a
 * trailer, resolves that trailer into a playable object and attaches it. Any caught failure is
 * logged, except instantiation errors, and the task cancels itself and yields null.
 */
package com.vallenex.android.itvfusion.devices.shared.utils;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;

import org.json.JSONException;

public class VideoDetailsTask extends ParallelTask<CommonInfo, Void, VideoDetails> {

    private final static String TAG = "VideoDetailsTask";

    @Override
    protected VideoDetails doInBackground(CommonInfo... aParams) {
        // Only the first argument is read; an empty call throws ArrayIndexOutOfBoundsException
        // before the try block.
        CommonInfo itvObject = aParams[0];

        try {
            // The item's own type picks the data manager that fetches the details, and the result
            // is cast to VideoDetails.
            VideoDetails videoDetails = (VideoDetails) itvObject.getType().getDefaultDataManager().get(itvObject);
            // The trailer lookup happens only for VodAsset results; other VideoDetails keep their
            // trailer reference unresolved.
            if (videoDetails.hasTrailer() && videoDetails instanceof VodAsset) {
                Playable trailer = (Playable) AbsDataManager.get(videoDetails.getTrailer());
                ((VodAsset) videoDetails).setTrailerPlayable(trailer);
            }
            return videoDetails;
        } catch (InstantiationException e) {
            // ignored
        } catch (EdgeCommException e) {
            ItvLog.e(TAG, "Can't get video details of " + itvObject, e);
        } catch (IOException e) {
            ItvLog.e(TAG, "Can't get video details of " + itvObject, e);
        } catch (JSONException e) {
            ItvLog.e(TAG, "Can't parse video details of " + itvObject, e);
        }
        // Reached only through one of the catch blocks, so a null result always comes together
        // with a cancellation request.
        cancel(true);
        return null;

    }

}
