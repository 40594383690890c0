package com.vallenex.android.cachers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.utils.ItvLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.NoSuchElementException;

public class ImageCacher 
{
	private static final int  POOL_SIZE = 4;
	private static final int MEM_CACHE_SIZE = 4 * 1024 * 1024;
	private static final String  TAG = ImageCacher.class.getSimpleName();
	private boolean                        running  = true;
	private final long                  FLASH_CACHE_LIFE;
	private final long                  FLASH_CACHE_SIZE;
	private File                             cacheDir;
	private final ImageQueueManager decoderQueueManager;
	private final LruCache<String, Bitmap>   bitmapCache;
	private static Handler           imgDisplayerHandler = new Handler();
	private static Communicator            httpClient;
	// newest files first
	Comparator<File> dateModifiedComparator = new Comparator<File>() {
		@Override
		public int compare(File lhs, File rhs) {
			return Long.compare(rhs.lastModified(), lhs.lastModified());
		}
	};
	
	public ImageCacher(Context context, Communicator httpClient){
		boolean cacheDirExists = false;
		Scheduler downloaderQueueManager;
		// Lifetime is configured in days, so 7 gives 7 * 86,400,000 = 604,800,000 ms; the long
		// literal keeps the product from overflowing int.
		FLASH_CACHE_LIFE = context.getResources().getInteger(R.integer.image_cache_lifetime) * 24 * 60 * 60 * 1000L;
		// Size is configured in megabytes, so 50 gives 52,428,800 bytes.
		FLASH_CACHE_SIZE = context.getResources().getInteger(R.integer.image_cache_size) * 1024 * 1024L;
		try{
			// use external storage if mounted. otherwise defaults to onboard storage
			cacheDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			if(cacheDir == null){
				cacheDir = context.getFilesDir();
				if(!cacheDir.exists()){
					cacheDirExists = cacheDir.mkdirs();
				}
			}
			else if(!cacheDir.exists()){
				cacheDirExists = cacheDir.mkdirs();
			}
		}
		catch (Exception e) {
			ItvLog.d(TAG, "could not use external storage for caching, reason: " + e.toString());
			cacheDir = context.getFilesDir();
			if(!cacheDir.exists()){
				cacheDirExists = cacheDir.mkdirs();
			}
		}
		if (cacheDirExists) {
			ItvLog.d(TAG, "cache dir created " + cacheDir.getAbsolutePath());
		}
		ItvLog.d(TAG, "using " + cacheDir.getAbsolutePath() + " for caching images");
		downloaderQueueManager = new PoolScheduler(POOL_SIZE);
		decoderQueueManager = new ImageQueueManager("decoder", downloaderQueueManager) {

			@Override
			public Bitmap getBitmap(String url, String hash, boolean caching) throws GetImageException {
				ItvLog.d(TAG, "getting bitmap from storage " + url + " hash " + hash);
				return getBitmapFromStorage(hash);
			}
			
			@Override
			public void onPreRun() {
				// Runs once when the decoder thread starts; it deletes files older than the
				// lifetime and also empty files, which getBitmapFromStorage would skip anyway.
				long lastValidTime = System.currentTimeMillis() - FLASH_CACHE_LIFE;
				long filesDeletedSize = 0;
				long currentCacheSize = 0;
				int filesDeletedCount = 0;
				// listFiles returns null if the directory cannot be read.
				File[] files = cacheDir.listFiles();
				if(files == null){
					ItvLog.w(TAG, "could not list cache dir " + cacheDir.getAbsolutePath());
					return;
				}
				for(File file : files){
					if (file.lastModified() < lastValidTime || (file.exists() && file.length() == 0)){
						filesDeletedSize += file.length();
						if(file.delete()){
							filesDeletedCount++;
						}
					}
					else{
						currentCacheSize += file.length();
					}
				}
				int remainingCount = files.length - filesDeletedCount;
				ItvLog.i(TAG, "deleted " + filesDeletedCount + " old files totaling " + filesDeletedSize + " bytes. " + "remaining cache " + remainingCount + " files totaling " + currentCacheSize + " bytes.");
			}
		};
		Thread imageDecoderThread = new Thread(decoderQueueManager, "Image Decoder Thread");
		// The decoder and downloader threads run at minimum priority to keep the UI thread
		// responsive.
		imageDecoderThread.setPriority(Thread.MIN_PRIORITY);
		imageDecoderThread.start();
		ImageCacher.httpClient = httpClient;
		// Entries are weighed by bitmap bytes, so the 4 MB limit holds about four 512x512
		// ARGB_8888 bitmaps of 1 MB each.
		bitmapCache = new LruCache<String, Bitmap>(MEM_CACHE_SIZE){
			@Override
			public int sizeOf(String key, Bitmap value) {
			    return value.getByteCount();
			}
		    
		};
	}
	
