/*
 * Talks to an edge server's web service to log a device in, load catalog roots, paged lists, EPG
 * and search results, and post bookmarks, tracking data and purchases, while keeping the session
 * alive. Every URL starts from the configured scheme, host and port, plus the service path where
 * used; getURL adds the query string and every request goes through the shared EdgeCommunicator
 * instance. Login runs doWSLogin, optional boot-parameter parsing and then followLogin, which
 * fills the session, picks the API level, restarts the keep-alive cycle and loads the root list
 * that later lookups read. Paged reads share per-URL page counters, and list and object replies
 * are unwrapped from a "contents" or "content" envelope into JSON.
 */
package com.vallenex.android.backoffice;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseIntArray;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.cachers.ImageCacher;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItvEdgeManager implements Singleton {

    private static final String TAG = ItvEdgeManager.class.getSimpleName();

    public static final int DEFAULT_HTTP_PORT = 7780;
    public static final int DEFAULT_HTTPS_PORT = 4446;


    /**
     * The levels rise from 1 to 4, so code compares them with >=; apiLevel >= SERVER_57 holds for
     * both SERVER_57 and SERVER_60. setApiLevel maps the server version string onto these values.
     */
    public static final int SERVER_54 = 1;
    public static final int SERVER_56 = 2;
    public static final int SERVER_57 = 3;
    public static final int SERVER_60 = 4;

    /**
     * 4 * 60 * 60 * 1000 = 14,400,000 ms. sendKeepAlive waits this long before the handler
     * triggers the next keep-alive request.
     */
    private static final int KEEP_ALIVE_PERIOD = 4*60*60*1000; // 4 hours

    /**
     * getServiceAddress puts this prefix after scheme, host and port, and each /api path below is
     * appended to it.
     */
    protected static final String SERVICE = "/xtv-ws-client";

    protected static final String LOGIN = "/api/login/auth";
    protected static final String FOLLOW = "/api/login/follow";
    protected static final String ACCOUNTS = "/api/userdata/customerByMac";
    protected static final String SUBSCRIBE = "/api/user/device/subscribe";
    protected static final String TRACKING_INFO = "/api/user/stats/ins";
    protected static final String ROOT = "/api/content/list";
    protected static final String KEEP_ALIVE = "/resources/keepAlive.html";
    protected static final String PURCHASE = "/api/content/purchase";
    /**
     * getBookmarkUrl replaces both placeholders. Content id 42 at position 300 gives
     * /api/user/bookmark/42/300.
     */
    protected static final String BOOKMARK = "/api/user/bookmark/##CONTENT_ID##/##POSITION##";
    protected static final String BOOKMARK_57 = "/api/user/bookmarkcontent";
    protected static final String GET_NEW_TOKEN = "/api/login/token";

    /**
     * XML body for the newer bookmark endpoint. setBookmark puts the playable's URI in place of
     * ##URI## and its position in place of ##POSITION##, then posts it as application/xml.
     */
    private static final String BOOKMARK_BODY = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><BookmarkContentInput><content>##URI##</content><position>##POSITION##</position></BookmarkContentInput>";

    /**
     * The private doLogin overload stores the username type here, next to accountId and password.
     */
    private SessionDataManager.UsernameType type;

    /**
     * Both fragments are appended after a thumbnail path to give "?width=W&height=H", used below
     * SERVER_60 or when no image descriptor exists.
     */
    protected static final String THUMBNAIL_WIDTH = "?width=";
    protected static final String THUMBNAIL_HEIGHT = "&height=";

    /**
     * getDefaultBrandingAddress replaces ##REGION_ID##. Region "7" yields
     * /download/theme/7/Android/Android_Theme.zip on the bare host with no port.
     */
    public static final String DEFAULT_BRANDING_URI = "/download/theme/##REGION_ID##/Android/Android_Theme.zip";
    public static final String DEFAULT_PROMO_URI = "/promoted/promoted.json";

    protected static final String PARAM_PAGE = "page";
    protected static final String PARAM_RESTRICTED = "restricted";
    protected static final String PARAM_SIZE = "size";
    protected static final String PARAM_DATE_FROM = "dateFrom";
    protected static final String PARAM_CUTV_DATE_FROM = "ctvDateFrom";
    protected static final String PARAM_DATE_TO = "dateTo";
    protected static final String PARAM_SEARCH = "searchText";

    /**
     * Sent as the size parameter of every paged request built by getPagingPostfix.
     */
    public static final int REQUEST_PAGE_SIZE = 50;

    /**
     * parseASQGetBootParams looks for these tags in the boot-parameter response text and copies
     * the value after each tag into the matching static field below.
     */
    protected static final String CAS_SERVER_TAG = "-casrv=";

    protected static final String CAS_NAME_TAG = "-casname=";
    protected static final String PURCHASE_ALLOWED_TAG = "-purchaseallowed=";
    protected static final String FREE_PURCHASE_ALLOWED_TAG = "-freepurchaseallowed=";

    /**
     * Static results of parseASQGetBootParams, shared by every instance. They keep their defaults
     * (null, null, false, true) until a response contains the tag, and each later parse overwrites
     * them.
     */
    public static String CAS_SERVER = null;
    public static String CAS_NAME = null;
    public static boolean PURCHASE_ALLOWED = false;
    public static boolean FREE_PURCHASE_ALLOWED = true;


    /**
     * The vod and bundle purchase paths point at the same servlet. getASQPurchaseAddress tells the
     * two cases apart through the action parameter.
     */
    protected static final String ASQ_GET_BOOTPARAMS = "/dataservices/servlet/clientQuery";

    protected static final String ASQ_PARAM_STB_MODEL = "StbModel";
    protected static final String ASQ_PURCHASE_VOD = "/dataservices/servlet/clientQuery"; //used for vod asset
    protected static final String ASQ_PURCHASE_BUNDLE = "/dataservices/servlet/clientQuery"; //used for vod bundle

    protected static final String ASQ_PARAM_ACTION = "action";
    protected static final String ASQ_PARAM_ASSEST_ID = "AssetID";
    protected static final String ASQ_PARAM_SHARE_FLAG = "ShareFlag";
    protected static final String ASQ_PARAM_PRICE = "Price";
    protected static final String ASQ_PARAM_DEVICE_ID = "DeviceID";
    protected static final String ASQ_PARAM_MAC_ADDRESS = "MacAddress";
    protected static final String ASQ_PARAM_ACCOUNT_ID = "AccountID";

    /**
     * Maps String.hashCode of a collection or search base URL to the next page index to request.
     * Every read and write synchronizes on this object, and a missing key counts as page 0.
     */
    private SparseIntArray mPageCounters;
    /**
     * Stays SERVER_54 until a successful follow calls setApiLevel. Bookmark and thumbnail URL
     * building branch on it.
     */
    private int apiLevel = SERVER_54;

    /**
     * getRootSearchables walks this array in order, so its result lists VOD roots before live TV
     * roots.
     */
    private static final ItvObjectType []SEARCHABLE_TYPES = new ItvObjectType[] {
            ItvObjectType.VOD,
            ItvObjectType.LIVE_TV
    };

    /**
     * Host, port string and scheme flag come from the constructor. getAddress joins them, and
     * every endpoint URL starts from that result.
     */
    private String edgeIp;
    private String edgePort;
    private boolean https;

    private ImageCacher mImageManager;

    private ItvFusionApp mContext;
    /**
     * Static, so each new manager replaces the handler. Message 0 queued on it triggers the next
     * keep-alive request.
     */
    private static KeepAliveHandler keepAlive;
    /**
     * getRoot() loads this after a successful follow. getRoot(type) and getRootSearchables read
     * from it.
     */
    private ItvList<ItvRootObject> rootList;
    /**
     * Holds the last parsed follow response, which is also handed to
     * SessionDataManager.onFollowCompleted.
     */
    protected static JSONObject followResponse;
    /**
     * Parsed from the multibrowse.json asset at construction. It stays null if the asset cannot be
     * read or is not valid JSON.
     */
    private JSONObject multibrowseJSON;
    /**
     * Static device description posted as the body of follow and token requests. The
     * DeviceFollowData overload of doLogin sets it, and it must be set before followLogin or
     * getMSCSToken run.
     */
    public static DeviceFollowData deviceData;

    /**
     * Both start at the construction instant. After a follow, startTime may be moved back by the
     * reverse EPG span, while epgRequestTime stays fixed; it is where forward EPG pages begin and
     * where reverse EPG ends.
     */
    private long startTime, epgRequestTime;

    /**
     * accountId is sent as the AccountID parameter of purchase queries built by
     * getASQPurchaseAddress.
     */
    private String accountId, password;

    /**
     * Holds the manager through a weak reference, so a queued keep-alive message does not keep the
     * manager from being garbage collected. Once the reference is cleared, a message does nothing.
     */
    private static class KeepAliveHandler extends Handler {
        private WeakReference<ItvEdgeManager> _instance;

        /**
         * A Handler built without an explicit Looper binds to the current thread's Looper. The
         * manager's constructor must therefore run on a thread that has one.
         */
        private KeepAliveHandler(ItvEdgeManager instance) {
            _instance = new WeakReference<ItvEdgeManager>(instance);
        }

        @Override
        public void handleMessage(Message msg) {
            ItvEdgeManager instance = _instance.get();
            if (instance != null) {
                // Each message starts one keep-alive request, and that request queues the next
                // message when it succeeds, forming a repeating chain.
                instance.sendKeepAlive();
            }
        }

    }


    /**
     * Returns the runtime class, so a subclass is keyed by its own class rather than by
     * ItvEdgeManager.
     */
    @Override
    public Class<? extends Singleton> hashClass() {
        return getClass();
    }


    @Override
    public void cleanup() {
    }

    /**
     * The application context of the given Context must be an ItvFusionApp, since it is cast to
     * one below. The certificate argument only goes to the communicator builder.
     */
    public ItvEdgeManager(Context context, String ip, String port, boolean https, Bitmap _defaultBitmap, int certificate) {
        context = context.getApplicationContext();
        // Replaces the static handler. Messages still queued on an earlier manager's handler stay
        // there and act on that earlier manager while it is reachable.
        keepAlive = new KeepAliveHandler(this);
        // The builder must be initialized before getInstance or newInstance are called, here, in
        // the image cacher below and in every request.
        EdgeCommunicator.Builder.initialize(context, certificate);
        EdgeCommunicator.Builder.getInstance();

        // Both fields hold the same instant at first. EPG paging uses epgRequestTime as its
        // dateFrom for the whole life of the manager.
        startTime = System.currentTimeMillis();
        epgRequestTime = startTime;

        edgeIp = ip;
        edgePort = port;
        mPageCounters = new SparseIntArray();
        mContext = (ItvFusionApp) context.getApplicationContext();
        this.https = https;
        AssetManager assetManager = context.getAssets();
        try {
            // The asset is read into a buffer sized by available() in one read call. Any IO or
            // JSON failure is only logged and leaves multibrowseJSON null.
            InputStream is = assetManager.open("multibrowse.json");
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);
            String multibrowse = new String(buffer, "UTF-8");
            multibrowseJSON = new JSONObject(multibrowse);
            ItvLog.d(TAG, multibrowseJSON.toString());
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
        } catch (JSONException e) {
            ItvLog.w(TAG, e.toString());
        }

        // The cacher gets its own communicator from newInstance. doWSLogin swaps in a fresh one
        // after each successful login.
        mImageManager = new ImageCacher(mContext, EdgeCommunicator.Builder.newInstance());
        // Registration comes last, so the singleton is announced only after every field above is
        // set.
        ItvFusionApp.onSingletonInstantiated(this);
    }

    /**
     * Builds a URL from a base string and an optional parameter map, adding '?' or '&' depending
     * on whether the base already has a query. Each non-null value is added as an encoded
     * name=value pair followed by '&', and the trailing separator is then removed. Base ".../list"
     * with page=0 and size=50 gives ".../list?page=0&size=50", with pairs in the map's iteration
     * order. If every value is null, the lone '?' is the character removed, so the base comes back
     * unchanged.
     */
    private URL getURL(String baseURL, Map<String, Object> postfix) throws
            UnsupportedEncodingException, MalformedURLException {

        if (postfix != null && postfix.size() > 0) {
            StringBuilder buf = new StringBuilder(baseURL);
            final boolean hasParameters = baseURL.contains("?");
            buf.append(hasParameters ? '&' : '?');

            for(Map.Entry<String, Object> param : postfix.entrySet()) {
                final String name = param.getKey();
                final Object valueObject = param.getValue();
                if (valueObject != null) {
                    final String value = String.valueOf(valueObject);
                    // Uri.encode percent-encodes names and values, so search text "a b" is sent as
                    // a%20b.
                    buf.append(Uri.encode(name)).append('=').append(Uri.encode(value)).append('&');
                }
            }

            //remove final &
            buf.deleteCharAt(buf.length() - 1);
            baseURL = buf.toString();
        }

        ItvLog.d(TAG, "getUrl(): " + baseURL);
        // A MalformedURLException from here reaches the callers; most of them declare or catch it
        // as an IOException.
        return new URL(baseURL);
    }

    /**
     * get, post and login pass each request straight to the shared communicator returned by
     * EdgeCommunicator.Builder.getInstance().
     */
    private Communicator.HttpResponse get(URL url, Map<String, String> params) throws IOException {
        return EdgeCommunicator.Builder.getInstance().get(url, params);
    }

    private Communicator.HttpResponse post(URL url, Map<String, String> params, String requestBody) throws IOException {
        return EdgeCommunicator.Builder.getInstance().post(url, params, requestBody);
    }

    private Communicator.HttpResponse login(URL url, Map<String, String> headers, Map<String, String> credentials) throws IOException {
        return EdgeCommunicator.Builder.getInstance().login(url, headers, credentials);
    }

    public ImageCacher getImageManager() {
        return mImageManager;
    }

    protected String getAddress() {
        return https ? "https://" + edgeIp + ":" + edgePort : "http://" + edgeIp + ":" + edgePort;
    }

    /**
     * Each catalog root supplies its own bulk path, which is appended to the service address.
     */
    protected URL getBulkAddress(ItvRootObject rootType) throws
            UnsupportedEncodingException, MalformedURLException {
        return getURL(getServiceAddress() + rootType.getItemBulk(), null);
    }

    protected URL getLoginAddress() throws UnsupportedEncodingException, MalformedURLException {
        return getURL(getServiceAddress() + LOGIN, null);
    }

    protected URL getFollowAddress() throws UnsupportedEncodingException, MalformedURLException {
        return getURL(getServiceAddress() + FOLLOW, null);
    }

    protected URL getAccountsAddress() throws UnsupportedEncodingException, MalformedURLException {
        return getURL(getServiceAddress() + ACCOUNTS, null);
    }

    protected URL getSubscribeAddress() throws UnsupportedEncodingException, MalformedURLException {
        return getURL(getServiceAddress() + SUBSCRIBE, null);
    }

    protected URL getNewTokenAddress() throws UnsupportedEncodingException, MalformedURLException {
        return getURL(getServiceAddress() + GET_NEW_TOKEN, null);
    }

    protected URL getTrackingAddress() throws UnsupportedEncodingException, MalformedURLException {
        return getURL(getServiceAddress() + TRACKING_INFO, null);
    }

    protected String getServiceAddress() {
        return getAddress() + SERVICE;
    }

    protected URL getRootAddress() throws UnsupportedEncodingException, MalformedURLException {
        return getURL(getServiceAddress() + ROOT, null);
    }

    protected URL getKeepAliveAddress() throws UnsupportedEncodingException,
            MalformedURLException {
        return getURL(getServiceAddress() + KEEP_ALIVE, null);
    }

    protected URL getPurchaseAddress() throws UnsupportedEncodingException,
            MalformedURLException {
        return getURL(getServiceAddress() + PURCHASE, null);
    }

    protected URL getBulkGetAddress(ItvRootObject rootType) throws UnsupportedEncodingException, MalformedURLException {
        return getURL(getServiceAddress() + rootType.getListBulk(), null);
    }

    /**
     * Turns an alternating key, value argument list into a map, converting each key with
     * String.valueOf. An odd argument count throws IllegalArgumentException, and a repeated key
     * keeps its last value. makeParams("size", 5, "page", 0) gives {size=5, page=0}.
     */
    private Map<String, Object> makeParams(Object... keysAndValues) {
        int count = keysAndValues.length;
        if ((count & 1) != 0) {
            throw new IllegalArgumentException("Keys and Values array must even number of elements");
        }
        Map<String, Object> params = new HashMap<>();
        for (int i=0; i<count; i+=2) {
            params.put(String.valueOf(keysAndValues[i]), keysAndValues[i+1]);
        }
        return params;
    }

    /**
     * Builds a purchase query only for ASSET and BUNDLE items and returns null for every other
     * type. The action is PurchaseVOD for an asset and PurchaseVODBundle for a bundle. Parameters
     * are the account id, item id, share flag and price, plus the device id and MAC address from
     * SessionDataManager. Values go through String.valueOf, so price 2.5 is sent as "2.5".
     */
    private URL getASQPurchaseAddress(ItvObjectType itemType, int itemId, boolean shareFlag, double price) throws UnsupportedEncodingException, MalformedURLException {

        // Convert true false to Y / N for ASQ
        String shareFlagString = "";
        // The share flag is sent as "Y" for true and "N" for false.
        if(shareFlag) {
            shareFlagString = "Y";
        } else {
            shareFlagString = "N";
        }

        URL purchaseAddress;
        boolean isAsset = itemType == ItvObjectType.ASSET;
        // Check if it is a VoD Asset or Bundle
        switch (itemType) {
            case ASSET:
            case BUNDLE:
                Map<String, Object> params = makeParams(
                        ASQ_PARAM_ACTION, isAsset ? "PurchaseVOD" : "PurchaseVODBundle",
                        ASQ_PARAM_ACCOUNT_ID, accountId,
                        ASQ_PARAM_ASSEST_ID, itemId,
                        ASQ_PARAM_SHARE_FLAG, shareFlagString,
                        ASQ_PARAM_PRICE, price,
                        ASQ_PARAM_DEVICE_ID, SessionDataManager.getInstance().getDeviceId(),
                        ASQ_PARAM_MAC_ADDRESS, SessionDataManager.getInstance().getMacAddress());
                String subPath = isAsset ? ASQ_PURCHASE_VOD : ASQ_PURCHASE_BUNDLE;
                purchaseAddress = getURL(getAddress() + subPath, params);
                break;
            default:
                purchaseAddress = null;
                break;
        }

        return purchaseAddress;
    }

    protected String getSearchAddress(ItvRootObject root) {
        return getServiceAddress() + root.getSearch();
    }

    protected String getBrandingAddress(String brandingUri) {
        return getServiceAddress() + brandingUri;
    }

    /**
     * Unlike getAddress, this URL has no port. It is the scheme and bare host followed by the
     * region-specific theme path.
     */
    protected String getDefaultBrandingAddress(String regionId) {
        return https ? "https://" + edgeIp + DEFAULT_BRANDING_URI.replace("##REGION_ID##", regionId) :
                "http://" + edgeIp + DEFAULT_BRANDING_URI.replace("##REGION_ID##", regionId) ;
    }

    //Override this method to allow to provide custom promo list
    public String getPromoAddress(String promoUri) {
        return null;
    }

    public String getDefaultPromoAddress(String regionId) {
        return "http://" + edgeIp + DEFAULT_PROMO_URI;
    }

    //************Requesting MW Bootparams **********
    private URL getASQGetBootParamsAddress(String stbModel) throws UnsupportedEncodingException, MalformedURLException {
        // Sends action GetBootParameters and the given model string to the servlet on the bare
        // server address, without the service path.
        URL url = getURL(getAddress() + ASQ_GET_BOOTPARAMS, makeParams(
                ASQ_PARAM_ACTION, "GetBootParameters",
                ASQ_PARAM_STB_MODEL, stbModel));
        return url;
    }

    /**
     * Scans the raw response text for four tags and copies each following value into a static
     * field. Each value's end comes from indexOf of a space and of a double quote, both searched
     * from the tag. When a space is found the smaller result is kept, otherwise the quote position
     * is used, and the field is set only when that end is not -1. Text `-casname=abc def` sets
     * CAS_NAME to "abc". A missing tag leaves its field untouched, and the method returns true
     * whatever it finds.
     */
    private boolean parseASQGetBootParams(String response) {
        ItvLog.d(TAG, "GET_MW_ARGS: " + response);
        //parsing the request response
        int tagStartPosition = -1;
        int tagEndPosition;
        int tagEndPositionAlt;

        tagStartPosition = response.indexOf(CAS_SERVER_TAG);
        if (tagStartPosition != -1) {
            tagEndPosition = response.indexOf(" ", tagStartPosition);
            tagEndPositionAlt = response.indexOf("\"", tagStartPosition);
            if (tagEndPosition != -1) {
                if (tagEndPositionAlt < tagEndPosition) {
                    tagEndPosition = tagEndPositionAlt;
                }
            } else {
                tagEndPosition = tagEndPositionAlt;
            }
            if (tagEndPosition != -1) {
                CAS_SERVER = response.substring(tagStartPosition + CAS_SERVER_TAG.length(), tagEndPosition);
            }
            ItvLog.d(TAG, "CAS_SERVER: " + CAS_SERVER);
        }

        tagStartPosition = response.indexOf(CAS_NAME_TAG);
        if (tagStartPosition != -1) {
            tagEndPosition = response.indexOf(" ", tagStartPosition);
            tagEndPositionAlt = response.indexOf("\"", tagStartPosition);
            if (tagEndPosition != -1) {
                if (tagEndPositionAlt < tagEndPosition) {
                    tagEndPosition = tagEndPositionAlt;
                }
            } else {
                tagEndPosition = tagEndPositionAlt;
            }
            if (tagEndPosition != -1) {
                CAS_NAME = response.substring(tagStartPosition + CAS_NAME_TAG.length(), tagEndPosition);
            }
            ItvLog.d(TAG, "CAS_NAME: " + CAS_NAME);
        }

        tagStartPosition = response.indexOf(PURCHASE_ALLOWED_TAG);
        if (tagStartPosition != -1) {
            tagEndPosition = response.indexOf(" ", tagStartPosition);
            tagEndPositionAlt = response.indexOf("\"", tagStartPosition);
            if (tagEndPosition != -1) {
                if (tagEndPositionAlt < tagEndPosition) {
                    tagEndPosition = tagEndPositionAlt;
                }
            } else {
                tagEndPosition = tagEndPositionAlt;
            }
            if (tagEndPosition != -1) {
                // Boolean.parseBoolean gives true only for "true" in any letter case, so
                // "-purchaseallowed=yes" sets PURCHASE_ALLOWED to false.
                PURCHASE_ALLOWED = Boolean.parseBoolean(response.substring(tagStartPosition + PURCHASE_ALLOWED_TAG.length(), tagEndPosition));
            }
            ItvLog.d(TAG, response.substring(tagStartPosition + PURCHASE_ALLOWED_TAG.length(), tagEndPosition));
            ItvLog.d(TAG, "PURCHASE_ALLOWED: " + PURCHASE_ALLOWED);
        }

        tagStartPosition = response.indexOf(FREE_PURCHASE_ALLOWED_TAG);
        if (tagStartPosition != -1) {
            tagEndPosition = response.indexOf(" ", tagStartPosition);
            tagEndPositionAlt = response.indexOf("\"", tagStartPosition);
            if (tagEndPosition != -1) {
                if (tagEndPositionAlt < tagEndPosition) {
                    tagEndPosition = tagEndPositionAlt;
                }
            } else {
                tagEndPosition = tagEndPositionAlt;
            }
            if (tagEndPosition != -1) {
                FREE_PURCHASE_ALLOWED = Boolean.parseBoolean(response.substring(tagStartPosition + FREE_PURCHASE_ALLOWED_TAG.length(), tagEndPosition));
            }
            ItvLog.d(TAG, "FREE_PURCHASE_ALLOWED: " + FREE_PURCHASE_ALLOWED);
        }

        return true;
    }

    /**
     * Requests boot parameters for the given model with no extra headers. A status of 400 or above
     * logs the code and body and returns false; any lower status parses the body.
     */
    private boolean getASQBootParams(String stbModel) throws IOException {
        boolean result = false;
        URL url = getASQGetBootParamsAddress(stbModel);
        Communicator.HttpResponse response = get(url, null);
        if (response.code >= HttpURLConnection.HTTP_BAD_REQUEST) {
            ItvLog.d(TAG, "ASQ get bootparams Error: " + response.code);
            ItvLog.d(TAG, response.read());
        } else {
            result = parseASQGetBootParams(response.read());
        }
        return result;
    }

    /**
     * Calls ItvFusionApp.emergencyRelease and returns false. Callers that would retry after a 403
     * therefore skip the retry and go straight to their own status check.
     */
    private boolean doAutoLogin() throws IOException, EdgeCommException {
        ItvFusionApp.emergencyRelease();
        return false;
    }

    /**
     * Used to login
     * @param accountId customer number
     * @param password   customer password
     * @param type       username type
     * @param deviceFollowData device data sent on follow
     * @return true when successful login
     * @throws IOException when http connection failed
     * @throws EdgeCommException when any server error
     */
    public boolean doLogin(String accountId, String password, SessionDataManager.UsernameType type,
                           DeviceFollowData deviceFollowData) throws IOException,
            EdgeCommException {
        // The device data becomes the static deviceData that followLogin and getMSCSToken post.
        // Its getMwArgType value becomes the mwArgs string for the next overload.
        this.deviceData = deviceFollowData;
        return doLogin(accountId, password, type, deviceFollowData.getMwArgType());
    }

    /**
     * Logs in with auto-provisioning turned on. A non-empty mwArgs also triggers the
     * boot-parameter request during the login.
     */
    public boolean doLogin(String username, String password, SessionDataManager.UsernameType type, String mwArgs) throws IOException, EdgeCommException {
      return doWSLogin(username, password, type, mwArgs, true);
    }

    /**
     * Stores the credentials and username type on the manager before logging in. accountId is
     * later sent in ASQ purchase queries.
     */
    private boolean doLogin(String accountId, String password, SessionDataManager.UsernameType type,
                            String mwArgs, boolean doJsonProvisining) throws IOException, EdgeCommException {
        //Used for device auto-provisioning
        this.accountId = accountId;
        this.password = password;
        this.type = type;
        return doWSLogin(accountId, password, type, mwArgs, doJsonProvisining);
    }

    /**
     * Posts the credentials to the login endpoint and branches on the status. Codes 457 and 458
     * become an EdgeCommException built by makeError from the body. Any other status of 400 or
     * above is logged and gives false. Lower statuses renew the image cacher's HTTP client,
     * optionally load boot parameters and return followLogin's result. An IOException is logged
     * and rethrown, while an IllegalArgumentException is logged and gives false.
     */
    private boolean doWSLogin(String username, String password, SessionDataManager.UsernameType type, String mwArgs, boolean doJsonProvisioning) throws EdgeCommException, IOException {
        boolean result = false;
        URL url = getLoginAddress();
        try {
            Map<String, String> credentials = new HashMap<>();
            credentials.put("accountId", username);
            credentials.put("password", password);
            // type.value is the string form of the username type sent with the credentials.
            credentials.put("type", type.value);

            Communicator.HttpResponse response = login(url, null, credentials);
            switch (response.code) {
                case 457:
                case 458: {
                    EdgeCommError error = makeError(response.code, response.read());
                    throw new EdgeCommException(error);
                }
                default: {
                    if (response.code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                        ItvLog.w(TAG, "Http Login Error: " + response.code);
                        ItvLog.w(TAG, response.read());
                    } else {
                        // After a successful login the image cacher gets a fresh communicator
                        // instance, and the cacher is created first if it is still null.
                        if(mImageManager == null) {
                            mImageManager = new ImageCacher(mContext, EdgeCommunicator.Builder.newInstance());
                        }
                        else {
                            mImageManager.setHttpClient(EdgeCommunicator.Builder.newInstance());
                        }
                        // mwArgs must not be null here. An empty string skips the boot-parameter
                        // request entirely.
                        if(!mwArgs.equals("")) {
                            getASQBootParams(mwArgs);
                        }
                        result = followLogin(doJsonProvisioning);
                    }
                }
            }
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
            throw(e);
        } catch (IllegalArgumentException e) {
            ItvLog.w(TAG, e.toString());
        }

        return result;
    }

    /**
     * Appends the device id as a path segment to the accounts URL and rebuilds the URL, e.g.
     * ".../customerByMac/abc". Any status other than 200 throws with that code. A body that is not
     * JSON or lacks a customerInfo object is logged and gives null, as does a null response.
     */
    public JSONObject doWSGetAccounts(String deviceId) throws EdgeCommException, IOException {
        String url = getAccountsAddress() + "/" + deviceId;
        URL accountsUrl = getURL(url, null);
        JSONObject responseContent = null;

        Communicator.HttpResponse response = get(accountsUrl, null);
        if (response != null) {
            if (HttpURLConnection.HTTP_OK != response.code) {
                ItvLog.w(TAG, "doWSGetAccounts failed!");
                throw new EdgeCommException(response.code);
            }

            String jsonResponse = response.read();
            ItvLog.d(TAG, jsonResponse);

            try {
                JSONObject jsonObject = new JSONObject(jsonResponse);
                responseContent = jsonObject.getJSONObject("customerInfo");
            } catch (JSONException e) {
                ItvLog.e(TAG, "Problem retrieving accounts! " + e.toString());
            }
        }
        return responseContent;
    }

    /**
     * If the body parses as JSON, the error wraps its error object; optJSONObject yields null when
     * that key is absent. Otherwise the error carries the HTTP code and the parse exception's
     * text.
     */
    private static EdgeCommError makeError(int httpCode, String jsonBody) {
        try {
            //note for json provisioning
            JSONObject json = new JSONObject(jsonBody);
            return new EdgeCommError(json.optJSONObject("MinervaError"));

        } catch (JSONException e) {
            return new EdgeCommError(httpCode, e.toString());
        }
    }

    private boolean followLogin() throws EdgeCommException, IOException {
        return followLogin( true);
    }

    /**
     * Posts deviceData as JSON to the follow endpoint. A 412 with doAutoProvision true subscribes
     * the device: a 200 from subscribe repeats the follow, a 412 throws, and any other subscribe
     * status is carried forward as the response. A 412 without auto-provisioning, or a 403, throws
     * with the parsed error. A final 200 sets up the session and returns true; any other status,
     * or an IOException, is logged and gives false.
     */
    protected boolean followLogin(boolean doAutoProvision) throws EdgeCommException, IOException {
        boolean result = false;
        URL url = getFollowAddress();
        Communicator.HttpResponse response;
        String requestBody;
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");

        try {
            // deviceData must already be set here. It is static and filled by the DeviceFollowData
            // overload of doLogin.
            ItvLog.d("DEVICE_DATA", deviceData.toString());
            requestBody = deviceData.toJSON().toString();

            response = post(url, headers, requestBody);

            String jsonResponse = response.read();

            //device subscription
            if(response.code == HttpURLConnection.HTTP_PRECON_FAILED) {
                if (doAutoProvision) {
                    ItvLog.d(TAG, "SUBSCRIBING");
                    URL subscribeUrl = getSubscribeAddress();
                    response = post(subscribeUrl, headers, requestBody);
                    jsonResponse = response.read();
                    if (response.code == HttpURLConnection.HTTP_OK) {
                        response = post(url, headers, requestBody);
                        jsonResponse = response.read();
                    } else if (response.code == HttpURLConnection.HTTP_PRECON_FAILED) {
                        throw new EdgeCommException(makeError(response.code, jsonResponse));
                    }
                } else {
                    throw new EdgeCommException(makeError(response.code, jsonResponse));
                }
            } else if(response.code == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new EdgeCommException(makeError(response.code, jsonResponse));
            }

            if (response.code != HttpURLConnection.HTTP_OK) {
                ItvLog.w(TAG, "Http Follow Error: " + response.code);
                ItvLog.w(TAG, jsonResponse);
            } else {
                try {
                    // onFollowCompleted must run before setApiLevel and the branding lookups,
                    // which read the server version, branding URI and region id from the session
                    // data it fills.
                    followResponse = new JSONObject(jsonResponse);
                    SessionDataManager.getInstance().onFollowCompleted(followResponse);
                    setApiLevel();

                    String brandingUrl;
                    // A branding URI from the session is resolved under the service path. Without
                    // one, the default theme path for the session's region id on the bare host is
                    // used.
                    if (SessionDataManager.getInstance().getBrandingUri() != null)
                        brandingUrl = getBrandingAddress(SessionDataManager.getInstance().getBrandingUri());
                    else
                        brandingUrl = getDefaultBrandingAddress(SessionDataManager.getInstance().getResgionId());

                    ItvLog.d(TAG, "Requesting branding from url " + brandingUrl);
                    BrandingDataManager.instantiate(mContext, EdgeCommunicator.Builder.getInstance(),
                            SessionDataManager.getInstance().getBrandingVersion(), brandingUrl);
                    // Moves startTime back by the reverse EPG span, so getReverseEpg covers that
                    // earlier point up to epgRequestTime.
                    if (SessionDataManager.getInstance().hasReverseEpg()) {
                        startTime -= SessionDataManager.getInstance().getReverseEpgMillis();
                    }

                    if (SessionDataManager.getInstance().hasMSCS()) {
                        SessionDataManager.getInstance().setMscsData(getMSCSToken());
                    }

                } catch (JSONException e) {
                    // A follow response that cannot be parsed returns false before keep-alive,
                    // root loading and parental control start.
                    ItvLog.w(TAG, e.toString());
                    return result;
                }
                // Removing pending messages before sending leaves a single keep-alive chain after
                // repeated logins.
                stopKeepAlive();
                sendKeepAlive();
                // Loads the root list synchronously. Its EdgeCommException propagates out of
                // followLogin, while an IOException is caught below and gives false.
                getRoot();

                ItvLog.i(TAG, "Initializing Parental Control");
                ParentalControlManager.instantiate(SessionDataManager.getInstance().isDefaultParentalControl(), SessionDataManager.getInstance().getParentalData(), mContext);

                result = true;
            }
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
        }

        return result;
    }

    /**
     * Compares the session's version string lexically with String.compareTo against "6.0", "5.7"
     * and "5.6", highest first. "5.8" gives SERVER_57, "6.1" gives SERVER_60 and an empty string
     * gives SERVER_54.
     */
    private void setApiLevel() {
        final String serverVersion = SessionDataManager.getInstance().getServerVersion();

        if (serverVersion.compareTo("6.0") >= 0) {
            apiLevel = SERVER_60;
        } else if (serverVersion.compareTo("5.7") >= 0) {
            apiLevel = SERVER_57;
        } else if (serverVersion.compareTo("5.6") >= 0) {
            apiLevel = SERVER_56;
        } else {
            apiLevel = SERVER_54;
        }
    }

    /**
     * Posts deviceData to the token endpoint and returns followUp.multiscreenData from a 200
     * response. Other statuses, IO errors and missing keys are logged and give null. Like
     * followLogin, it needs deviceData set first.
     */
    public JSONObject getMSCSToken() throws IOException {
        JSONObject result = null;
        URL url = getNewTokenAddress();
        Communicator.HttpResponse response;
        String requestBody;
        String jsonResponse;
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        try {
            ItvLog.d("TOKEN_DATA", deviceData.toString());
            requestBody = deviceData.toJSON().toString();

            response = post(url, headers, requestBody);

            jsonResponse = response.read();

            if (response.code == HttpURLConnection.HTTP_OK) {
                JSONObject jsonObject = new JSONObject(jsonResponse);
                JSONObject followUp = jsonObject.getJSONObject("followUp");
                result = followUp.getJSONObject("multiscreenData");
            } else {
                ItvLog.w(TAG, "getMSCSToken " + response.code);
            }
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
        } catch (JSONException e) {
            ItvLog.w(TAG, e.toString());
        }
        return result;
    }

    /**
     * Posts the tracking JSON as is. Any status other than 200 throws EdgeCommException with that
     * code, while an IOException is logged and gives false.
     */
    public boolean sendTrackingInfo(JSONObject trackingData) throws EdgeCommException, IOException {
        boolean result;
        URL url = getTrackingAddress();
        Communicator.HttpResponse response;

        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");

        try {
            String requestBody = trackingData.toString();
            response = post(url, headers, requestBody);
            response.read();
            if (response.code != HttpURLConnection.HTTP_OK) {
                throw new EdgeCommException(response.code);
            } else
                result = true;
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
            result = false;
        }
        return result;
    }

    /**
     * Fetches the root list through parseList and stores it in rootList, replacing any earlier
     * list.
     */
    private ItvList<ItvRootObject> getRoot() throws EdgeCommException, IOException {
        rootList = new ItvList<ItvRootObject>().parseFromJSONArray(parseList(getRootAddress()), ItvRootObject.class);
        return rootList;

    }

    /**
     * Off the main thread, a missing root list is fetched first, and a failed or null fetch
     * returns null. On the main thread no request is made. The result is the first root whose type
     * matches, or null if none does.
     */
    public ItvRootObject getRoot(ItvObjectType type) {

        if (rootList == null) {
            if(Looper.myLooper() != Looper.getMainLooper()){
                try {
                    if (getRoot() == null)
                        return null;
                } catch (EdgeCommException | IOException e) {
                    return null;
                }
            }
        }

        ItvRootObject root = null;
        for (ItvRootObject itvRootObject : rootList) {
            if (itvRootObject.getType() == type) {
                root = itvRootObject;
                break;
            }
        }

        return root;
    }

    /**
     * For each type in SEARCHABLE_TYPES, keeps the roots of that type that are marked searchable,
     * but only when the session enables that service. Needs rootList loaded by a successful
     * follow.
     */
    public ItvList<ItvRootObject> getRootSearchables() {
        ItvList<ItvRootObject> list = new ItvList<ItvRootObject>();
        for(ItvObjectType type : SEARCHABLE_TYPES) {
            boolean searchTypeAllowed = false;
            switch (type) {
                case LIVE_TV:
                    if(SessionDataManager.getInstance().hasLiveTv()) {
                        searchTypeAllowed = true;
                    }
                    break;
                case VOD:
                    if(SessionDataManager.getInstance().hasVod()) {
                        searchTypeAllowed = true;
                    }
                    break;

                case RECORDING:
                    if(SessionDataManager.getInstance().hasRS()) {
                        searchTypeAllowed = true;
                    }
                    break;
            }

            if(searchTypeAllowed) {
                for (ItvRootObject rootObject : rootList) {
                    if (rootObject.getType() == type) {
                        if (rootObject.isSearchable()) {
                            list.add(rootObject);
                        }
                    }
                }
            }
        }
        return list;
    }

    public ItvList<ItvRootObject> getRootList() {
        return rootList;
    }

    public int getApiLevel() {
        return apiLevel;
    }

    /**
     * From SERVER_57, non-asset items post the XML body with content type application/xml to the
     * newer endpoint. Below SERVER_57, non-asset items are not bookmarked and the method returns.
     * Assets at any level post an empty body to the path that carries id and position. A final
     * status of 400 or above throws EdgeCommException, while encoding and IO failures are only
     * logged.
     */
    public void setBookmark(Playable playable) throws EdgeCommException {
        try {
            URL url = getBookmarkUrl(playable);
            Map<String, String> headers = new HashMap<>();
            // bookmarkContentInput (XML) body with content uri and position
            String requestBody = "";
            if(apiLevel >= SERVER_57 && playable.getType() != ItvObjectType.ASSET) {
                headers.put("Content-Type", "application/xml");
                requestBody = BOOKMARK_BODY.replace("##URI##",playable.getUri())
                        .replace("##POSITION##", String.valueOf(playable.getPosition()));

            } else if(playable.getType() != ItvObjectType.ASSET) {
                return;
            }
             // url came from getBookmarkUrl, which uses the same level and type test as above, so
             // the endpoint matches the body chosen here.
             Communicator.HttpResponse response = post(url, headers, requestBody);
            response.read();
            ItvLog.d(TAG, "bookmark response code " + response.code);

            // A 403 is retried only when doAutoLogin reports success. The status check below looks
            // at the latest response.
            if (response.code == HttpURLConnection.HTTP_FORBIDDEN) {
                ItvLog.i(TAG, "setBookmark " + response.code);
                if (doAutoLogin()) {
                    response = post(url, headers, requestBody);
                    response.read();
                }
            }
            if (response.code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                ItvLog.w(TAG, "bookmark response code " + response.code);
                throw new EdgeCommException(response.code);
            }
        } catch (UnsupportedEncodingException e) {
            ItvLog.w(TAG, e.toString());
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
        }
    }


    /**
     * Example: apiLevel SERVER_56, an asset or any other type, id 42 and position 300 gives
     * <service>/api/user/bookmark/42/300. From SERVER_57, non-asset items get the fixed
     * bookmarkcontent path, and the position travels in the body instead.
     */
    protected URL getBookmarkUrl(Playable playable) throws
            UnsupportedEncodingException, MalformedURLException {

        if(apiLevel >= SERVER_57 && playable.getType() != ItvObjectType.ASSET) {
            return  getURL(getServiceAddress() + BOOKMARK_57, null);
        } else {
            final String subPath =
                    BOOKMARK.replace("##CONTENT_ID##", String.valueOf(playable.getPlayableId()))
                    .replace("##POSITION##", String.valueOf(playable.getPosition()));
            return getURL(getServiceAddress() + subPath, null);
        }

    }

    /**
     * Children, details and trailer URLs are each object's own relative path appended to the
     * service address.
     */
    protected String getChildrenUrl(CommonInfo itvObject) {
        return getServiceAddress() + itvObject.getChildren();
    }

    protected String getDetailsUrl(CommonInfo itvObject) {
        return getServiceAddress() + itvObject.getUri();
    }

    protected String getTrailerUrl(VideoDetails itvObject) {
        return getServiceAddress() + itvObject.getTrailer();
    }

    /**
     * Adds the search text to the standard paging parameters. Page 2 gives page=2,
     * restricted=false, size=50 and searchText.
     */
    protected Map<String, Object> getSearchPostfix(String searchText, Integer page) {
        Map<String, Object> map = getPagingPostfix(page);
        map.put(PARAM_SEARCH, searchText);
        return map;
    }

    protected Map<String, Object> getPagingPostfix(Integer page) {
        Map<String, Object> params = new HashMap<>();
        params.put(PARAM_PAGE, page);
        params.put(PARAM_RESTRICTED, "false");
        params.put(PARAM_SIZE, REQUEST_PAGE_SIZE);
        return params;
    }

    /**
     * dateFrom is epgRequestTime, fixed at construction, so every EPG page of a channel starts
     * from the same instant.
     */
    protected Map<String, Object> getEpgPagingPostfix(Integer page) {
        Map<String, Object> map = getPagingPostfix(page);
        map.put(PARAM_DATE_FROM, String.valueOf(epgRequestTime));
        return map;

    }

    /**
     * Size is the window length in whole minutes, at least 1. From 0 to 7,200,000 ms the
     * difference is 120 minutes, so size=120, and a one-millisecond window still gets size=1.
     */
    protected Map<String, Object> getTimeFramePostfix(long from, long to) {

        long diff = to - from;
        diff /= 1000 * 60; //to minutes

        long capacity = Math.max(1, diff);
        return makeParams(PARAM_SIZE, capacity, PARAM_DATE_FROM, from, PARAM_DATE_TO, to);
    }

    /**
     * Requests up to 10000 children in one call, with no page parameter.
     */
    protected Map<String, Object> getAllPostfix() {
        Map<String, Object> params = new HashMap<>();
        params.put(PARAM_SIZE, "10000");
        params.put(PARAM_RESTRICTED, "false");
        return params;
    }

    /**
     * Fetches the given page directly and leaves the page counters untouched.
     */
    public JSONArray getPage(CommonInfo collection, int page) throws EdgeCommException, IOException {
        String baseUrl = getChildrenUrl(collection);
        URL url = getURL(baseUrl, getPagingPostfix(page));
        return parseList(url);
    }

    /**
     * Reads the counter for the base URL's hash, using 0 when no entry exists yet.
     */
    private int getCurrentPage(String baseUrl) {
        synchronized (mPageCounters) {
            return mPageCounters.get(baseUrl.hashCode(), 0);
        }
    }

    private void incrementPage(String baseUrl) {
        synchronized (mPageCounters) {
            mPageCounters.put(baseUrl.hashCode(), mPageCounters.get(baseUrl.hashCode(), 0) + 1);
        }
    }

    private void resetPage(String baseUrl) {
        synchronized (mPageCounters) {
            mPageCounters.delete(baseUrl.hashCode());
        }
    }

    /**
     * Requests the counter's page and advances the counter only after parseList returns. A thrown
     * EdgeCommException leaves the same page to be requested again. The first call asks for page 0
     * and the next for page 1.
     */
    public JSONArray getNextPage(CommonInfo collection) throws EdgeCommException, IOException {
        JSONArray ja;
        String baseUrl = getChildrenUrl(collection);
        URL url = getURL(baseUrl, getPagingPostfix(getCurrentPage(baseUrl)));
        ja = parseList(url);
        incrementPage(baseUrl);
        return ja;
    }

    /**
     * Static time stamp set by resetPagingForSearch. Live TV searches send it as dateFrom, and it
     * is 0 until the first reset.
     */
    private static long mLastSearchTimeStamp;

    /**
     * Begins a new search for the category: its search counter returns to page 0, and live TV
     * results are taken from this moment.
     */
    public void resetPagingForSearch(ItvRootObject category) {
        String baseUrl = getSearchAddress(category);
        mLastSearchTimeStamp = System.currentTimeMillis();
        resetPage(baseUrl);
    }

    public void resetPaging(CommonInfo collection) {
        String baseUrl = getChildrenUrl(collection);
        resetPage(baseUrl);
    }

    /**
     * Builds the search parameters from the category's page counter, then adds the live TV time
     * filters; other types get only text and paging. The counter advances after a successful
     * fetch, as in getNextPage.
     */
    public JSONArray getNextSearchPage(String searchText, ItvRootObject category) throws EdgeCommException, IOException {
        JSONArray ja = new JSONArray();
        String baseUrl = getSearchAddress(category);
        Map<String, Object> searchParams = getSearchPostfix(searchText, getCurrentPage(baseUrl));

        switch (category.getType()) {
            case LIVE_TV:
                //If Catchup is supported send the epg request from beginning
                //of the eternity. Otherwise only currently aired programs
                searchParams.put(PARAM_DATE_FROM, String.valueOf(mLastSearchTimeStamp));
                // With catch-up enabled, ctvDateFrom "0" is sent in addition to dateFrom.
                if(SessionDataManager.getInstance().hasCatchupTV()) {
                    searchParams.put(PARAM_CUTV_DATE_FROM, "0");
                }
                break;
        }
        URL url = getURL(baseUrl, searchParams);

        ja = parseList(url);
        incrementPage(baseUrl);
        return ja;
    }

    /**
     * The one-millisecond window from now becomes size 1 in getTimeFramePostfix, so the request
     * covers only the current instant.
     */
    public JSONArray getCurrentEpgSchedule(TvChannel tvChannel) throws EdgeCommException, IOException {
        long currentTime = System.currentTimeMillis();
        return getTimeFrame(currentTime, currentTime + 1, tvChannel);
    }

    /**
     * Uses the channel's children URL as its counter key, the same key getNextPage would use for
     * that channel, so resetPaging(channel) restarts EPG paging too.
     */
    public JSONArray getNextEpgPage(TvChannel collection) throws EdgeCommException, IOException {
        JSONArray ja;
        String baseUrl = getChildrenUrl(collection);
        Map<String, Object> epgParams = getEpgPagingPostfix(getCurrentPage(baseUrl));
        URL url = getURL(baseUrl, epgParams);
        ja = parseList(url, true);
        incrementPage(baseUrl);
        return ja;
    }

    /**
     * Collects each item's URI in list order and hands the array to the bulk request.
     */
    public JSONArray getAsBulk(List<? extends CommonInfo> list, ItvRootObject category) throws EdgeCommException, IOException {
        String uris[] = new String[list.size()];
        for (int i = 0; i < uris.length; i++) {
            uris[i] = list.get(i).getUri();
        }
        return getAsBulk(uris, category);
    }

    /**
     * Wraps the URIs as {"multibrowse":{"urilist":{"uri":[...]}}}; ["/a","/b"] gives
     * {"multibrowse":{"urilist":{"uri":["/a","/b"]}}}. parseBulkGet posts this to the category's
     * bulk endpoint.
     */
    public JSONArray getAsBulk(String uris[], ItvRootObject category) throws EdgeCommException, IOException {
        JSONObject jo = new JSONObject();

        JSONObject multibrowse = new JSONObject();

        JSONObject urilist = new JSONObject();

        try {
            JSONArray uriArray = new JSONArray(Arrays.asList(uris));
            urilist.put("uri", uriArray);
            multibrowse.put("urilist", urilist);
            jo.put("multibrowse", multibrowse);
        } catch (JSONException e) {
            ItvLog.w(TAG, e.toString());
        }

        return parseBulkGet(category, jo);
    }

    public JSONObject getDetails(CommonInfo item) throws EdgeCommException, IOException {
        return parseObject(getDetailsUrl(item));
    }

    /**
     * Loads the parent's children without paging parameters and converts the first child with
     * ItvJSONParser. It then returns that child's details. An empty list, or any JSON or
     * reflection error, gives an empty JSONObject.
     */
    public JSONObject getFirstPlayable(CommonInfo parent) throws EdgeCommException, IOException {
        JSONObject result = new JSONObject();
        try {
            URL url = getURL(getChildrenUrl(parent), null);
            JSONArray list = parseList(url);
            if (list.length() > 0) {
                ItvCommonObject common = ItvJSONParser.parse(ItvCommonObject.class, list.getJSONObject(0));
                result = getDetails(common);
            }
        } catch (JSONException e) {
            ItvLog.w(TAG, e.toString());
        } catch (NoSuchMethodException e) {
            ItvLog.w(TAG, e.toString());
        } catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        } catch (IllegalAccessException e) {
            ItvLog.w(TAG, e.toString());
        } catch (IllegalArgumentException e) {
            ItvLog.w(TAG, e.toString());
        } catch (InvocationTargetException e) {
            ItvLog.w(TAG, e.toString());
        }

        return result;
    }

    public JSONObject getTrailer(VideoDetails item) throws EdgeCommException, IOException {
        return parseObject(getTrailerUrl(item));
    }

    /**
     * Returns programs from startTime to epgRequestTime. Communication errors give an empty array
     * instead of being thrown.
     */
    public JSONArray getReverseEpg(TvChannel channel) {
        JSONArray reverseEpg = new JSONArray();
        try {
            reverseEpg = getTimeFrame(startTime, epgRequestTime, channel);
        } catch (EdgeCommException e) {
        } catch (IOException e) {
        }
        return reverseEpg;
    }

    /**
     * Requests the channel's children for the window with size, dateFrom and dateTo, and logs how
     * many items came back.
     */
    public JSONArray getTimeFrame(long from, long to, TvChannel channel) throws EdgeCommException, IOException {
        JSONArray ja = new JSONArray();
        String baseUrl = getChildrenUrl(channel);
        URL url = getURL(baseUrl, getTimeFramePostfix(from, to));
        ja = parseList(url);

        ItvLog.d(TAG, "reverse epg for " + channel.getCallSign() + " from " + from + " to " + to + " contains " + ja.length() + " items");

        return ja;

    }

    /**
     * Single request for all children with the large size from getAllPostfix.
     */
    public JSONArray getAll(CommonInfo parent) throws EdgeCommException, IOException {
        String baseUrl = getChildrenUrl(parent);
        URL url = getURL(baseUrl, getAllPostfix());
        return parseList(url);
    }

    /**
     * Posts the request JSON, retries once after a 403 when doAutoLogin succeeds, and throws on a
     * status of 400 or above. The reply's "contents" object holds "content" as either an array or
     * a single object. A single object is wrapped so callers always get an array;
     * {"contents":{"content":{...}}} becomes a one-element array. IO, encoding and JSON failures
     * are all rethrown as EdgeCommException.
     */
    private JSONArray parseBulkGet(ItvRootObject category, JSONObject sendJSON) throws EdgeCommException, IOException {
        JSONArray ja = null;

        URL url = getBulkGetAddress(category);
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        try {
            String postData = sendJSON.toString();
            Communicator.HttpResponse response = post(url, headers, postData);
            String body = response.read();

            if (response.code == HttpURLConnection.HTTP_FORBIDDEN) {
                ItvLog.i(TAG, "bulk " + response.code);
                if (doAutoLogin()) {
                    response = post(url, headers, postData);
                    body = response.read();
                }
            }
            if (response.code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                ItvLog.w(TAG, "bulk " + response.code);
                throw new EdgeCommException(response.code);
            }

            // getBytes uses the platform default charset, so the logged length counts bytes rather
            // than characters.
            ItvLog.i(TAG, "response length " + body.getBytes().length);

            JSONObject jo = new JSONObject(body);
            JSONObject jsonContent = jo.getJSONObject("contents");
            ja = jsonContent.optJSONArray("content");
            // optJSONArray returns null when "content" is an object, so that object is wrapped in
            // a new one-element array; if "content" is missing, getJSONObject throws
            // JSONException.
            if(null == ja) {
                ja = new JSONArray();
                JSONObject contents = jsonContent.getJSONObject("content");
                ja.put(contents);
            }

        } catch (UnsupportedEncodingException e) {
            throw new EdgeCommException(e);
        } catch (IOException e) {
            throw new EdgeCommException(e);
        } catch (JSONException e) {
            throw new EdgeCommException(e);
        }

        if (ja == null) {
            ja = new JSONArray();
        }

        return ja;
    }

    public JSONArray parseList(URL url) throws EdgeCommException {
        return parseList(url, false);
    }

    /**
     * Same envelope handling as parseBulkGet but with a GET request. A JSON problem is only logged
     * and yields an empty array, while IO failures become EdgeCommException.
     */
    private JSONArray parseList(URL url, boolean isEpg) throws EdgeCommException {
        JSONArray ja = null;

        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        try {
            Communicator.HttpResponse response = get(url, headers);
            String content = response.read();
            if (response.code == HttpURLConnection.HTTP_FORBIDDEN) {
                ItvLog.i(TAG, "parseList " + response.code);
                if (doAutoLogin()) {
                    response = get(url, headers);
                    content = response.read();
                }
            }
            // The 400-or-above check runs after the optional retry, so it judges whichever
            // response came last.
            if (response.code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                ItvLog.w(TAG, "parseList " + response.code);
                throw new EdgeCommException(response.code);
            }

            JSONObject jo = new JSONObject(content);
            JSONObject jsonContent = jo.getJSONObject("contents");
            ja = jsonContent.optJSONArray("content");
            if(null == ja) {
                ja = new JSONArray();
                JSONObject contents = jsonContent.getJSONObject("content");
                ja.put(contents);
            }
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
            throw new EdgeCommException(e);
        } catch (JSONException e) {
            ItvLog.w(TAG, e.toString());
        }

        if (ja == null) {
            ja = new JSONArray();
        }

        return ja;

    }

    /**
     * A null or empty URI is reported as a 404 EdgeCommException before any request is made.
     */
    public JSONObject parseUri(String uri) throws EdgeCommException, IOException {
        if (uri == null || uri.isEmpty())
            throw new EdgeCommException(HttpURLConnection.HTTP_NOT_FOUND);

        String url = getServiceAddress() + uri;
        return parseObject(url);
    }

    /**
     * Returns the reply's "content" object. A status of 400 or above throws an error carrying the
     * code and the raw body, and unparsable JSON is logged and gives an empty JSONObject.
     */
    private JSONObject parseObject(String address) throws EdgeCommException, IOException {
        JSONObject result = new JSONObject();
        URL url = getURL(address, null);

        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        try {
            Communicator.HttpResponse response = get(url, headers);
            String content = response.read();
            if (response.code == HttpURLConnection.HTTP_FORBIDDEN) {
                ItvLog.i(TAG, "parseObject " + response.code);
                if (doAutoLogin()) {
                    response = get(url, headers);
                    content = response.read();
                }
            }
            if (response.code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                ItvLog.w(TAG, "parseList " + response.code);
                throw new EdgeCommException(new EdgeCommError(response.code, content));
            }

            JSONObject jo = new JSONObject(content);
            result = jo.getJSONObject("content");
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
            throw new EdgeCommException(e);
        } catch (JSONException e) {
            ItvLog.w(TAG, e.toString());
        }

        return result;
    }

    /**
     * Passes stack sizes of 0, so on SERVER_60 the image keeps its own format.
     */
    @Deprecated
    public String getThumbnail(CommonInfo obj, ImageUsage usage, int width, int height) {
        return getThumbnail(obj,usage,width,height,0,0);

    }

    /**
     * From SERVER_60, an object with an image for the usage gets a path built from the image's
     * prefix, four sizes, suffix and format. A 200x100 image with no stack and format jpg gives
     * prefix/200/100/0/0/suffix.jpg. Otherwise the service address, thumbnail path and
     * width/height query are used.
     */
    public String getThumbnail(CommonInfo obj, ImageUsage usage, int width, int height, int stackWidth, int stackHeight) {
        int updatedWidth = width;
        int updatedHeight = height;

        if(apiLevel >= SERVER_60) {
            ItvCommonObject.Image image = obj.getImage(usage);
            if(image != null) {
                String format = image.format;
                // Any positive stack width or height switches the format to png.
                if (stackWidth > 0 || stackHeight > 0) {
                    format = "png";
                }
                return image.prefix + "/" + width + "/" + height + "/" + stackWidth + "/" + stackHeight + "/" + image.suffix + "." + format;
            }
        } else {
            // Below SERVER_60, channel logos are first fitted to the 1.75 ratio by fixAspect; at
            // SERVER_60 without an image the sizes pass through unchanged.
            if (obj.getType() == ItvObjectType.TV_CHANNEL) {
                Point size = fixAspect(width, height, 1.75);
                updatedWidth = size.x;
                updatedHeight = size.y;
            }
        }

        return getServiceAddress() + obj.getThumbnail() + THUMBNAIL_WIDTH + updatedWidth + THUMBNAIL_HEIGHT + updatedHeight;
    }

    /**
     * Keeps one side and shrinks the other to the ratio. 350x100 has aspect 3.5, not below 1.75,
     * so width becomes 175, giving 175x100. 100x100 has aspect 1.0, so height becomes
     * (int)(100/1.75) = 57, giving 100x57.
     */
    private Point fixAspect(int width, int height, double realAspect) {
        double aspect = (float) width / (float) height;

        if (aspect < realAspect) {
            height = (int) (width / realAspect);
        } else {
            width = (int) (height * realAspect);
        }
        return new Point(width, height);
    }

    @Deprecated
    public String getThumbnailHash(CommonInfo obj, ImageUsage usage, int width, int height) {
        return getThumbnailHash(obj, usage, width, height,0,0);
    }

    /**
     * Builds a string from the same inputs as getThumbnail: from SERVER_60 it is the image's
     * source plus the four sizes. Otherwise it is the relative thumbnail path with the
     * width/height query. It leaves out the service address and the channel aspect adjustment.
     */
    public String getThumbnailHash(CommonInfo obj, ImageUsage usage, int width, int height, int stackWidth, int stackHeight) {
        if(apiLevel >= SERVER_60) {
            ItvCommonObject.Image image = obj.getImage(usage);
            if(image != null) {
                StringBuilder builder = new StringBuilder(image.source);
                builder.append("/").append(width).append("/").append(height).append("/").append(stackWidth).append("/").append(stackHeight);
                return builder.toString();
            }
        }
        return obj.getThumbnail() + THUMBNAIL_WIDTH + width + THUMBNAIL_HEIGHT + height;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Sends the ASQ purchase query and returns false only for a final status of 400 or above. IO
     * and communication exceptions are logged, and the result stays true.
     */
    private boolean purchaseASQ(ItvObjectType itemType, int itemId, boolean shareFlag, double price) {
        boolean purchaseResult = true;
        try {
            URL mQueryURL = getASQPurchaseAddress(itemType, itemId, shareFlag, price);

            Communicator.HttpResponse response = get(mQueryURL, null);
            String content = response.read();
            if (response.code == HttpURLConnection.HTTP_FORBIDDEN) {
                ItvLog.i(TAG, "purchaseASQ " + response.code);
                if (doAutoLogin()) {
                    response = get(mQueryURL, null);
                    content = response.read();
                }
            }
            // The status check looks at the response after the optional 403 retry.
            if (response.code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                ItvLog.e(TAG, "ASQ Purchase Error: " + response.code);
                purchaseResult = false;
            } else if (content.contains("status=success")) {
                //everything is fine
            }

        } catch (IOException e) {
            ItvLog.e(TAG, e.toString());
        } catch (EdgeCommException e) {
            ItvLog.e(TAG, e.toString());
        }
        return purchaseResult;
    }

    /**
     * For an empty server version, the ASQ purchase runs first and its result is only logged. The
     * purchase JSON is then posted. A 418 returns "{}" and any status below 300 returns the body.
     * A 409 throws an error parsed from the body, and any other status of 300 or above throws with
     * the code. An IOException is wrapped in EdgeCommException.
     */
    public String purchase(JSONObject purchase, ItvObjectType itemType, int itemId, boolean shareFlag, double price) throws EdgeCommException, IOException {
        String result;

        // getServerVersion must not return null here, since equals is called on it.
        if(SessionDataManager.getInstance().getServerVersion().equals("")) {
            boolean purchaseSuccess = purchaseASQ(itemType, itemId, shareFlag, price);
            ItvLog.d(TAG, "ASQ purchase successful " + purchaseSuccess);
        }

        URL url = getPurchaseAddress();
        Communicator.HttpResponse response;
        String jsonResponse;
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        try {
            ItvLog.d(TAG, purchase.toString());
            String requestBody = purchase.toString();
            response = post(url, headers, requestBody);
            int code = response.code;
            jsonResponse = response.read();

            // The body has already been read above; for 418 it is replaced by an empty JSON object
            // string.
            if (code == 418) {
                jsonResponse = "{}";
            } else if (code < HttpURLConnection.HTTP_MULT_CHOICE) {
            } else {
                if(code == 409) {
                    EdgeCommError error = makeError(code, jsonResponse);
                    ItvLog.w(TAG, error.toString());
                    throw new EdgeCommException(error);
                }
                ItvLog.w(TAG, response.code + "");
                throw new EdgeCommException(response.code);
            }
            result = jsonResponse;
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
            throw new EdgeCommException(e);
        }

        return result;
    }

    /**
     * Removes queued message 0, which ends the chain. A request already running on its own thread
     * still finishes and can queue a new message if it succeeds.
     */
    public void stopKeepAlive() {
        keepAlive.removeMessages(0);
    }

    /**
     * Runs the keep-alive GET on a new thread, so the request never runs on the handler's looper
     * thread. A status below 400 queues the next message after KEEP_ALIVE_PERIOD. A status of 400
     * or above, or an IOException, queues nothing, so keep-alive stops until the next follow
     * restarts it.
     */
    private void sendKeepAlive() {
        Thread t = new Thread() {
            public void run() {
                try {
                    URL url = getKeepAliveAddress();
                    Communicator.HttpResponse response;
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Accept", "application/json");
                    response = get(url, headers);
                    response.read();

                    // A 403 is retried only when doAutoLogin reports success. An EdgeCommException
                    // from that attempt is logged, and the check below still runs.
                    if (response.code == HttpURLConnection.HTTP_FORBIDDEN) {
                        try {
                            if (doAutoLogin()) {
                                response = get(url, headers);
                                response.read();
                            }
                        } catch (EdgeCommException e) {
                            ItvLog.e(TAG, e.toString());
                        }
                    }

                    // Only a status below 400 schedules the next message.
                    if (response.code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    } else {
                        keepAlive.sendEmptyMessageDelayed(0, KEEP_ALIVE_PERIOD);
                    }
                } catch (IOException e) {
                    ItvLog.w(TAG, e.toString());
                }
            }
        };
        t.start();
    }

}
