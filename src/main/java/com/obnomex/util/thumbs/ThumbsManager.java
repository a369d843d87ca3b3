/*
 * A process-wide thumbnail cache and image-loading front end built on Glide. init creates the
 * single instance, shutting down any previous one, converts KB limits to bytes and clears the
 * thumbnail folder; get throws until init has run. getThumb keeps Thumb entries in a URL map and
 * an LRU list and starts a Glide bitmap load. When the bitmap arrives, it registers the thumb and
 * evicts least-recently-used bitmaps to stay under the memory cap. ensureFreeDisk, called from
 * Thumb.save, deletes cache files to stay under the disk cap, and the loadImage family hands URLs
 * or files straight to Glide for an ImageView.
 */
package com.obnomex.util.thumbs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.StringSignature;
import com.obnomex.p4p.App;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;

public class ThumbsManager {
	public static boolean DBG = false;
  public static final String DBG_TAG = "Thumbs";

  public static final String THUMBS_CACHE_DIR = ".thumbs";
  
  public static int DEFAULT_MAX_THUMB_FILE_SIZE_TO_DOWNLOAD_KB = 1024;// 1 MB
  public static int DEFAULT_MAX_SDCARD_SPACE_IN_USE_KB = 100 * 1000; // up to 100 MB
  public static int DEFAULT_MAX_BITMAP_MEM_IN_USE_KB = 15 * 1000; // up to 15*1MB
  public static int DEFAULT_MAX_WORKER_THREADS = 1; // 1 thread
  public static int DEFAULT_MAX_RAM_PER_BITMAP_KB = 700;  // up to 700 KB / bitmap

  static {
    new Random();
  }

  private static ThumbsManager instance;

  private Activity activity = null;
  private Handler handler;
  
  private boolean cacheCleaned = false;
  /**
   * Null when init received no parent folder.
   */
  private File cacheDir;
  private long sdcardUsedBytes = 0l;
  private long maxSdcardBytes;

  private int maxThumbFileBytes;
  private long maxBitmapMemBytes;
  
  /**
   * Recounted from scratch on every ensureFreeRam call, so increments between calls are only
   * provisional.
   */
  private int bitmapMemUsed = 0; // same as memUsed() recalculated in ensureFreeRam(requiredBytes);
  
  /**
   * Ordered oldest first: registerThumb moves a thumb to the tail, and both eviction loops work
   * from index 0.
   */
  private LinkedList<Thumb> thumbLru = new LinkedList<Thumb>();
  /**
   * Cache files not tied to a registered thumb; ensureFreeDisk deletes these before any thumb's
   * own file.
   */
  private HashSet<File> unusedFiles = new HashSet<File>();
  private HashMap<String, Thumb> thumbsByUrl = new HashMap<String, Thumb>();
  private ExecutorService executor;
  
  private ThumbsManager() {}
  
  /**
   * Deletes children depth-first, then the folder itself. Returns true whenever the folder existed
   * as a directory, even if some deletes failed; returns false if it was absent, not a directory,
   * or anything threw.
   */
  private static boolean deleteRecursive(File folder) {
  	try {
  		if (folder.exists() && folder.isDirectory()) {
  			File files[] = folder.listFiles();
	      if (files != null) {
	        for (int i = 0; i < files.length; i++) {
	          File fileOrFolder = files[i];
	          if (fileOrFolder.isDirectory()) {
	            deleteRecursive(fileOrFolder);
	          } else {
	            fileOrFolder.delete();
	          }
	        }
	      }
	      folder.delete();
	      return true;
  		}
  	} catch (Throwable t) {}
  	
    return false;
  }  
  
  /**
   * Attempts the deletion only when external storage is mounted and the cache has not been cleaned
   * yet; returns true after any attempt, whatever deleteRecursive reported.
   */
  private boolean purgeCache() {
    if (isStorageMounted() && (!cacheCleaned)) {
    	try {
	      deleteRecursive(cacheDir);
	      return true;
    	} catch (Throwable t) {
    	}
    }
    return false;
  }
  