	public void setHttpClient(Communicator httpClient){
		ImageCacher.httpClient = httpClient;
	}
	/**
	 * Set the given image as default in the {@link ImageView} depending on it's type
	 * @param obj - Itv object to get the type from
	 * @param usage - Return image with given {@link ImageUsage} 
	 * @param imageView - The {@link ImageView} to set the image to
	 */
	private void setDefaultImage(CommonInfo obj, ImageUsage usage, ImageView imageView){
		if(imageView.getVisibility() == View.INVISIBLE)
			imageView.setVisibility(View.VISIBLE);
		if(obj.isRestricted()){
			imageView.setImageResource(R.drawable.poster_restricted);
		}
		else if(((obj.getImage(usage) == null) && (obj.getThumbnail() == null))){
			if(obj.getType()==ItvObjectType.CATEGORY || obj.getType()==ItvObjectType.RECOMMENDATION)
				imageView.setImageResource(R.drawable.default_folder_poster);
			else if (obj.getType() == ItvObjectType.TV_SCHEDULE) {
				imageView.setImageResource(R.drawable.default_epg_poster);
			}
			else if (obj.getType() == ItvObjectType.RECORDING) {
				imageView.setImageResource(R.drawable.default_epg_poster);
			}
			else if (obj.getType() == ItvObjectType.TV_CHANNEL) {
				imageView.setImageBitmap(null);
			}
			else
				imageView.setImageResource(R.drawable.default_vod_poster);
		}
		else{
			if(obj.getType()==ItvObjectType.CATEGORY || obj.getType()==ItvObjectType.RECOMMENDATION)
				imageView.setImageResource(R.drawable.default_folder_poster);
			else if (obj.getType() == ItvObjectType.TV_SCHEDULE) {
				imageView.setImageResource(R.drawable.default_epg_poster);
			}
			else if (obj.getType() == ItvObjectType.RECORDING) {
				imageView.setImageResource(R.drawable.default_epg_poster);
			}
			else if (obj.getType() == ItvObjectType.TV_CHANNEL) {
				imageView.setImageBitmap(null);
			}
			else
				imageView.setImageResource(R.drawable.default_vod_poster);
		}
		
		// Clearing the tag means a BitmapDisplayer still holding an older url no longer matches
		// until a new url is set.
		imageView.setTag(R.id.image_cacher_tag,null);
	}
	
	/**
	 * Request to display an {@link Bitmap} by the {@link ImageCacher} in an {@link ImageView}. 
	 * {@link Bitmap} will be chosen from the RAM cache, flash cache or downloaded as appropriate.
	 * @param obj - The ItvObject to get the image from
	 * @param imgUsage - Return image with given {@link ImageUsage} 
	 * @param width - Requested width
	 * @param height - Requested height
	 * @param imageView - {@link ImageView} to display the {@link Bitmap}
	 */
	public void displayImage(CommonInfo obj, ImageUsage imgUsage, int width, int height, ImageView imageView){
		displayImage(obj,imgUsage,width,height,0,0, imageView);
	}
	
