/*
 * Keeps one process-wide PdfReader that Initializer configures and that Opener reads to build
 * intents for the reader activity. Initializer checks that each supplied activity class is
 * declared in the manifest to run in the process named after the package plus ".pdfreader". init()
 * then copies the chosen classes and search flags into a new singleton. Opener copies the reader
 * class and search flags into a fresh Intent at construction, and its chained setters add more
 * extras before open or openForResult starts it. init() must run before opener(), which otherwise
 * throws IllegalStateException. Static helpers store the last-read page per path in shared
 * preferences, name HTML template folders and delete a thumbnail cache.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.model.PdfDocument;

import java.io.File;

public class PdfReader
{
	public static final String TAG = "PdfReader";
	
	public static final float SCROLL_FILTER_MDPI_PX = 10;
	
	public static final boolean DBG = false;
	
	public static final long DBG_SIM_SLOW_PDF_RENDER_TIME_MILLIS = 0; // DBG ONLY - simulated delay in pdf rendering in milliseconds, 0 disables it
	
	public static final int LAST_READ_PAGE = -1;

	static final public String EXTRA_CUSTOM_AV_TEMPLATE_PATH = "pdfAVCustomTemplatePath";
		
	public static final int PPD_CORE_MAX_SINGLE_PDFS_LOADED = 4;
		
	/**
	 * Only Initializer.init() assigns this. It stays null until then, and each init() call
	 * replaces it.
	 */
	protected static PdfReader singleton;

	public static int MAX_LARGE_TILE_FRAGMENT_WIDTH = 512;

	public static final int MAX_MEM_PER_PPD_NATIVE_PDF_MB = 16;
	
	public static int MAX_MEM_PER_NATIVE_PDF_MB = 64;
	
	public static int MAX_LARGE_TILE_SINGLE_PAGE_MEM_MB = 64;
	
	public static final int MAX_LARGE_TILE_DOUBLE_PAGE_MEM_MB = 128;
	
	public static final int MAX_MEM_PER_NATIVE_SELECTED_PAGE_CACHE_MB = 64; // max mem usage - cache of selected (zoom-rendered) pages
	
	protected Class<? extends PdfReaderActivity> mPdfReaderActivityClass = null;
	
	protected Class<? extends PdfArticleViewActivity> mArticleViewActivityClass = null;
	
	protected Class<? extends PdfIndexActivity> mPdfIndexActivityClass = null;
	
	protected Class<? extends PdfHTML5Activity> mHTML5ActivityClass = null;
	
	protected boolean mServerTextSearchEnabled = true;
	
	protected boolean mLocalTextSearchEnabled = true;
	
	/**
	 * Lazily built by getArticleViewHtmlTemplateDir() and then reused for later calls.
	 */
	private static File articleViewTemplateDir = null;
	
	/**
	 * Caches one folder File per reserve number, so repeated calls with the same number return the
	 * same object.
	 */
	private static SparseArray<File> htmlTemplateDirs = new SparseArray<File>();
	
	/**
	 * Returns null before init(), whereas opener() throws in that state.
	 */
	public static PdfReader get()
	{
		return singleton;
	}
	
	/**
	 * Fails fast rather than building an intent whose target class would be null.
	 */
	public static Opener opener(Context c, File pdf)
	{
		PdfReader reader = PdfReader.singleton;
		if(reader == null)
			throw new IllegalStateException("PdfReader not initialized!");
		
		return new Opener(reader, c, pdf);
	}
	
	public static Opener opener(Context c, String path)
	{
		PdfReader reader = PdfReader.singleton;
		if(reader == null)
			throw new IllegalStateException("PdfReader not initialized!");
		
		return new Opener(reader, c, path);
	}
		
	/**
	 * Reads regardless of C.USES_LOCAL_LAST_READ_PAGE and returns dflt for a path that was never
	 * saved. MODE_MULTI_PROCESS makes Android reload the file, so values written in the reader's
	 * separate process can be seen.
	 */
	public int getLastReadPageIdx(final String path, final int dflt)
	{
		// C.USES_LOCAL_LAST_READ_PAGE not used for read method, but only save...
	
		return App.get().getSharedPreferences("pdfReaderLastReadPagePrefs", Context.MODE_MULTI_PROCESS).getInt(path, dflt);
	}
	
	/**
	 * Does nothing when C.USES_LOCAL_LAST_READ_PAGE is false, so reads keep returning the older
	 * value or dflt. commit() writes synchronously before returning.
	 */
	public void setLastReadPageIdx(final String path, final int page)
	{
		if(C.USES_LOCAL_LAST_READ_PAGE)
		{
			App.get().getSharedPreferences("pdfReaderLastReadPagePrefs", Context.MODE_MULTI_PROCESS).edit().putInt(path, page).commit();
		}
	}
	
	/**
	 * Basic initialization that needs to be done only once.<br>
	 * Need to be called before any attempt for usage of this lib.
	 */
	public static class Initializer
	{
		/**
		 * Holds the application context, not the caller's, so the builder does not keep an
		 * activity alive.
		 */
		protected Context mAppContext;
		
		protected Class<? extends PdfReaderActivity> mPdfReaderActivityClass = null;
		
		protected Class<? extends PdfArticleViewActivity> mArticleViewActivityClass = null;
		
		protected Class<? extends PdfIndexActivity> mPdfIndexActivity = null;
		
		protected Class<? extends PdfHTML5Activity> mHTML5ActivityClass = null;
		
		protected boolean mServerTextSearchEnabled = true;
		
		protected boolean mLocalTextSearchEnabled = true;
		
		protected String mPackageName;
		
		/**
		 * The reader activity is mandatory, and the other activity setters are optional. For
		 * package "a.b", the manifest entry must declare process "a.b.pdfreader". The catch also
		 * wraps the mismatch exception thrown inside the try, so that text ends up in ERRMSG.
		 */
		public Initializer(Context c, Class<? extends PdfReaderActivity> readerActivityClass)
		{
			mAppContext = c.getApplicationContext();
			
			if(readerActivityClass == null)
				throw new IllegalArgumentException("NULL PdfReaderActivity");
			
			mPackageName = mAppContext.getPackageName();
			ComponentName cn = new ComponentName(mAppContext, readerActivityClass);
			String expectedProcName;
			ActivityInfo ai;
			try
			{
				ai = mAppContext.getPackageManager().getActivityInfo(cn, PackageManager.GET_META_DATA);
				expectedProcName = mPackageName+".pdfreader";
				if(!ai.processName.equals(expectedProcName))
					throw new IllegalArgumentException("processName IS:"
							+ai.processName+" SHOULD BE: "+expectedProcName);
			}
			catch(Throwable t)
			{
				throw new IllegalArgumentException("PdfReaderActivity (or it's subclass) not properly defined in Manifest!"
					+"\nERRMSG: "+t.getMessage());
			}
			
			mPdfReaderActivityClass = readerActivityClass;
		}
		
		/**
		 * Runs the same manifest and process check as the constructor before storing the class.
		 */
		public Initializer setHtml5ActivityClass(Class<? extends PdfHTML5Activity> readerActivityClass)
		{
			if(readerActivityClass == null)
				throw new IllegalArgumentException("NULL PdfHTML5Activity");
			
			mPackageName = mAppContext.getPackageName();
			ComponentName cn = new ComponentName(mAppContext, readerActivityClass);
			String expectedProcName;
			ActivityInfo ai;
			try
			{
				ai = mAppContext.getPackageManager().getActivityInfo(cn, PackageManager.GET_META_DATA);
				expectedProcName = mPackageName+".pdfreader";
				if(!ai.processName.equals(expectedProcName))
					throw new IllegalArgumentException("processName IS:"
							+ai.processName+" SHOULD BE: "+expectedProcName);
			}
			catch(Throwable t)
			{
				throw new IllegalArgumentException("PdfArticleViewActivity (or it's subclass) not properly defined in Manifest!"
					+"\nERRMSG: "+t.getMessage());
			}
			
			mHTML5ActivityClass = readerActivityClass;
			return this;
		}
		
		/**
		 * Runs the same manifest and process check for the article view activity.
		 */
		public Initializer setPdfArticleViewActivityClass(Class<? extends PdfArticleViewActivity> readerActivityClass)
		{
			if(readerActivityClass == null)
				throw new IllegalArgumentException("NULL PdfArticleViewActivity");
			
			mPackageName = mAppContext.getPackageName();
			ComponentName cn = new ComponentName(mAppContext, readerActivityClass);
			String expectedProcName;
			ActivityInfo ai;
			try
			{
				ai = mAppContext.getPackageManager().getActivityInfo(cn, PackageManager.GET_META_DATA);
				expectedProcName = mPackageName+".pdfreader";
				if(!ai.processName.equals(expectedProcName))
					throw new IllegalArgumentException("processName IS:"
							+ai.processName+" SHOULD BE: "+expectedProcName);
			}
			catch(Throwable t)
			{
				throw new IllegalArgumentException("PdfArticleViewActivity (or it's subclass) not properly defined in Manifest!"
					+"\nERRMSG: "+t.getMessage());
			}
			
			mArticleViewActivityClass = readerActivityClass;
			return this;
		}
		
		/**
		 * Runs the same manifest and process check for the index activity.
		 */
		public Initializer setPdfIndexActivityClass(Class<? extends PdfIndexActivity> readerActivityClass)
		{
			if(readerActivityClass == null)
				throw new IllegalArgumentException("NULL PdfIndexActivity");
			
			mPackageName = mAppContext.getPackageName();
			ComponentName cn = new ComponentName(mAppContext, readerActivityClass);
			String expectedProcName;
			ActivityInfo ai;
			try
			{
				ai = mAppContext.getPackageManager().getActivityInfo(cn, PackageManager.GET_META_DATA);
				expectedProcName = mPackageName+".pdfreader";
				if(!ai.processName.equals(expectedProcName))
					throw new IllegalArgumentException("processName IS:"
							+ai.processName+" SHOULD BE: "+expectedProcName);
			}
			catch(Throwable t)
			{
				throw new IllegalArgumentException("PdfIndexActivity (or it's subclass) not properly defined in Manifest!"
					+"\nERRMSG: "+t.getMessage());
			}
			
			mPdfIndexActivity = readerActivityClass;
			return this;
		}
		
		/**
		 * Setup search options if defaults no good for configuration. Defaults are true both parameters.
		 */
		public Initializer setTextSearchOptions(final boolean localTextSearchEn, final boolean serverTextSearchEn)
		{
			mLocalTextSearchEnabled = localTextSearchEn;
			mServerTextSearchEnabled = serverTextSearchEn;
			
			return this;
		}
		
		/**
		 * Must be called when all options are set to finish and carry out the configuration!
		 */
		public void init()
		{
			PdfReader pdfreader = new PdfReader();
			singleton = pdfreader;
			
			pdfreader.mPdfReaderActivityClass = mPdfReaderActivityClass;
			
			pdfreader.mArticleViewActivityClass = mArticleViewActivityClass;
			
			pdfreader.mHTML5ActivityClass = mHTML5ActivityClass;
			
			pdfreader.mPdfIndexActivityClass = mPdfIndexActivity;
			
			pdfreader.mServerTextSearchEnabled = mServerTextSearchEnabled;
			
			pdfreader.mLocalTextSearchEnabled = mLocalTextSearchEnabled;
		}
	}
	
	/**
	 * Returns null unless setPdfArticleViewActivityClass was called before init().
	 */
	public Class<? extends PdfArticleViewActivity> getArticleViewActivityClass()
	{
		return mArticleViewActivityClass;
	}
	
	/**
	 * Returns null unless setHtml5ActivityClass was called before init().
	 */
	public Class<? extends PdfHTML5Activity> getHTML5ActivityClass()
	{
		return mHTML5ActivityClass;
	}
	
	/**
	 * Returns null unless setPdfIndexActivityClass was called before init().
	 */
	public Class<? extends PdfIndexActivity> getPdfIndexActivityClass()
	{
		return mPdfIndexActivityClass;
	}
	
	/**
	 * Scans the folder holding the pdf and stops at the first entry whose name ends in ".thumbs".
	 * That entry is not matched to the pdf's own name, and listFiles gives no fixed order. It
	 * returns false when no such entry exists or when File.delete fails, which it does for a
	 * non-empty directory.
	 */
	public static boolean deleteOldReaderCache(final File pdfDoc) 
	{
		File parent = pdfDoc.getParentFile();
		File thumbs = null;
		File[] fs = parent.listFiles();
		for(File f : fs)
		{
			if(f.getName().endsWith(".thumbs"))
			{
				thumbs = f;
				break;
			}
		}
		if(thumbs != null)
		{
			return thumbs.delete();
		}
		
		return false;
	}
	
	/**
	 * Only names the folder under the app's base storage directory and does not create it on disk.
	 */
	public static File getArticleViewHtmlTemplateDir()
	{
		if(articleViewTemplateDir == null)
		{
			articleViewTemplateDir = new File(App.get().getBaseStorageDir(), "avHtmlTemplate");
		}
		
		return articleViewTemplateDir;
	}
	
	/**
	 * The folder name carries the reserve number. For example, reserve 3 gives "avHtmlTemplate-3"
	 * under the base storage directory.
	 */
	public static File getArticleViewHtmlTemplateDir(int reserve)
	{
		File html5TemplateDir = htmlTemplateDirs.get(reserve);
		
		if(html5TemplateDir == null)
		{
			html5TemplateDir = new File(App.get().getBaseStorageDir(), "avHtmlTemplate-"+reserve);
			htmlTemplateDirs.put(reserve, html5TemplateDir);
		}
		
		return html5TemplateDir;
	}
	
	/**
	 * Builder to open PdfReaderActivity in your app.
	 * Configure Pdf options and then {@link Opener#open() open}, {@link Opener#openForResult(Activity, int) open for result}
	 * or get the {@link Opener#getIntent() intent}.<br>
	 * This class helps you fill the intent extras to avoid modifying extras names used in activities.
	 * Use constructors suiting your needs to use file object or a path.<br><br>
	 * 
	 * This builder stores Context and Intent objects in memory, so it should only be kept
	 * as long as it is needed.
	 */
	public static class Opener
	{
		/**
		 * Used only by open(). openForResult starts from the given parent activity instead.
		 */
		Context context;
		/**
		 * Every setter writes into this one intent, so getIntent() returns it with all changes
		 * made so far.
		 */
		Intent intent;
		
		/**
		 * Converts the path to a File so that only its absolute form is sent in the extra.
		 */
		protected Opener(PdfReader access, Context c, String path)
		{
			this(access, c, new File(path));
		}
		
		/**
		 * Uses the singleton's reader activity as the target and prefills the pdf path and both
		 * search flags from the reader's defaults.
		 */
		protected Opener(PdfReader access, Context c, File pdf)
		{
			context = c;
			intent = new Intent(c, access.mPdfReaderActivityClass);
			intent.putExtra("PDF_FILE_PATH", pdf.getAbsolutePath());
			intent.putExtra("SERVER_TEXT_SEARCH_ENABLED", 
					access.mServerTextSearchEnabled);
			intent.putExtra("LOCAL_TEXT_SEARCH_ENABLED", 
					access.mLocalTextSearchEnabled);
		}
		
		public Opener setPdfDocument(PdfDocument doc)
		{
			if(doc == null)
			{
				return this;
			}
			
			return this;
		}
		
		public Opener setPdfHasMedia(boolean yes)
		{
			intent.putExtra("PDF_HAS_MEDIA", yes);
			return this;
		}
		
		public Opener setPdfLandscape50Zoom(boolean yes)
		{
			intent.putExtra("pdfLandscape50zoom", yes);
			return this;
		}
		
		public Opener setPdfPortrait50Zoom(boolean yes)
		{
			intent.putExtra("pdfPortrait50zoom", yes);
			return this;
		}
		
		public Opener setPdfSendPageByEmail(boolean yes)
		{
			intent.putExtra("PDF_SEND_PAGE_BY_EMAIL", yes);
			return this;
		}
		
		/**
		 * Stores a logical page index for the activity to start on.
		 */
		public Opener setPdfStartLogicalPageIdx(int start)
		{
			intent.putExtra("PDF_START_LOGICAL_PAGE_IDX", start);
			return this;
		}
		
		/**
		 * Stores a raw page index, a separate extra from the logical one.
		 */
		public Opener setPdfStartRawPageIdx(int start)
		{
			intent.putExtra("PDF_START_RAW_PAGE_IDX", start);
			return this;
		}
		
		public Opener setPdfTitle(String title)
		{
			intent.putExtra("PDF_TITLE", title);
			return this;
		}
		
		/**
		 * Control text search within the app.
		 * @param locally Enable search of downloaded pdfs locally
		 * @param onServer Enable search on server
		 * @return This instance
		 */
		public Opener setTextSearchFlags(boolean locally, boolean onServer)
		{
			// putExtra replaces the values the constructor stored under the same keys, so only
			// this launch changes.
			intent.putExtra("SERVER_TEXT_SEARCH_ENABLED", onServer);
			intent.putExtra("LOCAL_TEXT_SEARCH_ENABLED", locally);
			
			return this;
		}
		
		public Intent getIntent()
		{
			return intent;
		}
		
		/**
		 * Any Throwable from startActivity, such as a missing activity, is turned into a false
		 * return.
		 */
		public boolean open()
		{
			boolean success = true;
			try
			{
				context.startActivity(intent);
			}
			catch(Throwable t)
			{
				success = false;
			}
			return success;
		}
		
		/**
		 * Uses the parent activity, not the stored context, so the result is delivered to parent
		 * for requestCode.
		 */
		public boolean openForResult(Activity parent, int requestCode)
		{
			boolean success = true;
			try
			{
				parent.startActivityForResult(intent, requestCode);
			}
			catch(Throwable t)
			{
				success = false;
			}
			return success;
		}
		
		public boolean openForResult(Activity parent, int requestCode, Bundle extras)
		{
			boolean success = true;
			try
			{
				// Merged extras replace same-named ones already set, for example a PDF_TITLE key
				// overrides setPdfTitle. They also stay in the stored intent for later calls.
				intent.putExtras(extras);
				parent.startActivityForResult(intent, requestCode);
			}
			catch(Throwable t)
			{
				success = false;
			}
			return success;
		}
	}
}
