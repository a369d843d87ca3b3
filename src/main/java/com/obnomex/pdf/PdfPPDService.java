/*
 * Runs as a started Android service that fetches the per-page PDF parts of a document directory in
 * the background. Callers send start intents through the static helpers. Each request queues a
 * master task, which loads the directory's pages map and queues one download task for each page
 * that does not verify. A single worker thread drains the shared queue in priority order. Each
 * download task fetches and unpacks a page zip into the directory and then sends a package-scoped
 * broadcast. PPDBroadcastReceiver passes that broadcast on to a PPDListener.
 */
package com.obnomex.pdf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.pdf.engine.PPDPagesMap;
import com.obnomex.util.FilesUtil;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.download.zip.DownloadManager;
import com.obnomex.util.download.zip.packages.DownloadPackage;
import com.obnomex.util.download.zip.tasks.DownloadCompletedListener;
import com.obnomex.util.download.zip.tasks.DownloadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.Request;
import okhttp3.Response;

public class PdfPPDService extends Service
{
	public static final String TAG = PdfPPDService.class.getSimpleName();
	public static final boolean FLOG = false;
	public static final boolean DBG = false;
	public static final String PPD_PDF_DIR_PATH_EXTRA   = "ppdPdfDirPath";
	public static final String PPD_URL_TEMPLATE_EXTRA   = "ppdUrlTemplate";
	public static final String PPD_NETWORK_ACTIVE_EXTRA = "ppdNetworkActive";
	public static final String PPD_FLAG_IS_OPENED_EXTRA = "ppdFlagIsOpened";
	public static final String PPD_FLAG_CANCEL_EXTRA    = "ppdFlagCancel";
	public static final String PPD_PAGE_AVAILABLE_EXTRA = "ppdNewPageAvailable";
	public static final String PPD_AVAILABLE_PAGES_EXTRA = "ppdAvailablePages";
	public static final String PPD_PAGE_COUNT_EXTRA = "ppdPageCount";
	/**
	 * Non-null while a worker thread is draining the queue; set back to null under the service
	 * lock when the queue empties, so the next putTask starts a fresh thread.
	 */
	private WorkerThread worker = null;
	protected PowerManager.WakeLock mWakeLock;
	/**
	 * Shared FIFO of pending tasks, touched through the synchronized methods; it holds both master
	 * and per-page download tasks.
	 */
	private List<PageTask> tasks;
	/**
	 * Directory whose tasks sort ahead of every other directory's; it is cleared whenever the
	 * queue empties.
	 */
	private File openedDir;
	public static final String PAGES_MAP_FILE = "PagesMap.json";
	
