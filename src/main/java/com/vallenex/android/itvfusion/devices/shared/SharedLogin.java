/*
 * Runs the sign-in screen. onCreate restores the server, credentials and device name from this
 * activity's preferences into the form. A tap on the login button, or an automatic click, parses
 * the server field, disables the form and starts LoginTask. LoginTask copies the form on the UI
 * side, logs in through a fresh SessionDataManager with device data, stores accounts and settings,
 * and may also log in to the remote scheduler. Its result opens the subclass's main activity, the
 * remote scheduler password page or the no-features page, or shows an error with matching option
 * views. The stored LOGGED_IN flag links runs: a successful login with a saved password makes the
 * next onCreate log in again by itself.
 */
package com.vallenex.android.itvfusion.devices.shared;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.DeviceFollowData.DeviceType;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager.UsernameType;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.remotescheduler.RemoteSchedulerManager;
import com.vallenex.android.remotescheduler.RemoteSchedulerManager.RemoteSchedulerCommException;
import com.vallenex.android.throwables.CalledFromWrongThreadException;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the main activity to open and the device type reported at login, and may swap
 * the context used for progress dialogs. The activity is itself the click listener for the login
 * button and the account arrows.
 */
public abstract class SharedLogin extends Activity implements OnClickListener
{
    private static final String TAG = SharedLogin.class.getSimpleName();

    /**
     * Server host without scheme or port. It is loaded from preferences at startup and overwritten
     * by fillGoneFields on each login click, and LoginTask then reads it.
     */
    String serverAddress;
    /**
     * Port as restored from preferences; at login the port edit field, filled by fillGoneFields,
     * is used instead.
     */
    String serverPort;
    /**
     * Server text from the predefined_server resource; when it is not empty, the server field is
     * hidden and holds this text.
     */
    private String predefinedServer = "";

    boolean serverHttps;

    String loginUsername;
    String loginPassword;
    /**
     * Stored remote scheduler password, or null when none is saved. After the main login,
     * LoginTask passes it to the remote scheduler page when the save box is checked and the
     * account has a remote scheduler.
     */
    private String mRemoteSchedulerPassword;
    String deviceName;
    /**
     * Saved state of the save-password box, applied to the checkbox in onCreate.
     */
    boolean passwordSave;

    EditText serverIpEdit;
    EditText serverPortEdit;
    CheckBox serverHttpsCheck;

    CheckBox passwordCheck;
    View loginButton;
    TextView loginResult;
    EditText usernameEdit;
    EditText passwordEdit;
    EditText deviceNameEdit;
    ViewGroup loginOptions;

    Bitmap loginLogo;
    /**
     * File name, relative to the external cache directory, read from the default shared
     * preferences; loginLogo is decoded from this file.
     */
    String loginLogoFile;

    ProgressDialog pd;

    /**
     * Defaults to the activity itself. Both tasks open their progress dialogs with it, so
     * setThemedContext only affects logins started after it is called.
     */
    private Context mThemedContext = this ;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ItvFusionApp.cleanup();

        final Resources res = getResources();
        final boolean isTablet = res.getBoolean(R.bool.tablet);
        // LayoutUtils is initialized with the display metrics and the tablet flag before any
        // layout is inflated. The same flag picks landscape for tablets and portrait for phones.
        LayoutUtils.initialize(this, res.getDisplayMetrics(), isTablet);

