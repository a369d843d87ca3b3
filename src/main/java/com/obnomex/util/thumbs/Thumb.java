/*
 * Holds one cached thumbnail: its key (a URL), a tag, its dimensions, an optional in-memory Bitmap
 * and the file it is stored in. A Thumb is either built from a key and tag and filled later by
 * setup or save, or built from a cache file whose header is read back and checked against the hash
 * in the file name. loadBitmap then reads the image bytes from that same file. The file layout is
 * key and tag as modified UTF-8, then width, height and byte length as ints, then the raw encoded
 * bytes. Bitmap and task access is synchronized on the Thumb, so setup cannot install a bitmap
 * after its task was cancelled.
 */
package com.obnomex.util.thumbs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Future;

public class Thumb {
	private final static boolean debugLogging = ThumbsManager.DBG;
	/**
	 * Estimated bitmap bytes (width × height × 4); releaseBitmap reports this figure, while
	 * memUsed measures the live bitmap.
	 */
	private int memSize;
	
  private String key;
  private String tag;
  private int hash; // based on key
  
  private Future<?> task;
  private File file;
  private Bitmap bitmap;

  private int width;
  private int height;

  /**
  * Construct from file
  */
  Thumb(File file) throws IOException {
    this.file = file;
    String hash = file.getName();
    // The name may carry a suffix after the last underscore, and only the part before it is parsed
    // as hex; an underscore at index 0 is not treated as a separator.
    int i = hash.lastIndexOf('_');
    if (i > 0) {
      hash = hash.substring(0, i);
    }
    this.hash = 0;
    // The compound |= narrows the parsed long to its low 32 bits, so a name of up to 8 hex digits
    // compares directly with hashOf.
    this.hash |= Long.parseLong(hash, 16);
    FileInputStream fin = new FileInputStream(this.file);
    try {
      DataInputStream din = new DataInputStream(new BufferedInputStream(fin));
      this.key = din.readUTF();
      this.tag = din.readUTF();
      this.width = din.readInt();
      this.height = din.readInt();
      // For example, 100×50 pixels gives 20,000 bytes at 4 bytes per pixel.
      this.memSize = this.width * this.height * 4; // estimate
      din.close();
    } finally {
      fin.close();
    }
    
    // The key read from the header must hash to the value in the file name; otherwise the file is
    // rejected rather than served under another key.
    if (hashOf(key) != this.hash) {
      throw new IOException("File " + file.getName() + " corrupted!");
    }
  }
  
  static int hashOf(String url) {
    return url.hashCode();
  }
  
  File getFile() {
    return file;
  }
  
  String getKey() {
    return key;
  }
  
  public synchronized void cancel() {
    if (task != null) {
      task.cancel(false);
    }
  }
  
  /**
   * Does nothing when a bitmap is already set. Otherwise it skips the header fields in the order
   * save wrote them, reads the length-prefixed image bytes and decodes them; a failed decode
   * leaves bitmap null.
   */
  synchronized void loadBitmap() throws IOException {
    if (bitmap == null) {
      FileInputStream fin = new FileInputStream(file);
      int len;
      byte[] bytes;
      try {
        DataInputStream din = new DataInputStream(new BufferedInputStream(fin));
        din.readUTF();
        din.readUTF();
        din.readInt();
        din.readInt();
        len = din.readInt();
        bytes = new byte[len];
        din.readFully(bytes);
        din.close();
      } finally {
        fin.close();
      }
      bitmap = BitmapFactory.decodeByteArray(bytes, 0, len);
      if (debugLogging && bitmap == null) Log.e(ThumbsManager.DBG_TAG, "Thumb.loadBitmap->null - not decoded from file!");
      Runtime.getRuntime().gc();

      if (debugLogging) Log.i(ThumbsManager.DBG_TAG, "Thumb(" + hashCode() + ").loadBitmap:" + (bitmap == null ? "null" : ("Bmp[" + bitmap.getWidth() + "x" + bitmap.getHeight() + "]")));
    }
  }
  
  int getMemSize() {
    return memSize;
  }
  
  @Override
	public boolean equals(Object o) {
  	// A null or non-Thumb argument makes the cast or field access throw, which is caught and
  	// yields false.
  	try {
  		Thumb cast = (Thumb)o;
  		if (cast.hash != this.hash) return false; // just in case differentiate by hash...
  		return cast.key.equals(this.key);
  	} catch (Throwable t) {
  	}
  	return false;
  }