	/**
	 * Static and replaceable through setCustomPagesMapFactory, so every service instance loads
	 * maps through the same factory.
	 */
	private static PdfPPDPagesMapFactory pagesMapFactory = new PdfPPDPagesMapFactory();


	
	
	
	/**
	 * Callback for page broadcasts. newPageNo is the page-number extra and index is one less. For
	 * example, page 5 gives (5, 4, table), and a master-task broadcast with no page extra gives
	 * (-1, -2, table).
	 */
	public interface PPDListener {
		void ppdPagePdfReady(int newPageNo, int index, boolean[] availablePagesTable);
	}
	
	
	/**
	 * A linked list suits the removals from the front and from arbitrary positions done below.
	 */
	public PdfPPDService() {
		tasks = new LinkedList<>();
	}
	
	
	/**
	 * Any exception, for example a null intent or a missing directory extra, is caught and
	 * answered with START_NOT_STICKY. A normal request ends with START_STICKY.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		try {
			// required extras: 	  PPD_PDF_DIR_PATH_EXTRA ------ PPD_URL_TEMPLATE_EXTRA
			// extras for cancel tasks  PPD_FLAG_CANCEL_EXTRA  ------ PPD_PDF_DIR_PATH_EXTRA (gets used to cancel all tasks with the same pdf dir)
			
			String tmpDirPath = intent.getStringExtra(PPD_PDF_DIR_PATH_EXTRA);
			// The sentinel sent by requestCancelAllTasks is checked before any flag, so the whole
			// queue is dropped whatever else the intent carries.
			if(tmpDirPath.equals("CANCEL_ALL_TASKS"))
			{
				cancelAllTasks();
				
				return START_NOT_STICKY;
			}
			
			
			File tmpPdfDir = new File(tmpDirPath);
			
			// The flag only ever sets the priority directory; a false flag leaves the current one
			// in place.
			if( intent.getBooleanExtra(PPD_FLAG_IS_OPENED_EXTRA, false) )
			{
				openedDir = tmpPdfDir;
			}
			
			
			// Cancelling removes only queued tasks for the directory; a task already running in
			// the worker still finishes.
			if( intent.getBooleanExtra(PPD_FLAG_CANCEL_EXTRA, false) )
			{
				cancelTasks(tmpPdfDir);
			}
			else
			{
				// A master task is queued; putTask drops it if an equal one for the same directory
				// is already waiting.
				putTask( new PageTask(tmpPdfDir, intent.getStringExtra(PPD_URL_TEMPLATE_EXTRA)) );
			}
			
			// A wake lock is taken on every handled start command except the cancel-all sentinel.
			requestWakeLock();
		} catch (Throwable e) {
			return START_NOT_STICKY;
		}
		
		return START_STICKY;
	}



	protected void requestWakeLock()
	{
		try {
			PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			// Created without reference counting, so a single release call lets go of it.
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			mWakeLock.setReferenceCounted(false);
			
			// The timeout of 30 * 60 * 1000 = 1,800,000 ms lets the lock lapse on its own if
			// release is never reached.
			mWakeLock.acquire(30 * 60 * 1000L); // 30 minutes max
		} catch (Throwable e) {
		}
	}

	protected void releaseWakeLock()
	{
		try {
			// Errors are swallowed, such as a lock that was never created or one that already
			// timed out.
			mWakeLock.release();
		} catch (Throwable e) {
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		releaseWakeLock();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
			// The service is only started, never bound.
			return null;
	}
	
	/**
	 * Also called from the worker thread itself, for retries and for the pages found missing; in
	 * that case worker is already set, so no second thread starts. The WorkerThread constructor
	 * starts the thread.
	 */
	public synchronized void putTask(PageTask task)
	{
		if(!tasks.contains(task))
		{
			tasks.add(task);
		}
		
		if( worker == null && !tasks.isEmpty() )
		{
			worker = new WorkerThread();
		}
	}
	
	/**
	 * Returns null only after stopping the service and clearing the worker. Because this is
	 * synchronized with putTask, a task added afterwards always gets a new thread.
	 */
	public synchronized PageTask getNextTask()
	{
		if(tasks.isEmpty()) {
			worker = null;
			openedDir = null;
			stopSelf();
			return null;
		}
		else if( tasks.size() > 1 ) {
			// The sort is stable, so tasks that compare as 0 keep their queue order. For example,
			// with dir Y opened, Y's order-5 task moves ahead of dir X's order-3 task.
			Collections.sort(tasks);
		}
			
		PageTask task = tasks.remove(0);
		return task;
	}
	
	public synchronized void cancelTasks(File dirToCancel)
	{
		if(dirToCancel == null)
			return;
		
		// Iterating over a copy lets tasks be removed without a ConcurrentModificationException.
		ArrayList<PageTask> availableTasks = new ArrayList<PageTask>(tasks);
		for (PageTask pageTask : availableTasks)
		{
			if(pageTask.getPdfDir()!=null)
				if(dirToCancel.equals(pageTask.getPdfDir()))
				{
					tasks.remove(pageTask);
				}
		}
		
		// When the queue empties, the service state is reset and the service stops, just as
		// getNextTask does.
		if(tasks.isEmpty()) {
			worker = null;
			openedDir = null;
			stopSelf();
		}		
	}
	
