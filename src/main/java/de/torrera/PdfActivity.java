/*
 * Opens PDFs from a URL in the shared reader, caching each download in a per-URL subdirectory.
 * `downloadAndOpenPdf` builds the cache path, prunes old entries and puts the URL on the reader
 * intent. When the reader starts, `firePdfLoadingStart` reads that URL back and runs
 * `DownloadingPdfLoadTask`. The task downloads through a ".dl" temporary file when the PDF is
 * missing, then defers to the base loader. Download progress events update the progress bar only
 * for the matching URL.
 */
package de.torrera;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.FilesUtil;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class PdfActivity extends PdfReaderActivity implements View.OnClickListener {

  public static final String EXTRA_PDF_URL = "PDF_URL";

  protected View mCloseBtn;

  protected ProgressBar mProgress;

  protected String mUrl;

  public static boolean downloadAndOpenPdf(Activity context, final String url,
    File cacheFile) {
    try {

      final Uri uri = Uri.parse(url);
      // The directory name is the URL's hash code in base 36, e.g. hash 35 gives "z" and 36 gives
      // "10"; negative hashes keep a leading minus sign.
      String dirName = Integer.toString(url.hashCode(), 36);
      String fileName = uri.getLastPathSegment();
      File cacheDir = new File(cacheFile, dirName);

      // A new directory is created and then the cache is pruned to its three newest entries, the
      // new one included; an existing directory gets a fresh timestamp so it counts as recent.
      if (!cacheDir.exists()) {
        if (!cacheDir.mkdirs())
          return false;
        simpleCacheDirClearToMaxNewestItems(cacheFile, 3);
      } else {
        cacheDir.setLastModified(App.get().getTimestampMillis());
      }

      File cacheFileThis = new File(cacheDir, fileName);
      PdfReader.Opener opener = PdfReader.opener(context, cacheFileThis);
      // Carry the source Url through
      opener.getIntent().putExtra(EXTRA_PDF_URL, url);

      opener.setPdfPortrait50Zoom(true);
      opener.setPdfLandscape50Zoom(false);
      opener.setPdfHasMedia(false);
      opener.setPdfSendPageByEmail(false);
      // Returns the opener's result; any throwable along the way is logged and yields false.
      return opener.open();
    } catch (Throwable e) {
      Log.e(TAG, "downloadAndOpenPdf", e);
    }

    return false;
  }

  public static File[] simpleCacheDirClearToMaxNewestItems(File cacheDir,
    int maxItems) {
    try {
      // Any exception, including from a null listing, is printed and the method still returns the
      // current listing.
      File[] items = cacheDir.listFiles();
      if (items.length > maxItems) {
        Arrays.sort(items, LAST_MODIFIED_COMPARATOR);
        // Items are sorted oldest first, so with five items and a maximum of three the two oldest
        // are deleted.
        for (int i = 0; i < (items.length - maxItems); i++) {
          File item = items[i];
          if (item.isDirectory()) {
            FilesUtil.purgeDir(item, true);
          } else {
            item.delete();
          }
        }
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }

    return cacheDir.listFiles();
  }

  private static Comparator<File> LAST_MODIFIED_COMPARATOR = new Comparator<File>() {

    @Override
    public int compare(File lhs, File rhs) {
      // Comparing the sign of the long difference avoids the truncation that casting it to int
      // could cause.
      final long t =
        lhs.lastModified() - rhs.lastModified();
      if (t < 0)
        return -1;
      if (t > 0)
        return 1;
      return 0;
    }

  };

  @Override
  protected void attachBaseContext(Context newBase) {
    // Wraps the base context with ViewPump before the activity uses it.
    super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
  }

  @Override
  protected boolean firePdfLoadingStart() {
    try {
      // The URL comes from the extra set by `downloadAndOpenPdf`; any failure while starting the
      // task returns false.
      mUrl = getIntent().getStringExtra(PdfActivity.EXTRA_PDF_URL);
      File pdfFile = new File(getPdfFilePath());

      mPdfLoadingTask = new DownloadingPdfLoadTask();
      mPdfLoadingTask.execute(pdfFile);
      pdfLoadingStart();
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  @Override
  public void onClick(View view) {
    if (view == mCloseBtn)
      exit();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Subscribes to download progress so `uiEvent` can drive the progress bar.
    EV.register("ev_downloadFileSync_update", this);
  }

  @Override
  protected ViewPager setupLayoutOnCreate() {
    ViewPager pager = super.setupLayoutOnCreate();

    // overrides this with special btns
    mCloseBtn = findViewById(R.id.closeBtn);
    mCloseBtn.setOnClickListener(this);

    mProgress = (ProgressBar) findViewById(R.id.pdfReaderProgressBar);
    mProgress.setVisibility(View.INVISIBLE);
    return pager;
  }

  @Override
  public boolean uiEvent(final String evId, final Object param) {
    if (evId.equals("ev_downloadFileSync_update")) {
      // The parameter is an array holding the URL, the total length and the current position as
      // Longs. Example: length 2,000,000 and position 500,000 shows the bar at a quarter; once the
      // position reaches the length it is hidden.
      Object[] evTag = (Object[]) param;
      final String url = (String) evTag[0];
      if (mUrl.equals(url)) {
        final long length = (Long) evTag[1];
        final long pos = (Long) evTag[2];

        mProgress.setMax((int) length);
        mProgress.setProgress((int) pos);

        if (pos < length) {
          if (mProgress.getVisibility() != View.VISIBLE)
            mProgress.setVisibility(View.VISIBLE);
        } else
          mProgress.setVisibility(View.INVISIBLE);
      }
    }

    return super.uiEvent(evId, param);
  }

  class DownloadingPdfLoadTask extends PdfLoadTask {

    @Override
    protected Boolean doInBackground(File... pdfFiles) {
      final File pdfFile = pdfFiles[0];
      // The PDF is downloaded only when it is not already cached. Writing to a ".dl" sibling and
      // renaming afterwards keeps a partial download out of the final path. A failed download
      // deletes the temporary file and reports failure.
      if (!pdfFile.exists()) {	// Download Immediately
        if (mUrl == null)
          return false;

        final File dl = new File(pdfFile.getParentFile(), pdfFile.getName() + ".dl");
        if (FilesUtil.downloadFileSync(mUrl, dl, false)) {
          dl.renameTo(pdfFile);
        } else {
          dl.delete();
          return false;	// Download failed
        }
      }

      return super.doInBackground(pdfFiles);
    }

  }

}