  synchronized void setTask(Future<?> task) {
	  this.task = task;
  }

  /**
   * Accepts the bitmap only if no task is set or the task was not cancelled, and clears the task
   * when it accepts. Dimensions and memSize are then taken from the bitmap. Returns false when a
   * cancelled task blocks it.
   */
  synchronized boolean  setup(Bitmap bitmap) {
    if (task == null || !task.isCancelled()) {
      task = null;
      this.bitmap = bitmap;
      if (debugLogging) Log.i(ThumbsManager.DBG_TAG, "Thumb(" + hashCode() + ").setup:" + (this.bitmap == null ? "null" : ("Bmp[" + this.bitmap.getWidth() + "x" + this.bitmap.getHeight() + "]")));
      width = bitmap.getWidth();
      height = bitmap.getHeight();
      memSize = width * height * 4;
      
      return true;
    } else 
    	return false;
  }
  
  public boolean isSameTag(String tag) {
  	return this.tag.equals(tag);
  }
  
  public final boolean matches(String key) {
  	return key.equals(this.key);
  }
  
  /**
   * Throws rather than hand out a bitmap that releaseBitmap(true) has recycled.
   */
  public synchronized Bitmap getBitmap() {
    if (bitmap != null && bitmap.isRecycled()) {
      throw new IllegalStateException("getBitmap(RECYCLED)");
    }
    return bitmap;
  }
  
  public synchronized String getTag() {
    return tag;
  }
  
  /**
   * Writes only after setup accepts the bitmap; the file and tag are replaced first, so the header
   * records the new tag.
   */
  boolean save(File file, byte[] rawBytes, Bitmap bitmap, String thumbTag) {
    if (setup(bitmap)) {
      this.file = file;
      this.tag = thumbTag;
      
      // Size estimate: 12 bytes for the three ints plus two bytes per key and tag char. For
      // example, 1000 raw bytes, a 20-char key and a 5-char tag give 1000+12+40+10 = 1062.
      int n = rawBytes.length + 12 + this.key.length() * 2 + this.tag.length() * 2;
      if (ThumbsManager.get().ensureFreeDisk(n)) {
        FileOutputStream fout = null;
        try {
          fout = new FileOutputStream(file);
          DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(fout));
          dout.writeUTF(this.key);
          dout.writeUTF(this.tag);
          dout.writeInt(this.width);
          dout.writeInt(this.height);
          dout.writeInt(rawBytes.length);
          dout.write(rawBytes);
          dout.flush();
        } catch (Exception x) {
        } finally {
          try {
            fout.close();
          } catch (Exception x) {
          }
        }
      }
      // Returns true whenever setup accepted the bitmap, whether or not disk space was granted or
      // the write succeeded, since write errors are swallowed.
      return true;
    }
    return false;
  }
  
  @Override
  public int hashCode() {
    return hash;
  }
  
  /**
  * @return memory usage of the bitmap as bytes
  */
  public synchronized int memUsed() {
    if (bitmap == null) {
      return 0;
    } else {
      return bitmap.getWidth() * bitmap.getHeight() * 4;
    }
  }
  
  public synchronized int releaseBitmap() {
    return releaseBitmap(false);
  }

  /**
   * Returns memSize rather than memUsed, so the amount credited back matches the estimate set by
   * setup or the file header; returns 0 when no bitmap is held.
   */
  public synchronized int releaseBitmap(boolean recycle) {
    if (bitmap != null) {
      if (debugLogging) {
        Log.i(ThumbsManager.DBG_TAG, "Thumb(" + hashCode() + ").releaseBitmap:" + (this.bitmap == null ? "null" : ("Bmp[" + this.bitmap.getWidth() + "x" + this.bitmap.getHeight() + "]")));
      }
      if (recycle) {
        bitmap.recycle();
      }
      if (debugLogging && memSize == 0) {
        Log.e(ThumbsManager.DBG_TAG, "mSizeBytes == 0 !!!!!!!");
      }
      bitmap = null;
      return memSize;
    }
    return 0;
  }
  
  /**
   * Builds an empty entry for a key; the bitmap arrives later through setup or save.
   */
  Thumb(String url, String tag) {
    this.key = url;
    this.hash = hashOf(url);
    this.tag = tag;
  }

  public void retryLoading() {
    
  }
}