	public synchronized void cancelAllTasks()
	{
		// This always empties the queue, so the branch below always runs.
		ArrayList<PageTask> availableTasks = new ArrayList<PageTask>(tasks);
		for (PageTask pageTask : availableTasks)
		{
			tasks.remove(pageTask);
		}
		
		if(tasks.isEmpty()) {
			worker = null;
			openedDir = null;
			stopSelf();
		}		
	}
	
	
	/**
	 * Starts itself in its constructor and loops until getNextTask returns null. A thrown task is
	 * skipped and the loop moves on to the next one.
	 */
	private class WorkerThread extends Thread
	{
		public WorkerThread()
		{
			start();
		}
		
		@Override
		public void run()
		{			
			while(true)
			{
				try {
					PageTask nextTask = getNextTask();
					if( nextTask == null )
						return;
					
					nextTask.execute();
				} catch (Throwable e) {
					continue;
				}
			}
		}
	}

	/**
	 * A task is a master task (isDownloadTask false, page and order -1) or a per-page download
	 * task that shares its master's pages map.
	 */
	private class PageTask implements Comparable<PageTask>
	{
		boolean isDownloadTask = false;
		/**
		 * Decremented on each failed attempt that gets caught and retried. Because the task is
		 * re-queued only while the count stays above 0, there are at most 10 attempts: the tenth
		 * failure takes it from 1 to 0.
		 */
		int downloadTrialsLeft = 10;
		File pdfDir;
		String urlTemplate;
		int requestedPageNo;
		int order;
		PPDPagesMap pagesMap;
		
		protected PageTask(PageTask masterTask, int pageNo, int theOrder)
		{
			isDownloadTask = true;
			pdfDir = masterTask.pdfDir;
			urlTemplate = masterTask.urlTemplate;
			requestedPageNo = pageNo;
			order = theOrder;
			// Sharing the master's map means the broadcasts from every page task report the
			// availability table of that one object.
			this.pagesMap = masterTask.pagesMap;
		}		
			
		protected PageTask(File aDownloadDir, String anUrlTemplate)
		{
			isDownloadTask = false;
			pdfDir = aDownloadDir;
			urlTemplate = anUrlTemplate;
			// pagesMap stays null until queueMissingPages loads it.
			requestedPageNo = -1;
			order = -1;
		}

