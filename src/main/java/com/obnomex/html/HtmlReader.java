/*
 * Launches the HTML reader activity and stores the last read page path and scroll offset for each
 * document ID. An Initializer, run during application startup, creates the singleton and records
 * which HtmlReaderActivity subclass to start; opener() throws IllegalStateException until then. An
 * Opener builds an explicit intent carrying the index file path and an optional title and start
 * page, then starts it and reports a failure as false instead of throwing. The last-read helpers
 * share one SharedPreferences file, and writes are skipped when C.USES_LOCAL_LAST_READ_PAGE is
 * false.
 */
package com.obnomex.html;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;

import java.io.File;

/**
 * Opens html content in the configured HtmlReaderActivity and
 * persists the last read page path and offset per document.
 */
public class HtmlReader {

	public final static String TAG = "HtmlReader";
	public final static boolean DBG = false;


    /**
     * singleton set up by the Initializer
     */
    protected static HtmlReader singleton;
    /**
     * Set only by Initializer.init; every Opener aims its explicit intent at this class.
     */
    protected Class<? extends HtmlReaderActivity> mHtmlReaderActivityClass;


    /**
     * Last read page will be reopened again!
     */
    public static final int LAST_READ_PAGE = -1;


    
    /**
     * make sure you call this initializer in your Application lifecycle
     */
    public static class Initializer {
        protected Context mAppContext;
        protected String mPackageName;
        protected Class<? extends HtmlReaderActivity> mHtmlReaderActivityClass = null;
        public Initializer(Context appContext, Class<? extends HtmlReaderActivity> htmlActivityClass) {
            // The application context is kept rather than the one passed in, so an Activity can be
            // supplied without being retained.
            mAppContext = appContext.getApplicationContext();
            // Rejecting a null class here ensures that init never installs a singleton without a
            // target activity.
            if (htmlActivityClass == null) throw new IllegalArgumentException("NULL HtmlReaderActivity");
            mPackageName = mAppContext.getPackageName();
            mHtmlReaderActivityClass = htmlActivityClass;
        }
        /**
         * Each call replaces the singleton with a fresh instance; Openers built earlier keep the
         * intents they already hold.
         */
        public void init() {
            singleton = new HtmlReader();
            singleton.mHtmlReaderActivityClass = this.mHtmlReaderActivityClass;
        }
    }
    
    /**
     * Returns null until Initializer.init has run.
     */
    public static HtmlReader get() {
        return singleton;
    }
    
    
    
    /**
     * builds the intent opening a html index file in the reader
     */
    public static class Opener {        
        Intent intent;
        Context context;
        protected Opener(HtmlReader htmlReader, Context context, File htmlIndexFile) {
            this.context = context;
            intent = new Intent(context,htmlReader.mHtmlReaderActivityClass);
            // Only the absolute path is stored; the file's existence is not checked here.
            intent.putExtra("HTML_INDEX_FILE_PATH", htmlIndexFile.getAbsolutePath());
        }
        protected Opener(HtmlReader htmlReader, Context context, String htmlIndexFilePath) {
            this(htmlReader,context,new File(htmlIndexFilePath));
        }
        /**
         * sets the title shown in the reader
         */
        public Opener setHtmlTitle(String title) {
            intent.putExtra("HTML_TITLE", title);
            return this;
        }
        /**
         * The offset goes in as a long extra; a null path is still put, so the key is present with
         * a null value.
         */
        public Opener setHtmlStartPagePath(String startPagePath, long offset) {
            intent.putExtra("HTML_START_PAGE_PATH", startPagePath);
            intent.putExtra("HTML_START_PAGE_OFFSET", offset);
            return this;
        }
        public Intent getIntent() {
            return intent;
        }

        /**
         * Any Throwable from startActivity, such as ActivityNotFoundException, is turned into a
         * false result.
         */
        public boolean open() {
            try {
                context.startActivity(intent);
            } catch (Throwable err) {
                return false;
            }
            return true;
        }
        /**
         * The Activity parameter shadows the stored context, so the result goes back to this
         * activity rather than to the context given to opener().
         */
        public boolean openForResult(Activity context, int requestCode) {
            try {
                context.startActivityForResult(intent, requestCode);
            } catch (Throwable err) {
                return false;
            }
            return true;
        }

        public boolean openForResult(Activity context, int requestCode, Bundle bundle) {
            try {
                // The bundle is merged into the same intent: extras from earlier calls remain, and
                // a bundle key equal to one set above overrides it.
                intent.putExtras(bundle);
                context.startActivityForResult(intent, requestCode);
            } catch (Throwable err) {
                return false;
            }
            return true;
        }
    }

    /**
     * The path and File variants differ only in how the index file is given, and both require init
     * to have run.
     */
    public static Opener opener(Context ctx, String configFilePath) {
        if (singleton == null)
            throw new IllegalStateException("HtmlReader not initialized!");
        return new Opener(singleton,ctx,configFilePath);
    }

    public static Opener opener(Context ctx, File configFile) {
        if (singleton == null)
            throw new IllegalStateException("HtmlReader not initialized!");
        return new Opener(singleton,ctx, configFile);
    }

    public long getLastReadPageOffset(String docID) {
        if (docID == null)
            return 0;

        // MODE_MULTI_PROCESS asks Android to reload the file when another process has changed it.
        SharedPreferences shprefs = App.get().getSharedPreferences("htmlReaderLastReadPagePrefs", Context.MODE_MULTI_PROCESS);
        // The offset is stored under the document ID plus "_offset", next to the path under the
        // bare ID; for example, docID "a1" uses the keys "a1" and "a1_offset". Returns 0 when
        // nothing was saved.
        return shprefs.getLong(docID + "_offset", 0);
    }

    public String getLastReadPagePath(String docID) {
        if (docID == null)
            return null;

        SharedPreferences shprefs = App.get().getSharedPreferences("htmlReaderLastReadPagePrefs", Context.MODE_MULTI_PROCESS);
        // Returns null when no path was saved.
        return shprefs.getString(docID, null);
    }

    public void setLastReadPageOffset(String docID, long pageOffset) {
        // The getters do not check this flag, so when it is false they return earlier saved values
        // or the defaults.
        if (!C.USES_LOCAL_LAST_READ_PAGE)
            return;

        if (docID == null)
            return;

        SharedPreferences shprefs = App.get().getSharedPreferences("htmlReaderLastReadPagePrefs", Context.MODE_MULTI_PROCESS);
        // commit() writes synchronously and blocks the calling thread until the file is written.
        shprefs.edit().putLong(docID + "_offset", pageOffset).commit();
    }

    public void setLastReadPagePath(String docID, String pagePath) {
        if (!C.USES_LOCAL_LAST_READ_PAGE)
            return;

        if (docID == null)
            return;
        SharedPreferences shprefs = App.get().getSharedPreferences("htmlReaderLastReadPagePrefs", Context.MODE_MULTI_PROCESS);
        // A null pagePath removes the key, because SharedPreferences.Editor.putString treats null
        // like remove.
        shprefs.edit().putString(docID, pagePath).commit();
    }

}