        // release remote scheduler data
        RemoteSchedulerManager.release();
        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(isTablet ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // if I just logged out, say I am not logged in
        if( getIntent() != null && !getIntent().getBooleanExtra("LOGGED_IN", true) )
        {
            // The extra defaults to true, so only an intent that explicitly carries
            // LOGGED_IN=false clears the flag. This runs before the auto-login check further down,
            // which would otherwise click login again right after a logout.
            final Editor ed = getPreferences(MODE_PRIVATE).edit();
            ed.putString("LOGGED_IN", "NO");
            ed.commit();
        }

        getActionBar().hide();
        setContentView(R.layout.login);

        try
        {
            // The users manager is created once per app. If loading stored accounts throws
            // JSONException, or instantiation fails, mUsersManager stays null and
            // setSubaccountsLayout hides the account arrows.
            if( !ItvFusionApp.isInstantiated(UsersDataManager.class) )
            {
                UsersDataManager.instantiate(getApplicationContext());
            }

            mUsersManager = ItvFusionApp.getInstance(UsersDataManager.class);
        }
        catch( JSONException e1 )
        {
            ItvLog.e(TAG, "Problem retrieving accounts from local storage");
        }
        catch( InstantiationException e1 )
        {
            ItvLog.e(TAG, e1.toString());
        }
        leftArr = findViewById(R.id.user_arrow_left);
        rightArr = findViewById(R.id.user_arrow_right);

        // Sub-account support comes from a resource flag. setSubaccountsLayout must run before
        // restorePreferences, because getUserForAccountId there can only turn a stored account id
        // back into a name once accounts is filled.
        this.subAccountEnabled = res.getBoolean(R.bool.support_subaccounts);
        if( subAccountEnabled )
        {
            setSubaccountsLayout();
        }

        restorePreferences();

        // A message passed in by the starting intent is shown in the result line straight away.
        if( getIntent() != null && getIntent().getStringExtra("LOGIN_MESSAGE") != null )
        {
            final TextView tv = (TextView) findViewById(R.id.login_result);
            tv.setText(getIntent().getStringExtra("LOGIN_MESSAGE"));
        }

        // set logo bitmap, if downloaded
        if( loginLogo != null )
        {
            ((ImageView) findViewById(R.id.login_itv_logo)).setImageBitmap(loginLogo);
        }

        usernameEdit = (EditText) findViewById(R.id.login_user);
        passwordEdit = (EditText) findViewById(R.id.login_pass);
        passwordEdit.setText(loginPassword);

        passwordCheck = (CheckBox) findViewById(R.id.login_save);
        passwordCheck.setChecked(passwordSave);

        serverHttpsCheck = (CheckBox) findViewById(R.id.https);
        serverHttpsCheck.setChecked(serverHttps);

        serverIpEdit = (EditText) findViewById(R.id.login_server);

        // just in case a predefined server is configured
        if( "".equals(predefinedServer))
        {
            serverIpEdit.setText(getAddressString(serverHttps, serverAddress, serverPort));
        }
        else
        {
            // hide the field so it wont participate in user interaction
            serverIpEdit.setText(predefinedServer);
            // The hidden field keeps its text, so fillGoneFields still parses the predefined
            // server on each login.
            serverIpEdit.setVisibility(View.GONE);
        }

        // saveLogin writes SERVER_FOR_SUB_ACCOUNTS with the last server address that logged in
        // successfully. The watcher is attached only when such an address exists.
        String server = getPreferences(MODE_PRIVATE).getString(UsersDataManager.SERVER_FOR_SUB_ACCOUNTS, "");

        if( ! (server == null || server.isEmpty()) )
        {
            final String finalServer = server;
            serverIpEdit.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    String enteredServer = s.toString();
                    // if its the server i saved previously, enable accounts
                    if( enteredServer.contains(finalServer) )
                    {
                        setSubaccountsLayout();
                    }
                    else
                    {
                        // Disable accounts
                        leftArr.setVisibility(View.GONE);
                        rightArr.setVisibility(View.GONE);
                    }
                }
            });

        }

        serverPortEdit = (EditText) findViewById(R.id.login_port);
        serverPortEdit.setText(serverPort);

        deviceNameEdit = (EditText) findViewById(R.id.login_device_name);
        deviceNameEdit.setText(deviceName);

        loginButton = findViewById(R.id.login_button);
        loginResult = (TextView) findViewById(R.id.login_result);


        loginOptions = (ViewGroup) findViewById( R.id.login_options );

        // Each list holds the ids of option views inside loginOptions that may be shown;
        // setLoginOptions picks one list according to the error message.
        loginOptionsDefault = obtainResourceIds( res, R.array.login_options_default );
        loginOptionsMaxCompanionDevices = obtainResourceIds( res, R.array.login_options_max_companion_devices );


        // LoginTask writes DEVICE_ID after each attempt once the session is initialized, so the id
        // from the last attempt is shown before the user logs in.
        final SharedPreferences devPref = getPreferences(MODE_PRIVATE);
        String deviceId = devPref.getString("DEVICE_ID", null);
        setDeviceId( deviceId );

        // show the user name instead of a stored account id
        loginUsername = getUserForAccountId(loginUsername);
        usernameEdit.setText(loginUsername);


        loginButton.setOnClickListener(this);

        // log in automatically when already logged in or started from NFC
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // LOGGED_IN is "YES" only after a successful login with the password saved (see
        // saveLogin), and it is reset to "NO" on failure or logout. An NFC_URI extra also triggers
        // the automatic click, which follows the same path as a user tap.
        if( preferences.getString("LOGGED_IN", "NO").equals("YES") || getIntent().getStringExtra("NFC_URI") != null )
        {
            loginButton.performClick();
        }

        // 0 matches no message id, so the default option list is shown.
        setLoginOptions( 0 );
    }

    private List<Integer> loginOptionsDefault;
    private List<Integer> loginOptionsMaxCompanionDevices;
    /**
     * Releases the wake lock that LoginTask.onPreExecute acquires, so leaving the screen,
     * including through the finish in startMainActivity, lets the lock go.
     */
    @Override
    protected void onPause() {
        super.onPause();
        ((ItvFusionApp) getApplication()).releaseWakeLock();
    }


    /**
     * Shows the device id label, prefixed with the login_device_id text; a null id leaves the
     * label as it is.
     */
    private void setDeviceId( String deviceId )
    {
        if( deviceId != null )
        {
            String s = getString( R.string.login_device_id ) + " " + deviceId;
            ((TextView) findViewById(R.id.login_device_id)).setText( s );
        }
    }

    /**
     * Reads a typed array resource into a list of resource ids. getResourceId returns -1 for
     * entries that are not references, and such entries are dropped, so the list can be shorter
     * than the array. The TypedArray is recycled before returning, as the platform requires.
     */
    private static List<Integer> obtainResourceIds( final Resources res, int arrayId )
    {
        final TypedArray ta = res.obtainTypedArray( arrayId );
        final int size = ta.length();

        final List<Integer> result = new ArrayList<Integer>(size);

        for( int i=0; i<size; ++i )
        {
            final int resId = ta.getResourceId( i, -1 );

            if( resId > 0 )
            {
                result.add( resId );
            }
        }

        ta.recycle();
        return result;
    }
    /**
     * Sub-account list from UsersDataManager. It is null until setSubaccountsLayout finds
     * accounts, and the lookup helpers treat null as having no accounts.
     */
    private List<UserAccountObject> accounts;

    private UsersDataManager mUsersManager;
    private boolean subAccountEnabled;
    /**
     * Index into accounts of the name shown through the arrows; it starts at 0 and wraps at both
     * ends.
     */
    private int currAccountPos = 0;
    View leftArr;
    View rightArr;
    /**
     * Shows the left and right arrows only when the manager exists, has accounts and holds at
     * least two of them; with one account there is nothing to cycle through. The arrows get this
     * activity as click listener only here, after accounts is set, and onClick depends on that.
     */
    private void setSubaccountsLayout()
    {
        if( mUsersManager!=null && mUsersManager.areAccountsAvailable() )
        {
            accounts = mUsersManager.getAccounts();
            leftArr.setOnClickListener(this);
            rightArr.setOnClickListener(this);
            if( accounts.size() > 1 )
            {
                leftArr.setVisibility(View.VISIBLE);
                rightArr.setVisibility(View.VISIBLE);
            }
            else
            {
                leftArr.setVisibility(View.GONE);
                rightArr.setVisibility(View.GONE);
            }
        }
        else
        {
            leftArr.setVisibility(View.GONE);
            rightArr.setVisibility(View.GONE);

        }
    }

    // used when server information is kept in the EditText
    private void fillGoneFields()
    {
        boolean plainHttp;
        int ipPortDelimiter;
        int protocolDelimiter;
        String port;
        final String address;

        address = serverIpEdit.getText().toString();

        plainHttp = address.startsWith("http") && !address.startsWith("https");
        serverHttpsCheck.setChecked(!plainHttp);

        protocolDelimiter = address.lastIndexOf("/");
        ipPortDelimiter = address.lastIndexOf(":");
        if( ipPortDelimiter < protocolDelimiter )
        {
            ipPortDelimiter = -1;
        }

        if( ipPortDelimiter != -1 )
        {
            port = address.substring(ipPortDelimiter+1);
            serverAddress = address.substring(protocolDelimiter+1, ipPortDelimiter);
        }
        else
        {
            port = String.valueOf(!plainHttp?4446:7780);
            serverAddress = address.substring(protocolDelimiter+1);
        }

        // Only the port field is updated here. LoginTask reads the port from that field and the
        // address from serverAddress.
        serverPortEdit.setText(port);
    }

    private String getAddressString(boolean https, String ip, String port)
    {
        String result = "";
        if( ip.equals("") || port.equals("") )
        {
            return result;
        }
        if (https)
        {
            result += "https://";
        }
        else
        {
            result += "http://";
        }

        result += ip+":"+port;

        return result;
    }

    /**
     * Lets the anonymous listeners pass this activity, rather than themselves, to the tasks.
     */
    private SharedLogin getContext()
    {
        return this;
    }


    /**
     * Flipper child 2 is the page shown when a login succeeds but the session reports no features.
     */
    private void showNoFeaturesEnabled()
    {
        final ViewFlipper vf = (ViewFlipper) findViewById(R.id.login_flipper);
        vf.setDisplayedChild(2);
    }

    /**
     * Switches to flipper child 1, the remote scheduler page, with the user name taken from the
     * session's remote scheduler data and locked. Both buttons get fresh listeners on each call. A
     * non-null password starts RSLoginTask at once; null, as passed after a failure, only shows
     * the page.
     */
    private void showRSLoginDialog(String pass)
    {
        final ViewFlipper vf = (ViewFlipper) findViewById(R.id.login_flipper);
        vf.setDisplayedChild(1);

        ((EditText) findViewById(R.id.login_rs_user)).setText(SessionDataManager.getInstance().getRemoteSchedulerData().optString("userName"));
        ((EditText) findViewById(R.id.login_rs_user)).setEnabled(false);

        findViewById(R.id.login_rs_skipbutton).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // start main activity
                startMainActivity();
            }
        });

        findViewById(R.id.login_rs_okbutton).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final String rsPassword = ((EditText) findViewById(R.id.login_rs_pass)).getText().toString();
                new RSLoginTask(getContext()).exec(rsPassword);
            }
        });

        if( pass != null )
        {
            new RSLoginTask(getContext()).exec(pass);
        }
    }

    private void showMainLoginDialog()
    {
        final ViewFlipper vf = (ViewFlipper) findViewById(R.id.login_flipper);
        vf.setDisplayedChild(0);
    }

    /**
     * Logs in to the remote scheduler with one password. doInBackground yields 0 on success, -1 on
     * a refused login or a JSON error, or the code of a communication exception. onPostExecute
     * turns that into starting the main activity or an error on the remote scheduler page.
     */
    private static final class RSLoginTask extends ParallelTask<String, Void, Integer>
    {
        private SharedLogin mContext;
        private String password;

        public RSLoginTask(SharedLogin context)
        {
            this.mContext = context;
        }

        private ProgressDialog pd;

        @Override
        protected void onPreExecute()
        {
            pd = ProgressDialog.show(mContext.getThemedContext(), null, mContext.getString(R.string.rs_login), true);
        }

        @Override
        protected Integer doInBackground(String... params)
        {
            int result;

            password = params[0];

            try
            {
                // The password is written into the session's own remote scheduler data object, so
                // later readers of that object see it.
                SessionDataManager.getInstance().getRemoteSchedulerData().putOpt("password", password);
                final boolean loggedIn = RemoteSchedulerManager
                		.instantiate(mContext, R.raw.edgekeystore,
                					 SessionDataManager.getInstance().getRemoteSchedulerData(),
                					 SessionDataManager.getInstance().getAccountId());
                ItvLog.d(TAG, "RS login " + loggedIn);
                result = loggedIn ? 0 : -1;
                // SAVE_PASSWORD was written by LoginTask after the main login. saveRSPassword
                // writes only while the box is checked, and passing null removes the key, because
                // SharedPreferences treats putString with null as a remove.
                if( result == 0 )
                {
                    // if login ok, save password if needed
                    if( mContext.getPreferences(MODE_PRIVATE).getBoolean("SAVE_PASSWORD", false) )
                    {
                        mContext.saveRSPassword(password);
                    }
                    else
                    {
                        mContext.saveRSPassword(null);
                    }
                }
            }
            catch( JSONException e )
            {
                ItvLog.w(TAG, e.toString());
                result = -1;
            }
            catch( RemoteSchedulerManager.RemoteSchedulerCommException e )
            {
                // The exception code becomes the result, which lets onPostExecute tell 401 apart
                // from other failures.
                ItvLog.d(TAG, "RS Comm exception " + e.getCode());
                result = e.getCode();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            pd.dismiss();
            final TextView status = (TextView) mContext.findViewById(R.id.login_rs_result);

            // On success, recordings are prepared before switching screens. A
            // CalledFromWrongThreadException from that step is ignored, so the main activity still
            // starts.
            if( result == 0 )
            {
                try
                {
                    RecordingsDataManager.prepare();
                }
                catch( CalledFromWrongThreadException e )
                {
                }
                mContext.startMainActivity();
            }
            else if( result == 401 )
            {
                // A 401 code shows the login_failed text, and the page is shown again without
                // retrying.
                status.setText(R.string.login_failed);
                mContext.showRSLoginDialog(null);
            }
            else
            {
                // For other failures, a non-empty password is reported as server_unrachable, while
                // an empty one, e.g. from pressing OK with a blank field, is reported as a failed
                // login.
                if( password != null && !"".equalsIgnoreCase(password) )
                {
                    status.setText(R.string.server_unrachable);
                }
                else
                {
                    status.setText(R.string.login_failed);
                }
                mContext.showRSLoginDialog(null);
            }
        }
    }

    /**
     * Stores the remote scheduler password, or removes it when given null, but only while the save
     * box is checked; otherwise the stored value is left alone.
     */
    private void saveRSPassword(String password)
    {
        if( ((CheckBox)findViewById(R.id.login_save)).isChecked() )
        {
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            final Editor ed = preferences.edit();
            ed.putString("REMOTE_SCHEDULER_PASSWORD", password);
            ed.commit();
        }
    }

    /**
     * Disables the form so no second login can start, then opens the subclass's main activity and
     * finishes this one. NFC extras are forwarded only when the NFC_CUSTOMER extra equals the
     * customer id of the new session, so a tag for another customer opens the main activity
     * without them.
     */
    private void startMainActivity()
    {
        setLoginEnabled(false, null);
        ItvLog.i(TAG, "Login successful");
        final Intent i = new Intent(this, getMainActivityClass());

        String customer = getIntent().getStringExtra("NFC_CUSTOMER");
        if( customer != null && customer.equals(SessionDataManager.getInstance().getCustomerId()) )
        {
            i.putExtra("NFC_CUSTOMER", customer);
            i.putExtra("NFC_URI", getIntent().getStringExtra("NFC_URI"));
            i.putExtra("NFC_POSITION", getIntent().getStringExtra("NFC_POSITION"));
        }

        startActivity(i);
        finish();
    }

    /**
     * Loads saved login fields from this activity's preferences, which getPreferences scopes to
     * the activity's class name, so each subclass keeps its own values. Defaults are an empty
     * server, port, user and password, HTTPS on, the device name from Build.MODEL and no remote
     * scheduler password.
     */
    private void restorePreferences()
    {
        serverAddress = getPreferences(MODE_PRIVATE).getString("SERVER_ADDRESS", "");
        serverPort = getPreferences(MODE_PRIVATE).getString("SERVER_PORT", "");
        // USERNAME holds an account id when sub-accounts were used at the last login, so it is
        // mapped back to a display name here.
        loginUsername = getUserForAccountId(getPreferences(MODE_PRIVATE).getString("USERNAME", ""));
        loginPassword = getPreferences(MODE_PRIVATE).getString("PASSWORD", "");
        mRemoteSchedulerPassword = getPreferences(MODE_PRIVATE).getString("REMOTE_SCHEDULER_PASSWORD", null);
        passwordSave = getPreferences(MODE_PRIVATE).getBoolean("SAVE_PASSWORD", false);
        serverHttps = getPreferences(MODE_PRIVATE).getBoolean("SERVER_HTTPS", true);
        deviceName = getPreferences(MODE_PRIVATE).getString("DEVICE_NAME", Build.MODEL);
        predefinedServer = getString(R.string.predefined_server);

        // The logo file name comes from the app's default shared preferences, not from this
        // activity's preference file.
        loginLogoFile = PreferenceManager.getDefaultSharedPreferences(this).getString("LOGIN_LOGO_FILE", null);
        if( loginLogoFile != null )
        {
            ItvLog.i(TAG, "operator logo found in files: "+loginLogoFile);
            InputStream is = null;
            try
            {
                is = new FileInputStream(new File(getExternalCacheDir(), loginLogoFile));
                // decodeStream returns null for data it cannot decode, which leaves loginLogo null
                // so onCreate keeps the layout's own logo.
                loginLogo = BitmapFactory.decodeStream(is);
                ItvLog.d(TAG, "Login screen logo found");
            }
            catch( final IOException e )
            {
                ItvLog.w(TAG, e.toString());
            }
            finally
            {
                if( is != null )
                {
                    try
                    {
                        is.close();
                    }
                    catch( final Exception e )
                    {
                    }
                }
            }
        }
        else
        {
            ItvLog.i(TAG, "operator logo not found in files");
        }
    }

    /**
     * Disables or restores every descendant of the flipper. When disabling, it stores each view's
     * previous enabled state under the view's id, or under its index in the traversal list when
     * the id is 0. When enabling, it reads states back from the given map; a missing entry logs a
     * warning and falls back to enabled. With the null map passed in this file, every view ends up
     * enabled on restore.
     */
    private SparseArray<Boolean> setLoginEnabled(boolean enabled, SparseArray<Boolean> savedEnabledStates)
    {
        if( savedEnabledStates == null )
        {
            savedEnabledStates = new SparseArray<Boolean>();
        }
        final ViewGroup viewGr = ((ViewGroup) findViewById(R.id.login_flipper));
        // Get child views
        final ArrayList<View> childViews = new ArrayList<View>();
        getChildViews(viewGr, childViews);
        int iSize = childViews.size();
        for( int i = 0; i < iSize; i ++ )
        {
            final View v = childViews.get(i);
            int id = v.getId();
            if( id == 0 )
            {
                id = i;
            }
            if( enabled )
            {
                Boolean isEnabled = savedEnabledStates.get(id);
                if( isEnabled == null )
                {
                    ItvLog.w(TAG, "enabled state missing for " + id);
                    isEnabled = enabled;
                }
                v.setEnabled(isEnabled);
            }
            else
            {
                savedEnabledStates.put(id,v.isEnabled());
                v.setEnabled(enabled);
            }
        }
        viewGr.setEnabled(enabled);
        return savedEnabledStates;
    }

    /**
     * Collects all descendants depth-first in layout order, each parent before its children; this
     * order defines the index keys that setLoginEnabled uses for views without an id.
     */
    private void getChildViews(ViewGroup parentView,ArrayList<View> childViews)
    {
        final int childCount = parentView.getChildCount();
        for( int i = 0; i < childCount; i++ )
        {
            final View childAt = parentView.getChildAt(i);
            childViews.add(childAt);
            if( childAt instanceof ViewGroup )
            {
                getChildViews((ViewGroup)childAt, childViews);
            }
        }
    }

    /**
     * Writes all login settings in one commit, also storing the server address under
     * SERVER_FOR_SUB_ACCOUNTS for the watcher in onCreate. LOGGED_IN becomes "YES" only when the
     * password is saved, so automatic login happens only when a password is there to reuse;
     * otherwise the stored password is cleared.
     */
    private void saveLogin(String username, String password, String ip, String port, boolean https,
                           boolean savePass, String deviceName)
    {
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        final Editor ed = preferences.edit();
        ed.putBoolean("SAVE_PASSWORD", savePass);
        ed.putBoolean("SERVER_HTTPS", https);
        ed.putString("USERNAME", username);
        ed.putString("SERVER_ADDRESS", ip);
        ed.putString("SERVER_PORT", port);
        ed.putString("DEVICE_NAME", deviceName);
        ed.putString(UsersDataManager.SERVER_FOR_SUB_ACCOUNTS, ip);
        if( savePass )
        {
            ed.putString("PASSWORD", password);
            ed.putString("LOGGED_IN", "YES");
        }
        else
        {
            ed.putString("PASSWORD", "");
            ed.putString("LOGGED_IN", "NO");
        }
        ed.commit();
    }

    /**
     * Finds the sub-account whose name equals the typed user name exactly, with the first match
     * winning on duplicates. It returns null when accounts is null or nothing matches.
     */
    private UserAccountObject getUserAccountObject(String user)
    {
        UserAccountObject accountObj = null;

        if( accounts != null )
        {
            for (UserAccountObject obj : accounts)
            {
                if (user.equals(obj.getName()))
                {
                    accountObj = obj;
                    break;
                }
            }
        }
        return  accountObj;
    }

    /**
     * Maps an account id string back to that account's name; for example, a stored "1234" becomes
     * the name of the account with id 1234. Any other input, or a null accounts list, is returned
     * unchanged.
     */
    private String getUserForAccountId(String inputString)
    {
        if( accounts != null )
        {
            for( UserAccountObject obj : accounts )
            {
                if( inputString.equals( String.valueOf( obj.getAccountId()) ) )
                {
                    inputString = String.valueOf(obj.getName());
                    break;
                }
            }
        }
        return  inputString;
    }

    /**
     * Shows the error text and the option views meant for that error. An id that is not a string
     * resource makes setText throw Resources.NotFoundException, which LoginTask.onPostExecute
     * catches.
     */
    void onLoginFailed( int errorMessageId )
    {
        loginResult.setText( errorMessageId );
        setLoginOptions( errorMessageId );
    }

    /**
     * Only max_companion_devices has its own option list; every other id, including 0, gets the
     * default list.
     */
    private List<Integer> getVisibleLoginOptionIds( int errorMessageId )
    {
        List<Integer> result;

        switch( errorMessageId )
        {
            case R.string.max_companion_devices:
                result = loginOptionsMaxCompanionDevices;
                break;

            default:
                result = loginOptionsDefault;
        }

        return result;
    }

    /**
     * Children tagged with an empty string are always hidden; any other child is visible only when
     * its id is in the chosen list.
     */
    private void setLoginOptions( int errorMessageId )
    {
        final List<Integer> options = getVisibleLoginOptionIds( errorMessageId );

        for( int i=loginOptions.getChildCount() - 1; i>=0; --i )
        {
            final View optionView = loginOptions.getChildAt( i );
            final int id = optionView.getId();
            int visibility;

            if( "".equals( optionView.getTag() ) )
            {
                visibility = View.GONE;
            }
            else
            {
                visibility = options.contains( id ) ? View.VISIBLE : View.GONE;
            }
            optionView.setVisibility( visibility );
        }
    }

    @Override
    public void onClick( final View v )
    {
        // The arrows cycle through accounts with wrap-around and put that account's name in the
        // user field; for example, with three accounts, left from 0 goes to 2 and right from 2
        // goes to 0.
        final int id = v.getId();

        switch( id )
        {
            case R.id.user_arrow_left:
                if (currAccountPos == 0)
                    currAccountPos = accounts.size() - 1;
                else
                    currAccountPos--;
                usernameEdit.setText(accounts.get(currAccountPos).getName());
                break;
            case R.id.user_arrow_right:
                if (currAccountPos == accounts.size() - 1)
                    currAccountPos = 0;
                else
                    currAccountPos++;
                usernameEdit.setText(accounts.get(currAccountPos).getName());
                break;
            case R.id.login_button:
                // fillGoneFields must run first, because LoginTask.onPreExecute reads the
                // serverAddress, port field and HTTPS box it sets. The form stays disabled until
                // onPostExecute re-enables it, and the username type comes from the
                // default_username_type resource.
                fillGoneFields();
                setLoginEnabled(false,null);
                String type = getString(R.string.default_username_type);
                new LoginTask(getContext(),SessionDataManager.UsernameType.getByValue(type)).exec();
                break;
        }
    }

    /**
     * Runs one main login. onPreExecute takes a wake lock, hides the keyboard, shows progress,
     * resets branding, copies the form into fields and creates a new SessionDataManager for the
     * chosen server. doInBackground returns 0 on success or a string resource id for the error,
     * which onPostExecute shows or uses to pick the next page.
     */
    private static class LoginTask extends ParallelTask<Void, Void, Integer>
    {
        private SharedLogin mContext;

        private String serverAddress;
        private String serverPort;
        private boolean https;
        private String loginUsername;
        private String loginPassword;
        private boolean passwordSave;
        private ProgressDialog progressDialog;
        private SessionDataManager.UsernameType type;

        SessionDataManager sessionManager;

        private LoginTask(SharedLogin context, SessionDataManager.UsernameType type)
        {
            this.mContext = context;
            this.type = type;
        }

        @Override
        protected void onPreExecute()
        {
            ((ItvFusionApp) mContext.getApplication()).acquireWakeLock();

            // hide keyboard
            final InputMethodManager imm = (InputMethodManager) mContext
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mContext.loginResult.getWindowToken(), 0);

            progressDialog = ProgressDialog.show(mContext.getThemedContext(),
                    null, mContext.getResources().getText(R.string.logging_in), false);
            progressDialog.show();

            // to make sure that we are doing a full reset of branding on every login
            try
            {
                // Branding is reset only if its manager exists; an InstantiationException here
                // just means there is nothing to reset.
                if (ItvFusionApp.isInstantiated(BrandingDataManager.class))
                {
                    ItvFusionApp.getInstance(BrandingDataManager.class).resetBranding();
                }
            }
            catch (InstantiationException e)
            {
                // Ignore, it's ok if this not instantiated yet.
            }

            // Form values are copied here so that doInBackground works from these fields instead
            // of the views. deviceName is written back to the activity, where doInBackground and
            // saveLogin read it.
            serverAddress = mContext.serverAddress;
            serverPort = mContext.serverPortEdit.getText().toString();
            https = mContext.serverHttpsCheck.isChecked();
            loginUsername = mContext.usernameEdit.getText().toString();
            loginPassword = mContext.passwordEdit.getText().toString();
            passwordSave = mContext.passwordCheck.isChecked();
            mContext.deviceName = mContext.deviceNameEdit.getText().toString();

            // A new session manager is built for every attempt with the current server, port and
            // scheme.
            sessionManager = SessionDataManager.newInstance(mContext.getApplication(),
                    serverAddress, serverPort, https, R.raw.edgekeystore);
        }

        @Override
        protected Integer doInBackground(Void... params)
        {
            Integer result;

            // The device data carries the name, the type and an identifier. MAC sources are tried
            // in order: an existing value, the context, the wlan0 interface, eth0 and finally the
            // Android id, and the chain stops at the first that succeeds.
            final DeviceFollowData deviceData = new DeviceFollowData(mContext);
            deviceData.setDeviceName(mContext.deviceName);
            deviceData.setDeviceType(mContext.getDeviceType());

            // obtain a MAC address, trying the sources in the order below
            if( !deviceData.hasMacAddress()
                    && !deviceData.setMacFromContext(mContext)
                    && !deviceData.setMacFromInterface(mContext, "wlan0")
                    && !deviceData.setMacFromInterface(mContext, "eth0")	)
            {
                // last chance
                deviceData.setMacFromAndroidId(mContext);
            }

            // if we could not get a mac, error
            if( deviceData.getUuid() == null )
            {
                // Without a uuid, no login request is made and the attempt is reported as
                // server_unrachable.
                ItvLog.w(TAG, "no uuid can be set, wifi possibly off?");
                result = R.string.server_unrachable;
            }
            else
            {
                deviceData.setIpAddress(StbManager.getIpAddress(mContext));

                // login_failed is the default, so EdgeCommException codes not listed below end as
                // a failed login.
                result = R.string.login_failed;
                try
                {
                    final UserAccountObject ua = mContext.getUserAccountObject(loginUsername);
                    String username = loginUsername;
                    final UsernameType usernameType;
                    // When the typed name matches a stored sub-account and the configured type is
                    // UNDEFINED, the login sends that account's id with type ACCOUNT_ID. Otherwise
                    // the typed name is sent with the configured type.
                    if( ua != null && type == UsernameType.UNDEFINED)
                    {
                        username = ua.getAccountId();
                        usernameType = UsernameType.ACCOUNT_ID;
                    }
                    else
                    {
                        usernameType = type;
                    }
                    if( sessionManager.login(username, loginPassword, usernameType, deviceData) )
                    {
                        try
                        {
                            // After each successful login, accounts are fetched and stored for
                            // this device's MAC, so the arrows can offer them next time.
                            ItvFusionApp.getInstance(UsersDataManager.class).retrieveAndStoreAccounts(sessionManager.getMacAddress());
                        }
                        catch (InstantiationException e)
                        {
                            ItvLog.w(TAG, e.toString());
                        }

                        // login success, try to login RS in the same time if possible
                        if( sessionManager.hasRS() && sessionManager.getRemoteSchedulerData() != null )
                        {
                            try
                            {
                                // The remote scheduler data is copied through its JSON text, so
                                // adding accountId and password does not change the session's own
                                // object. When the current sub-account is known, its password
                                // replaces the typed one.
                                final JSONObject autoLoginRsData = new JSONObject(sessionManager.getRemoteSchedulerData().toString());
                                String accountId = sessionManager.getAccountId();
                                autoLoginRsData.put("accountId", accountId);

                                String password = loginPassword;
                                if( ItvFusionApp.isInstantiated(UsersDataManager.class))
                                {
                                    try
                                    {
                                        UserAccountObject current = ItvFusionApp.getInstance(UsersDataManager.class).getCurrentAccount(accountId);
                                        if (current != null)
                                        {
                                            password = current.getPassword();
                                        }
                                    }
                                    catch( final InstantiationException e )
                                    {
                                        ItvLog.w(TAG, e.toString());
                                    }
                                }
                                autoLoginRsData.put("password", password);
                                ItvLog.d(TAG, "trying to autologin in RS");
                                RemoteSchedulerManager.instantiate(mContext, R.raw.edgekeystore, autoLoginRsData, sessionManager.getAccountId());
                                // The outcome is only logged. onPostExecute checks isInstantiated
                                // again to choose between the main activity and the remote
                                // scheduler page, which is also why exceptions here are swallowed.
                                if( RemoteSchedulerManager.isInstantiated() )
                                {
                                    ItvLog.d(TAG, "autologin in RS succeded");
                                }
                                else
                                {
                                    ItvLog.d(TAG, "autologin in RS failed");
                                }
                            }
                            catch( final JSONException e )
                            {
                            }
                            catch( final RemoteSchedulerCommException e )
                            {
                                // ignored in this case, will be handled on next RS login attempt
                            }
                        }

                        String userForSave = loginUsername;
                        String passForSave = loginPassword;
                        // With sub-accounts, the account id and its stored password are saved
                        // instead of the typed values; restorePreferences later maps that id back
                        // to the name.
                        if(mContext.subAccountEnabled)
                        {
                            try
                            {
                                final UserAccountObject current = ItvFusionApp.getInstance(UsersDataManager.class).getCurrentAccount(sessionManager.getAccountId());
                                if (current != null)
                                {
                                    userForSave = current.getAccountId();
                                    passForSave = current.getPassword();
                                }
                            }
                            catch( final InstantiationException e )
                            {
                                ItvLog.w(TAG, e.toString());
                            }
                        }

                        mContext.saveLogin(userForSave, passForSave, serverAddress, serverPort, https, passwordSave, mContext.deviceName);
                        StbManager.initialize(mContext, sessionManager.getCustomerId(), LayoutUtils.deviceType, mContext.deviceName);
                        result = 0;
                    }
                    else
                    {
                        result = R.string.login_failed;
                    }
                }
                catch( IOException e )
                {
                    result = R.string.server_unrachable;
                }
                catch( EdgeCommException e )
                {
                    // Known return codes map to specific messages. 1103 also shows the device id
                    // from the error's additional info, posted with runOnUiThread because it
                    // changes a view. Other codes keep login_failed and are logged.
                    final EdgeCommError error = e.getError();
                    if( error != null )
                    {
                        switch( error.getReturnCode() )
                        {
                            case 1108:
                                result = R.string.max_companion_devices;
                                break;
                            case 1103:
                                result = R.string.deprovisioned_devices_contact_provider;
                                mContext.runOnUiThread( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        mContext.setDeviceId( error.getAdditionalInfo() );
                                    }
                                } );
                                break;
                            case 457:
                                result = R.string.tvid_server_unreachable;
                                break;
                            case 458:
                                result = R.string.tvid_customer_not_recognized;
                                break;
                            case 1105:
                                result = R.string.provision_problem;
                                break;
                            default:
                                ItvLog.e(TAG, error.getMessage());
                        }
                    }
                    else
                    {
                        ItvLog.e(TAG, e.toString());
                    }
                }

                // Written after every attempt that had a uuid, whether it succeeded or failed: the
                // save-password choice and, once the session is initialized, the device id that
                // onCreate shows on the next start.
                final SharedPreferences preferences = mContext.getPreferences(MODE_PRIVATE);

                final SharedPreferences.Editor editor = preferences.edit();

                editor.putBoolean("SAVE_PASSWORD", passwordSave);

                if (SessionDataManager.getInstance().isInitialized())
                {
                    editor.putString("DEVICE_ID", SessionDataManager.getInstance().getDeviceId());
                }

                editor.commit();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            // The form is re-enabled first, so the remote scheduler, no-features and error pages
            // are usable; startMainActivity disables it again itself.
            progressDialog.dismiss();
            mContext.setLoginEnabled(true, null);
            if( result == 0 )
            {
                // check that at least one feature is enabled
                if( !SessionDataManager.getInstance().hasAnyFeature() )
                {
                    // A successful login whose session has no feature switches to the no-features
                    // page and goes no further.
                    mContext.showNoFeaturesEnabled();
                }
                else
                {
                    // if RS is not running
                    if( !RemoteSchedulerManager.isInstantiated() )
                    {
                        // if active password, and RS and stored RS password, try with it
                        if( mContext.passwordCheck.isChecked() && sessionManager.hasRS() && mContext.mRemoteSchedulerPassword != null )
                        {
                            // With the save box checked, a remote scheduler on the account and a
                            // stored password, the page opens and logs in at once with that
                            // password. With a remote scheduler but no stored password, the user
                            // is asked for one; without a remote scheduler, the main activity
                            // opens directly.
                            mContext.showRSLoginDialog(mContext.mRemoteSchedulerPassword);
                        }
                        // if I have to, log in to RS
                        else if( sessionManager.hasRS() )
                        {
                            mContext.showRSLoginDialog(null);
                        }
                        // no RS, no problems
                        else
                        {
                            mContext.startMainActivity();
                        }
                    }
                    // RS is running, I authenticated successfully, so just start the main activity
                    else
                    {
                        // When the automatic remote scheduler login in doInBackground worked,
                        // recordings are prepared and the main activity starts without the
                        // password page.
                        try
                        {
                            // prepare recordings, so they are ready when main is load
                            RecordingsDataManager.prepare();
                        }
                        catch( CalledFromWrongThreadException e )
                        {
                        }
                        mContext.startMainActivity();
                    }
                }
            }
            else
            {
                // On failure the main form returns, onLoginFailed shows the message for the
                // returned id, and LOGGED_IN is set to "NO" so the next start does not try the
                // automatic login again.
                mContext.showMainLoginDialog();

                try
                {
                    mContext.onLoginFailed( result );
                }
                catch( Resources.NotFoundException e )
                {
                    ItvLog.w( TAG, "the error thrown by login does not carry a valid string resource id" );
                }

                // say that I am not logged in
                final SharedPreferences preferences = mContext.getPreferences(MODE_PRIVATE);
                final SharedPreferences.Editor editor = preferences.edit();
                editor.putString("LOGGED_IN", "NO");
                editor.commit();
            }
        }
    }

    public void goToUrl(View view) {

        final Object tag = view.getTag();

        if( tag instanceof String ) {

            final String url = (String) tag;

            if( url.startsWith("http://") || url.startsWith("https://") ) {
                final Uri uri = Uri.parse(url);

                final Intent goToUrl = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(goToUrl);
                }
                catch(ActivityNotFoundException e) {
                    ItvLog.w(TAG, "no activity found that can handle " + url);
                }
            }
        }
    }

    /**
     * Activity class that startMainActivity opens after a successful login.
     */
    protected abstract Class<Activity> getMainActivityClass();

    /**
     * Replaces the context that both tasks use for their progress dialogs.
     */
    protected void setThemedContext( Context themeContext ) {
        mThemedContext = themeContext;
    }

    protected Context getThemedContext() {
        return mThemedContext;
    }

    /**
     * Device type set on the device data sent with each login.
     */
    protected abstract DeviceType getDeviceType();
}