		private boolean downloadPage()
		{
			ZipFile zf = null;
			
			InputStream in = null;
			FileOutputStream fos = null;
			
			// A 128 KiB buffer is reused for the download and for every unpack loop.
			byte[] buffer = new byte[1024*128];
			File partZipFile;
			String theUrl;
			try {
				partZipFile = getPartZipFile(pdfDir, requestedPageNo);
				// The page number fills the template's format specifier; for example, a template
				// ending in "page_%d.zip" with page 7 ends in "page_7.zip". A bad template returns
				// false without a retry.
				theUrl = String.format(urlTemplate, requestedPageNo);
			} catch (Throwable e) {
				return false;
			}
			try 
			{
				// The length is read before the file is created, so a part left by an interrupted
				// run is resumed. For example, 4096 bytes on disk sends "Range: bytes=4096-".
				long size = partZipFile.length();
				if(!partZipFile.exists()) partZipFile.createNewFile();
				// The file is opened in append mode so that a resumed body follows the bytes
				// already there.
				fos = new FileOutputStream(partZipFile, true);
				
				// http request				
				okhttp3.Request.Builder reqBuilder = new Request.Builder().url( theUrl );
				reqBuilder.header("User-Agent", C.get.getHttpUserAgent());
				if( size > 0 ) {
					if(DownloadManager.DBG) {
						String msg = "Starting download with range from "+size+" for:\n"+ partZipFile.getParentFile().getName();
					}
					reqBuilder.header("Range", "bytes="+size+"-" );
				}
				else if(DownloadManager.DBG) {
					String msg = "Starting download for:\n"+ partZipFile.getParentFile().getName();
				}

				Request req = reqBuilder.build();			
				Response resp = HttpHelper.getHttpClient().newCall(req).execute();
				
				// fail on HTTP error codes
				int code = resp.code();
				// Error codes are raised as exceptions, so the catch below deletes the part and
				// may re-queue the task.
				if( code >= 400 ) {
					resp.body().close();
					throw new Exception("Bad HTTP response-"+code+" "+resp.message());
				}
				// Without a partial response the body starts at byte 0, so the file is emptied first.
				if( size > 0 && code != 206 ) {
					fos.close();
					fos = new FileOutputStream(partZipFile, false);
				}
				
				// Copy data
				int read = 0;
				in = resp.body().byteStream();
				// The first chunk comes from a plain read and later chunks from
				// FilesUtil.readStreamToFillBuffer. The loop stops at the first result of 0 or
				// less, and each chunk is followed by a 5 ms pause.
				read = in.read(buffer);
				
				while( read > 0 ) 
				{					
					fos.write(buffer, 0, read);
					try {
						Thread.sleep(5);
					} catch (Exception e) { }
					read = FilesUtil.readStreamToFillBuffer(in, buffer);
				}
			} 
			catch (Exception e) 
			{
				// Exceptions delete the partial file and re-queue the task while attempts remain.
				// Other Throwables below give up without a retry.
				try {
					partZipFile.delete();
					if( --downloadTrialsLeft > 0 ) {
						putTask(this);
					}
				} catch (Throwable x) {
				}
				
				return false;
			} catch (Throwable e) {
				return false;
			} finally {
				try {
					// Either stream may still be null here; the resulting exception is ignored.
					fos.close();
				} catch (Exception e) {}				
				try {
					in.close();
				} catch (Exception e) {}
			}
			
			ArrayList<ZipEntry> zipsList = new ArrayList<ZipEntry>(5);
			
			
			try {
				 // The first pass only records entries ending in ".zip". The second pass writes
				 // every file entry, nested zips included, into pdfDir and overwrites any existing
				 // file.
				 zf = new ZipFile(partZipFile);
			 
					// collect zip files found in the pdf zip file 
				    Enumeration<? extends ZipEntry> enu = zf.entries();
				    
					while (enu.hasMoreElements()) 
					{
						ZipEntry ze = enu.nextElement();
						
    					if(ze.isDirectory()) continue;
    					
    					// remember nested zip files
    					if(!ze.getName().endsWith(".zip")) 
    					{
    						continue;
    					}	
    					
    					zipsList.add(ze);
					}
				    
					// unpack all entries
					enu = zf.entries();
					
				    while (enu.hasMoreElements()) 
					{
						ZipEntry ze = enu.nextElement();
						
    					if(ze.isDirectory()) continue;
    									
    					File dst = new File(pdfDir, ze.getName());
    					
                        // An entry whose canonical path falls outside pdfDir, such as one using
                        // "..", throws. The outer catch then deletes the part and may retry.
                        if (!dst.getCanonicalPath().startsWith(pdfDir.getCanonicalPath() + File.separator)) 
                        {
                            throw new SecurityException("zt");
                        }
                        
                        File file1 = dst.getParentFile();
                        if(!file1.exists()) file1.mkdirs();
                        
    					FileOutputStream fos1 = new FileOutputStream(dst);
    					 
    					in = zf.getInputStream(ze);
    					int read = in.read(buffer);
    					while (read > 0) 
    					{
    						fos1.write(buffer, 0, read);
    						read = in.read(buffer);
    					}
    					
    					fos1.close();
    					 
					}
				    
				    zf.close();
		
					
					// With no nested zips the page can be verified at once; the return value is
					// the page's own check.
					if( zipsList.isEmpty() ) 
					{
						partZipFile.delete();
						
						return pagesMap.getPage(requestedPageNo).verifyAndPreparePage();
					}
				    else
				    {
				    	// if partial pdf file contains zips inside ... try these zips...
				    	
				    	Vector<ZipFile> zfVector = new Vector<ZipFile>(5);
				    	
				    	for (ZipEntry zipFileEntry : zipsList) 
				    	{
				    		File temporaryZipFile = new File(pdfDir, zipFileEntry.getName());
				    		// Each nested zip is reopened from the copy just extracted into
				    		// pdfDir.
				    		ZipFile tempZf = new ZipFile( temporaryZipFile );
							zfVector.add(tempZf);
						}
				    	
				    	for (ZipFile tempZf : zfVector) 
				    	{
				    		enu = tempZf.entries();					
							while (enu.hasMoreElements()) 
							{
								ZipEntry ze = enu.nextElement();
								
		    					if(ze.isDirectory()) continue;
		    									
		    					File dst = new File(pdfDir, ze.getName());
		    					
		                        if (!dst.getCanonicalPath().startsWith(pdfDir.getCanonicalPath() + File.separator)) 
		                        {
		                            throw new SecurityException("zt");
		                        }
		                        
		                        File file1 = dst.getParentFile();
		                        if(!file1.exists()) file1.mkdirs();
		                        
		    					FileOutputStream fos1 = new FileOutputStream(dst);
		    					 
		    					in = tempZf.getInputStream(ze);
		    					int read = in.read(buffer);
		    					while (read > 0) 
		    					{
		    						fos1.write(buffer, 0, read);
		    						read = in.read(buffer);
		    					}
		    					
		    					fos1.close();
		    					
		    					if( dst.getName().endsWith(".zip") ) 
		    					{
		    						// A zip inside a nested zip is also unpacked into a sibling
		    						// directory whose name has its dots replaced, so "a.zip" goes
		    						// to "a_zip".
		    						FilesUtil.zipFileUnpack(dst, new File(pdfDir, dst.getName().replace('.', '_')), true);
		    					}
							}
							
							tempZf.close();
						}
				    	
				    	for (ZipEntry zipFileEntry : zipsList) 
				    	{
				    		// Only the first-level nested zip copies are removed; files extracted
				    		// from them stay.
				    		new File(pdfDir, zipFileEntry.getName()).delete();
						}
				    }
				 
			} 
			catch (Throwable e) 
			{	
				try {
					partZipFile.delete();
					if( --downloadTrialsLeft > 0 ) {
						putTask(this);
					}
				} catch (Throwable x) {
				}
				
				return false;
			} 
			
			// remove the downloaded part and verify the page
			try {
				// This is reached only on the nested-zip path and mirrors the direct return above.
				partZipFile.delete();
				
				return pagesMap.getPage(requestedPageNo).verifyAndPreparePage();
			} catch (Throwable e) {
			}
			
			return false;
		}
		
		
		// master Task for distributing the work across queue...
        private boolean queueMissingPages()
		{
			// A null map returns false, and execute then fails in broadcastResult because pagesMap
			// is still null, so no intent is sent. Otherwise each unverified page gets a child
			// task carrying its page number and order.
			pagesMap = loadPagesMap(pdfDir);
			if(pagesMap==null)
				return false;
			
			int size = pagesMap.getPageCount();
			for(int n=0; n<size; n++ )
			{
				PPDPagesMap.PPDPage page = pagesMap.getPageAt(n);
				
				if(!page.verifyAndPreparePage())
				{
					// if it's not ready in the queue ... create a new worker task...
					putTask(new PageTask(this, page.getPageNo(), page.getOrder()));
				}
			}
			
			return true;
		}