  /**
   * Removing before adding moves an existing thumb to the LRU tail instead of listing it twice;
   * remove matches through Thumb.equals (same hash and key). The thumb's file also stops counting
   * as unused.
   */
  private synchronized void registerThumb(Thumb thumb) {
    thumbsByUrl.put(thumb.getKey(), thumb);
    thumbLru.remove(thumb);
    thumbLru.add(thumb);
    unusedFiles.remove(thumb.getFile());
  }
  
  private static boolean isStorageMounted() {
    return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
  }

  public static ThumbsManager get() {
  	if (instance == null) throw new IllegalStateException("ThumbsManager NOT initialized properly!");
  	return instance;
  }
  
  public static void init(Context context, File cacheParentPathSdcard) {
    init(
    		context, 
        cacheParentPathSdcard, 
        DEFAULT_MAX_BITMAP_MEM_IN_USE_KB, 
        DEFAULT_MAX_SDCARD_SPACE_IN_USE_KB, 
        DEFAULT_MAX_THUMB_FILE_SIZE_TO_DOWNLOAD_KB, 
        DEFAULT_MAX_WORKER_THREADS, 
        DEFAULT_MAX_RAM_PER_BITMAP_KB);
  }  
  
  public static void init(Context context, File cacheParentPathSdcard, int maxBitmapMemKb, int maxSdcardKb, int maxThumbFileKb, int maxWorkerThreads, int maxRamPerBitmapKb) { 
    if (context == null) {
      throw new IllegalArgumentException("ThumbsManager.init(...): context MAY NOT be null");
    }
    if (DBG) {
	    Log.i(DBG_TAG, "init(...)");
    }
    
    // Re-initialising replaces the instance; the old one's executor is shut down first.
    if (instance != null) {
	    if (DBG) {
		    Log.i(DBG_TAG, "clear old instance");
	    }
    	instance.shutDown();
    	instance = null;
    	// let GC collect resources from old instance
    	System.gc();
    }

    ThumbsManager tmgr = new ThumbsManager();
    ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		tmgr.handler = new Handler(Looper.getMainLooper());
		
    tmgr.cacheDir = (cacheParentPathSdcard != null) ? new File(cacheParentPathSdcard, THUMBS_CACHE_DIR) : null;
    // For example, the default 15 * 1000 KB becomes 15,360,000 bytes.
    tmgr.maxBitmapMemBytes = 1024 * maxBitmapMemKb; 
    tmgr.maxSdcardBytes = 1024 * maxSdcardKb; 
    tmgr.maxThumbFileBytes = 1024 * maxThumbFileKb;
    long sdcardReserveBytes = tmgr.maxSdcardBytes * 60 / 100; // 60% of max sdcard bytes
    
    // cacheCleaned starts false on the new object, so the purge is attempted on every init.
    tmgr.cacheCleaned = tmgr.purgeCache();
    
    instance = tmgr;
  }

  public static boolean purge(File dir) {
  	if (!isStorageMounted()) {
  		return false;
  	}
  	// Static variant for use without an instance; it deletes the thumbs folder under dir.
  	return deleteRecursive(new File(dir, ThumbsManager.THUMBS_CACHE_DIR));
  }
  
  /**
   * First recounts live bitmap memory across the LRU list, discarding provisional additions from
   * addMemUsed. It then releases bitmaps from the oldest end until requiredBytes fits under the
   * cap or the list runs out.
   */
  synchronized void ensureFreeRam(int requiredBytes) {
    bitmapMemUsed = 0;
    for (int i = 0; i < thumbLru.size(); i++) {
      bitmapMemUsed += thumbLru.get(i).memUsed();
    }
    
    // remove lru bitmaps from memory - next request for same thumb might simply require another download :-(
    for (int i = 0; i < thumbLru.size() && (requiredBytes > maxBitmapMemBytes - bitmapMemUsed); i++) {
    	int released = thumbLru.get(i).releaseBitmap();
      bitmapMemUsed -= released;
      if (DBG && released > 0) Log.i(DBG_TAG, "ensureFreeRam(" + requiredBytes + ") >> RELEASED_Thumb(" + thumbLru.get(i).hashCode() + ")_idx_" + "(i=" + i + " of " + thumbLru.size() + "): " + released + " >> USED: " + bitmapMemUsed);
    }
  }

