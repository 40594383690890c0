/*
 * Loads an operator theme, a zip of images plus a branding.json file, and holds its colors,
 * bitmaps, title and per-category overrides for the rest of the app to read. The network
 * constructor first unpacks and applies the zip bundled in the app assets. It then either trusts a
 * stored branding key, or fetches a ".md5" checksum and downloads a new zip only when that
 * checksum differs from the copy already on disk. When branding is found, the downloaded zip is
 * unzipped over the same cache directory and applyBranding runs again. Each pass keeps earlier
 * values for any entry the new branding.json lacks or cannot decode.
 */
package com.vallenex.android.backoffice;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.MultithreadedExecutor;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.ZipUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrandingDataManager extends MultithreadedExecutor {

    private static final String TAG = BrandingDataManager.class.getSimpleName();

    /**
     * Name of the JSON file inside the unzipped theme that applyBranding parses.
     */
    private static final String COLOR_LIST_PATH = "branding.json";

    /* Color list paths */

    private static final String COLOR_LIST_TAG = "colorList";
    private static final String EPG_BACKGROUND_TAG = "epgBackground";
    private static final String EPG_SELECTED_BACKGROUND_TAG = "epgSelectedBackground";
    private static final String EPG_PROGRESS_BACKGROUND_TAG = "epgProgressBackground";
    private static final String EPG_PROGRESS_BAR_TAG = "epgProgressBar";
    private static final String BACKGROUND_TAG = "background";
    private static final String EPG_TEXT_COLOR_TAG = "epgTextColor";
    private static final String EPG_RUNNING_TEXT_COLOR_TAG = "epgRunningScheduleTextColor";
    private static final String EPG_GRID_COLOR_TAG = "epgGridColor";
    private static final String CHANNEL_SELECTOR_COLOR_TAG = "playingChannelSelectionColor";
    private static final String TIMELINE_COLOR_TAG = "timelineColor";
    private static final String TIMELINE_MARKER_COLOR_TAG = "timelineMarkerColor";
    private static final String UNPLAYABLE_TEXT_COLOR_TAG = "unplayableScheduleTextColor";
    private static final String DEFAULT_PRIMARY_TEXT_COLOR_TAG = "primaryTextColor";
    private static final String DEFAULT_SECONDARY_TEXT_COLOR_TAG = "secondaryTextColor";
    private static final String SELECTED_TAB_TEXT_COLOR_TAG = "selectedTabTextColor";
    private static final String NONSELECTED_TAB_TEXT_COLOR_TAG = "nonselectedTabTextColor";
    private static final String UNPLAYABLE_TINT_COLOR_TAG = "unplayableTintColor";

    private static final String EPG_MARKER_CUTV_BACKGROUND_TAG = "epgMarkerCutvBackground";
    private static final String EPG_MARKER_NDVR_BACKGROUND_TAG = "epgMarkerNdvrBackground";
    private static final String EPG_MARKER_DEFAULT_BACKGROUND_TAG = "epgMarkerDefaultBackground";

    /* Category list path */
    private static final String CATEGORY_LIST_TAG = "categoryList";

    /* Category list paths */
    private static final String VOD_CATEGORY_BACKGROUND_TAG = "categoryBackground";
    private static final String VOD_CATEGORY_PRIMARY_TEXT_COLOR_TAG = "categoryPrimaryTextColor";
    private static final String VOD_CATEGORY_SECONDARY_TEXT_COLOR_TAG = "categorySecondaryTextColor";
    private static final String VOD_CATEGORY_ICON_TAG = "categoryIcon";
    private static final String VOD_CATEGORY_CONTENT_ID_TAG = "categoryId";

    /* Other branded elements */
    private static final String MAIN_SCREEN_TITLE_TAG = "mainScreenTitle";
    private static final String LOGIN_LOGO_TAG = "loginLogo";
    private static final String OPERATOR_LOGO_TAG = "operatorLogo";
    private static final String MAIN_SCREEN_LOGO_TAG = "mainScreenLogo";
    private static final String LIVE_TV_ICON_TAG = "liveTvIcon";
    private static final String VOD_ICON_TAG = "vodIcon";
    private static final String RECORDINGS_ICON_TAG = "recordingsIcon";
    private static final String EPG_FILTER_CUTV_ICON_TAG = "epgFilterCutvIcon";
    private static final String EPG_FILTER_HLS_ICON_TAG = "epgFilterHlsIcon";
    private static final String EPG_FILTER_ALL_ICON_TAG = "epgFilterAllIcon";
    private static final String EPG_MARKER_CUTV_ICON_TAG = "epgMarkerCutvIcon";
    private static final String EPG_MARKER_NDVR_ICON_TAG = "epgMarkerNdvrIcon";

    /**
     * Bitmap fields stay null until getBitmap decodes a file named in branding.json.
     */
    private Bitmap mLoginLogo = null;
    private Bitmap mOperatorLogo = null;
    private Bitmap mMainScreenLogo = null;
    private Bitmap mLiveTvIcon = null;
    private Bitmap mVodIcon = null;
    private Bitmap mRecordingsIcon = null;
    private String mMainScreenTitle = null;

    private Bitmap mEpgFilterCutvIcon = null;
    private Bitmap mEpgFilterHlsIcon = null;
    private Bitmap mEpgFilterAllIcon = null;
    private Bitmap mEpgMarkerCutvIcon = null;
    private Bitmap mEpgMarkerNdvrIcon = null;
    private JSONArray mCategoryList = null;

    /**
     * Every color uses -1 to mean "not set"; decode treats a -1 result as failure and keeps the
     * previous value.
     */
    private int mEpgBackground = -1;
    private int mEpgSelectedBackground = -1;
    private int mEpgProgressBackground = -1;
    private int mEpgProgressBar = -1;
    private int mBackground = -1;
    private int mEpgTextColor = -1;
    private int mEpgRunningScheduleTextColor = -1;
    private int mEpgGridColor = -1;

    private int mEpgMarkerCutvBackground = -1;
    private int mEpgMarkerNdvrBackground = -1;
    private int mEpgMarkerDefaultBackground = -1;

    private int mChannelSelectorColor = -1;
    private int mTimelineColor = -1;
    private int mTimelineMarkerColor = -1;
    private int mUnplayableTextColor = -1;
    private int mTitleTextColor = -1;
    private int mContentTextColor = -1;
    private int mSelectedTabTextColor = -1;
    private int mNonselectedTabTextColor = -1;
    private int mUnplayableTintColor = -1;

    /**
     * Set by any of four routes: unpacked assets, a matching stored key, a matching checksum or a
     * successful download; instantiate registers the manager only when it is true.
     */
    private boolean brandingFound = false;

    /**
     * Target density for getBitmap scaling; it must be set before the first applyBranding call.
     */
    private int mScreenDensity;

    /**
     * mCategoryBrandingList is already usable here because Java runs field initializers before the
     * constructor body, wherever the field is declared. The entry for content id "-1" has a fixed
     * background, no icon and no text colors; initializeCategories replaces it if the JSON also
     * lists id "-1".
     */
    protected BrandingDataManager() {
        // Built-in branding entry for the category with content id "-1"
        mCategoryBrandingList.add(new VodCategoryBranding(
                "-1",
                -16358234,
                null,
                -1,
                -1));
    }

    /**
     * Registers a manager that holds only the built-in category entry, with every color at -1 and
     * every bitmap null.
     */
    public static void instantiate(ItvFusionApp app) {
        ItvFusionApp.onSingletonInstantiated(new BrandingDataManager());
    }

    /**
     * Returns null and registers nothing when the constructor found branding in none of its
     * sources, so callers must handle a null result.
     */
    public static BrandingDataManager instantiate(Context context, EdgeCommunicator httpClient, String brandingKey, String url) {
        BrandingDataManager instance = new BrandingDataManager(context, httpClient, brandingKey, url);
        if (instance.brandingFound) {
            ItvFusionApp.onSingletonInstantiated(instance);
        } else {
            instance = null;
        }
        return instance;
    }

    /**
     * Order matters: assets are applied first, then the remote or cached zip is unzipped over the
     * same directory and applied again, so server files with the same names replace the bundled
     * ones.
     */
    protected BrandingDataManager(Context context, EdgeCommunicator httpClient, String brandingKey, @NonNull String url) {
        this();

        // All later resource, preference and directory lookups go through the application context.
        context = context.getApplicationContext();

        ItvLog.d(TAG, "Getting branding from " + url);

        // For example "theme.zip" gives "theme.zip.md5", the server's checksum for the zip.
        String urlMD5 = url + ".md5";
        // Read before getBrandingFromAssets below, because that call already decodes bitmaps with
        // it.
        mScreenDensity = context.getResources().getDisplayMetrics().densityDpi;

        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        // Key written after the last successful download; the default is used when nothing was
        // saved yet.
        String currentKey = preferences.getString(BRANDING_FILE_KEY, "");

        // Downloaded zip location; falls back to internal storage when external storage is
        // unavailable and getExternalFilesDir returns null.
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

        if (null == directory) {
            directory = context.getFilesDir();
        }

        // Unzip target for both the asset zip and the downloaded zip; applyBranding reads images
        // and JSON from here.
        File embeddedDirectory = context.getExternalCacheDir();

        if (null == embeddedDirectory) {
            embeddedDirectory = context.getCacheDir();
        }

        if (!embeddedDirectory.exists()) {
            embeddedDirectory.mkdirs();
        }

        // Same key as the last download: no network access and no asset unpacking; the earlier zip
        // is unzipped and applied at the end.
        if (brandingKey != null && currentKey.equals(brandingKey)) {
            brandingFound = true;
        } else if (brandingKey != null && ! currentKey.equals(brandingKey) || brandingKey == null) {

            // Bundled theme gives a baseline, so a failed checksum or download still leaves
            // brandingFound true and the assets applied.
            getBrandingFromAssets(context, embeddedDirectory);

            ItvLog.i(TAG, "Trying to get branding md5 checksum");

            Communicator.HttpResponse networkResponse = null;
            String md5 = null;
            boolean md5Matches = false;

            try {
                networkResponse = httpClient.get(new URL(urlMD5), null);

                // Any code other than 200 leaves md5 null and md5Matches false, which forces a
                // download attempt below.
                if (networkResponse.code == 200) {
                    md5 = networkResponse.read();

                    try {
                        File localFile = new File(directory, BRANDING_FILE_NAME);
                        // Any exception here, such as from hashing a local zip that does not exist
                        // yet, is swallowed and leaves md5Matches false.
                        String localMD5 = ZipUtil.getMD5Checksum(localFile);
                        ItvLog.d(TAG, "MD5 on server    : " + md5);
                        ItvLog.d(TAG, "MD5 of local file: " + localMD5);
                        // Trimming and the case-insensitive compare let a server value like
                        // "ABC1\n" match a local "abc1".
                        md5Matches = ( md5.trim().equalsIgnoreCase(localMD5) );
                        if ( md5Matches ) {
                            brandingFound = true;
                            ItvLog.d(TAG, "using previously downloaded branding");
                        }
                    } catch (Exception ex) {
                        // ignore
                    }
                }
            } catch (IOException ex) {
                ItvLog.e(TAG, ex.toString());
            }

            ItvLog.d(TAG, "MD5 is matching: " + md5Matches);

            // Reached on a checksum mismatch, a failed checksum request or an IOException; the zip
            // is then fetched in full.
            if (!md5Matches) {

                ItvLog.i(TAG, "Trying to get branding from server");

                networkResponse = null;

                try {
                    networkResponse = httpClient.get(new URL(url), null);

                    if (networkResponse.code == 200) {

                        // Streams the body to disk in 1024-byte chunks, overwriting any older zip
                        // of the same name.
                        InputStream in = new BufferedInputStream(networkResponse.stream);
                        File brandingFile = new File (directory, BRANDING_FILE_NAME);

                        FileOutputStream fos = new FileOutputStream(brandingFile);

                        int count = 0;

                        byte data[] = new byte[1024];
                        while ((count = in.read(data)) != -1) {
                            fos.write(data, 0, count);
                        }

                        fos.flush();
                        fos.close();

                        networkResponse.close();

                        // Saving the key lets the next start with the same key take the no-network
                        // path at the top.
                        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
                        editor.putString(BRANDING_FILE_KEY, brandingKey);
                        editor.commit();
                        brandingFound = true;

                        ItvLog.i(TAG, "Using branding from server");
                    } else if (networkResponse != null) {
                        networkResponse.close();
                        clearBrandingData(embeddedDirectory);
                        clearBrandingData(directory);
                        return;
                    }
                } catch (IOException ex) {
                    // On an IOException brandingFound keeps whatever earlier steps set, so a
                    // previously matched or asset branding is still unzipped and applied.
                    ItvLog.e(TAG, ex.toString());
                }
            }
        }
        // Unzips the downloaded zip from the download directory over the cache directory, then
        // re-reads branding.json from there.
        if (brandingFound) {
            try {
                ZipUtil.unzip(new File(directory, BRANDING_FILE_NAME), embeddedDirectory);
                applyBranding(context, embeddedDirectory);
            } catch (IOException ex) {
                ItvLog.e(TAG, ex.toString());
            }
        }
    }

    /**
     * Reapplies the bundled theme using the external cache directory only, with no internal
     * fallback.
     */
    public void applyBrandingFromAssets(Context context) {
        File embeddedDirectory = context.getExternalCacheDir();

        getBrandingFromAssets(context, embeddedDirectory);
    }

    /**
     * Copies the asset zip into the given directory under the same file name, unzips it beside
     * itself and applies it; brandingFound is set only after the unzip succeeds.
     */
    private void getBrandingFromAssets(Context context, File embeddedDirectory) {
        ItvLog.i(TAG, "Trying to get branding from assets");

        InputStream is = null;
        FileOutputStream fos = null;
        File assetsZip = new File(embeddedDirectory, BRANDING_FILE_NAME);

        try {
            fos = new FileOutputStream(assetsZip);
            is = context.getAssets().open(BRANDING_FILE_NAME);
            // Copies in 4096-byte chunks; a missing asset throws IOException, which is logged as a
            // warning and leaves brandingFound as it was.
            byte data[] = new byte[4096];
            int count = 0;
            while ((count = is.read(data)) != -1) {
                fos.write(data, 0, count);
            }

            ZipUtil.unzip(assetsZip, embeddedDirectory);
            brandingFound = true;
            ItvLog.i(TAG, "Using branding from assets");
        } catch (IOException ex) {
            ItvLog.w(TAG, ex.toString());
        } finally {
            if (is != null) {
                try { is.close(); } catch (Exception ex) {}
            }

            if (fos != null) {
                try { fos.close(); } catch (Exception ex) {}
            }
        }

        if (brandingFound) {
            // Can also run when brandingFound was already true from an earlier step, even if this
            // copy failed.
            applyBranding(context, embeddedDirectory);
        }
    }

    /**
     * Does nothing unless brandingFound is true. It parses branding.json, then loads the title,
     * bitmaps, login logo name, colors and category overrides in that order. If the file is
     * missing or invalid, parameters stays null and every bitmap keeps its previous value.
     */
    private void applyBranding(Context context, File directory) {

        JSONObject parameters = null;
        JSONObject colors = null;

        if (brandingFound) {

            InputStream is = null;

            try {
                File json = new File(directory, COLOR_LIST_PATH);
                String colorListStr = "";

                is = new FileInputStream(json);

                // Builds the whole file as a string chunk by chunk before parsing, since
                // JSONObject needs the full text.
                byte[] data = new byte[1024];
                int count;
                while ((count = is.read(data)) != -1) {
                    colorListStr = colorListStr.concat(new String(data, 0, count));
                }

                is.close();

                is = null;

                parameters = new JSONObject(colorListStr);
                colors = parameters.optJSONObject(COLOR_LIST_TAG);

                // Set only when parsing succeeds; optJSONArray gives null when the key is absent.
                // After an IOException or JSONException the previous list is kept and processed
                // again against this directory.
                mCategoryList = parameters.optJSONArray(CATEGORY_LIST_TAG);
                ItvLog.i(TAG, "Branding params parsed");
            } catch (IOException ex) {
                ItvLog.w(TAG, ex.toString());
            } catch (JSONException ex) {
                ItvLog.w(TAG, ex.toString());
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception ex) {
                        ItvLog.e(TAG, ex.toString());
                    }
                }
            }

            // Parameters
            if (parameters != null) {
                // The fallback makes a missing title null rather than an empty string.
                mMainScreenTitle = parameters.optString(MAIN_SCREEN_TITLE_TAG, null);
                ItvLog.i(TAG, "Main screen title set to: " + mMainScreenTitle);
            }

            // Operator logo
            mOperatorLogo = getBitmap(directory, parameters, OPERATOR_LOGO_TAG, DisplayMetrics.DENSITY_XXHIGH, mOperatorLogo);

            // App logo
            mMainScreenLogo = getBitmap(directory, parameters, MAIN_SCREEN_LOGO_TAG, mScreenDensity, mMainScreenLogo);

            // Icons
            mLiveTvIcon = getBitmap(directory, parameters, LIVE_TV_ICON_TAG, DisplayMetrics.DENSITY_MEDIUM, mLiveTvIcon);
            mVodIcon = getBitmap(directory, parameters, VOD_ICON_TAG, DisplayMetrics.DENSITY_MEDIUM, mVodIcon);
            mRecordingsIcon = getBitmap(directory, parameters, RECORDINGS_ICON_TAG, DisplayMetrics.DENSITY_MEDIUM, mRecordingsIcon);

            // EPG filter/placemark icons
            mEpgFilterCutvIcon = getBitmap(directory, parameters, EPG_FILTER_CUTV_ICON_TAG, DisplayMetrics.DENSITY_HIGH, mEpgFilterCutvIcon);
            mEpgFilterHlsIcon = getBitmap(directory, parameters, EPG_FILTER_HLS_ICON_TAG, DisplayMetrics.DENSITY_HIGH, mEpgFilterHlsIcon);
            mEpgFilterAllIcon = getBitmap(directory, parameters, EPG_FILTER_ALL_ICON_TAG, DisplayMetrics.DENSITY_HIGH, mEpgFilterAllIcon);
            mEpgMarkerCutvIcon = getBitmap(directory, parameters, EPG_MARKER_CUTV_ICON_TAG, DisplayMetrics.DENSITY_XHIGH, mEpgMarkerCutvIcon);
            mEpgMarkerNdvrIcon = getBitmap(directory, parameters, EPG_MARKER_NDVR_ICON_TAG, DisplayMetrics.DENSITY_XHIGH, mEpgMarkerNdvrIcon);


            // Login logo
            String fileName = null;
            // Only the file name of the login logo is stored, in the default shared preferences.
            // It is written even when absent, in which case the value is null.
            if (parameters != null) {
                fileName = parameters.optString(LOGIN_LOGO_TAG, null);
            }
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("LOGIN_LOGO_FILE", fileName);
            editor.commit();
        }

        // Colors
        if (colors != null) {
            // colors is non-null only if branding.json parsed and had a colorList object.
            initializeColors(colors);
        }

        // Optional per-category overrides
        if (mCategoryList != null) {
            // Runs for a list left from an earlier pass too, since mCategoryList is not cleared
            // when parsing fails.
            initializeCategories(directory);
        }
    }

    /**
     * Every color keeps its current value when its key is missing or unparseable. The alpha
     * argument is 0xFF000000 for most colors, and 0x80000000, 0x55000000 or 0xCC000000 for the
     * channel selector, the two timeline colors and the unplayable tint.
     */
    private void initializeColors(JSONObject colors) {
        mEpgBackground = decode(colors, EPG_BACKGROUND_TAG, 0xFF000000, mEpgBackground);
        mEpgSelectedBackground = decode(colors, EPG_SELECTED_BACKGROUND_TAG, 0xFF000000, mEpgSelectedBackground);
        mEpgProgressBackground = decode(colors, EPG_PROGRESS_BACKGROUND_TAG, 0xFF000000, mEpgProgressBackground);
        mEpgProgressBar = decode(colors, EPG_PROGRESS_BAR_TAG, 0xFF000000, mEpgProgressBar);
        mBackground = decode(colors, BACKGROUND_TAG, 0xFF000000, mBackground);
        mEpgTextColor = decode(colors, EPG_TEXT_COLOR_TAG, 0xFF000000, mEpgTextColor);
        mEpgRunningScheduleTextColor = decode(colors, EPG_RUNNING_TEXT_COLOR_TAG, 0xFF000000, mEpgRunningScheduleTextColor);
        mEpgGridColor = decode(colors, EPG_GRID_COLOR_TAG, 0xFF000000, mEpgGridColor);
        mChannelSelectorColor = decode(colors, CHANNEL_SELECTOR_COLOR_TAG, 0x80000000, mChannelSelectorColor);
        mTimelineColor = decode(colors, TIMELINE_COLOR_TAG, 0x55000000, mTimelineColor);
        mTimelineMarkerColor = decode(colors, TIMELINE_MARKER_COLOR_TAG, 0x55000000, mTimelineMarkerColor);
        mUnplayableTextColor = decode(colors, UNPLAYABLE_TEXT_COLOR_TAG, 0xFF000000, mUnplayableTextColor);
        mTitleTextColor = decode(colors, DEFAULT_PRIMARY_TEXT_COLOR_TAG, 0xFF000000, mTitleTextColor);
        mContentTextColor = decode(colors, DEFAULT_SECONDARY_TEXT_COLOR_TAG, 0xFF000000, mContentTextColor);
        mSelectedTabTextColor = decode(colors, SELECTED_TAB_TEXT_COLOR_TAG, 0xFF000000, mSelectedTabTextColor);
        mNonselectedTabTextColor = decode(colors, NONSELECTED_TAB_TEXT_COLOR_TAG, 0xFF000000, mNonselectedTabTextColor);
        mUnplayableTintColor = decode(colors, UNPLAYABLE_TINT_COLOR_TAG, 0xCC000000, mUnplayableTintColor);

        mEpgMarkerCutvBackground = decode(colors, EPG_MARKER_CUTV_BACKGROUND_TAG, 0xFF000000, mEpgMarkerCutvBackground);
        mEpgMarkerNdvrBackground = decode(colors, EPG_MARKER_NDVR_BACKGROUND_TAG, 0xFF000000, mEpgMarkerNdvrBackground);
        mEpgMarkerDefaultBackground = decode(colors, EPG_MARKER_DEFAULT_BACKGROUND_TAG, 0xFF000000, mEpgMarkerDefaultBackground);
    }

    /**
     * Reads one color string by tag. When the tag is absent or decoding yields -1, defaultColor,
     * the field's current value, is returned.
     */
    private int decode(JSONObject colors, String colorTag, int alpha, int defaultColor) {
        String colorStr = colors.optString(colorTag, null);
        int intColor = -1;
        if (colorStr != null) {
            intColor = decode(colorStr, alpha);
        }

        return intColor == -1 ? defaultColor : intColor;
    }

    /**
     * Parses "#RRGGBB" or "#AARRGGBB" and adds alpha, wrapping on int overflow: "#102030" parses
     * to 0xFF102030, and adding 0x80000000 gives 0x7F102030. Returns -1 when the input is null or
     * Color.parseColor throws.
     */
    private int decode(String colorStr, int alpha) {
        int intColor = -1;

        if (colorStr != null) {
            /* Pure white is replaced by near-white */
            if (colorStr.equalsIgnoreCase("#FFFFFF")) {
                colorStr = "#FEFEFE";
            }
            if (colorStr.equalsIgnoreCase("#FFFFFFFF")) {
                colorStr = "#FFFEFEFE";
            }
            try {
                intColor = Color.parseColor(colorStr) + alpha;
            } catch (IllegalArgumentException ex) {
                ItvLog.e(TAG, ex.toString());
            }
        }

        return intColor;
    }

    /**
     * Decodes the image file named under tag in parameters, scaling it from imageDpi to the screen
     * density. originalBitmap is returned when there are no parameters, no file name, a missing
     * file, or data that BitmapFactory cannot decode, since decodeStream then returns null.
     */
    private Bitmap getBitmap(File directory, JSONObject parameters, String tag, int imageDpi, Bitmap originalBitmap) {
        String fileName = null;
        Bitmap bitmap = null;

        if (parameters != null) {
            fileName = parameters.optString(tag, null);
        }

        if (fileName != null) {
            FileInputStream is = null;
            try {
                File iconFile = new File(directory, fileName);
                is = new FileInputStream(iconFile);

                BitmapFactory.Options options = null;
                // With null options the image decodes at its pixel size; scaling options are
                // needed only when the densities differ.
                if (imageDpi != mScreenDensity) {
                    options = new BitmapFactory.Options();
                    options.inDensity = imageDpi;
                    options.inTargetDensity = mScreenDensity;
                    options.inScaled = true;
                }

                bitmap = BitmapFactory.decodeStream(is, null, options);
                ItvLog.i(TAG, tag + " icon found");
            } catch (IOException ex) {
                ItvLog.w(TAG, ex.toString());
            }
            finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception ex) {
                    }
                }
            }
        }

        return bitmap != null ? bitmap : originalBitmap;
    }

    public Bitmap getLoginLogo() {
        return mLoginLogo;
    }


    /**
     * Built-in entry first, then one entry per distinct content id from categoryList;
     * getBrandingForCategory scans it in this order.
     */
    private final ArrayList<VodCategoryBranding> mCategoryBrandingList = new ArrayList<>();

    /**
     * Merges each categoryList object into mCategoryBrandingList. An entry whose content id is
     * already present replaces it at the same index, with no field-by-field merge, so its unset
     * colors become -1. Objects without categoryId throw JSONException and are skipped one by one.
     */
    private void initializeCategories(File directory) {

        int brandedCategoriesCount = mCategoryList.length();

        for (int i = 0 ; i < brandedCategoriesCount ; ++i) {
            try {
                final VodCategoryBranding categoryBranding =
                        new VodCategoryBranding(mCategoryList.getJSONObject(i), directory);
                // indexOf relies on VodCategoryBranding.equals, which compares content ids only.
                final int foundQueryIndex = mCategoryBrandingList.indexOf(categoryBranding);
                if (foundQueryIndex == -1) {
                    mCategoryBrandingList.add(categoryBranding);
                } else {
                    mCategoryBrandingList.set(foundQueryIndex, categoryBranding);
                }
            } catch (JSONException ex) {
                ItvLog.w(TAG, ex.toString());
            }
        }
    }

    /**
     * Linear scan that returns the first entry whose id equals the category's content id, or null
     * when none matches.
     */
    public VodCategoryBranding getBrandingForCategory(CommonInfo category) {

        ItvLog.d(TAG, "Trying to find branding color for " + category.getTitle());

        for (VodCategoryBranding branding : mCategoryBrandingList) {
            if (branding.mContentId.equals(category.getContentId())) {
                ItvLog.d(TAG, "Branding color found: " + branding.getBackgroundColor());
                return branding;
            }
        }

        ItvLog.d(TAG, "Branding color not found!");

        return null;
    }



    public Bitmap getOperatorLogo() {
        return mOperatorLogo;
    }

    public Bitmap getMainScreenLogo() {
        return mMainScreenLogo;
    }

    public Bitmap getLiveTvIcon() {
        return mLiveTvIcon;
    }

    public Bitmap getVodIcon() {
        return mVodIcon;
    }

    public Bitmap getRecordingsIcon() {
        return mRecordingsIcon;
    }

    public Bitmap getEpgFilterCutvIcon() {
        return mEpgFilterCutvIcon;
    }

    public Bitmap getEpgFilterHlsIcon() {
        return mEpgFilterHlsIcon;
    }

    public Bitmap getEpgFilterAllIcon() {
        return mEpgFilterAllIcon;
    }

    public Bitmap getEpgMarkerCutvIcon() {
        return mEpgMarkerCutvIcon;
    }

    public Bitmap getEpgMarkerNdvrIcon() {
        return mEpgMarkerNdvrIcon;
    }

    public String getTitle() {
        return mMainScreenTitle;
    }

    public int getEpgBackground() {
        return mEpgBackground;
    }

    public int getEpgSelectedBackground() {
        return mEpgSelectedBackground;
    }

    public int getEpgProgressBackground() {
        return mEpgProgressBackground;
    }

    public int getEpgProgressBar() {
        return mEpgProgressBar;
    }

    public int getBackground() {
        return mBackground;
    }

    public int getEpgTextColor() {
        return mEpgTextColor;
    }

    public int getEpgRunningScheduleTextColor() {
        return mEpgRunningScheduleTextColor;
    }

    public int getEpgGridColor() {
        return mEpgGridColor;
    }

    public int getChannelSelectorColor() {
        return mChannelSelectorColor;
    }

    public int getTimelineColor() {
        return mTimelineColor;
    }

    public int getTimelineMarkerColor() {
        return mTimelineMarkerColor;
    }

    public int getUnplayableTextColor() {
        return mUnplayableTextColor;
    }

    public int getTitleTextColor() {
        return mTitleTextColor;
    }

    public int getContenetTextColor() {
        return mContentTextColor;
    }

    public int getSelectedTabTextColor() {
        return mSelectedTabTextColor;
    }

    public int getNonselectedTabTextColor() {
        return mNonselectedTabTextColor;
    }

    public int getUnplayableTintColor() {
        return mUnplayableTintColor;
    }

    public int getEpgMarkerCutvBackground() {
        return mEpgMarkerCutvBackground;
    }

    public int getEpgMarkerNdvrBackground() {
        return mEpgMarkerNdvrBackground;
    }

    public int getEpgMarkerDefaultBackground() {
        return mEpgMarkerDefaultBackground;
    }


    /**
     * Deletes only the direct children of the folder and ignores each delete result; a null
     * listFiles result, such as for a missing folder, does nothing.
     */
    private void clearBrandingData(File imageFolder) {

        ItvLog.i(TAG, "Wiping branding files");

        File[] imageList = imageFolder.listFiles();

        if (imageList != null) {
            for (File file : imageList) {
                file.delete();
            }
        }
    }

    /**
     * Restores the title, the operator, main screen and login logos, and every color field to
     * their unset values. The icon bitmaps, category entries and the stored login logo name are
     * left as they are.
     */
    public void resetBranding() {

        ItvLog.w(TAG, "Resetting branding");

        mLoginLogo = null;
        mOperatorLogo = null;
        mMainScreenLogo = null;
        mMainScreenTitle = null;

        mEpgBackground = -1;
        mEpgSelectedBackground = -1;
        mEpgProgressBackground = -1;
        mEpgProgressBar = -1;
        mBackground = -1;
        mEpgTextColor = -1;
        mEpgRunningScheduleTextColor = -1;
        mEpgGridColor = -1;
        mChannelSelectorColor = -1;
        mTimelineColor= -1;
        mTimelineMarkerColor = -1;
        mUnplayableTextColor = -1;
        mTitleTextColor = -1;
        mContentTextColor = -1;
        mSelectedTabTextColor = -1;
        mNonselectedTabTextColor = -1;
        mUnplayableTintColor = -1;
    }

    /**
     * Nothing to release; the bitmaps and lists stay referenced by this manager.
     */
    @Override
    public void cleanup() {
    }

    /**
     * Inner class so its JSON constructor can use the outer decode. A -1 color or a null icon
     * means "not set", which the has* methods report.
     */
    public class VodCategoryBranding {
        private String mContentId = null;
        private int mBackgroundColor = -1;
        private Bitmap mIcon = null;
        private int mTitleTextColor = -1;
        private int mContentTextColor = -1;

        protected VodCategoryBranding(String categoryId,
                                      int backgroundColor,
                                      Bitmap icon,
                                      int titleTextColor,
                                      int contentTextColor) {
            mContentId = categoryId;
            mBackgroundColor = backgroundColor;
            mIcon = icon;
            mTitleTextColor = titleTextColor;
            mContentTextColor = contentTextColor;
        }

        /**
         * categoryId is required, and getString throws JSONException without it. Missing colors
         * become -1. The icon is decoded at its pixel size, with none of the density scaling
         * getBitmap applies.
         */
        protected VodCategoryBranding(JSONObject category,
                                      File embeddedDirectory) throws JSONException {

            mContentId = category.getString(VOD_CATEGORY_CONTENT_ID_TAG);

            String rgb = category.optString(VOD_CATEGORY_BACKGROUND_TAG, null);
            String mainTextColor = category.optString(VOD_CATEGORY_PRIMARY_TEXT_COLOR_TAG, null);
            String detailsTextColor = category.optString(VOD_CATEGORY_SECONDARY_TEXT_COLOR_TAG, null);

            if (rgb != null) {
                mBackgroundColor = decode(rgb, 0xFF000000);
            } else {
                mBackgroundColor = -1;
            }

            if (mainTextColor != null) {
                mTitleTextColor = decode(mainTextColor, 0xFF000000);
            } else {
                mTitleTextColor = -1;
            }

            if (detailsTextColor != null) {
                mContentTextColor = decode(detailsTextColor, 0xFF000000);
            } else {
                mContentTextColor = decode(detailsTextColor, 0xFF000000);
            }

            InputStream is = null;

            try {
                // A missing or undecodable icon leaves mIcon null; an IOException is logged and
                // does not abort the entry.
                String fileName = category.optString(VOD_CATEGORY_ICON_TAG, null);

                if (fileName != null) {
                    File iconFile = new File(embeddedDirectory, fileName);
                    is = new FileInputStream(iconFile);
                    mIcon = BitmapFactory.decodeStream(is);
                    ItvLog.i(TAG, "Main screen logo found");
                }
            } catch (IOException ex) {
                ItvLog.w(TAG, ex.toString());
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception ex) {
                    }
                }
            }
        }


        public int getBackgroundColor() {
            return mBackgroundColor;
        }

        public Bitmap getIcon() {
            return mIcon;
        }

        public int getTitleTextColor() {
            return mTitleTextColor;
        }

        public int getContentTextColor() {
            return mContentTextColor;
        }

        public boolean hasBackgroundColor() {
            return mBackgroundColor != -1;
        }

        public boolean hasIcon() {
            return mIcon != null;
        }

        public boolean hasTitleTextColor() {
            return mTitleTextColor != -1;
        }

        public boolean hasContentTextColor() {
            return mContentTextColor != -1;
        }


        /**
         * For {@link java.util.ArrayList#indexOf(Object)}.
         *
         * @param other target object
         * @return {@code true} only if the other object is a valid VodCategoryBranding with
         * identical content id tags.
         */
        @Override
        public boolean equals(Object other) {
            // Equality on content id alone lets initializeCategories find and replace an earlier
            // entry for the same category.
            return mContentId != null && other != null && other instanceof VodCategoryBranding
                    ? mContentId.equals(((VodCategoryBranding) other).mContentId) : false;
        }

        /**
         * Kept consistent with equals by hashing the same content id.
         */
        @Override
        public int hashCode() {
            return mContentId.hashCode();
        }
    }


    /**
     * Same name serves as the asset name, the downloaded file and the copy written into the cache
     * directory.
     */
    private static final String BRANDING_FILE_NAME = "Android_Theme.zip";

    /**
     * SharedPreferences key for the branding key of the last successful download.
     */
    private static final String BRANDING_FILE_KEY = "BRANDING_FILE_KEY";
}
