/*
 * Keeps the device's sub-accounts in memory and caches them as a JSON array string in the app's
 * private SharedPreferences under SUB_ACCOUNTS. The constructor restores the list from that cache.
 * retrieveAndStoreAccounts fetches fresh accounts from ItvEdgeManager by MAC address, rewrites the
 * cache and rebuilds the list, then updates SessionDataManager with the current account and the
 * parental unlock string. Lookups by account id go through getCurrentAccount, which returns null
 * while no list exists.
 */
package com.vallenex.android.backoffice;

import android.content.Context;
import android.content.SharedPreferences;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the accounts information
 */
public class UsersDataManager implements Singleton {

    public static String SUB_ACCOUNTS = "sub_accounts";
    public static String SERVER_FOR_SUB_ACCOUNTS = "server_for_accounts";
    
    private static String TAG = UsersDataManager.class.getSimpleName();
    private SharedPreferences preferences;
    /**
     * Stays null when the cache is empty and no fetch has run yet, so readers check for null
     * before using it.
     */
    private ItvList<UserAccountObject> accounts;

    /**
     * @throws JSONException If the library can't parse the JSON object
     */
    public UsersDataManager(Context context) throws JSONException {
        context = context.getApplicationContext();
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        
        // Get the stored accounts
        String jsonString = preferences.getString(SUB_ACCOUNTS, "");

        // An empty stored string, which is both the default and what wipeAccounts writes, means
        // nothing is cached, so the list is left null instead of being parsed.
        if (!"".equalsIgnoreCase(jsonString)) {
            JSONArray accountsArr = new JSONArray(jsonString);
            
            // Parse and insert into the accounts list
            accounts = new ItvList<UserAccountObject>().parseFromJSONArray(accountsArr,
                    UserAccountObject.class);
        }
    }

    /**
     * Clears only the stored copy; the in-memory list keeps its accounts until the next fetch or a
     * new instance.
     */
    public void wipeAccounts() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SUB_ACCOUNTS, "");
        editor.commit();
    }

    /**
     * On a communication, IO or JSON failure the list becomes empty and is returned. The cache
     * keeps its old value unless the failure comes after the commit below, as when
     * primaryAccountId is missing.
     */
    public ArrayList<UserAccountObject> retrieveAndStoreAccounts(String macAddress) throws InstantiationException {
        
        try {
            JSONObject customerInfo = ItvFusionApp
                    .getInstance(ItvEdgeManager.class).doWSGetAccounts(macAddress);
            JSONObject accountList = customerInfo.getJSONObject("accountList");
            // optJSONArray gives null when "account" is a single object rather than an array.
            JSONArray accountsArr = accountList.optJSONArray("account");
            
            // If the node is not an array, more likely that it's a single child
            if (accountsArr == null) {
                // Throws JSONException if "account" is absent or not an object, which the catch
                // below turns into an empty list.
                JSONObject account = accountList.getJSONObject("account");
                accountsArr = new JSONArray();
                accountsArr.put(account);
            }
            
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(SUB_ACCOUNTS, accountsArr.toString());
            
            // Store the accounts
            editor.commit();
            
            // Parse and insert into the accounts list
            accounts = new ItvList<UserAccountObject>().parseFromJSONArray(accountsArr,
                    UserAccountObject.class);
            
            // Set the current account
            SessionDataManager.getInstance().setCurrentAccount(
                    getCurrentAccount(SessionDataManager.getInstance().getAccountId()));

            // Read only after the session's current account has been set, so a missing key still
            // leaves the new cache and session account in place.
            String primaryAccount = customerInfo.getString("primaryAccountId");
            
            setUnlockString(primaryAccount);
        } catch (EdgeCommException e) {
            accounts = new ItvList<UserAccountObject>();
            ItvLog.e(TAG, "Problem retrieving accounts! " + e.getClass().getSimpleName());
        } catch (IOException e) {
            accounts = new ItvList<UserAccountObject>();
            ItvLog.e(TAG, "Problem retrieving accounts! " + e.getClass().getSimpleName());
        } catch (JSONException e) {
            accounts = new ItvList<UserAccountObject>();
            ItvLog.e(TAG, "Problem retrieving accounts! " + e.getClass().getSimpleName());
        }
        
        return accounts;
    }

    @Override
    public void cleanup() {
        
    }

    @Override
    public Class<? extends Singleton> hashClass() {
        return this.getClass();
    }
    
    /**
     * Looks up the primary account in the fresh list and leaves the session's unlock string
     * untouched if it is not found. API level 4 and above uses the PIN, lower levels use the
     * password. If ItvEdgeManager cannot be obtained, null is passed to the session.
     */
    private void setUnlockString(String primaryAccount) {
        UserAccountObject currentAccount = getCurrentAccount(primaryAccount);
        if (currentAccount != null) {
            String unlockString = null;
            try {
                if (ItvFusionApp
                        .getInstance(ItvEdgeManager.class).getApiLevel() >= 4) {
                    unlockString = currentAccount.getPIN();   
                } else {
                    unlockString = currentAccount.getPassword();
                }
            } catch (InstantiationException ie) {
                ItvLog.e(TAG, ie.toString());
            }
            SessionDataManager.getInstance().setParentalUnlockString(unlockString);
        }
    }

    public List<UserAccountObject> getAccounts(){
        return accounts;
    }

    /**
     * Linear scan comparing each account's id with equals. The first match wins if ids repeat, and
     * null comes back for a null or empty list or when nothing matches.
     */
    public UserAccountObject getCurrentAccount(String accountId) {

        if (accounts != null && accounts.size() > 0 ) {
            for (UserAccountObject account : accounts) {
                if (account.getAccountId().equals(accountId)) {
                    return account;
                }
            }
        }

        return null;
    }

    public boolean areAccountsAvailable() {
        boolean rc = false;
        if (accounts != null) {
            // Locks on the list object itself while reading its size.
            synchronized (accounts) {
                rc = !accounts.isEmpty();
            }
        }
        return rc;
    }

    /**
     * A JSONException from a corrupt cached string propagates out of the constructor, so nothing
     * is registered with ItvFusionApp.
     */
    public static void instantiate(Context context) throws JSONException {
        ItvFusionApp.onSingletonInstantiated(new UsersDataManager(context));
    }

}
