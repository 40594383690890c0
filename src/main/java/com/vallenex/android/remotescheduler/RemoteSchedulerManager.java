/*
 * Wraps the remote recording scheduler's HTTP service behind one process-wide instance: a login,
 * then calls to list DVRs, channels, record tasks and recorded assets, to create, remove and
 * enable schedules, to delete assets, to store bookmarks and to search recordings a page at a
 * time. instantiate builds the login body from the back-office data and logs in; that sets
 * mInstance, and getInstance then hands the same object to callers until release clears it. Every
 * service URL is built by appending a path constant to the endpoint saved at login. Most calls
 * that get status 413 log in again with the saved credentials and retry once. Parsed results come
 * back as JSONArray values normalized by parseToJSONArray.
 */
package com.vallenex.android.remotescheduler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.throwables.RemoteSchedulerException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class keeps one shared instance in a static field, and its service methods use the login
 * state and the search paging state held in its instance fields.
 */
@SuppressLint("SimpleDateFormat")
public class RemoteSchedulerManager implements Singleton {
	
	/**
	 * Checked throwable that carries the HTTP status of a failed login; the public service methods
	 * wrap it in RemoteSchedulerException and pass getCode() on as the status.
	 */
	public static class RemoteSchedulerCommException extends Throwable {
		private static final long serialVersionUID = 1L;
		private int mCode;
		public RemoteSchedulerCommException(final int httpCode) { mCode = httpCode; }
		public int getCode() { return mCode; }
	}
	
	/**
	 * Marker object passed to RemoteSchedulerException when the server reports a scheduling
	 * conflict; createSchedule pairs it with status 1000.
	 */
	public static class Conflict {
		public String toString() { return "conflict"; }
	}
	
	
	private static final String TAG = RemoteSchedulerManager.class.getSimpleName();
	
	/**
	 * Holds the instance only after a successful login; instantiate resets it to null on every
	 * failure path, so a non-null value means the last login succeeded.
	 */
	private static RemoteSchedulerManager mInstance;
	
	public static boolean isInstantiated() {
		return mInstance != null;
	}
	
	/**
	 * Drops the shared instance, so later getInstance calls throw until instantiate succeeds
	 * again.
	 */
	public static void release() {
		mInstance = null;
	}
	
	/**
	 * Fails instead of creating an instance, because an instance needs the login data that only
	 * instantiate receives.
	 */
	public static RemoteSchedulerManager getInstance() throws InstantiationException {
	    if(mInstance == null) {
            throw new InstantiationException(RemoteSchedulerManager.class.getSimpleName() + " is not instantiated");
	    }
	
		return mInstance;
	}
	
	/**
	 * Returns false, leaving no instance, when the data is null, a required field is missing, or
	 * the endpoint or user name is empty; throws the login's status error after clearing the
	 * instance.
	 */
	public static boolean instantiate(final Context context, final int certificateRes, final JSONObject remoteSchedulerData, final String accountId) throws RemoteSchedulerCommException {		
		if (remoteSchedulerData == null) {
			return false;
		}
		
		// The instance is assigned before parsing so the login JSON can be stored on it; each
		// failure below sets the field back to null.
		mInstance = new RemoteSchedulerManager(context, certificateRes);
		
		String user = null;
		String password = null;
        String address = null;
		
		try {
			user = remoteSchedulerData.getString("userName");
			password = remoteSchedulerData.getString("password");
			address = remoteSchedulerData.getString("endPoint");
			
			// optString with a null fallback yields null only when the key is absent, and that
			// choice selects which credential form the login body uses.
			String boAccountId = remoteSchedulerData.optString("accountId", null);
			
	        // getString has already thrown for absent keys, so this catches fields that are
	        // present but empty, such as an endPoint of "".
	        if("".equals(address) || "".equals(user)) {
	            mInstance = null;
	            return false;
	        }
	        
	        mInstance.mLoginJSON = new JSONObject();
	        
	        final JSONObject userJSON = new JSONObject();
	        // Without a back-office account id the body sends user name, password and the caller's
	        // account id; with one it sends that id and the password as accountPassword.
	        if (boAccountId == null) {
	        	userJSON.put("username", user);
		        userJSON.put("password", password);
		        userJSON.put("accountId", accountId);
	        }
	        else {
	        	userJSON.put("accountId", boAccountId);
		        userJSON.put("accountPassword", password);
	        }
	        
	        mInstance.mLoginJSON.put("user", userJSON);
	        
	        ItvLog.d(TAG, "login: " + user);
		} catch (JSONException e) {
			// getString throws JSONException for any of the three required keys that is missing,
			// and put throws it for invalid values, so either case ends here with no instance.
			mInstance = null;
			return false;
		}
		
        try {
            // login stores the address and credentials for later re-logins and sends mLoginJSON,
            // which must be set before this call.
            final boolean loginRes = mInstance.login(address, user, password, accountId);
            
            if(!loginRes) {
                mInstance = null;
            }
            
            return loginRes;
        } catch(final RemoteSchedulerCommException e) {
            ItvLog.w(TAG, "RS login failed with " + e.toString());
            
            mInstance = null;
            
            throw e;
        }
	}
	
	/**
	 * Returns the runtime class, which serves as this singleton's key.
	 */
	@Override
	public Class<? extends Singleton> hashClass() {
		return this.getClass();
	}
	
	/**
	 * Nothing to release: the instance holds no resources beyond its fields.
	 */
	@Override
	public void cleanup() {
		
	}
	
	/**
	 * Returns a list with zero or one element: the root of the recordings data manager, added only
	 * when it reports itself searchable.
	 */
	public ItvList<ItvRootObject> getRootSearchables() throws InstantiationException {
	    final ItvList<ItvRootObject> searchables = new ItvList<ItvRootObject>();
	    
	    final ItvRootObject root = ItvFusionApp.getInstance(RecordingsDataManager.class).getRoot();
	    
	    if(root.isSearchable()) {
	        searchables.add(root);
	    }
	    
	    return searchables;
	}
	
