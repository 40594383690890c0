package com.vallenex.android;

import android.app.Activity;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;

import com.vallenex.android.analytics.AnalyticsDataManager;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.utils.ItvLog;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This is the base application class. It contains two fields - (1) references to all active singletons
 * (2) a reference to the currently active Activity (tracked by implementing ActivityLifecycleCallbacks).
 * The first is used to retrieve singleton instances for all modules. The second is used by {@link #emergencyRelease()}.
 */
public class ItvFusionApp extends Application implements
        ActivityLifecycleCallbacks {
    /**
     * The application's TAG
     */
    private static final String TAG = ItvFusionApp.class.getSimpleName();
    /**
     * This map contains all instantiated singletons in the application.
     */
    private static HashMap<Class<? extends Singleton>, Singleton> singletons = new HashMap<Class<? extends Singleton>, Singleton>();
    /**
     * Singletons with class in this list are not released by {@link #cleanup()}.
     */
    private static List<Class<? extends Singleton>> protectedSingletonClasses = Arrays.asList(BrandingDataManager.class, AnalyticsDataManager.class);
    /**
     * A weak reference to the currently active MinervaActivity
     */
    private static WeakReference<MinervaActivity> mActivityReference = new WeakReference<MinervaActivity>(null);
    /**
     * A general use wake lock object
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
        // ON_AFTER_RELEASE keeps the screen on for a short while after release, so the display
        // does not go dark the moment playback stops; the tag string only labels the lock.
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock((PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_DIM_WAKE_LOCK), "com.vallenex.android");
        // The map is static and can outlive a previous Application instance in the same process,
        // so it is emptied before any singleton registers.
        singletons.clear();
        // Analytics is created here so it is registered before any activity runs; its class is
        // protected and survives cleanup().
        AnalyticsDataManager.instantiate(this);
    }

    /**
     * Acquire the shared WakeLock.
     *
     * @return true if the lock was acquired successfully
     */
    public boolean acquireWakeLock() {
        boolean didAcquire = false;
        // The lock is acquired once: a second call while it is held returns false and does not add
        // a count, so one releaseWakeLock() call always frees it.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
            didAcquire = true;
        }
        return didAcquire;
    }

    /**
     * Release the shared WakeLock
     *
     * @return true if the lock was released successfully
     */
    public boolean releaseWakeLock() {
        boolean didRelease = false;
        // Releasing an unheld wake lock throws, so the isHeld check makes repeated releases
        // harmless and returns false.
        if (wakeLock.isHeld()) {
            wakeLock.release();
            didRelease = true;
        }
        return didRelease;

    }

    /**
     * Add the singleton instance to the {@link #singletons} map.
     *
     * @param singleton the instance
     */
    public static void onSingletonInstantiated(Singleton singleton) {
        onSingletonInstantiated(singleton.hashClass(), singleton);
    }

    /**
     * Add the singleton instance to the {@link #singletons} map using a
     * superclass of the singleton.
     *
     * @param clazz     The specified class
     * @param singleton The instance to be added
     * @throws ClassCastException if <code>singleton</code> is not an instance of
     *                            <code>clazz</code>
     */
    public static <T extends Singleton> void onSingletonInstantiated(Class<T> clazz,
                                                                     Singleton singleton) {
        // Checked before the put so the map never holds an instance under a class it does not
        // belong to, which getInstance() relies on for its cast.
        if (!clazz.isInstance(singleton)) {
            throw new ClassCastException(singleton.getClass().getSimpleName()
                    + " does not extend " + clazz.getName());
        }
        ItvLog.d(TAG, "instantiated " + singleton.toString());
        // Registering a second instance for the same class replaces the first, and the old one is
        // cleaned up right away, so only one live instance exists per key.
        Singleton current =
                singletons.put(clazz, singleton);
        if (current != null) {
            // the replaced instance is cleaned up
            ItvLog.d(TAG, "clearing " + current.toString());
            current.cleanup();
        }
    }

    /**
     * Removes the singleton from the {@link #singletons} map and cleans it up.
     *
     * @param ref The class of the singleton to be released.
     * @return true if succeeded, false otherwise.
     */
    public static <T extends Singleton> boolean release(Class<T> ref) {
        // The entry is removed before cleanup(), so a cleanup that looks the class up again sees
        // it as not instantiated.
        Singleton instance = singletons.remove(ref);
        if (instance != null) {
            instance.cleanup();
            return true;
        }
        return false;
    }

    /**
     * Tests if the specified Singleton class is instantiated in the {@link #singletons}
     * map.
     *
     * @param ref Class reference of the singleton to be tested.
     * @return true if singleton is instantiated, false otherwise.
     */
    public static <T extends Singleton> boolean isInstantiated(Class<T> ref) {
        return singletons.containsKey(ref);
    }

    /**
     * Wrapper function for {@link #singletons}.
     *
     * @param clazz Class reference for the singleton.
     * @return The singleton instance.
     * @throws InstantiationException If singleton has never been instantiated.
     */
    public static <T extends Singleton> T getInstance(Class<T> clazz)
            throws InstantiationException {
        try {
            // A missing key yields null, which cast() lets through, so the null check below turns
            // it into the checked InstantiationException.
            T instance = clazz.cast(singletons.get(clazz));
            if (instance == null) {
                throw new InstantiationException(clazz.getSimpleName() + " is not instantiated");
            }
            return instance;
        } catch (ClassCastException e) {
            throw new InstantiationException(e.toString() + " attempting to get " + clazz.getSimpleName());
        }
    }

    /**
     * Releases all singletons in the {@link #singletons} map, except the protected ones
     */
    public static void cleanup() {
        // The keys are copied because release() removes entries, which would break iteration over
        // the live key set.
        Set<Class<? extends Singleton>> keys = new HashSet<Class<? extends Singleton>>(singletons.keySet());
        for (Class<? extends Singleton> key : keys) {
            // Protected classes keep their instances across cleanup(), so they must be released
            // explicitly if ever needed.
            if (!protectedSingletonClasses.contains(key)) {
                release(key);
            }
        }
    }

    /**
     * Releases all objects associated with the current Activity if one has been initialized.
     *
     * @return true if release was successful, false is there was no active Activity
     */
    public static boolean emergencyRelease() {
        // The referent may already have been collected, in which case nothing is released and
        // false is returned.
        MinervaActivity activity = mActivityReference.get();
        if (activity != null) {
            activity.release();
            return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        ItvLog.d(TAG, activity.getLocalClassName() + " created");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ItvLog.d(TAG, activity.getLocalClassName() + " started");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ItvLog.d(TAG, activity.getLocalClassName() + " resumed");
        if (activity instanceof MinervaActivity) {
            // Only MinervaActivity instances are tracked; the weak reference lets a resumed
            // activity be collected without this class holding it.
            mActivityReference = new WeakReference<MinervaActivity>((MinervaActivity) activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ItvLog.d(TAG, activity.getLocalClassName() + " paused");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ItvLog.d(TAG, activity.getLocalClassName() + " stopped");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        ItvLog.d(TAG, activity.getLocalClassName() + " saveInstance");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        ItvLog.d(TAG, activity.getLocalClassName() + " destroyed");
        if (activity instanceof MinervaActivity && mActivityReference.get() == activity) {
            // The reference is cleared only when the destroyed activity is the one most recently
            // resumed.
            mActivityReference.clear();
        }
    }
}