  /**
   * Returns false if storage is unmounted or n alone exceeds the per-file or total cap. When used
   * + n exceeds the total, it deletes unused files first and then LRU thumbs' files oldest first,
   * stopping once n fits. It still returns true if it could not free enough.
   */
  synchronized boolean ensureFreeDisk(int n) {
    if (!isStorageMounted()) return false;
    if (maxThumbFileBytes < n || maxSdcardBytes < n) return false;
    if (maxSdcardBytes < (sdcardUsedBytes + n)) {
      // delete some files...
      for (Iterator<File> it = unusedFiles.iterator(); it.hasNext();) {
        File zap = it.next();
        if (maxSdcardBytes < (sdcardUsedBytes + n)) {
          long bytes = zap.length();
          // Only a successful delete lowers the running total.
          if (zap.delete()) {
            sdcardUsedBytes -= bytes;
          }
        } else break;
      }
      // if still not enough space, remove thumbfiles in use based on lru
      for (int i = 0; i < thumbLru.size() && (maxSdcardBytes < sdcardUsedBytes + n) && !thumbLru.isEmpty(); i++) {
        File zap = thumbLru.get(i).getFile();
        long bytes = zap.length();
        if (zap.delete()) {
          sdcardUsedBytes -= bytes;
        }
      }
    }
    return true;
  }
  
  /**
   * Returns at once: either a cached thumb whose tag matches and which holds a bitmap, or an entry
   * that may still lack a bitmap while Glide loads it.
   */
  public synchronized Thumb getThumb(String url, String tag, ThumbListener listener) {
  	if (DBG) Log.i(DBG_TAG, "getThumb( url=" + url + "; tag=" + tag + " >>");
    Thumb thumb = thumbsByUrl.get(url);
    // A null tag becomes empty, so isSameTag and the signature always receive a string.
    tag = (tag != null) ? tag : "";
    
    if (thumb != null && thumb.isSameTag(tag) && thumb.getBitmap() != null) {
      registerThumb(thumb);
      return thumb;
    }
    
    // A new entry goes into the URL map now but joins the LRU list only when its bitmap arrives;
    // an existing entry with another tag or no bitmap is reused.
    if (thumb == null) {
      thumb = new Thumb(url, tag);
      thumbsByUrl.put(url, thumb);
    }
    final String urlForListener = url;
    final String tagForListener = tag;
		// Using the tag as the signature makes Glide treat the same URL with a different tag as a
		// separate cache entry.
		Glide.with(App.get().getApplicationContext())
				.load(url)
				.asBitmap()
				.signature(new StringSignature(tag))
				.diskCacheStrategy(DiskCacheStrategy.ALL)
		    .into(new SimpleTarget<Bitmap>() {
		        @Override
		        public void onResourceReady(Bitmap bitmap,
                                        GlideAnimation<? super Bitmap> glideAnimation) {
           // Looks the entry up again because the map may have changed since the request began; a
           // missing entry gets a fresh Thumb.
           Thumb thumb = thumbsByUrl.get(urlForListener); // always re-get
           if (thumb == null) {
           	thumb = new Thumb(urlForListener, tagForListener);
           }
           thumb.setup(bitmap);
		       listener.thumbAvailable(thumb);
           // Counts the bitmap provisionally; ensureFreeRam below recounts from scratch, then
           // evicts to make room for this thumb's estimated size.
           addMemUsed(thumb.memUsed());
           registerThumb(thumb);
           ensureFreeRam(thumb.getMemSize());
		        }
		  });
    
    return thumb;
  }
  
  synchronized void addMemUsed(int n) {
    bitmapMemUsed += n;
  }