	/**
	 * Shared HTTP client taken from the communicator builder in the constructor; every request in
	 * this class goes through it.
	 */
	private RemoteSchedulerCommunicator mCommunicator;
	
	public RSUser getRSUser() {
		return mRSUser;
	}
	
	/**
	 * User parsed from the body of the last successful login; replaced on each later successful
	 * login.
	 */
	private RSUser mRSUser;
	
	/**
	 * Endpoint and credentials saved by login so that reLogin and setBookmark can repeat the same
	 * login.
	 */
	private String mAddress;
	private String mUser;
	private String mPassword;
	private String mAccountId;
	
	/**
	 * Login request body built once in instantiate; login sends it unchanged on every attempt,
	 * whatever arguments it receives.
	 */
	private JSONObject mLoginJSON;
	
	/**
	 * Service paths relative to the endpoint; the "&deviceId=" suffixes are appended after paths
	 * that already start a query string with '?'.
	 */
	protected static final String SEARCH_PARAM = "?searchString=";
	protected static final String LOGIN_SERVICE = "UserManager/Login";
	protected static final String LIST_ASSETS_FOR_DEVICE = "&deviceId=";
	protected static final String LIST_ASSETS_SERVICE = "ContentManager/BrowseRecordedAssets?requestedCount=1000&startingIndex=0";
	/**
	 * The two placeholders are replaced with URL-encoded ids in getDeleteAssetAddress.
	 */
	protected static final String DELETE_ASSET = "ContentManager/DeleteRecordedAsset?objectId=##OBJECT_ID##&deviceId=##DEVICE_ID##";
	protected static final String SEARCH = "ContentManager/SearchRecordedAssets";
    protected static final String LIST_DVR_SERVICE = "UserManager/ListDVR";
    protected static final String LIST_TASKS_FOR_DEVICE = "&deviceId=";
    protected static final String LIST_TASKS_SERVICE = "ScheduleManager/BrowseRecordTasks?requestedCount=1000&startingIndex=0";
    protected static final String REMOVE_SCHEDULE_SERVICE = "ScheduleManager/DeleteRecordTask";
    protected static final String REMOVE_SERIES_SERVICE = "ScheduleManager/DeleteRecordSchedule";
    protected static final String LIST_CHANNELS_SERVICE = "UserManager/ListChannels";
    protected static final String CREATE_SCHEDULE_SERVICE = "ScheduleManager/CreateRecordSchedule";
    protected static final String ENABLE_SCHEDULE_SERVICE = "ScheduleManager/EnableRecordTask";
    /**
     * objectClass and additionalStatusInfo pairs that mark a created schedule as a single program
     * or a whole series.
     */
    private static final String SINGLE_SCHEDULE_CLASS = "OBJECT_RECORDSCHEDULE_QUERY_CONTENTNAME";
    private static final String SINGLE_SCHEDULE_INFO = "SINGLE_PROGRAM";
    private static final String SERIES_SCHEDULE_CLASS = "OBJECT_RECORDSCHEDULE_QUERY_CONTENTID";
    private static final String SERIES_SCHEDULE_INFO = "SERIES_PROGRAM";
    protected static final String API_ADDRESS = "";
	
    protected static final String BOOKMARK = "ContentManager/UpdateRecordedAsset";
    
	/**
	 * Initializes the communicator builder with the application context and certificate resource
	 * before fetching the communicator it provides.
	 */
	protected RemoteSchedulerManager(final Context context, final int certificateRes) {
        RemoteSchedulerCommunicator.Builder.initialize(context.getApplicationContext(), certificateRes);
        mCommunicator = RemoteSchedulerCommunicator.Builder.getInstance();
	}
	
    /**
     * No separator is inserted, so the saved endpoint is joined directly to each service path.
     */
    private String getServiceAddress() {
        return API_ADDRESS + mAddress;
    }
    
	private String getLoginAddress() {
		return getServiceAddress() + LOGIN_SERVICE;
	}
	
	private String getListDVRAddress() {
	    return getServiceAddress() + LIST_DVR_SERVICE;
	}
	
	private String getListTasksAddress() {
	    return getServiceAddress() + LIST_TASKS_SERVICE;
	}
	
    /**
     * The device id is URL-encoded so characters such as '&' or spaces cannot break the query
     * string.
     */
    private String getListTasksAddress(final String deviceId) {
        return getListTasksAddress() + LIST_TASKS_FOR_DEVICE + Uri.encode(deviceId);
    }
	
    private String getListAssetsAddress() {
        return getServiceAddress() + LIST_ASSETS_SERVICE;
    }
    
    private String getListAssetsAddress(final String deviceId) {
        return getListAssetsAddress() + LIST_ASSETS_FOR_DEVICE + Uri.encode(deviceId);
    }
    
    private String getListChannelsAddress() {
        return getServiceAddress() + LIST_CHANNELS_SERVICE;
    }
    
    private String getCreateScheduleAddress() {
        return getServiceAddress() + CREATE_SCHEDULE_SERVICE;
    }
    
    private String getRemoveScheduleAddress() {
        return getServiceAddress() + REMOVE_SCHEDULE_SERVICE;
    }
    
  private String getRemoveSeriesAddress() {
      return getServiceAddress() + REMOVE_SERIES_SERVICE;
  }
  
  private String getEnableScheduleAddress() {
      return getServiceAddress() + ENABLE_SCHEDULE_SERVICE;
  }
    
