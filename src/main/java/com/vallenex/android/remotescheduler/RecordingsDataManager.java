/*
 * Keeps a cached view of a user's remote recording setup: the DVR devices, the recordable
 * channels, the scheduled recording tasks and the finished recorded assets, all read as JSON from
 * RemoteSchedulerManager and turned into objects by RecFactory. Setup needs prepare on the main
 * thread, then instantiate. Instantiate reads devices before channels, registers the singleton and
 * starts a refresh loop on a Handler. That loop reloads tasks and assets and queues the next pass
 * five minutes after each successful one. Task and asset lists are rebuilt whole and swapped in,
 * and readers work on a clone taken at call time. The cache feeds EPG marking, grouped and sorted
 * list views, and create, remove and enable actions; each action calls the remote manager, pauses
 * briefly and then reloads both lists.
 */
package com.vallenex.android.remotescheduler;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvList;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.SearchDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.EpgPage;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.constants.Task;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.RecItem;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.UIRecItem;
import com.vallenex.android.throwables.CalledFromWrongThreadException;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.throwables.RemoteSchedulerException;
import com.vallenex.android.utils.ItvLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.vallenex.android.constants.Task.CONFLICTING_RECORDING;
import static com.vallenex.android.constants.Task.FAILED_ASSET;
import static com.vallenex.android.constants.Task.SERIES_ASSET;
import static com.vallenex.android.constants.Task.SERIES_RECORDING;
import static com.vallenex.android.constants.Task.SERIES_RECORDING_DISABLED;
import static com.vallenex.android.constants.Task.SINGLE_ASSET;
import static com.vallenex.android.constants.Task.SINGLE_RECORDING;
import static com.vallenex.android.constants.Task.SINGLE_RECORDING_DISABLED;
import static com.vallenex.android.constants.Task.UNSCHEDULED;

/**
 * Static members hold what outlives one instance: the user read by instantiate, the refresh
 * Handler built by prepare and the shared date format. Instance fields hold the cached devices,
 * channels, tasks and assets.
 */
@SuppressLint("SimpleDateFormat")
public class RecordingsDataManager extends AbsDataManager {
    private static final String                 TAG             = RecordingsDataManager.class.getSimpleName();