  public void loadImage(Activity context, String url, String tag, ImageView view) {
  	if (DBG) Log.i(DBG_TAG, "loadImage( url=" + url + "; tag=" + tag + " >>");
  	Glide.with(context)
  			.load(url)
  			.signature(new StringSignature(tag))
  			.diskCacheStrategy(DiskCacheStrategy.ALL)
  			.into(view);
  }
  /**
  * Load image at its original size
  */
  public void loadImageMaxQuality(Activity act, String url, String tag, ImageView view) {
  	if (DBG) Log.i(DBG_TAG, "loadImageMaxQuality( url=" + url + "; tag=" + tag + " >>");
  	// Integer.MIN_VALUE for both dimensions is Glide's original-size value, so the bitmap is not
  	// scaled down to the view.
  	Glide.with(act)
			.load(url)
			.asBitmap()
  		.signature(new StringSignature(tag))
  		.diskCacheStrategy(DiskCacheStrategy.ALL)
  		.override(Integer.MIN_VALUE, Integer.MIN_VALUE)
  		.into(view);
  }
  /**
   * Runs r on the UI thread of the activity set through setAct, or through the main-looper handler
   * when none is set.
   */
  protected void post(Runnable r) {
		if (activity != null) {
			activity.runOnUiThread(r);
		} else {
			handler.post(r);
		}
  }
  public synchronized void setAct(Activity act) {
		this.activity = act;
  }
  public void shutDown() {
  	if (executor != null) executor.shutdown();
  }
  