    /**
     * For example, an id "a b" and device "d1" give DeleteRecordedAsset?objectId=a%20b&deviceId=d1
     * after the endpoint.
     */
    private String getDeleteAssetAddress(final String deviceId, final String id) {
        return getServiceAddress() + DELETE_ASSET.replace("##OBJECT_ID##", Uri.encode(id)).replace("##DEVICE_ID##", Uri.encode(deviceId));
    }
    
    /**
     * Repeats the last login with the saved values; returns false without a request when no login
     * has stored them.
     */
    private boolean reLogin() throws RemoteSchedulerCommException {
        if(mAddress != null && mUser != null && mPassword != null) {
            return login(mAddress, mUser, mPassword, mAccountId);
        }
        else {
            return false;
        }
    }
    
    /**
     * Returns true only on HTTP 200 with a parsed user, false on network, URL, encoding, JSON or
     * argument errors, and throws for any other status.
     */
    private boolean login(String address, String user, String password,
			String accountId) throws RemoteSchedulerCommException {
		// The values are saved before the request, so a later reLogin repeats this attempt even if
		// it fails.
		mAddress = address;
		mUser = user;
		mPassword = password; 
		mAccountId = accountId;
		
	    try {
	        /* Send a login request */
	        final URL loginURL = new URL(getLoginAddress());
	        
	        String body;
	        
	        final Map<String, String> headers = new HashMap<String, String>();
	        
	        headers.put("Content-Type", "application/json;charset=UTF-8");
	        headers.put("Accept", "application/json;charset=UTF-8");
	        
	    	// The body always comes from mLoginJSON; the user, password and account arguments are
	    	// only saved for retries.
	    	final String loginJson = mLoginJSON.toString();
	    	
	    	ItvLog.d(TAG, "sending login request");
	    	
	        final Communicator.HttpResponse result = mCommunicator.post(loginURL, headers, loginJson);
	        
	        ItvLog.d(TAG, "login code " + result.code);
	        
	        // The body is read before the status is checked, so it is consumed on success and on
	        // failure alike.
	        body = result.read();
	        
	        // Only 200 counts as a successful login; for any other status the code goes to the
	        // caller inside RemoteSchedulerCommException.
	        if(result.code == HttpURLConnection.HTTP_OK) {
	            mRSUser = RecFactory.createRSUser(body);
	        } else {
	            ItvLog.d(TAG, result.toString());
	            
	            throw new RemoteSchedulerCommException(result.code);
	        }
	    } catch (final UnsupportedEncodingException e) {
	        // A malformed endpoint raises MalformedURLException, an IOException, and so also
	        // returns false.
	        ItvLog.w(TAG, e.toString());
	        
	        return false;
	    } catch (final IOException e) {
	        ItvLog.w(TAG, e.toString());
	        
	        return false;
	    } catch(final JSONException e) {
            ItvLog.w(TAG, e.toString());
            
	        return false;
        } catch (final IllegalArgumentException e) {
            ItvLog.w(TAG, e.toString());
	        return false;
        }
	    
	    return true;
	}
	
	/**
	 * Returns the array under stBs.stb, or null when the request fails or the response lacks that
	 * path; this call does not re-login on 413.
	 */
	public JSONArray listDVRs() {
		try {
			
			final URL listDVRURL = new URL(getListDVRAddress());
			
			String body;
			
			final Map<String, String> headers = new HashMap<String, String>();
			
			headers.put("Accept", "application/json;charset=UTF-8");
			
			/*
			 *  Get the JSON node with the list of DVRs from response;
			 *  the node may have content for navigating deeper or
			 *  the actual DVRs array
			 */
			
			final Communicator.HttpResponse result = mCommunicator.get(listDVRURL, headers);
			
			body = result.read();
			
			ItvLog.d(TAG, "DVR: " + body);
			
			final JSONObject item = new JSONObject(body);
			
			// parseToJSONArray wraps a single stb object into a one-element array, so callers
			// always get an array.
			return parseToJSONArray(item, "stBs", "stb");
		} catch (IOException e) {
		    ItvLog.w(TAG, e.toString());
		} catch (JSONException e) {
		    ItvLog.w(TAG, e.toString());
		}
		
		return null;
	}
	
	/**
	 * Lists record tasks for all devices; returns null when the request fails or the body has no
	 * recordTasks object.
	 */
	public JSONArray listTasks() {
		ItvLog.d(TAG, "Listing tasks for WHDVR");

		/* Read the response */
		String body;

		try {
			/* Send a GET request */
			final URL listTasksURL = new URL(getListTasksAddress());

			final Map<String, String> headers = new HashMap<String, String>();

			headers.put("Accept", "application/json;charset=UTF-8");

			final Communicator.HttpResponse result = mCommunicator.get(listTasksURL, headers);

			body = result.read();
			
			// On 413 the request is repeated once after a successful re-login, and the second body
			// replaces the first; a failed re-login keeps the first body, which is then parsed.
			if(result.code == 413 && reLogin()) {
			    body = mCommunicator.get(listTasksURL, headers).read();
			}
			
			ItvLog.d(TAG, "Tasks for WHDVR: " + body);

			/* Parse the JSON response into Items */
			final JSONObject bodyJSON = new JSONObject(body);
			
			// optJSONObject returns null when recordTasks is missing, so an absent list gives null
			// rather than an exception.
			final JSONObject listTasks = bodyJSON.optJSONObject("recordTasks");
			
			if(listTasks != null) {
			    return parseToJSONArray(listTasks, "recordTask");
			}
		} catch (final IOException e) {
			ItvLog.w(TAG, e.toString());
		} catch (JSONException e) {
			ItvLog.w(TAG, e.toString());
		} catch (RemoteSchedulerCommException e) {
		    ItvLog.w(TAG, e.toString());
        }

		return null;
	}
	