    /**
     * Shared by every instance and by getISO8601Date. The constructor sets its zone to UTC, so
     * until the first instance is built it formats in the default zone.
     */
    public static final SimpleDateFormat ISO8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT);

    /**
     * Set by instantiate before the constructor runs. The mWHDVREnabled initializer, the
     * constructor and getApiLevel all read it, so an instance can only be built once it is set.
     */
    private static RSUser mRSUser;
    /**
     * Grace period used by getAllRecordings: a pending task stays listed until its start is more
     * than 120000 ms (two minutes) in the past.
     */
    private static final int TIME_TOLERANCE = 120000; //in milliseconds

    /**
     * Handed to SessionDataManager at construction, and passed along with each update notification
     * and each search results lookup.
     */
    private ItvRecordingsRoot rootObject;
    /**
     * mNDVRReady and mPVRBoxReady are set by listDVRs. mWHDVREnabled is read once from the user
     * when the instance is built; it chooses between the account-wide listing calls and the
     * per-device calls, and it decides whether a device id is sent when scheduling.
     */
    private boolean mNDVRReady, mPVRBoxReady, mWHDVREnabled = mRSUser.isWHDVRServiceEnabled();

    /**
     * Holds every DVR from listDVRs, running or not. mActiveDvrList holds only the running ones;
     * getDVRById searches it, and per-device task and asset listing loops over it.
     */
    private ArrayList<Dvr>                   mDvrList            = new ArrayList<>();
    private ArrayList<Dvr>                   mActiveDvrList      = new ArrayList<>();
    /**
     * mScheduled and mRecorded are replaced whole on each refresh rather than changed in place.
     * mRecordableChannels is filled once, by listChannels.
     */
    private ArrayList<RecTask>               mScheduled          = new ArrayList<>();
    private ArrayList<RecAsset>              mRecorded           = new ArrayList<>();
    private ArrayList<RecChannel>            mRecordableChannels = new ArrayList<>();

    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000. This is the delay before the next
     * refresh after a successful one.
     */
    private static final Integer REFRESH_INTERVAL = 5 * 60 * 1000;

    /**
     * Created by prepare and required by instantiate. Message code 0 is the only message used, and
     * it means run a refresh.
     */
    private static Handler mRefreshScheduler = null;

    /**
     * Must run on the main thread, because the no-argument Handler binds to the calling thread's
     * Looper, so refresh messages are handled there. Each message starts a RefreshTask for the
     * registered instance. If no instance is registered, the InstantiationException is only logged
     * and no further refresh is queued.
     */
    public static void prepare() throws CalledFromWrongThreadException {
        if(Looper.myLooper() != Looper.getMainLooper()) {
            throw new CalledFromWrongThreadException("prepare must be called from the main thread");
        }

        mRefreshScheduler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                try {
                    new RefreshTask().exec(ItvFusionApp.getInstance(RecordingsDataManager.class));
                } catch (InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                }
            }
        };
    }

    /**
     * Throws unless prepare has run. Returns without creating an instance when the remote
     * scheduler manager is missing or has no user.
     */
    public static void instantiate(ItvFusionApp app) throws InstantiationException {
        if(mRefreshScheduler == null) throw new InstantiationException("Not prepared, call prepare first");

        if(!RemoteSchedulerManager.isInstantiated() || RemoteSchedulerManager.getInstance().getRSUser() == null) return;

        // Must be set before the constructor, because the field initializer and the constructor
        // body both read the user.
        mRSUser = RemoteSchedulerManager.getInstance().getRSUser();
        // remove any previous messages, if any
        mRefreshScheduler.removeMessages(0);

        RecordingsDataManager instance = new RecordingsDataManager();

        // first attempt to discover DVRs and channels
        instance.listDVRs();
        instance.listChannels();

        // The instance is registered before the first refresh message, because handleMessage looks
        // it up through ItvFusionApp. A delay of 0 queues the refresh on the looper instead of
        // running it inline.
        ItvFusionApp.onSingletonInstantiated(instance);
        mRefreshScheduler.sendEmptyMessageDelayed(0, 0);

    }

    /**
     * Drops the queued refresh. A RefreshTask that is already running still queues the next one
     * when it finishes.
     */
    public void pause() {
        mRefreshScheduler.removeMessages(0);
    }

    /**
     * Queues an immediate refresh without clearing any that is pending. The refresh that runs
     * clears queued messages before it schedules its successor.
     */
    public void resume() throws InstantiationException {
        mRefreshScheduler.sendEmptyMessage(0);
    }

    protected RecordingsDataManager() throws InstantiationException {
        // Resets the shared static format to UTC on every construction. getISO8601Date relies on
        // this to produce UTC times.
        ISO8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));
        rootObject = new ItvRecordingsRoot(ItvObjectType.DVR);
        // Search is offered on the root only when the user's API level is at least
        // REMOTE_SCHEDULER_20.
        rootObject.setSearchable(mRSUser.apiLevel >= RSUser.REMOTE_SCHEDULER_20);
        ItvFusionApp.getInstance(SessionDataManager.class).onDataManagerInstantiated(rootObject);
    }

    /**
     * A channel is kept when the user has a PVR box, in which case every channel is kept, or when
     * the user has an NDVR and the channel is dVR-enabled. With neither flag set the recordable
     * list stays empty. Array entries that are not JSON objects are skipped, and a null reply adds
     * nothing.
     */
    private void listChannels() throws InstantiationException{
        JSONArray channels = RemoteSchedulerManager.getInstance().listChannels();

        if(channels != null){
            int channelsCount = channels.length();
            JSONObject channelJSON;
            RecChannel channel;
            for(int i=0; i < channelsCount; i++){
                channelJSON = channels.optJSONObject(i);
                if(channelJSON != null){
                    channel = RecFactory.createChannel(channelJSON);

                    if(mPVRBoxReady || (mNDVRReady && channel.isdVREnabled())) {
                        mRecordableChannels.add(channel);
                    }
                }
            }
        }
        ItvLog.d(TAG, "Recordable channels count: "+mRecordableChannels.size());
    }

    /**
     * Parses each JSON object into a Dvr and adds it to the full list; if it is running, it is
     * also added to the active list. The readiness flags are then derived from the full list.
     */
    private void listDVRs() throws InstantiationException{
        JSONArray dvrs = RemoteSchedulerManager.getInstance().listDVRs();
        if(dvrs != null){
            int dvrCount = dvrs.length();
            Dvr dvr;
            JSONObject dvrJSON;
            for(int i=0; i < dvrCount; i++){
                dvrJSON = dvrs.optJSONObject(i);
                if(dvrJSON != null){
                    dvr = new Dvr(dvrJSON);
                    mDvrList.add(dvr);
                    if(dvr.isRunning()) mActiveDvrList.add(dvr);
                }
            }
        }

        // Flags are reset and then rebuilt from mDvrList, so a device that is present but not
        // running still counts. A DVR that is an NDVR sets only mNDVRReady, even if it is also
        // PVR-enabled.
        mNDVRReady = false;
        mPVRBoxReady = false;

        for(Dvr dvr: mDvrList){
            if(dvr.isNDVR()){
                mNDVRReady = true;
            } else if(dvr.isPVREnabled()) {
                mPVRBoxReady = true;
            }
        }
        ItvLog.d(TAG, "User has WHDVR enabled: " + mWHDVREnabled);
        ItvLog.d(TAG, "User has NDVR enabled: " + mNDVRReady);
        ItvLog.d(TAG, "User has PVR box: " + mPVRBoxReady);

    }

    /**
     * Fixed when the instance is built; nothing here changes it later.
     */
    public boolean hasWHDVR() {
        return mWHDVREnabled;
    }

    public boolean hasNDVR() {
        return mNDVRReady;
    }


    /**
     * With WHDVR, one account-wide call returns all tasks. Otherwise each running DVR is queried
     * by device id and its tasks are appended to the same list. A task is kept only if it parses
     * and isValid; parse failures and invalid tasks are logged and dropped. With a null reply or
     * no running DVRs, the cache becomes empty rather than keeping the old tasks. In the
     * per-device branch the logged valid count is cumulative across devices.
     */
    private void listTasks() throws InstantiationException{
        ItvLog.d(TAG, "listing tasks");
        ArrayList<RecTask> newTasks = new ArrayList<>();
        if(mWHDVREnabled) {
            JSONArray tasks = RemoteSchedulerManager.getInstance().listTasks();
            if (tasks != null) {
                int tasksCount = tasks.length();
                ItvLog.d(TAG, "received " + tasksCount + " tasks");
                JSONObject taskJSON;
                RecTask task;
                for (int i = 0; i < tasksCount; i++) {
                    taskJSON = tasks.optJSONObject(i);
                    if (taskJSON != null) {
                        try {
                            task = RecFactory.createTask(taskJSON);
                            if(task.isValid()){
                                newTasks.add(task);
                            } else {
                                ItvLog.d(TAG, "Invalid task: "+task.getStatus());
                            }
                        } catch (ParseException e) {
                            ItvLog.w(TAG, "Parsing task for WHDRV failed " + e.toString());
                        }
                    }
                }
                ItvLog.d(TAG, "valid tasks " + newTasks.size());
            }
        } else {

            for (Dvr dvr : mActiveDvrList) {
                JSONArray tasks = RemoteSchedulerManager.getInstance().listTasks(dvr.getDeviceId());
                if (tasks != null) {
                    int tasksCount = tasks.length();
                    ItvLog.d(TAG, "received " + tasksCount + " tasks");
                    JSONObject taskJSON;
                    RecTask task;
                    for (int i = 0; i < tasksCount; i++) {
                        taskJSON = tasks.optJSONObject(i);
                        if (taskJSON != null) {
                            try {
                                task = RecFactory.createTask(taskJSON);
                                if(task.isValid()){
                                    newTasks.add(task);
                                } else {
                                    ItvLog.d(TAG, "Invalid task: "+task.getStatus());
                                }
                            } catch (ParseException e) {
                                ItvLog.w(TAG, "Parsing tasks for " + dvr.getName() + " failed " + e.toString());
                            }
                        }
                    }
                    ItvLog.d(TAG, "valid tasks " + newTasks.size());
                }
            }
        }

        //  ONLY AFTER generating the whole new list, we swap the tasks
        mScheduled = newTasks;

        ItvLog.d(TAG, "Tasks count: " + mScheduled.size());

    }

    /**
     * Uses the same two paths and filters as listTasks, producing RecAsset objects. As there, an
     * empty reply clears the cached assets rather than keeping the old ones.
     */
    private void listAssets() throws InstantiationException{
        ItvLog.d(TAG, "listing assets");
        ArrayList<RecAsset> newAssets = new ArrayList<>();

        if(mWHDVREnabled) {
            JSONArray assets = RemoteSchedulerManager.getInstance().listAssets();
            if(assets!=null){
                int assetsCount = assets.length();
                ItvLog.d(TAG, "received "+assetsCount+" assets");
                JSONObject assetJSON;
                RecAsset asset;
                for (int i = 0; i < assetsCount; i++) {
                    assetJSON = assets.optJSONObject(i);
                    if (assetJSON != null) {
                        try {
                            asset = RecFactory.createAsset(assetJSON);
                            if(asset.isValid()){
                                newAssets.add(asset);
                            } else {
                                ItvLog.d(TAG, "Invalid asset: "+asset.getStatus());
                            }
                        } catch (ParseException e) {
                            ItvLog.w(TAG, "Parsing assets for WHDRV failed "+ e.toString());
                        }
                    }
                }
                ItvLog.d(TAG, "valid assets " + newAssets.size());
            }
        }else {
            for(Dvr dvr : mActiveDvrList){

                JSONArray assets = RemoteSchedulerManager.getInstance().listAssets(dvr.getDeviceId());
                if(assets!=null){
                    int assetsCount = assets.length();
                    ItvLog.d(TAG, "received "+assetsCount+" assets");
                    JSONObject assetJSON;
                    RecAsset asset;
                    for (int i = 0; i < assetsCount; i++) {
                        assetJSON = assets.optJSONObject(i);
                        if (assetJSON != null) {
                            try {
                                asset = RecFactory.createAsset(assetJSON);
                                if(asset.isValid()){
                                    newAssets.add(asset);
                                } else {
                                    ItvLog.d(TAG, "Invalid asset: "+asset.getStatus());
                                }
                            } catch (ParseException e) {
                                ItvLog.w(TAG, "Parsing assets for "+dvr.getName()+" failed "+ e.toString());
                            }
                        }
                    }
                    ItvLog.d(TAG, "valid assets " + newAssets.size());
                }
            }
        }

        // ONLY AFTER generating the whole new list, we swap the tasks
        mRecorded = newAssets;
        ItvLog.d(TAG, "Tasks count: " + mScheduled.size());

    }

    /**
     * Returns the live running-DVR list, so edits made by a caller change this manager's cache.
     */
    public ArrayList<Dvr> getDVRs() {
        return mActiveDvrList;
    }

    public ArrayList<Dvr> getAllDVRs() {
        return mDvrList;
    }

    /**
     * Works on a shallow clone of all DVRs. When the program cannot go to the NDVR, the NDVR found
     * among running DVRs is removed. If none is running, getNDVR returns null and remove(null)
     * leaves the list unchanged.
     */
    public ArrayList<Dvr> getAllDVRsForProgram(ItvTvAssetObject program){
        final ArrayList<Dvr> result = (ArrayList<Dvr>) mDvrList.clone();
        if(!isNDVRRecordable(program)){
            result.remove(getNDVR());
        }
        return result;
    }

    /**
     * Linear search over running DVRs only. A stopped DVR's id yields null and a log line.
     */
    public Dvr getDVRById(String deviceId){
        Dvr dvr;
        for(Iterator<Dvr> it = mActiveDvrList.iterator(); it.hasNext();){
            dvr = it.next();
            if(dvr.getDeviceId().equals(deviceId)) return dvr;
        }
        ItvLog.d(TAG, "DVR "+deviceId+" not found!");
        return null;
    }

    /**
     * Looks up the NDVR by the fixed id Dvr.NDVR among running DVRs.
     */
    private Dvr getNDVR(){
        return getDVRById(Dvr.NDVR);
    }

    /**
     * A program is recordable when it is not restricted and its channel id matches one of the
     * channels kept by listChannels.
     */
    public boolean isRecordable(TvProgram program){
        return !program.isRestricted() && getChannelForProgram(program) != null;
    }

    /**
     * Unlike isRecordable, this reads the channel's dVR flag directly, so it expects the program's
     * channel to be in the recordable list.
     */
    public boolean isNDVRRecordable(TvProgram program){
        return !program.isRestricted() && getChannelForProgram(program).isdVREnabled();
    }

    /**
     * Each task whose schedule type for the program is not UNSCHEDULED becomes a master entry. A
     * series master is followed by the scheduled episodes that share its channel, device and
     * schedule id, sorted by start time. The entry equal to the master among those episodes is
     * flagged current.
     */
    public ArrayList<ExtendedRecTask> getAllSchedulesForSeries(ItvTvAssetObject program){

        ArrayList<RecTask>  recTasks    = getRecordingTasks(program);
        ArrayList<ExtendedRecTask> seriesTasks = new ArrayList<>();

        if(recTasks.size() != 0) {
            ExtendedRecTask masterTask;
            for(RecTask task:recTasks){
                masterTask = RecFactory.createExtendedRecTask(task);
                masterTask.setMasterTask(true);
                seriesTasks.add(masterTask);
                if(masterTask.isSeriesTask()) {
                    seriesTasks.addAll(getWholeSeriesForTask(masterTask));
                }
            }
        }
        return seriesTasks;
    }

    /**
     * Takes the same masters as getAllSchedulesForSeries, but forces each to single and adds no
     * episodes, giving one entry per matching task.
     */
    public ArrayList<ExtendedRecTask> getAllSchedulesForSingle(ItvTvAssetObject program){

        ArrayList<RecTask>  recTasks    = getRecordingTasks(program);
        ArrayList<ExtendedRecTask> singleTasks = new ArrayList<>();

        if(recTasks.size() != 0) {
            ExtendedRecTask masterTask;
            for(RecTask task:recTasks){
                masterTask = RecFactory.createExtendedRecTask(task);
                masterTask.setMasterTask(true);
                masterTask.setForceSingle(true);
                singleTasks.add(masterTask);
            }
        }
        return singleTasks;
    }

    /**
     * Builds grouped rows from snapshots of assets and tasks in three passes: group assets, group
     * tasks, then promote the child nearest currentTime in each multi-item group. An item joins
     * the first master whose isMasterFor accepts it. Otherwise a new master, forced single and
     * flagged as master, is made from the item and holds a copy of it as its first child. Assets
     * are grouped first, so a task can join a group started by an asset.
     */
    public ArrayList<UIRecItem> getAllRecordings(long currentTime){
        final ArrayList<UIRecItem> result       = new ArrayList<>();
        final ArrayList<RecTask>   recTasks     = (ArrayList<RecTask>) mScheduled.clone();
        final ArrayList<RecAsset>  recAssets    = (ArrayList<RecAsset>) mRecorded.clone();

        boolean invalidAssetFound;
        boolean grouped;
        for(RecAsset asset:recAssets) {
            // check if asset is active schedule
            invalidAssetFound = false;
            for(RecTask task:recTasks){
                // An asset is hidden while the task that produced it, matched by id ignoring case,
                // is still recording. The break stops at the first such task.
                if(asset.getSrsRecordTaskID().equalsIgnoreCase(task.getId())){
                    if(task.getStatus() == ScheduleStatus.TASK_RECORDING){
                        // check if asset belongs to active recording - recording won't be displayed
                        invalidAssetFound = true;
                        break;
                    }
                }
            }
            if(!invalidAssetFound){
                grouped = false;

                for(UIRecItem masterItem: result){
                    if(masterItem.isMasterFor(asset)){
                        masterItem.addChild(RecFactory.createExtendedRecAsset(asset));
                        grouped = true;
                        break;
                    }
                }

                if(!grouped){
                    final ExtendedRecAsset newMaster = RecFactory.createExtendedRecAsset(asset);
                    newMaster.setForceSingle(true);
                    newMaster.setMasterTask(true);
                    newMaster.addChild(RecFactory.createExtendedRecAsset(asset));
                    result.add(newMaster);
                }
            }
        }

        for(RecTask task:recTasks){

            // A task is listed unless it is pending and started more than TIME_TOLERANCE ago.
            // Example with currentTime 1,000,000: the cutoff is 880,000, so a pending task
            // starting at 870,000 is dropped and one starting at 900,000 is kept. A task in any
            // other status is kept whatever its start.
            if(task.getStartDateTime() > (currentTime - RecordingsDataManager.TIME_TOLERANCE) || task.getStatus() != ScheduleStatus.TASK_PENDING) {

                grouped = false;
                for(UIRecItem masterItem: result) {
                    if(masterItem.isMasterFor(task)) {
                        masterItem.addChild(RecFactory.createExtendedRecTask(task));
                        grouped = true;
                        break;
                    }
                }

                if(!grouped){
                    final ExtendedRecTask newMaster = RecFactory.createExtendedRecTask(task);
                    newMaster.setForceSingle(true);
                    newMaster.setMasterTask(true);
                    newMaster.addChild(RecFactory.createExtendedRecTask(task));
                    result.add(newMaster);
                }
            }
        }

        // Only groups with more than one child are changed; single-child groups keep the master
        // built above.
        int masterCount = result.size();
        UIRecItem oldMaster, newMaster;
        for(int i=0; i< masterCount; i++){
            oldMaster = result.get(i);
            if(oldMaster.getRecChildren().size() > 1){
                UIRecItem bestChild = oldMaster.getRecChildren().get(0);
                for(UIRecItem child : oldMaster.getRecChildren()){
                    // Picks the child whose start is nearest currentTime, past or future. Because
                    // the test is a strict greater-than, a tie keeps the earlier child. Example:
                    // starts 3 hours before, 1 hour after and 5 hours after currentTime give
                    // distances 3, 1 and 5 hours, so the child an hour ahead is chosen.
                    if(Math.abs(bestChild.getStartDateTime() - currentTime) > Math.abs(child.getStartDateTime() - currentTime)){
                        bestChild = child;
                    }
                }
                newMaster = null;

                // The new master is a copy of the chosen child and carries the old master's flags
                // and the same children. The chosen child's type decides the master's type, so an
                // asset can head a group begun by a task, and the reverse.
                if(bestChild instanceof ExtendedRecTask){
                    newMaster = RecFactory.createExtendedRecTask((ExtendedRecTask)bestChild);
                    ((ExtendedRecTask)newMaster).setMasterTask(oldMaster.isMasterTask());
                    ((ExtendedRecTask)newMaster).setForceSingle(oldMaster.isForcedToSingle());
                    ((ExtendedRecTask)newMaster).setChildren(oldMaster.getRecChildren());
                } else if(bestChild instanceof ExtendedRecAsset){
                    newMaster = RecFactory.createExtendedRecAsset((ExtendedRecAsset)bestChild);
                    ((ExtendedRecAsset)newMaster).setMasterTask(oldMaster.isMasterTask());
                    ((ExtendedRecAsset)newMaster).setForceSingle(oldMaster.isForcedToSingle());
                    ((ExtendedRecAsset)newMaster).setChildren(oldMaster.getRecChildren());
                }

                // If the chosen child is neither extended type, the old master stays.
                if(newMaster != null){
                    result.set(i, newMaster);
                }

            }
        }

        return result;

    }

    /**
     * Returns one list per group, in input order, so index i pairs with group i. Each list holds
     * the group's children when it has more than one, and is a new empty list otherwise.
     */
    public static ArrayList<ArrayList<UIRecItem>> expandRecordings(ArrayList<UIRecItem> allRecordings){

        final ArrayList<ArrayList<UIRecItem>> result = new ArrayList<>();

        for(UIRecItem group: allRecordings) {
            if(group.getRecChildren().size() > 1) {
                result.add(group.getRecChildren());
            } else {
                result.add(new ArrayList<UIRecItem>());
            }
        }

        return result;
    }

    /**
     * Orders groups by one named criterion. An unknown criterion compares every pair as equal,
     * which leaves the order unchanged. Only "desc", in any case, reverses the default; any other
     * sortOrder, null included, gives the default.
     */
    private static class ScheduleGroupsComparator implements Comparator<UIRecItem> {

        private final String criteria, sortOrder;

        public ScheduleGroupsComparator (String criteria, String sortOrder) {
            this.criteria = criteria;
            this.sortOrder = sortOrder;
        }

        @Override
        public int compare(UIRecItem lhs, UIRecItem rhs) {

            int result = 0; //equal by default

            // Titles are lowercased with Locale.US before comparing, so "Apple" and "apple"
            // compare equal.
            if("title".equalsIgnoreCase(criteria)) {
                //asc as default
                result = "desc".equalsIgnoreCase(sortOrder)
                        ? rhs.getTitle().toLowerCase(Locale.US).compareTo(lhs.getTitle().toLowerCase(Locale.US))
                        : lhs.getTitle().toLowerCase(Locale.US).compareTo(rhs.getTitle().toLowerCase(Locale.US));

            } else if("date".equalsIgnoreCase(criteria)) {

                long t1 = lhs.getStartDateTime();
                long t2 = rhs.getStartDateTime();

                // Uses comparisons rather than a subtraction cast to int, so large gaps cannot
                // flip the sign. Ascending puts the earliest start first.
                if("desc".equalsIgnoreCase(sortOrder)) {
                    result = t1 > t2 ? -1 : t2 > t1 ? 1 : 0;
                } else {
                    result = t2 > t1 ? -1 : t1 > t2 ? 1 : 0;
                }

            } else if("channel".equalsIgnoreCase(criteria)) {

                //asc as default
                result = "desc".equalsIgnoreCase(sortOrder)
                        ? rhs.getChannelName().toLowerCase(Locale.US).compareTo(lhs.getChannelName().toLowerCase(Locale.US))
                        : lhs.getChannelName().toLowerCase(Locale.US).compareTo(rhs.getChannelName().toLowerCase(Locale.US));

            } else if("device".equalsIgnoreCase(criteria)) {

                // Device names get the same lowercased comparison as titles.
                result = "desc".equalsIgnoreCase(sortOrder)
                        ? rhs.getDeviceName().toLowerCase(Locale.US).compareTo(lhs.getDeviceName().toLowerCase(Locale.US))
                        : lhs.getDeviceName().toLowerCase(Locale.US).compareTo(rhs.getDeviceName().toLowerCase(Locale.US));

            } else if("single".equalsIgnoreCase(criteria)){

                // Sorts by child count, and here ascending puts larger groups first while "desc"
                // puts smaller groups first. Example: lhs with 3 children and rhs with 1,
                // ascending, gives -1, so the three-child group comes first.
                int t1 = lhs.getRecChildren().size();
                int t2 = rhs.getRecChildren().size();

                if("desc".equalsIgnoreCase(sortOrder)) {
                    result = t2 > t1 ? -1 : t1 > t2 ? 1 : 0;
                } else {
                    result = t1 > t2 ? -1 : t2 > t1 ? 1 : 0;
                }
            }
            return result;
        }
    }

    /**
     * Collections.sort is stable, so items that compare equal keep their previous relative order.
     */
    private static void sortScheduleByCriteria(String criteria, ArrayList<UIRecItem> schedules, String sortOrder) {
        Comparator<UIRecItem> comparator = new ScheduleGroupsComparator(criteria, sortOrder);
        Collections.sort(schedules, comparator);
    }

    public static void sortScheduleGroupsByTitle(ArrayList<UIRecItem> schedules, String sortOrder) {
        sortScheduleByCriteria("title", schedules, sortOrder);
    }

    public static void sortScheduleGroupsByDate(ArrayList<UIRecItem> schedules, String sortOrder) {
        sortScheduleByCriteria("date", schedules, sortOrder);
    }

    public static void sortScheduleGroupsByChannel(ArrayList<UIRecItem> schedules, String sortOrder) {
        sortScheduleByCriteria("channel", schedules, sortOrder);
    }

    /**
     * The second pass relies on that stability. Groups end up ordered by child count, and groups
     * with the same count stay in device-name order.
     */
    public static void sortScheduleGroupsByDevice(ArrayList<UIRecItem> schedules, String sortOrder) {

        sortScheduleByCriteria("device", schedules, sortOrder);
        sortScheduleByCriteria("single", schedules, sortOrder);
    }

    /**
     * From a snapshot of scheduled tasks, collects those on the same channel and device with the
     * same non-null schedule id as the given task. Each is wrapped as an ExtendedRecTask, the one
     * equal to the given task is flagged current, and the result is returned earliest first.
     */
    private ArrayList<ExtendedRecTask> getWholeSeriesForTask(RecTask task){

        ArrayList<ExtendedRecTask> recordingTasks = new ArrayList<>();
        ExtendedRecTask recTask;
        ArrayList<RecTask> scheduled = (ArrayList<RecTask>) mScheduled.clone();

        for(RecTask recSchedule:scheduled) {

            if(recSchedule.getRecScheduleId() != null && recSchedule.getChannelId() == task.getChannelId() &&
                    recSchedule.getDeviceId().equals(task.getDeviceId()) &&
                    recSchedule.getRecScheduleId().equals(task.getRecScheduleId())) {

                recTask = RecFactory.createExtendedRecTask(recSchedule);
                if(recTask.equals(task)){
                    recTask.setCurrentTask(true);
                }
                recordingTasks.add(recTask);
            }
        }
        Collections.sort(recordingTasks, new Comparator<RecTask>() {
            @Override
            public int compare(RecTask lhs, RecTask rhs) {
                // Start times are compared directly, so the order holds however far apart they are.
                long t1 = lhs.getStartDateTime();
                long t2 = rhs.getStartDateTime();
                return t2 > t1 ? -1 : t1 > t2 ? 1 : 0;
            }
        });
        return recordingTasks;
    }

    /**
     * Filters a snapshot of scheduled tasks to those whose schedule type for the program is
     * anything but UNSCHEDULED, keeping the list order.
     */
    private ArrayList<RecTask> getRecordingTasks(ItvTvAssetObject program){
        ArrayList<RecTask> recordingTasks = new ArrayList<>();
        final ArrayList<RecTask> scheduled = (ArrayList<RecTask>) mScheduled.clone();

        for(RecTask recSchedule:scheduled){
            if(recSchedule.getScheduleType(program) != UNSCHEDULED){
                recordingTasks.add(recSchedule);
            }
        }

        return recordingTasks;
    }

    /**
     * Marks programs that end after now, using only tasks that are not past. For each such
     * program, the non-UNSCHEDULED types from the remaining tasks are gathered and markProgram
     * resolves them to one state.
     */
    private void markScheduled(EpgPage epgPage) {
        final ArrayList<RecTask> scheduled = (ArrayList<RecTask>) mScheduled.clone();
        // Past tasks are removed from a second copy, so the loop over the first copy can remove
        // without changing the list it iterates.
        final ArrayList<RecTask> futureScheduled = (ArrayList<RecTask>) scheduled.clone();

        for(RecTask task:scheduled){
            if(task.isPast()){
                futureScheduled.remove(task);
            }
        }

        Task recordingType;
        final long currentTime = System.currentTimeMillis();
        final ArrayList<Task> tasks = new ArrayList<>();
        for(ItvList<TvProgram> channelData : epgPage.getChannels()) {
            if(channelData != null) {
                for(TvProgram program : channelData) {
                    if(program.getEndDateTime() > currentTime) {
                        // The shared list is cleared for each program, so types found for one
                        // program never carry into the next.
                        tasks.clear();
                        for(RecItem recSchedule:futureScheduled) {
                            recordingType = recSchedule.getScheduleType(program);
                            if(recordingType != UNSCHEDULED){
                                tasks.add(recordingType);
                            }
                        }
                        markProgram(program, tasks);
                    }
                }
            }
        }

    }

    /**
     * Marks programs that have already started, using all recorded assets. A program in progress
     * is handled both here and by markScheduled.
     */
    private void markRecorded(EpgPage epgPage){
        final ArrayList<RecAsset> recorded = (ArrayList<RecAsset>) mRecorded.clone();

        Task recordingType;
        final long currentTime = System.currentTimeMillis();
        final ArrayList<Task> assets = new ArrayList<>();
        for(ItvList<TvProgram> channelData : epgPage.getChannels()) {
            if(channelData != null) {
                for(TvProgram program : channelData) {
                    if(program.getStartDateTime() < currentTime) {
                        assets.clear();
                        for(RecItem recSchedule:recorded) {
                            recordingType = recSchedule.getScheduleType(program);
                            if(recordingType != UNSCHEDULED){
                                assets.add(recordingType);
                            }
                        }
                        markProgram(program,assets);
                    }
                }
            }
        }
    }

    /**
     * Resets every program on the page to UNSCHEDULED. It then applies assets only when the page
     * starts before now, and tasks only when it ends after now, so a page spanning now gets both,
     * assets first. markProgram never overwrites a mark with UNSCHEDULED, so a recorded mark
     * survives a scheduled pass that finds no task.
     */
    public void mark(EpgPage epgPage) {
        clean(epgPage);
        final long time = System.currentTimeMillis();
        if(epgPage.getStartDateTime() < time) markRecorded(epgPage);
        if(epgPage.getEndDateTime() > time) markScheduled(epgPage);
    }

    /**
     * Null channel rows are skipped, as in the marking passes.
     */
    private void clean(EpgPage epgPage){
        for(ItvList<TvProgram> channelData : epgPage.getChannels()) {
            if(channelData != null) {
                for(TvProgram program : channelData) {
                    program.scheduleForRecording(UNSCHEDULED);
                }
            }
        }
    }

    /**
     * A null or empty list gives UNSCHEDULED, and a single entry is returned as is. With several
     * entries the types are counted and resolved in order: two or more active single or series
     * recordings give CONFLICTING_RECORDING; then one active single, one active series, any
     * disabled series, any disabled single, any failed asset, any active asset. Example:
     * [SINGLE_RECORDING, SERIES_RECORDING] gives CONFLICTING_RECORDING, and
     * [SERIES_RECORDING_DISABLED, SINGLE_ASSET] gives SERIES_RECORDING_DISABLED.
     */
    private Task getRecordingTaskStatus(TvProgram p, ArrayList<Task> tasks){
        final Task recording;

        if(tasks == null || tasks.size() == 0) recording = UNSCHEDULED;
        else if (tasks.size() == 1) recording = tasks.get(0);
        else {
            int singleActive = 0 , singleDisabled = 0, seriesDisabled = 0, seriesActive = 0, assetActive = 0, assetFailed = 0;

            for(Task task:tasks){

                switch(task){

                    case SERIES_RECORDING: seriesActive ++;
                        break;
                    case SERIES_RECORDING_DISABLED: seriesDisabled ++;
                        break;
                    case SINGLE_RECORDING: singleActive ++;
                        break;
                    case SINGLE_RECORDING_DISABLED: singleDisabled ++;
                        break;
                    case SINGLE_ASSET: assetActive ++;
                        break;
                    case FAILED_ASSET: assetFailed ++;
                        break;
                    default: break;
                }
            }

            if(singleActive + seriesActive > 1) {
                recording = CONFLICTING_RECORDING;
            } else if (singleActive == 1) {
                recording = SINGLE_RECORDING;
            } else if(seriesActive == 1) {
                recording = SERIES_RECORDING;
            } else if(seriesDisabled > 0) {
                recording = SERIES_RECORDING_DISABLED;
            } else if(singleDisabled > 0) {
                recording = SINGLE_RECORDING_DISABLED;
            } else if(assetFailed > 0) {
                recording = FAILED_ASSET;
            } else if(assetActive > 0) {
                recording = SINGLE_ASSET;
            } else {
                recording = UNSCHEDULED;
            }
        }

        return recording;
    }

    private void markProgram(TvProgram p, ArrayList<Task> tasks){

        // Example: a program marked SINGLE_RECORDING by an earlier pass keeps that mark if this
        // pass resolves to UNSCHEDULED, while any other resolved state replaces it.
        Task recording = getRecordingTaskStatus(p, tasks);
        if (recording != UNSCHEDULED || p.isScheduled() == UNSCHEDULED) {
            // Unmark it only if it was previously UNSCHEDULED (avoid setting FAILED_ASSET as UNSCHEDULED when we have multiple fails)
            p.scheduleForRecording(recording);
        }

    }

    /**
     * Single-program variant over all scheduled tasks, past ones included, with no reset first. A
     * program already marked therefore keeps its mark when no task matches.
     */
    public void markScheduled(TvProgram program){
        final ArrayList<RecTask> scheduled = (ArrayList<RecTask>) mScheduled.clone();
        Task recordingType;
        final ArrayList<Task> tasks = new ArrayList<>();
        for(RecTask recSchedule:scheduled){
            recordingType = recSchedule.getScheduleType(program);
            if(recordingType != UNSCHEDULED){
                tasks.add(recordingType);
            }
        }

        markProgram(program, tasks);
    }

    /*
     * See if the program has any scheduled tasks
     */
    public Task getScheduledState(TvProgram program){
        // Resolves the state the same way as markScheduled(TvProgram) but only returns it, leaving
        // the program unchanged.
        final ArrayList<RecTask> scheduled = (ArrayList<RecTask>) mScheduled.clone();
        Task recordingType;
        final ArrayList<Task> tasks = new ArrayList<>();

        for(RecTask recSchedule:scheduled){
            recordingType = recSchedule.getScheduleType(program);
            if(recordingType != UNSCHEDULED){
                tasks.add(recordingType);
            }
        }

        return getRecordingTaskStatus(program, tasks);
    }

    /**
     * A null dvr means all devices; otherwise assets are matched to the DVR by device name, not by
     * id. Only assets whose type for the program is SERIES_ASSET or SINGLE_ASSET are kept, so
     * failed assets are left out.
     */
    public List<RecAsset> getRecordedAssets(TvProgram program, Dvr dvr){
        final List<RecAsset> recorded = (List<RecAsset>) mRecorded.clone();
        final List<RecAsset> result = new ArrayList<>();

        for(RecAsset asset: recorded) {
            if(dvr != null ? dvr.getName().equals(asset.getDeviceName()) : true) {
                final Task task = asset.getScheduleType(program);
                if (task == SERIES_ASSET || task == SINGLE_ASSET) {
                    result.add(asset);
                }
            }
        }

        return result;

    }

    /**
     * With WHDVR no device id is sent. Otherwise a null dvr falls back to the running NDVR, and
     * the method returns false when there is none. It also returns false when the program's
     * channel is not recordable or the remote call reports failure. On success it pauses, reloads
     * tasks and assets, then returns true, so the calling thread is blocked for the pause and both
     * reloads.
     */
    public boolean scheduleForRecording(Dvr dvr, ItvTvAssetObject program, boolean seriesRecording) throws RemoteSchedulerException, InstantiationException {
        if(mWHDVREnabled) dvr = null;
        else if(dvr == null) dvr = getNDVR();

        if(dvr == null && !mWHDVREnabled) {
            return false;
        } else {
            String deviceId = null;
            if(dvr != null) deviceId = dvr.getDeviceId();

            RecChannel channel = getChannelForProgram(program);
            if(channel == null) return false;

            String seriesId = "";

            if(seriesRecording){
                seriesId = program.getSeriesId();
            }

            // The start goes as a UTC ISO 8601 string. The duration is cast to long before the
            // multiply by 1000, so a large value cannot overflow int; for example, 5400 becomes
            // 5400000.
            boolean result = RemoteSchedulerManager.getInstance().createSchedule(
                    deviceId, channel.getId(), channel.getChannelType(),
                    program.getTitle(), getISO8601Date(program.getStartDateTime()), ((long)program.getDuration()) * 1000, seriesId);

            if(result) {
                //wait until it syncs
                synchronized (channel) {
                    try {
                        channel.wait(2000);
                    } catch (InterruptedException e) {
                        ItvLog.w(TAG, "Created schedule timeout interrupted " + e.toString());
                    }
                }

                listTasks();
                listAssets();
                return true;
            }
        }

        return false;
    }

    /**
     * Removes the whole series only when the task is a series task and wholeSeries is true.
     * Otherwise only this occurrence is removed, passing its schedule id and extra status info.
     * Returns true once the remote call returns; failures surface as exceptions, and then no
     * reload happens.
     */
    public boolean unscheduleForRecording(RecTask task, boolean wholeSeries) throws RemoteSchedulerException, InstantiationException {
        if(task.isSeriesTask() && wholeSeries) {
            RemoteSchedulerManager.getInstance().removeSeries(task.getDeviceId(), task.getRecScheduleId());
        } else {
            RemoteSchedulerManager.getInstance().removeSchedule(task.getDeviceId(), task.getId(), task.getRecScheduleId(), task.getAdditionalStatusInfo());
        }

        //wait until it syncs
        synchronized (task){
            try {
                // Same two-second pause as scheduling, here on the task's monitor, before the
                // lists are reloaded.
                task.wait(2000);
            } catch (InterruptedException e) {
                ItvLog.e(TAG, "Removing schedule timeout interrupted " + e.toString());
            }
        }

        listTasks();
        listAssets();

        return true;
    }

    public void deleteAsset(RecAsset asset) throws RemoteSchedulerException, InstantiationException {

        // Removes the asset on its device, then pauses up to two seconds on the asset's monitor
        // and reloads both lists.
        RemoteSchedulerManager.getInstance().removeAsset(asset.getDeviceId(), asset.getId());

        //wait until it syncs
        synchronized (asset){
            try {
                asset.wait(2000);
            } catch (InterruptedException e) {
                ItvLog.e(TAG, "Removing asset timeout interrupted " + e.toString());
            }
        }

        listTasks();
        listAssets();

    }

    /**
     * Dispatches on the item's runtime type. A task is removed as a single occurrence, never as a
     * whole series, and any other type is only logged.
     */
    public void removeItem(final RecItem item) throws RemoteSchedulerException, InstantiationException {
        if(item instanceof RecAsset) {
            deleteAsset((RecAsset)item);
        } else if(item instanceof RecTask) {
            unscheduleForRecording((RecTask)item, false);
        } else {
            ItvLog.w(TAG, "Unable to delete item, unknown class");
        }
    }

    /**
     * Enables the task on its device, then pauses and reloads like the other actions. Returns true
     * unless an exception is thrown.
     */
    public boolean enableRecording(RecTask task) throws RemoteSchedulerException, InstantiationException {
        RemoteSchedulerManager.getInstance().enableSchedule(task.getDeviceId(), task.getId());

        //wait until it syncs
        synchronized (task){
            try {
                task.wait(2000);
            } catch (InterruptedException e) {
                ItvLog.e(TAG, "Enabling recording timeout interrupted " + e.toString());
            }
        }

        listTasks();
        listAssets();

        return true;
    }

    /**
     * Returns the first recordable channel whose id equals the program's channel id, or null when
     * the channel is not in the recordable list.
     */
    private RecChannel getChannelForProgram(TvProgram program){
        for(RecChannel channel:mRecordableChannels){
            if(channel.getId() == program.getChannelId()) return channel;
        }
        return null;
    }

    /**
     * The UTC-set format gives date, "T", time to the second, then a numeric zone offset. Keeping
     * the first 19 characters drops that offset, and the literal "Z" is appended in its place.
     */
    private String getISO8601Date(long millis){
        return ISO8601Format.format(new Date(millis)).substring(0,19)+ "Z";
    }

    /**
     * doInBackground reloads tasks and assets for the instance given to exec. onPostExecute then
     * schedules the next refresh and notifies the activity with this manager's root.
     */
    private static class RefreshTask extends ParallelTask<RecordingsDataManager, Void, RecordingsDataManager> {

        @Override
        protected RecordingsDataManager doInBackground(RecordingsDataManager... params) {

            try {
                ItvLog.d(TAG, "refreshing tasks and assets list...");
                params[0].listTasks();
                params[0].listAssets();
            } catch (Exception e) {
                params[0] = null;
            }

            return params[0];
        }

        @Override
        protected void onPostExecute(RecordingsDataManager instance) {
            if(instance != null) {
                // Clearing first keeps at most one refresh queued, even if resume added one in the
                // meantime.
                mRefreshScheduler.removeMessages(0);
                mRefreshScheduler.sendEmptyMessageDelayed(0, REFRESH_INTERVAL);
                try {
                    // An IllegalStateException from the activity is logged, and the next refresh
                    // stays queued.
                    instance.getMinervaActivity().onDataManagerUpdate(instance, instance.rootObject);
                } catch (IllegalStateException e) {
                    ItvLog.e(TAG, e.toString());
                }
            }
        }
    }

    /**
     * Looks only at recordable channels. When no id matches it returns an empty name rather than
     * null.
     */
    public String getChannelNameById(int id) {
        for(RecChannel channel:mRecordableChannels){
            if(channel.getId() == id) return channel.getName();
        }
        return "";
    }

    /**
     * Sends the old and new positions as HH:mm:ss strings built from seconds. Example: 3725
     * seconds is 3,725,000 ms and formats as 01:02:05. Only after a successful call is the cached
     * position updated, both on recorded assets and on cached search results under this root.
     */
    public void setBookmark(String deviceId, Playable playable, int oldPosition) throws EdgeCommException, InstantiationException{

        final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        // UTC keeps the epoch-based Date from picking up the device's zone offset. With a local
        // zone of +01:00, 3725 seconds would print as 02:02:05.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String position = sdf.format(new Date(playable.getPosition() * 1000));
        final String oldPositionStr = sdf.format(new Date(oldPosition * 1000));

        ItvLog.d(TAG, "setting bookmark of "+playable.getPlayableId()+" from "+oldPositionStr+" to "+position);

        boolean success = RemoteSchedulerManager.getInstance().setBookmark(deviceId, playable.getPlayableId(), position, oldPositionStr);

        ItvLog.d(TAG, "setting bookmark succeded "+success);

        if(success) {
            ItvLog.d(TAG, "updating recording uri " + playable.getUri() + " position to " + playable.getPosition());
            // Every asset with the playable's URI is updated, not just the first.
            for (RecAsset rec : mRecorded) {
                if (rec.getUri().equals(playable.getUri())) {
                    ItvLog.d(TAG, "recording found! " + rec.getTitle());
                    rec.setPosition(playable.getPosition());
                }
            }

            //updating the position in the cached search results, if any
            if (ItvFusionApp.isInstantiated(SearchDataManager.class)){
                try {
                    // Only results cached under this manager's root are touched; a null result is
                    // skipped.
                    final ItvList<ItvRecordingObject> results = (ItvList<ItvRecordingObject>) ItvFusionApp.getInstance(SearchDataManager.class).peekSearchResults(rootObject);
                    if (results != null) {
                        for (ItvRecordingObject rec : results) {
                            if (rec.getUri().equals(playable.getUri())) {
                                rec.setPosition(playable.getPosition());
                            }
                        }
                    }
                } catch (InstantiationException e) {
                    ItvLog.e(TAG, e.toString());
                }
            }
        }
    }

    public ItvRecordingsRoot getRoot() {
        return rootObject;
    }

    /**
     * Reads the static user, so it reflects the user set by the latest instantiate.
     */
    public int getApiLevel() {
        return mRSUser.apiLevel;
    }

    /**
     * Looks up by URI, recorded assets first and then scheduled tasks, and returns a new
     * ItvRecordingObject for the first match. A failed channel lookup is logged and the recording
     * is returned without a channel. A JSONException while building skips that item and the search
     * goes on. Returns null when nothing matches.
     */
    @Override
    public ItvRecordingObject get(CommonInfo parent) throws EdgeCommException {
        for(RecAsset asset:mRecorded){
            if(asset.getUri().equals(parent.getUri())){
                try {
                    ItvRecordingObject recording = new ItvRecordingObject(asset);
                    try {
                        recording.setChannel(ItvFusionApp.getInstance(EpgDataManager.class).getChannelWithId(asset.getChannelId()));
                    } catch (InstantiationException e) {
                        ItvLog.w(TAG, e.toString());
                    } catch (IllegalStateException e) {
                        ItvLog.w(TAG, e.toString());
                    }
                    return recording;
                } catch (JSONException e) {

                    ItvLog.w(TAG, e.toString());
                }
            }
        }
        for(RecTask task:mScheduled){
            if(task.getUri().equals(parent.getUri())){
                try {
                    ItvRecordingObject recording = new ItvRecordingObject(task);
                    try {
                        recording.setChannel(ItvFusionApp.getInstance(EpgDataManager.class).getChannelWithId(task.getChannelId()));
                    } catch (InstantiationException e) {
                        ItvLog.w(TAG, e.toString());
                    } catch (IllegalStateException e) {
                        ItvLog.w(TAG, e.toString());
                    }
                    return recording;
                } catch (JSONException e) {

                    ItvLog.w(TAG, e.toString());
                }
            }
        }
        return null;
    }

    /**
     * Returns null for every input, so callers get no parsed object from this manager.
     */
    @Override
    public <T extends CommonInfo> T parse(JSONObject parent) throws EdgeCommException {
        return null;
    }

    /**
     * Only cancels the queued refresh. A refresh already running still queues its successor when
     * it finishes.
     */
    @Override
    public void cleanup() {
        mRefreshScheduler.removeMessages(0);
    }
}