  public void loadImage(Activity context, String url, String tag, ImageView view, RequestListener<? super String, GlideDrawable> listener) {
  	loadImage(context, url, tag, view, listener, null);
  }
  /**
   * Wraps the URL in a GlideUrl so extra headers are sent. The inner listener turns the GlideUrl
   * model back into its string, so the caller's String-typed listener can receive it.
   */
  public void loadImage(Activity context, String url, String tag, ImageView view, final RequestListener<? super String, GlideDrawable> userListener, Map<String, String> headerParams) {
  	if (DBG) Log.i(DBG_TAG, "loadImage( url=" + url + "; tag=" + tag + " >>");
		Glide.with(context)
				.load(new GlideUrl(url, new CustomHeaders(headerParams)))
				.listener(new RequestListener<GlideUrl, GlideDrawable>() {
        public boolean onException(Exception e, GlideUrl model, Target<GlideDrawable> target, boolean isFirstResource) {
            // Without a caller listener it returns false, which lets Glide handle the failure or
            // result in its usual way.
            if(userListener != null) {
							return userListener.onException(e, model.toStringUrl(), target, isFirstResource);
            } else return false;
        }

        public boolean onResourceReady(GlideDrawable resource, GlideUrl model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
            if(userListener != null) {
							return userListener.onResourceReady(resource, model.toStringUrl(), target, isFromMemoryCache, isFirstResource);
            } else return false;
        }
    })
    		.signature(new StringSignature(tag))
				.diskCacheStrategy(DiskCacheStrategy.ALL)
  			.into(view);
  }
  /**
  * Load image at its original size
  */
  public void loadImageMaxQuality(Activity act, String url, String tag, ImageView view, RequestListener<? super String, Bitmap> listener) {
  	if (DBG) Log.i(DBG_TAG, "loadImageMaxQuality( url=" + url + "; tag=" + tag + " >>");
  	Glide.with(act)
			.load(url)
			.asBitmap()
			.listener(listener)
  		.signature(new StringSignature(tag))
  		.diskCacheStrategy(DiskCacheStrategy.ALL)
  		.override(Integer.MIN_VALUE, Integer.MIN_VALUE)
  		.into(view);
  }
  public void loadImage(Fragment fragment, String url, String tag, ImageView view) {
  	if (DBG) Log.i(DBG_TAG, "loadImage( url=" + url + "; tag=" + tag + " >>");
  	Glide.with(fragment)
  			.load(url)
  			.signature(new StringSignature(tag))
  			.diskCacheStrategy(DiskCacheStrategy.ALL)
  			.into(view);

  }
  /**
  * Load image at its original size
  */
  public void loadImageMaxQuality(Fragment fragment, String url, String tag, ImageView view) {
  	if (DBG) Log.i(DBG_TAG, "loadImageMaxQuality( url=" + url + "; tag=" + tag + " >>");
  	Glide.with(fragment)
  			.load(url)
  			.asBitmap()
  		.signature(new StringSignature(tag))
  		.diskCacheStrategy(DiskCacheStrategy.ALL)
  		.override(Integer.MIN_VALUE, Integer.MIN_VALUE)
  		.into(view);
  }
  public void loadImage(Fragment fragment, String url, String tag, ImageView view, RequestListener<? super String, GlideDrawable> listener) {
  	loadImage(fragment, url, tag, view, listener, -1);
  }
  public void loadImage(Fragment fragment, String url, String tag, ImageView view, RequestListener<? super String, GlideDrawable> listener, int placeholderResId) {
  	loadImage(fragment, url, tag, view, listener, null, placeholderResId);
  }
  /**
   * Same as the Activity variant with headers, plus a placeholder resource shown while loading.
   */
  public void loadImage(Fragment fragment, String url, String tag, ImageView view, final RequestListener<? super String, GlideDrawable> userListener, Map<String, String> headerParams, int placeholderResId) {
  	if (DBG) Log.i(DBG_TAG, "loadImage( url=" + url + "; tag=" + tag + " >>");
  	Glide.with(fragment)
  	.load(new GlideUrl(url, new CustomHeaders(headerParams)))
		.listener(new RequestListener<GlideUrl, GlideDrawable>() {
     public boolean onException(Exception e, GlideUrl model, Target<GlideDrawable> target, boolean isFirstResource) {
         if(userListener != null) {
					return userListener.onException(e, model.toStringUrl(), target, isFirstResource);
         } else return false;
     }

     public boolean onResourceReady(GlideDrawable resource, GlideUrl model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
         if(userListener != null) {
					return userListener.onResourceReady(resource, model.toStringUrl(), target, isFromMemoryCache, isFirstResource);
         } else return false;
     }
  })
		.signature(new StringSignature(tag))
		.diskCacheStrategy(DiskCacheStrategy.ALL)
		.placeholder(placeholderResId)
		.into(view);
  }
  /**
  * Load image at its original size
  */
  public void loadImageMaxQuality(Fragment fragment, String url, String tag, ImageView view, RequestListener<? super String, Bitmap> listener) {
  	if (DBG) Log.i(DBG_TAG, "loadImageMaxQuality( url=" + url + "; tag=" + tag + " >>");
  	Glide.with(fragment)
			.load(url)
			.asBitmap()
			.listener(listener)
  		.signature(new StringSignature(tag))
  		.diskCacheStrategy(DiskCacheStrategy.ALL)
  		.override(Integer.MIN_VALUE, Integer.MIN_VALUE)
  		.into(view);
  }
  public void loadImage(Fragment fragment, File file, String tag, ImageView view) {
  	if (DBG) Log.i(DBG_TAG, "loadImage( file=" + file + "; tag=" + tag + " >>");
  	Glide.with(fragment)
  			.load(file)
  			.signature(new StringSignature(tag))
  			.diskCacheStrategy(DiskCacheStrategy.NONE) // no disk cache for local files
  			.into(view);
  }
  
  /**
   * Merged request headers for a GlideUrl; a null map means no caller headers.
   */
  private class CustomHeaders implements Headers {

		Map<String, String> headers = new HashMap<String, String>();

  	CustomHeaders(Map<String, String> headerParams) {
  		if (null != headerParams) {
  			headers.putAll(headerParams);
  		}
			// Glide's default headers are added after the caller's, so on a shared name the
			// default value wins.
			Headers glideDefaultHeaders = new LazyHeaders.Builder().build();
			Map<String, String> lazyHeaders = glideDefaultHeaders.getHeaders();
			
			if (null != lazyHeaders) {
				headers.putAll(lazyHeaders);
			}
		}
		@Override
		public Map<String, String> getHeaders() {
			return headers;
		}
	}
}