	public void displayImage(CommonInfo obj, ImageUsage imgUsage, int width, int height, int stackWidth, int stackHeight, ImageView imageView){
		if ( width > 0 && height > 0 && stackWidth >= 0 && stackHeight >= 0 ){
			// Runs only with positive dimensions and non-negative stack sizes; the default image
			// is shown at once and is replaced when the real bitmap arrives.
			imageView.setColorFilter(null);
			setDefaultImage(obj, imgUsage, imageView);
			try {
				String imgUrl = ItvFusionApp.getInstance(ItvEdgeManager.class).getThumbnail(obj, imgUsage, width, height, stackWidth, stackHeight);
				String hash = ItvFusionApp.getInstance(ItvEdgeManager.class).getThumbnailHash(obj, imgUsage, width, height, stackWidth, stackHeight);
				displayImage(imgUrl,hash,imgUsage,imageView,obj);
			} catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			}
		}
		else{
			ItvLog.e(TAG, "image requested with invalid dimensions "+ width +":"+height);
		}
	}
	
	/**
	 * Request to load an {@link Bitmap} by the {@link ImageCacher}. 
	 * {@link Bitmap} will be chosen from the RAM cache, flash cache or downloaded as appropriate.
	 * @param obj - The ItvObject to get the image from
	 * @param imgUsage - Return image with given {@link ImageUsage} 
	 * @param width - requested width
	 * @param height - requested height
	 * @param request - {@link Message} sent to its target with the {@link Bitmap} in obj, or with a null obj if the object has no image.
	 * <b> Message arg2 (property): a positive value is used as the loading priority; 0 also caches the image in flash;
	 * a negative value skips the RAM cache lookup </b>
	 */
	public void displayImage(CommonInfo obj, ImageUsage imgUsage, int width, int height, Message request){
		if ( width > 0 && height > 0){
			try {
				String imgUrl = ItvFusionApp.getInstance(ItvEdgeManager.class).getThumbnail(obj, imgUsage, width, height);
				String hash = ItvFusionApp.getInstance(ItvEdgeManager.class).getThumbnailHash(obj, imgUsage, width, height);
				displayImage(imgUrl,hash,request,obj,imgUsage);
			} catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			}
		}
		else{
			ItvLog.e(TAG, "image requested with invalid dimensions "+ width +":"+height);
		}
	}
	
	/**
	 * Request to load an {@link Bitmap} from the {@link ImageCacher}. 
	 * {@link Bitmap} will be chosen from the RAM cache, flash cache or downloaded as appropriate.
	 * @param hash - String representing the hash of the image
	 * @param width - requested width
	 * @param height - requested height
	 * @param request - {@link Message} sent to its target with the {@link Bitmap} in obj.
	 * <b> Message arg2 (property): a positive value is used as the loading priority; 0 also caches the image in flash;
	 * a negative value skips the RAM cache lookup </b>
	 * <b> Message obj (property) must be an String representing the picture url</b>
	 */
	public void displayImage(String hash, int width, int height, Message request){
		if ( width > 0 && height > 0){
			String imgUrl = (String) request.obj;
			displayImage(imgUrl,hash,request,null,null);
		}
		else{
			ItvLog.e(TAG, "image requested with invalid dimensions "+ width +":"+height);
		}
	}
	/**
	 * Queue a image to be loaded from the {@link ImageCacher} This may result in the {@link Bitmap} being loaded from
	 * the RAM cache or flash cache or downloaded where appropriate. The {@link Bitmap} will be loaded or downloaded asynchronously. 
	 * @param url - the url of the bitmap to be downloaded
	 * @param hash - this is the hash of the bitmap to be downloaded
	 * @param request - this is the {@link Message} sent when the bitmap is loaded
	 * @param obj - the CommonInfo used for information, this parameter maybe null
	 * @param iUsage - this is the thumbnail usage type, this parameter may be null
	 */
	private void displayImage(String url, String hash, Message request, CommonInfo obj, ImageUsage iUsage){
		if(request==null){
			return;
		}
		else if((obj != null) && (iUsage != null) && ((obj.getImage(iUsage) == null) && (obj.getThumbnail() == null))){
			request.obj = null;
			request.sendToTarget();
			return;
		}
		boolean hasHints = false;
		if(request.arg2 >= 0){
			hasHints = true;
		}
		// The url rides in obj until the bitmap replaces it, and the worker reads it back from
		// there.
		request.obj = url;
		if(hasHints){
			Bitmap b;
			// check for cached bitmap first
			synchronized (bitmapCache) {
				b =  bitmapCache.get(hash);
			}
			if(b != null){
				request.obj = b;
				request.sendToTarget();
			}
			else{
				queueImageForDownload(url, hash, request);
			}
			return;
		}
		queueImageForDownload(url, hash, request);
	}
	
	/**
	 * Queue a image to be loaded from the {@link ImageCacher} This may result in the {@link Bitmap} being loaded from
	 * the RAM cache or flash cache or downloaded where appropriate. The {@link Bitmap} will be loaded or downloaded asynchronously. 
	 * The {@link UrlHashPair} is used internally as a reference
	 * @param url - the url of the bitmap to be downloaded
	 * @param hash - this is the hash of the bitmap to be downloaded, its used to map the bitmap to the imageview
	 * @param iv - the image view that the image will be mapped to
	 * @param obj - the CommonInfo used for information
	 * @param iUsage - this is the thumbnail usage type
	 */
	private void displayImage(String url, String hash, ImageUsage iUsage, ImageView iv, CommonInfo obj){
		if(iv != null){
			// The url tag lets BitmapDisplayer drop a late result for a view that has since been
			// rebound to another url.
			iv.setTag(R.id.image_cacher_tag, url);
			Bitmap b;
			// check for cached bitmap first
			synchronized (bitmapCache) {
				b =  bitmapCache.get(hash);
			}
			if((b != null) ){		
				iv.setImageBitmap(b);
				if(iv.getVisibility() == View.INVISIBLE)
					iv.setVisibility(View.VISIBLE);
			}
			else
			{
				queueImage(url, hash, iv);
			}
		}
	}
	/**
	 * Removes all in memory cached bitmaps. The file based cache is not touched
	 * @return always -1
	 */
	public int purgeCache(){
		bitmapCache.evictAll();
		return -1;
	}
	
	
	private void queueImageForDownload(String url, String hash,  Message request){
		MessageRef msgRef = new MessageRef(request, hash);
		decoderQueueManager.schedule(msgRef);
	}
	
	private void queueImage(String url, String hash, ImageView iv)
	{
		ViewRef viewRef = new ViewRef(new UrlHashPair(url,hash), iv);
		decoderQueueManager.schedule(viewRef);
		
	}
	
	/**
	 * Retrieves the bitmap stored under the given hash from the flash cache
	 * @param hash - String representing the hash of the image
	 * @return null if not available, otherwise the bitmap
	 */
	private Bitmap getBitmapFromStorage(String hash){		
		// The file name is the decimal String.hashCode of the hash, so -12345 becomes the file
		// "-12345"; two hashes with equal hashCode share a file.
		String imgName = String.valueOf(hash.hashCode());
		Bitmap bmp = null;
		File imageFile = new File(cacheDir, imgName);
		if(imageFile.exists() && imageFile.length() > 0){
			ItvLog.d(TAG, "will load hash " + hash + " path " + imageFile.getPath() + " size " + imageFile.length());
			bmp = BitmapFactory.decodeFile(imageFile.getPath());
			if(bmp != null){
				return bmp;
			}
			else{
				return null;
			}
		}
		return bmp ;
	}
	
	/**
	 * Downloads a bitmap and optionally stores it in the flash cache
	 * @param imageUrl - String representing the url for the image to be fetched
	 * @param hash - String representing the unique hash of the image
	 * @param caching - whether the downloaded bitmap is written to the flash cache
	 * @return null if not available, otherwise the bitmap
	 * @throws SocketTimeoutException - thrown when the request times out
	 */
	private Bitmap getBitmapFromNetwork(String imageUrl, String hash, boolean caching) throws SocketTimeoutException {
		Bitmap bmp = null;
		long startTime = System.currentTimeMillis();
		try {
			Communicator.HttpResponse res = httpClient.get(new URL(imageUrl),null); 
			InputStream is = res.stream;
			if(res.code == 200){
				bmp = BitmapFactory.decodeStream(is);
				res.close();
				if(bmp != null){
					ItvLog.d(TAG, "loading " + imageUrl + " took " + (System.currentTimeMillis() - startTime) + "ms");
					if(caching){
						// The file name must match the one built in getBitmapFromStorage or cached
						// images are never found again.
						writeFile(bmp, new File(cacheDir, String.valueOf(hash.hashCode())));
					}
				}
			}
			else{
				bmp = null;
				res.close();
			}
		} 
		catch (SocketTimeoutException e) {
			bmp = null;
			ItvLog.w(TAG, e.toString());
			throw e;
		}
		catch(Exception e){
			bmp = null;
		}
		return bmp;
	}
	
	/**
	 * Writes a bitmap as a file to the file system. This is run in the requesting threads, if there is an exception it is ignored.
	 * After writing a bitmap the flash cache is trimmed to its size limit
	 * @param bmp - The bitmap to be written, null if an empty file is desired
	 * @param file - The file to be written
	 */
	private void writeFile(Bitmap bmp, File file){
		FileOutputStream out = null;
		if(bmp == null){
			try {
				file.createNewFile();
			} catch (IOException e) {
				ItvLog.e(TAG, e.toString());
			}
		}
		else{
			try {
				out = new FileOutputStream(file);
				// PNG is lossless, so the quality value 95 has no effect on the output.
				bmp.compress(Bitmap.CompressFormat.PNG, 95, out);
			} catch (Exception e) {
				file.delete();
			} finally {
				try {
					if(out != null){
						out.close();
					}
					// keep the newest files up to FLASH_CACHE_SIZE, delete the rest
					File[] files = cacheDir.listFiles();
					long size = 0;
					boolean overflow = false;
					int removedCount = 0;
					long removedSize = 0;
					Arrays.sort(files, dateModifiedComparator);
					for(File f : files){
						if(!overflow){
							size += f.length();
							if(size > FLASH_CACHE_SIZE){
								overflow = true;
							}
						}
						else{
							removedCount++;
							removedSize += f.length();
							f.delete();
						}
					}
					if(removedCount != 0){
						ItvLog.i(TAG, "max " + "cache exceeded, removed " + removedCount + " files, freed " + removedSize + " bytes. cache trimmed to " + size + " bytes");
					}
				}catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Clears the image cache from storage
	 */
	public void clearHardCache(){
		File[] imageList = cacheDir.listFiles();
		if (imageList != null) {
			for (File f : imageList) {
				f.delete();
			}
		}
	}
	
    /**
     * Notify the Thread to stop running
     */	
    public void stop() {
        running = false;
    }
    
    private interface Scheduler {
    	public void schedule(MessageRef msg);
    	public void schedule(ViewRef imageToLoad);
    }
    
    private class PoolScheduler implements Scheduler {
    	int size;
    	private ImageQueueManager[] downloaderQueuePool;
    	private Thread[] imageDownloaderPool;
    	private volatile int counter;
    	
    	public PoolScheduler(int size){
    		this.size = size;
    		imageDownloaderPool = new Thread[size];
        	downloaderQueuePool = new ImageQueueManager[size];
        	for (int i = 0; i < size; i++) {
    			downloaderQueuePool[i] = new ImageQueueManager("downloader pool", null) {
    				@Override
    				public Bitmap getBitmap(String url, String hash, boolean caching)
    						throws GetImageException {
    					try
						{
							return ImageCacher.this.getBitmapFromNetwork(url, hash, caching);
						}
						catch (SocketTimeoutException e)
						{
							throw new GetImageException(e);
						}
    				}
    			};    			
    			imageDownloaderPool[i] = new Thread(downloaderQueuePool[i], "image downloader pool thread " + i);
    			imageDownloaderPool[i].setPriority(Thread.MIN_PRIORITY);
    			imageDownloaderPool[i].start();
    		}
    	}
    	
		@Override
		public void schedule(MessageRef msg) {
			// A message request goes to the shortest queue whose highest priority is below this
			// request's, so it is served sooner; if no queue is lower it goes to the shortest
			// queue overall.
			long priority = msg.getPriority();
			int position = -1, lowPriorityPosition = -1, shortestQueue = Integer.MAX_VALUE, shortestLowPriorityQueue = Integer.MAX_VALUE;
			ManagerQueue<?> queue;
			for(int i = 0; i < size; i++){
				queue = downloaderQueuePool[i].messageQueue;
				long currentPriority = queue.getMaxPriority();
				int count = queue.size();
				// An empty queue reports -1, so it always counts as lower priority than any
				// request.
				if(currentPriority < priority){
					if(shortestLowPriorityQueue > count){
						shortestLowPriorityQueue = count;
						lowPriorityPosition = i;
					}
				}
				if(count < shortestQueue){
					shortestQueue = count;
					position = i;
				}
			}
			if(lowPriorityPosition >= 0){
				position = lowPriorityPosition;
			}
			downloaderQueuePool[position].schedule(msg);
		}

		/**
		 * Schedule a new visual element download using Round Robin strategy 
		 */
		@Override
		public void schedule(ViewRef imageToLoad) {
			// counter is incremented and then wrapped, so with size 4 the queues used are 1, 2, 3,
			// 0, 1 and so on.
			counter++;
			counter = counter%size;
			downloaderQueuePool[counter].schedule(imageToLoad);
		}
    }
    
    
    private abstract class RequestRef<T, U> {
    	public final T request;
    	public final U extra;
    	public RequestRef(T request, U extra) {
			super();
			this.request = request;
			this.extra = extra;
		}
    	public abstract U getUuid();
    	public abstract void recycle();
    	public abstract long getPriority();
    }
    
    
    private class MessageRef extends RequestRef<Message, String>{
    	long priority;
    	public MessageRef(Message request, String extra) {
    		super(request, extra);
    		// Without a positive arg2 the priority is the creation time, so later requests outrank
    		// earlier ones and the newest request is served first.
    		priority = System.currentTimeMillis();
			if(request.arg2 > 0){
				priority = request.arg2;
			}
		}
    	
		@Override
    	public String getUuid(){
    		// A null uuid means message requests are never removed by clean; duplicates are
    		// handled through equals instead.
    		return null;
    	}
		
		@Override
		public void recycle() {
			request.recycle();
		}
		
		@Override
		public boolean equals(Object o) {
			// Two message refs are equal when they share a hash, so a second request for the same
			// hash is dropped by the contains check in schedule while the first is still queued;
			// that second message is never sent.
			if(o==null || !(o instanceof MessageRef) || extra == null){
				return false;
			}
			else{
				return extra.equals(((MessageRef) o).extra);
			}
		}
		
		@Override
		public int hashCode() {
			if(extra != null){
				return extra.hashCode();
			}
			else{
				return super.hashCode();
			}
		}
		
		@Override
		public long getPriority() {
			return priority;
		}
    }

    private class ViewRef extends RequestRef<UrlHashPair, ImageView>{
		private final String url;
		private final String hash;
    	private final long priority;
    	
    	public ViewRef(UrlHashPair request, ImageView extra) {
    		super(request, extra);
    		// View requests are always prioritised by creation time, so the most recently bound
    		// view loads first.
    		this.priority = System.currentTimeMillis();
			this.url = request.url;
			this.hash = request.hash;
		}
		@Override
		public ImageView getUuid() {
			// The image view is the uuid, so a newer request for the same view replaces the older
			// one in the queue.
			return extra;
		}

		@Override
		public void recycle() {
		}

		@Override
		public long getPriority() {
			return priority;
		}
    }
    
    private class ManagerQueue<T extends RequestRef<?,?>> extends ArrayList<T>{    	
    	private static final long serialVersionUID = 1L;
    	
    	public synchronized T push(T request){
    		// remove any older request for the same view first
    		clean(request);
    		super.add(request);
			return request;
    	}

    	public synchronized T pop(){
    		int size = size();
    		int position = 0;
    		// Starting at -1 means the first item wins whenever priorities are non-negative; on an
    		// empty list remove(0) throws, so callers must check size first.
    		long priority = -1;
    		for(int i = 0; i < size; i++){
    			RequestRef<?,?> req = get(i);
    			long currentPriority = req.getPriority();
        		if(currentPriority > priority){
        			position = i;
        			priority = currentPriority;
        		}
    		}
    		return super.remove(position);
    	}

    	public synchronized long getMaxPriority(){
    		int size = size();
    		long priority = -1;
    		for(int i = 0; i < size; i++){
    			RequestRef<?,?> req = get(i);
    			long currentPriority = req.getPriority();
        		if(currentPriority > priority){
        			priority = currentPriority;
        		}
    		}
    		return priority;
    	}
    	
		/**
		 * Remove from the list if it has the same requestUUID as the current item
		 * @param request
		 */
		private void clean(T request){
			if(request.getUuid() != null){
				// After a removal the index is not decremented, so the item that shifts into slot
				// i is skipped; clean runs on every push, so at most one older entry per view is
				// normally present.
				for(int i = 0; i < size(); i++){
	    			if(request.getUuid().equals(this.get(i).getUuid())){
	    				// Recycling a message ref returns its Message to the pool; view refs do
	    				// nothing here.
	    				this.remove(i).recycle();
	    			}
	    		}
			}
		}
		
    	/**
    	 * Logs the first position holding a lower priority than the ref
    	 * @param ref
    	 * @return the size of the list, 0 if the list was modified while reading
    	 */
    	private synchronized int getPosition(T ref){
    		T it;
    		long priority = ref.getPriority();
    		int count = size();
    		for(int i = 0; i < count; i++){
    			try{
	    			it = get(i);
	        		if(it.getPriority() >= priority){
	        			continue;
	        		}
	    			ItvLog.d(TAG, "priority is " + priority + " position is " + i);
    			}catch(NoSuchElementException e){
    				ItvLog.w(TAG, "could not get item priority, queue modified?");
    				return 0;
    			}
    			break;
    		}
    		return count;
    	}
    }
    
    private class ImageQueueManager implements Runnable, Scheduler {
    	private String name;
    	private ManagerQueue<MessageRef> messageQueue;
    	private ManagerQueue<ViewRef> viewQueue;
    	private Scheduler nextManager;
    	private Object lock = new Object();

    	public ImageQueueManager(String name, Scheduler next){
    		messageQueue = new ManagerQueue<MessageRef>();
    		viewQueue = new ManagerQueue<ViewRef>();
    		this.nextManager = next;
    		this.name = name;
    	}
    	@Override
    	public void schedule(MessageRef msg){
			synchronized (messageQueue) {	
				if(!messageQueue.contains(msg)){
					messageQueue.push(msg);
				}
			}
			synchronized (lock) {
				lock.notifyAll();
			}
    	}
		
    	@Override
    	public void schedule(ViewRef ref){
			synchronized (viewQueue) {	
				viewQueue.push(ref);
			}
			synchronized (lock) {
				lock.notifyAll();
			}
    	}
    	
    	@Override
    	public void run() {
    		// onPreRun runs on the worker thread before the loop, so the decoder's flash cleanup
    		// does not block the constructor.
    		ImageQueueManager.this.onPreRun();
    		try{
	    		while(running){
	    			// Waits up to 2 seconds, so a notifyAll missed between this size check and the
	    			// wait only delays work; the timeout also lets the loop see a cleared running
	    			// flag.
	    			if(viewQueue.size() == 0 && messageQueue.size() == 0){
		    			synchronized (lock) {
		    				lock.wait(2000);
	    				}
	    			}
	    			Bitmap b;
	    			// Message requests are always drained before any view request, so a steady
	    			// stream of messages keeps views waiting.
	    			if(messageQueue.size() != 0){
	    				MessageRef msgRef;
	    				synchronized (messageQueue) {	
	    					msgRef = messageQueue.pop();
						}
	    				Message m = msgRef.request;
	    				String hash = msgRef.extra;
	    				String url = (String) m.obj;
	    				boolean caching = false;
	    				// arg2 == 0 means the image is also written to flash; a positive arg2 is a
	    				// priority and a negative one skips the RAM lookup, so neither of those is
	    				// cached on disk.
	    				if(m.arg2 == 0){
	    					caching = true;
	    				}
	    				b =  getBitmapFromLruCache(hash);
	    				if(b == null){
	    					try {
								b = getBitmap(url, hash, caching);
							} catch (GetImageException e) {
								ItvLog.w(TAG, e.toString());
								synchronized (messageQueue) {	
									messageQueue.add(0, msgRef);
								}
								continue;
							}
	    					// Only the decoder has a next manager, so a flash miss is handed to
	    					// the downloader pool; a download that yields null has no next manager
	    					// and the message is dropped without being sent.
	    					if(b == null && nextManager != null){
	    						nextManager.schedule(msgRef);
	    					}
	    					else{
	        					// A zero-byte bitmap is not put in the RAM cache, but it is still
	        					// sent to the requester below.
	        					if(b != null && b.getByteCount() != 0){
									synchronized (bitmapCache) {
										bitmapCache.put(hash, b);
									}
	    						}
	        				}
	    				}
	    				if(b != null){
	        				m.obj = b;
	        				m.sendToTarget();
	    				}
	    			}
	    			else if(viewQueue.size() != 0){
	    				ViewRef toLoad;
	    				synchronized (viewQueue) {	
	    					toLoad = viewQueue.pop();
						}
	    				String hash = toLoad.hash;
	    				b =  getBitmapFromLruCache(hash);
	    				if(b == null){
	    					try {
								b = getBitmap(toLoad.url, hash, true);
							} catch (GetImageException e) {
								ItvLog.w(TAG, e.toString());
								synchronized (viewQueue) {	
									viewQueue.add(0, toLoad);
								}
								continue;
							}
	    					if(b == null && nextManager != null){
	    						nextManager.schedule(toLoad);
	    					}
	    					else{
	    						if(b != null){
									synchronized (bitmapCache) {
										bitmapCache.put(hash, b);
									}
	    						}
	        					// This displayer is posted on the decoder's miss path only when
	        					// there is no next manager, that is from a downloader, where b may
	        					// be null; the displayer ignores a null bitmap.
	        					imgDisplayerHandler.post(new BitmapDisplayer(b, toLoad.extra, toLoad.url));
	        				}
	    				}
	    				else{
	    					// Reached on a RAM cache hit; the bitmap is shown without touching
	    					// flash or network.
	    					imgDisplayerHandler.post(new BitmapDisplayer(b, toLoad.extra, toLoad.url));
	    				}
	    			}
	    			// Checking and clearing the interrupt flag each pass stops the worker once it
	    			// is interrupted.
	    			if(Thread.interrupted()){
	    			    return;
	    			}
	    		}
    		}
    		catch(InterruptedException e){}
    	}
    	
    	/**
    	 * Called at the start of run, before any request is handled
    	 */
    	public void onPreRun() {}

    	/**
    	 * Gets an image from the RAM cache, protects the cache with a lock
    	 * @param hash
    	 * @return A Bitmap, if no Bitmap is found it returns null
    	 */
    	public final Bitmap getBitmapFromLruCache(String hash){
			synchronized (bitmapCache) {
				return bitmapCache.get(hash);
			}
    	}
    	
    	/**
    	 * Override this function to fetch the Bitmap
		 * @param url
		 * @param hash
		 * @param caching
		 * @return A Bitmap, if no Bitmap is found it returns null
		 * @throws GetImageException - GetImageException is thrown when there is an error
    	 */
    	public Bitmap getBitmap(String url, String hash, boolean caching) throws GetImageException {
    		return null;
    	}
	}

	private static class GetImageException extends Exception {
		private static final long serialVersionUID = 1L;
		
		public GetImageException(Throwable e){
			super(e);
		}
	}

	private class BitmapDisplayer implements Runnable {
		Bitmap bitmap;
		ImageView imageView;
		String url;
		
		public BitmapDisplayer(Bitmap bitmap, ImageView imageView, String url) {
			this.bitmap = bitmap;
			this.imageView = imageView;
			this.url = url;
		}
		
		public void run() {
			if (bitmap != null && imageView != null)
			{
				try {
					Object testUrl = imageView.getTag(R.id.image_cacher_tag);
					// Only shows the bitmap if the view still wants this url, so recycled list
					// views are not given stale images.
					if (url.equals(testUrl))
					{
						imageView.setImageBitmap(bitmap);
						if (imageView.getVisibility() == View.INVISIBLE)
							imageView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					ItvLog.d(TAG, e.toString());
				}
			}
		} 
	}
	
	public static class UrlHashPair
	{
		private final String hash;
		private final String url;
		
		private UrlHashPair(String url, String hash)
		{
			this.url = url;
			this.hash =hash;
		}
	}
}