		@Override
		public String toString() {
			return "Task{mIsDownloadTask=" + isDownloadTask + ", mDownloadTrialsLeft=" + downloadTrialsLeft + ", mPdfDir=" + pdfDir + ", mPpdUrlTemplate='" + urlTemplate + "', mRequestedPageNo=" + requestedPageNo + ", mOrder=" + order + "}";
		}

		@Override
		public int hashCode() 
		{
			final int prime = 31;
			int result = 1;
			// The hash combines the outer service, the kind, the directory and the page. It leaves
			// out order, which only equals checks, so equal tasks still hash alike.
			result = prime * result + getOuterType().hashCode();
			result = prime * result + (isDownloadTask ? 1231 : 1237);
			result = prime * result + ((pdfDir == null) ? 0 : pdfDir.hashCode());
			result = prime * result + requestedPageNo;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			PageTask other = (PageTask) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (isDownloadTask != other.isDownloadTask)
				return false;
			if (pdfDir == null) 
			{
				if (other.pdfDir != null)
					return false;
			} else if (!pdfDir.equals(other.pdfDir))
				return false;
			if (requestedPageNo != other.requestedPageNo)
				return false;
			// A master task and its children always differ in kind, so a pending master task never
			// hides page tasks.
			if (order != other.order)
				return false;
			
			return true;
		}

