package com.vallenex.android.backoffice.recommendations;

import android.os.Looper;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.throwables.CalledFromWrongThreadException;
import com.vallenex.android.throwables.EdgeCommException;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retrieves Promo data given a URL
 *
 */
public class PromoDataManager extends AbsDataManager {

    private static final String PROMO_URL_TAG = "uri";
    private static final String PROMO_DURATION_TAG = "duration";

    /**
     * Promos URL
     */
    private URL mPromoUrl;
    
    /**
     * Promo objects
     */
    private Promoted[] mPromos;

    /**
     * Singleton instance
     */
    private static PromoDataManager mInstance;
    
    /**
     * Constructor
     *
     * @param url the URL to the endpoint that returns the promos
     * @throws InstantiationException
     */
    protected PromoDataManager(String url) throws InstantiationException {

        // Any URL, parse or communication failure is turned into InstantiationException, so no
        // half-built instance is registered.
        try {
            
            // Set the promos url             
            mPromoUrl = new URL(url);
            
            // Get the promos
            JSONArray promoArray = ItvFusionApp
                    .getInstance(ItvEdgeManager.class).parseList(mPromoUrl);
            
            // Instantiate the promos
            int promoCount = promoArray.length();
            mPromos = new Promoted[promoCount];
            
            for (int i = 0; i < promoCount; i++) {
                JSONObject promoObject = promoArray.getJSONObject(i);
                // Every promo must have both "uri" and an integer "duration"; one bad entry fails
                // the whole construction.
                mPromos[i] = new Promoted(promoObject.getString(PROMO_URL_TAG),
                        promoObject.getInt(PROMO_DURATION_TAG));
            }
            
        } catch (JSONException je) {
            throw new InstantiationException(je.toString());
        } catch (EdgeCommException ce) {
            throw new InstantiationException(ce.toString());
        } catch (MalformedURLException e) {
            throw new InstantiationException(e.toString());
        }
    }

    /**
     * Creates the singleton instance and registers it with the application.
     * Must not be called from the main thread.
     *
     * @throws CalledFromWrongThreadException
     */
    public static void instantiate(String url, ItvFusionApp context) throws CalledFromWrongThreadException,
            InstantiationException {
        // Construction does a blocking network fetch, so the main thread is refused.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new CalledFromWrongThreadException(PromoDataManager.class
                    .getSimpleName() + " can not be instantiated from main thread");
        }

        // Replaces any earlier instance; getInstance returns null until this first succeeds.
        mInstance = new PromoDataManager(url);
        ItvFusionApp.onSingletonInstantiated(mInstance);
    }

    /**
     * Returns the singleton instance
     *
     * @return
     *          the instance, or null if not instantiated yet
     */
    public static PromoDataManager getInstance() {
        return mInstance;
    }

    /**
     * Checks if the singleton is instantiated yet
     *
     * @return
     *          true if instantiated, false otherwise
     */
    public static boolean isInstantiated() {
        return mInstance != null;
    }    

    @Override
    public void cleanup() {
    }

    @Override
    public <T extends CommonInfo> T get(CommonInfo itvObject)
            throws EdgeCommException {
        return null;
    }

    @Override
    public <T extends CommonInfo> T parse(JSONObject parent)
            throws EdgeCommException {
        return null;
    }
    
    /**
     * Checks if {@link #PromoDataManager} contains any promos
     * @return     
     *           true if there are any promos stored, false otherwise
     */
    public boolean hasPromos() {
        // Never null after construction; a successful empty response gives zero promos.
        return mPromos.length > 0;
    }
    
    /**
     * Returns the promos
     */
    public Promoted[] getPromoted() {
        return mPromos;
    }
    
    /**
     * Holds a url and the duration for that url
     */
    public static class Promoted {
        private String mUrl;
        private long mDuration;
        
        public Promoted(String url, int duration) {
            mUrl = url;
            // Duration is multiplied by 100 as a long, so large values cannot overflow int; for
            // example 50 becomes 5000.
            mDuration = (duration * 100L);
        }
        
        public String getUrl() {
            return mUrl;
        }
        
        public long getDuration() {
            return mDuration;
        }
    }
}