    /**
     * Same flow as listTasks, but the URL adds the encoded device id to filter tasks to one
     * device.
     */
    public JSONArray listTasks(final String deviceId) {
        ItvLog.d(TAG, "Listing tasks for " + deviceId);

        /* Read the response */
        String body;

        try {
            /* Send a GET request */
            final URL listTasksURL = new URL(getListTasksAddress(deviceId));

            final Map<String, String> headers = new HashMap<String, String>();

            headers.put("Accept", "application/json;charset=UTF-8");

            final Communicator.HttpResponse result = mCommunicator.get(listTasksURL, headers);

            body = result.read();
            
            if(result.code == 413 && reLogin()) {
                body = mCommunicator.get(listTasksURL, headers).read();
            }
            
            ItvLog.d(TAG, "Tasks for " + deviceId + ": " + body);

            /* Parse the JSON response into Items */
            final JSONObject bodyJSON = new JSONObject(body);
            
            final JSONObject listTasks = bodyJSON.optJSONObject("recordTasks");
            
            if(listTasks != null) {
                return parseToJSONArray(listTasks, "recordTask");
            }
            
        } catch (final IOException e) {
            ItvLog.w(TAG, e.toString());
        } catch (JSONException e) {
            ItvLog.w(TAG, e.toString());
        } catch (RemoteSchedulerCommException e) {
            ItvLog.w(TAG, e.toString());
        }

        return null;
    }
	
	
	/**
	 * Lists recorded assets for all devices, up to the 1000 requested in the path; returns null
	 * when the request fails or the body has no recordings object.
	 */
	public JSONArray listAssets() {
        ItvLog.d(TAG, "Listing assets for WHDVR");

        /* Read the response */
        String body;

        try {
            /* Send a GET request */
            final URL listAssetsURL = new URL(getListAssetsAddress());

            final Map<String, String> headers = new HashMap<String, String>();

            headers.put("Accept", "application/json;charset=UTF-8");

            final Communicator.HttpResponse result = mCommunicator.get(listAssetsURL, headers);

            body = result.read();
            
            if(result.code == 413 && reLogin()) {
                body = mCommunicator.get(listAssetsURL, headers).read();
            }
            
            ItvLog.d(TAG, "Assets for WHDVR: " + body);

            /* Parse the JSON response into Items */
            final JSONObject bodyJSON = new JSONObject(body);
            
            // A missing recordings object returns null, while a recordings object without a
            // recording key throws JSONException in parseToJSONArray, which is logged and also
            // gives null.
            final JSONObject recordings = bodyJSON.optJSONObject("recordings");
            
            if(recordings != null) {
                return parseToJSONArray(recordings, "recording");
            }
        } catch (final IOException e) {
            ItvLog.w(TAG, e.toString());
        } catch (JSONException e) {
            ItvLog.w(TAG, e.toString());
        } catch (RemoteSchedulerCommException e) {
            ItvLog.w(TAG, e.toString());
        }

        return null;
	}
	
	/**
	 * Same flow as listAssets, filtered to one device by the encoded id in the query string.
	 */
	public JSONArray listAssets(final String deviceId) {
        ItvLog.d(TAG, "Listing assets for " + deviceId);

        /* Read the response */
        String body;

        try {
            /* Send a GET request */
            final URL listAssetsURL = new URL(getListAssetsAddress(deviceId));

            final Map<String, String> headers = new HashMap<String, String>();

            headers.put("Accept", "application/json;charset=UTF-8");

            final Communicator.HttpResponse result = mCommunicator.get(listAssetsURL, headers);

            body = result.read();
            
            if(result.code == 413 && reLogin()) {
                body = mCommunicator.get(listAssetsURL, headers).read();
            }
            
            ItvLog.d(TAG, "Assets for " + deviceId + ": " + body);

            /* Parse the JSON response into Items */
            final JSONObject bodyJSON = new JSONObject(body);
            
            final JSONObject recordings = bodyJSON.optJSONObject("recordings");
            
            if(recordings != null) {
                return parseToJSONArray(recordings, "recording");   
            }
        } catch (final IOException e) {
            ItvLog.w(TAG, e.toString());
        } catch (JSONException e) {
            ItvLog.w(TAG, e.toString());
        } catch (RemoteSchedulerCommException e) {
            ItvLog.w(TAG, e.toString());
        }

        return null;
    }
	
	/**
	 * Returns the array under channels.channel, or null on failure; like listDVRs it has no 413
	 * re-login.
	 */
	public JSONArray listChannels() {
		try {
			
			final URL listChannelsURL = new URL(getListChannelsAddress());
			
			final Map<String, String> headers = new HashMap<String, String>();
			
			headers.put("Accept", "application/json;charset=UTF-8");
			
			/*
			 *  Get the JSON node with the list of channels from response;
			 *  the node may have content for navigating deeper or
			 *  the actual channels array
			 */
			
			final Communicator.HttpResponse result = mCommunicator.get(listChannelsURL, headers);
			
			final String body = result.read();
			
			ItvLog.d(TAG, "Channels: " + body);
			
			final JSONObject item = new JSONObject(body);
			
			return parseToJSONArray(item, "channels", "channel");
		} catch (IOException e) {
		    ItvLog.w(TAG, e.toString());
		} catch (JSONException e) {
		    ItvLog.w(TAG, e.toString());
		}
		
		return null;
	}
	