		@Override
		public int compareTo(PageTask another)
		{
			// Within one directory the tasks run in ascending order; for example, orders 2 and 5
			// give -3. A master task's order of -1 puts it first.
			if(this.pdfDir.equals(another.pdfDir)) 
			{
				return this.order - another.order;
			}
			else {
				boolean isMeOpened = pdfDir.equals(openedDir);
				boolean isOtherOpened = another.pdfDir.equals(openedDir);
				
				if( isMeOpened && !isOtherOpened){
					return -1;
				}
				else if( isOtherOpened && !isMeOpened){
					return 1;
				}	
				else {
					return 0;
				}
			}
		}

		private PdfPPDService getOuterType() 
		{
			return PdfPPDService.this;
		}

		protected boolean execute()
		{
			boolean result = false;
			// The result is broadcast whether it succeeded or not. WorkerThread.run ignores the
			// returned value.
			try{
				if( !isDownloadTask ) 
				{
					// collect missing pages and post new tasks for each missing page
					result = queueMissingPages();
				}
				else
				{
					// download and extract the PDF for a page
					result = downloadPage();
				}
				
				// broadcast result
				broadcastResult();
				
			} catch (Throwable he) {
				// something failed and we can't do much, so just stop processing
				return false;
			}
			
			return result;
		}

		// update available pages subscribers
		protected void broadcastResult()
		{
			// The action holds only the directory's last name component. setPackage keeps the
			// broadcast inside this app. Only download tasks add the page number.
			Intent newReadyPageIntent = new Intent( actionName( getApplicationContext(), pdfDir  ));
			newReadyPageIntent.setPackage( getPackageName() );
			if( isDownloadTask ) newReadyPageIntent.putExtra(PPD_PAGE_AVAILABLE_EXTRA, requestedPageNo);
			newReadyPageIntent.putExtra(PPD_AVAILABLE_PAGES_EXTRA, pagesMap.getPagesAvailable());
			getApplicationContext().sendBroadcast(newReadyPageIntent);
		}

		protected File getPdfDir() {
			return pdfDir;
		}
		
		
	}

	public static class PPDBroadcastReceiver extends BroadcastReceiver
	{
		PPDListener listener;
		
		public PPDBroadcastReceiver(PPDListener listener)
		{
			this.listener = listener;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A missing page extra reads as -1, so pageReady becomes -2.
			int pageReady = intent.getIntExtra(PPD_PAGE_AVAILABLE_EXTRA, -1) - 1;
			boolean[] availablePagesTable = intent.getBooleanArrayExtra(PPD_AVAILABLE_PAGES_EXTRA);
			
			if(listener!=null)
				try{
					listener.ppdPagePdfReady(pageReady+1, pageReady, availablePagesTable);
				} catch (Throwable t) {
					// A listener that throws causes this receiver to unregister itself, so it gets
					// no further broadcasts.
					context.unregisterReceiver(this);
				}
		}
	}

	public static PPDPagesMap loadPagesMap(File pdfDirectory)
	{
		// Returns null when the factory has been set to null.
		return pagesMapFactory != null? pagesMapFactory.loadPagesMap(pdfDirectory) : null;
	}
	
	public static void cancelRequests(Context ctx, File pdfDir)
	{
		// Any failure to send, such as a null directory, is swallowed.
		try {
			Intent servIntent = new Intent(ctx.getApplicationContext(), PdfPPDService.class);
			servIntent.putExtra(PPD_PDF_DIR_PATH_EXTRA, pdfDir.getAbsolutePath());
			servIntent.putExtra(PPD_FLAG_CANCEL_EXTRA, true);
			
			ctx.startService(servIntent);
		} catch (Throwable e) {
		}
	}
	
	/**
	 * To cancel all available task in the service queue.
	 */
	public static void requestCancelAllTasks(Context context)
	{
		// The sentinel travels in the directory extra, so onStartCommand reaches cancelAllTasks
		// before it looks at the cancel flag.
		try {
			Intent servIntent = new Intent(context.getApplicationContext(), PdfPPDService.class);
			servIntent.putExtra(PPD_PDF_DIR_PATH_EXTRA, "CANCEL_ALL_TASKS");
			servIntent.putExtra(PPD_FLAG_CANCEL_EXTRA, true);
			
			context.startService(servIntent);
		} catch (Throwable e) {
		}
	}

	public static File getPartZipFile(final File pdfDirectory, final int pageNo)
	{
		// For example, page 12 gives "12.zip" inside the directory.
		return new File(pdfDirectory, pageNo+".zip");
	}
	
	public static File getTmpPartPdfFile(final File pdfDirectory, final int pageNo)
	{
		// For example, page 12 gives "12.tmppdf" inside the directory.
		return new File(pdfDirectory, pageNo+".tmppdf");
	}
	
	/**
	 * To start requesting missing page pdfs from the given pdf URL template
	 */
	public static void requestVerifyAndDownloadPagePdfs(Context ctx, final File pdfDirectory, final String urlTemplate, boolean isOpened)
	{
		// isOpened moves this directory's tasks ahead of the others in the queue. Errors are
		// swallowed.
		try {
			Intent servIntent = new Intent(ctx.getApplicationContext(), PdfPPDService.class);
			servIntent.putExtra(PPD_PDF_DIR_PATH_EXTRA, pdfDirectory.getAbsolutePath());
			servIntent.putExtra(PPD_URL_TEMPLATE_EXTRA, urlTemplate);
			servIntent.putExtra(PPD_FLAG_IS_OPENED_EXTRA, isOpened);
			servIntent.putExtra(PPD_FLAG_CANCEL_EXTRA, false);
			
			ctx.startService(servIntent);
		} catch (Throwable e) {
		}
	}
	
	/**
	 * The receiver is registered on ctx with the directory's action and is returned so that the
	 * caller can unregister it.
	 */
	public static PPDBroadcastReceiver registerPPDBroadcastReciever(Context ctx, File pdfDir, PPDListener listener) {
		
		PPDBroadcastReceiver broadcastReceiver = new PPDBroadcastReceiver(listener);
		ctx.registerReceiver(broadcastReceiver, createFilter(ctx,pdfDir));
		return broadcastReceiver;
	}


	private static String actionName(Context ctx, File pdfDir) 
	{
		return ctx.getPackageName()+".PPDaction."+pdfDir.getName();
	}
	
	private static IntentFilter createFilter(Context ctx, File pdfDir)
	{
		return new IntentFilter(actionName(ctx, pdfDir));
	}
	
	
	/**
	 * When a zip download finishes with a READY package, this starts page verification for the
	 * directory through the application context; any other status is ignored.
	 */
	public static class PPDPartsDownload implements DownloadCompletedListener
	{
		private File targetDir;
		private String urlTemplate;
		private boolean opened;
		
		public PPDPartsDownload(File pdfDirectory, String urlTemplate, boolean isOpened) {
			
			this.targetDir = pdfDirectory;
			this.urlTemplate = urlTemplate;
			this.opened = isOpened;
		}
		
		@Override
		public void onZipDownloadCompleted(DownloadTask task) 
		{
			if(task.getPackage().getStatus() == DownloadPackage.PackageStatus.READY)
				PdfPPDService.requestVerifyAndDownloadPagePdfs(App.get(), targetDir, urlTemplate, opened);
		}
		
	}

	/**
	 * The new factory affects every later loadPagesMap call in the process; null makes those calls
	 * return null.
	 */
	public static void setCustomPagesMapFactory(PdfPPDPagesMapFactory pdfPPDPagesMapFactory) {
		pagesMapFactory = pdfPPDPagesMapFactory;
	}

}