	/**
	 * Returns true when the schedule is accepted with no conflicts, false when a JSON or encoding
	 * error is only logged, and throws RemoteSchedulerException for HTTP failures, network errors
	 * and conflicts.
	 */
	public boolean createSchedule(final String deviceId, final int channelId, final String channelType, final String scheduleName, final String scheduleStartDate, final long scheduleDuration, final String seriesId) throws RemoteSchedulerException {
		
		try {
			// The request body is built first, so a JSON error there ends in the catch below with
			// no request sent.
			final JSONObject recordSchedule = getCreateScheduleJSON(deviceId, channelId, channelType, seriesId, scheduleName, scheduleStartDate, scheduleDuration);
			
			final URL createScheduleURL = new URL(getCreateScheduleAddress());
			
			String body;
			
			final Map<String, String> headers = new HashMap<String, String>();
			
			headers.put("Content-Type", "application/json;charset=UTF-8");
			headers.put("Accept", "application/json;charset=UTF-8");
			
			final String requestJson = recordSchedule.toString();
			
			body = requestJson;
			ItvLog.d(TAG, "sending rec schedule to " + deviceId + " containing " + recordSchedule.toString());
			
			Communicator.HttpResponse result = mCommunicator.post(createScheduleURL, headers, requestJson);
			
			body = result.read();
			
			// On 413 the request is retried once after a new login. If reLogin returns false, the
			// exception carries REMOVE_SCHEDULE even though this is the create call.
			if(result.code == 413) {
			    if(reLogin()) {
			        result = mCommunicator.post(createScheduleURL, headers, requestJson);
                    
                    body = result.read();
                } else {
                    throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, 413);
                }
			}
			
			// Only status 200 passes; for example a 500 on the first try, or on the retry after
			// 413, throws with code 500.
			if(result.code != HttpURLConnection.HTTP_OK) {
			    throw new RemoteSchedulerException(RemoteSchedulerException.Service.CREATE_SCHEDULE, result.code);
			}
			
			ItvLog.d(TAG, "Scheduled task for " + deviceId + ": " + body);
			
			// The reply lists the created record tasks under recordTasks.recordTask, wrapped into
			// an array when only one task comes back.
			final JSONArray jSchTasks = parseToJSONArray(new JSONObject(body), "recordTasks", "recordTask");
			
			final int schCount = jSchTasks.length();
			
			// Any single task carrying a conflicts key fails the whole call with code 1000, even
			// when other tasks were created without conflict.
			for(int i=0; i<schCount; i++) {
			    if(jSchTasks.getJSONObject(i).has("conflicts")) {
			        throw new RemoteSchedulerException(RemoteSchedulerException.Service.CREATE_SCHEDULE, 1000, new Conflict());
			    }
			}
			
			return true;
		} catch (JSONException e) {
		    // JSON and encoding failures are only logged and fall through to return false instead
		    // of throwing.
		    ItvLog.w(TAG, e.toString());
		} catch (UnsupportedEncodingException e) {
		    ItvLog.w(TAG, e.toString());
		} catch (IOException e) {
		    ItvLog.w(TAG, e.toString());
		    // Network failures have no HTTP status, so they are reported with code 0 and the
		    // IOException as cause.
		    throw new RemoteSchedulerException(RemoteSchedulerException.Service.CREATE_SCHEDULE, 0, e);
		} catch (RemoteSchedulerCommException e) {
		    ItvLog.w(TAG, e.toString());
		    // Keeps the HTTP status from the inner exception, so callers see the same status code
		    // as for a direct failure.
		    throw new RemoteSchedulerException(RemoteSchedulerException.Service.CREATE_SCHEDULE, e.getCode(), e);
		}
		
		return false;
	}
	
	/**
	 * Builds the recordSchedule request body; seriesId must be non-null because it is compared
	 * with equals.
	 */
	private JSONObject getCreateScheduleJSON(final String deviceId, final int channelId, final String channelType, final String seriesId, final String scheduleName, final String scheduleStartDate, final long scheduleDuration) throws JSONException {
		final JSONObject recordSchedule 	= new JSONObject();
		
		// A null device id leaves the key out of the body.
		if (deviceId != null) {
		    recordSchedule.put("deviceId", deviceId);
		}
		final JSONObject matchingChannels 	= new JSONObject();
			matchingChannels.put("id", channelId);
			matchingChannels.put("type", "DIGITAL");
		recordSchedule.put("matchingChannelIds", matchingChannels);
		
		// Start and end take the same value, so each range matches one exact duration or one exact
		// start time.
		final JSONObject matchingDuration = new JSONObject();
			matchingDuration.put("start", scheduleDuration);
			matchingDuration.put("end", scheduleDuration);
		recordSchedule.put("matchingDurationRanges", matchingDuration);

		recordSchedule.put("title", scheduleName);
		
		final JSONObject matchingName 		= new JSONObject();
			matchingName.put("subStringMatch", false);
			matchingName.put("type", "PROGRAM");
			matchingName.put("name", scheduleName);
		recordSchedule.put("matchingName", matchingName);
		
		final JSONObject matchingDate = new JSONObject();
			matchingDate.put("start", scheduleStartDate);
			matchingDate.put("end", scheduleStartDate);
			
		recordSchedule.put("matchingStartDateTimeRanges", matchingDate);
		
		// A non-empty seriesId records the whole series keyed by that id, while "" records the
		// single named program; for example seriesId "S1" adds matchingId {id:"S1",
		// type:"TRIBUNE"}.
		if (!seriesId.equals("")) {
			final JSONObject matchingId 		= new JSONObject();
				matchingId.put("id", seriesId);
				matchingId.put("type", "TRIBUNE");
			recordSchedule.put("matchingId", matchingId);
			recordSchedule.put("additionalStatusInfo", SERIES_SCHEDULE_INFO);
			recordSchedule.put("objectClass", SERIES_SCHEDULE_CLASS);
		} else {
			recordSchedule.put("additionalStatusInfo", SINGLE_SCHEDULE_INFO);
			recordSchedule.put("objectClass", SINGLE_SCHEDULE_CLASS);
		}
		
		// The schedule is nested under recordSchedule, the shape the create request sends.
		final JSONObject result = new JSONObject();
		
		result.put("recordSchedule", recordSchedule);
		
		return result;
	}
	
  /**
   * JSON errors are only logged, so the method returns normally; HTTP, network and re-login
   * failures reach the caller as RemoteSchedulerException.
   */
  public void removeSchedule(final String deviceId, final String id, final String scheduleId, final String additioanlInfo) throws RemoteSchedulerException {
      try {
          final JSONObject removeScheduleJSON = getRemoveScheduleJSON(deviceId, id, scheduleId, additioanlInfo);
          
          final URL removeScheduleURL = new URL(getRemoveScheduleAddress());
          
          String body;
          
          final Map<String, String> headers = new HashMap<String, String>();
          
          headers.put("Content-Type", "application/json;charset=UTF-8");
          headers.put("Accept", "application/json;charset=UTF-8");
          
          final String requestJson = removeScheduleJSON.toString();
          
          body = requestJson;
          ItvLog.d(TAG, "deleting rec schedule on " + deviceId + " containing " + body);
          
          Communicator.HttpResponse result = mCommunicator.post(removeScheduleURL, headers, requestJson);
          
          body = result.read();
            
            // A 413 triggers one re-login and retry; if the re-login returns false the call fails
            // with status 413.
            if(result.code == 413) {
                if(reLogin()) {
                    result = mCommunicator.post(removeScheduleURL, headers, requestJson);
                    
                    body = result.read();
                } else {
                    throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, 413);
                }
            }
          
          if(result.code != HttpURLConnection.HTTP_OK) {
              throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, result.code);
          }
      } catch (JSONException e) {
          ItvLog.w(TAG, e.toString());
      } catch (UnsupportedEncodingException e) {
          ItvLog.w(TAG, e.toString());
      } catch (IOException e) {
          ItvLog.w(TAG, e.toString());
          throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, 0, e);
      } catch (RemoteSchedulerCommException e) {
          ItvLog.w(TAG, e.toString());
          throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, e.getCode(), e);
      }
  }
  
  /**
   * Builds the recordTask body that identifies the task by device, task id and schedule id, with
   * the caller's status info passed through unchanged.
   */
  private JSONObject getRemoveScheduleJSON(final String deviceId, final String id, final String scheduleId, final String additionalInfo) throws JSONException {
      final JSONObject recordTask = new JSONObject();

      recordTask.put("deviceId", deviceId);
      recordTask.put("id", id);
      recordTask.put("additionalStatusInfo", additionalInfo);
      recordTask.put("recordScheduleID", scheduleId);
      
      final JSONObject result = new JSONObject();
      
      result.put("recordTask", recordTask);
      
      return result;
  }
    
    /**
     * Sends the old and new playback positions of one recording; returns true only when the final
     * status is 200, and logs network, login and JSON errors, which leave a false result.
     */
    public synchronized boolean setBookmark(final String deviceId, final int contentId, final String position, final String oldPosition) throws EdgeCommException {
        // Starts at 0 so that an exception before any response leads to a false result.
        int status = 0;
        
        try {
            final JSONObject recordingsUpdateJSON = new JSONObject();
            
            // oldRecording describes the recording as observed before position change
            final JSONArray oldRecording = new JSONArray();
            final JSONObject oldItem = new JSONObject();
            oldItem.put("deviceID", deviceId);
            oldItem.put("id", contentId);
            oldItem.put("lastPlaybackPosition", oldPosition);
            // Each side of the update is a one-element array holding the recording's device, id
            // and position.
            oldRecording.put(0, oldItem);
            
            recordingsUpdateJSON.put("recording", oldRecording);
            
            // newRecording describes the recording as observed now, after the pos change
            final JSONArray newRecording = new JSONArray();
            final JSONObject newItem = new JSONObject();
            newItem.put("deviceID", deviceId);
            newItem.put("id", contentId);
            newItem.put("lastPlaybackPosition", position);
            newRecording.put(0, newItem);
            
            recordingsUpdateJSON.put("newRecording", newRecording);
            
            final JSONObject recJson = new JSONObject()
                .put("recordings", recordingsUpdateJSON);
            
            ItvLog.d(TAG, "sending bookmark " + recJson.toString());
            
            // The target URL is the fixed bookmark path; the recording and positions travel only
            // in the POST body.
            final URL url = new URL(getBookmarkUrl(contentId, position));
            
            final Map<String, String> headers = new HashMap<String, String>();
            final String accept = "application/json;charset=UTF-8";
            headers.put("Content-Type", accept);
            headers.put("Accept", accept);
            final String payload = recJson.toString();
            Communicator.HttpResponse response = mCommunicator.post(url, headers, payload);
            // The body is read only to complete the exchange; only the status is used.
            response.read();
            status = response.code;
            
            // Unlike the other calls, a bookmark retries on 403, calling login directly with the
            // saved values; a login failure that throws is logged below and the status stays 403,
            // so the result is false.
            if (status == 403) {
                // Log in again and retry once
                if (login(mAddress, mUser, mPassword, mAccountId)) {
                    response = mCommunicator.post(url, headers, payload);
                    response.read();
                }
            }
            
            // Reassigned because the response may now be the retry's.
            status = response.code;
            
            // Any client or server error status throws EdgeCommException with the response text.
            if(status >= 400) {
                //error occured
                ItvLog.d(TAG, "sending bookmark failed with " + response.toString());
                throw new EdgeCommException(response.toString());
            }
            
            ItvLog.d(TAG, "setBookmark " + status);
            
        } catch (UnsupportedEncodingException e) {
            ItvLog.w(TAG, e.toString());
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
        } catch (RemoteSchedulerCommException e) {
            ItvLog.w(TAG, e.toString());
        } catch (JSONException e) {
            ItvLog.w(TAG, e.toString());
        }
        
        // Statuses such as 201 or 204 pass the error check but still yield false, since only 200
        // counts.
        return status == HttpURLConnection.HTTP_OK;
    }
    
    /**
     * The id and position are not part of the address; the update's details are carried in the
     * POST body.
     */
    protected String getBookmarkUrl(final int contentId, final String position) {
        return getServiceAddress() + BOOKMARK;
    }
    
    public synchronized String getSearchAddress() {
        return getServiceAddress() + SEARCH;
    }
    
    /**
     * Index of the next page to return; 0 means the next getNextSearchPage call runs a new search.
     */
    private int searchIndex;
    /**
     * Search results split into pages of up to 50 records, filled by the first page request of
     * each search.
     */
    private JSONArray[] paginatedSearchResults;
    
    /**
     * Each call returns the next page of the current search, or an empty array once all pages have
     * been returned.
     */
    public synchronized JSONArray getNextSearchPage(String query, final ItvRootObject rootObject) throws EdgeCommException {
        
        // Only the first call after a reset sends a request; later calls page through the stored
        // results with the query argument unused.
        if(searchIndex == 0) {
            String body;
            
            final String searchAddress = getSearchAddress() + SEARCH_PARAM + Uri.encode(query);
            
            // Set to an empty array first, so that a failed or empty search leaves zero pages and
            // later calls return empty arrays.
            paginatedSearchResults = new JSONArray[0];
            
            try {
                /* Send a GET request */
                final URL searchURL = new URL(searchAddress);
                
                final Map<String, String> headers = new HashMap<String, String>();
                
                headers.put("Accept", "application/json;charset=UTF-8");
                
                final Communicator.HttpResponse response = mCommunicator.get(searchURL, headers);
                
                body = response.read();
                
                // Error statuses throw EdgeCommException; since searchIndex stays 0, the next call
                // searches again.
                if(response.code >= 400) {
                    throw new EdgeCommException(response.toString());
                }
                
                ItvLog.d(TAG, "Search results for " + query + ": " + body);
                
                /* Parse the JSON response into Items */
                JSONObject jResponse = new JSONObject(body);
                
                final JSONObject listAssets = jResponse.optJSONObject("recordings");
                
                if(listAssets != null) {
                    final JSONArray resultJSONArray = parseToJSONArray(listAssets, "recording");
                    
                    int searchResultsCount = resultJSONArray.length();
                    
                    final int pageSize = 50;
                    
                    // The number of pages is rounded up; for example 120 results give ceil(2.4) =
                    // 3 pages holding 50, 50 and 20 records.
                    paginatedSearchResults = new JSONArray[(int) Math.ceil(searchResultsCount / (double) pageSize)];
                    
                    for(int i=0; i<paginatedSearchResults.length; i++) {
                        JSONArray jArray = new JSONArray();
                        
                        // The inner loop stops at the last result, so only the final page can hold
                        // fewer than 50 entries.
                        for(int j=0; j<pageSize; j++) {
                            int index = i * pageSize + j;
                            
                            if(index < searchResultsCount) {
                                jArray.put(resultJSONArray.getJSONObject(index));
                            } else {
                                break;
                            }
                        }
                        
                        paginatedSearchResults[i] = jArray;
                    }
                }
            } catch (final UnsupportedEncodingException e) {
                ItvLog.w(TAG, e.toString());
                
                return new JSONArray();
            } catch (final IOException e) {
                ItvLog.w(TAG, e.toString());
                
                return new JSONArray();
            } catch (JSONException e) {
                ItvLog.w(TAG, e.toString());
                
                return new JSONArray();
            }
        }
        
        // Returning a page advances searchIndex, so the search is not repeated until
        // resetPagingForSearch sets it back to 0.
        return (searchIndex < paginatedSearchResults.length) ? paginatedSearchResults[searchIndex++] : new JSONArray();
    }
    
    /**
     * Must be called before a new query, otherwise getNextSearchPage keeps paging the previous
     * results.
     */
    public void resetPagingForSearch() {
        searchIndex = 0;
    }
    
    /**
     * Delegates to the reset without a root argument, so the root has no effect on it.
     */
    public void resetPagingForSearch(ItvRootObject root) {
        resetPagingForSearch();
    }
    
	/**
	 * Deletes a whole record schedule by device and schedule id, with the same 413 re-login,
	 * status check and error mapping as removeSchedule.
	 */
	public void removeSeries(final String deviceId, final String scheduleId) throws RemoteSchedulerException {
	      try {
	          final JSONObject removeSeriesJSON = getRemoveSeriesJSON(deviceId, scheduleId);
	          
	          final URL removeSeriesURL = new URL(getRemoveSeriesAddress());
	          
	          String body;
	          
	          final Map<String, String> headers = new HashMap<String, String>();
	          
	          headers.put("Content-Type", "application/json;charset=UTF-8");
	          headers.put("Accept", "application/json;charset=UTF-8");
	          
	          final String requestJson = removeSeriesJSON.toString();
	          
	          body = requestJson;
	          ItvLog.d(TAG, "deleting rec schedule on " + deviceId + " containing " + body);
	          
	          Communicator.HttpResponse result = mCommunicator.post(removeSeriesURL, headers, requestJson);
	          
	          body = result.read();
	          
	          if(result.code == 413) {
	                if(reLogin()) {
	                    result = mCommunicator.post(removeSeriesURL, headers, requestJson);
	                    
	                    body = result.read();
	                } else {
	                    throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, 413);
	                }
	            }
	          
	          if(result.code != HttpURLConnection.HTTP_OK) {
	              throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, result.code);
	          }
	      } catch (JSONException e) {
	          ItvLog.w(TAG, e.toString());
	      } catch (UnsupportedEncodingException e) {
	          ItvLog.w(TAG, e.toString());
	      } catch (IOException e) {
	          ItvLog.w(TAG, e.toString());
	          throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, 0, e);
	      } catch (RemoteSchedulerCommException e) {
	          ItvLog.w(TAG, e.toString());
	          throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, e.getCode(), e);
	      }
	}
  
  /**
   * Builds the recordSchedule body that names the schedule by device and id, with no task-level
   * fields.
   */
  private JSONObject getRemoveSeriesJSON(final String deviceId, final String scheduleId) throws JSONException {
      final JSONObject recordSchedule = new JSONObject();

      recordSchedule.put("deviceId", deviceId);
      recordSchedule.put("id", scheduleId);
      
      final JSONObject result = new JSONObject();
      
      result.put("recordSchedule", recordSchedule);
      
      return result;
  }
  
  /**
   * Deletion is a GET with the ids placed, URL-encoded, in the query string.
   */
  public void removeAsset(final String deviceId, final String id) throws RemoteSchedulerException {
      // A network error throws with code 0, an HTTP status other than 200 throws with that status,
      // and an encoding error is only logged.
      try {
          final URL deleteAssetURL = new URL(getDeleteAssetAddress(deviceId, id));
          
          String body;
          
          final Map<String, String> headers = new HashMap<String, String>();
          
          // Accepts any response type, because the body is not parsed; only the status is checked.
          headers.put("Accept", "*/*;charset=UTF-8");
          
          ItvLog.d(TAG, "deleting rec asset on " + deviceId);
          
          Communicator.HttpResponse result = mCommunicator.get(deleteAssetURL, headers);
          
          body = result.read();
            
            // As in the other write calls, a 413 gets one retry after a successful re-login and
            // fails with 413 when the re-login returns false.
            if(result.code == 413) {
                if(reLogin()) {
                    result = mCommunicator.get(deleteAssetURL, headers);
                    
                    body = result.read();
                } else {
                    throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, 413);
                }
            }
          
          if(result.code != HttpURLConnection.HTTP_OK) {
              ItvLog.d(TAG, result.toString());
              
              throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, result.code);
          }
      } catch (UnsupportedEncodingException e) {
          ItvLog.w(TAG, e.toString());
      } catch (IOException e) {
          ItvLog.w(TAG, e.toString());
          throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, 0, e);
      } catch (RemoteSchedulerCommException e) {
          ItvLog.w(TAG, e.toString());
          throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, e.getCode(), e);
      }

  }
  
  /**
   * Enables one record task by device and task id, with the same request flow and error mapping as
   * removeSchedule.
   */
  public void enableSchedule(final String deviceId, final String id) throws RemoteSchedulerException {
      try {
          final JSONObject enableScheduleJSON = getEnableScheduleJSON(deviceId, id);
          
          final URL enableScheduleURL = new URL(getEnableScheduleAddress());
          
          String body;
          
          final Map<String, String> headers = new HashMap<String, String>();
          
          headers.put("Content-Type", "application/json;charset=UTF-8");
          headers.put("Accept", "application/json;charset=UTF-8");
          
          final String requestJson = enableScheduleJSON.toString();
          
          body = requestJson;
          ItvLog.d(TAG, "deleting rec schedule on " + deviceId + " containing " + body);
          
          Communicator.HttpResponse result = mCommunicator.post(enableScheduleURL, headers, requestJson);
          
          body = result.read();
            
            if(result.code == 413) {
                if(reLogin()) {
                    result = mCommunicator.post(enableScheduleURL, headers, requestJson);
                    
                    body = result.read();
                } else {
                    throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, 413);
                }
            }
          
          if(result.code != HttpURLConnection.HTTP_OK) {
              throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, result.code);
          }
      } catch (JSONException e) {
          ItvLog.w(TAG, e.toString());
      } catch (UnsupportedEncodingException e) {
          ItvLog.w(TAG, e.toString());
      } catch (IOException e) {
          ItvLog.w(TAG, e.toString());
          throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, 0, e);
      } catch (RemoteSchedulerCommException e) {
          ItvLog.w(TAG, e.toString());
          throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, e.getCode(), e);
      }
  }
  
  /**
   * Builds a recordTask body with only the device and task id, which is all the enable request
   * sends.
   */
  private JSONObject getEnableScheduleJSON(final String deviceId, final String id) throws JSONException {
      final JSONObject recordTask = new JSONObject();

      recordTask.put("deviceId", deviceId);
      recordTask.put("id", id);
      
      final JSONObject result = new JSONObject();
      
      result.put("recordTask", recordTask);
      
      return result;
  }
	
	/*
	 * Pass the path e.g. parseToJSONArray(ja, "recordTasks")
	 * A single object under the last key is wrapped into an array.
	 */
	private JSONArray parseToJSONArray(final JSONObject jo, final String... pathAndKey) throws JSONException {
		// Needs at least one key; with none, pathCount - 1 is -1 and the array access below fails.
		final int pathCount = pathAndKey.length;
		JSONObject temp = jo;
		
		// Every key but the last must name a nested object, or getJSONObject throws JSONException;
		// for example ("stBs", "stb") steps into stBs and then reads stb.
		for(int i=0; i<pathCount-1; i++) {
			temp = temp.getJSONObject(pathAndKey[i]);
		}
		
		// optJSONArray returns null when the last key holds a non-array or is absent.
		JSONArray result = temp.optJSONArray(pathAndKey[pathCount-1]);
		
		// A single object is wrapped into a one-element array; if the key is missing or holds
		// neither an array nor an object, getJSONObject throws JSONException.
		if(result == null) {
			result = new JSONArray();
			result.put(temp.getJSONObject(pathAndKey[pathCount-1]));
		}
		
		return result;
	}
}
