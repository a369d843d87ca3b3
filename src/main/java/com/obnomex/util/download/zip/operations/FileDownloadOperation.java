/*
 * Downloads one URL over HTTP into one destination file and reports the result as a
 * DownloadListener status instead of throwing. perform first builds the request with a user agent
 * and, when a sign-on token exists, a token header that Platform.retryAuthenticate may refresh. It
 * then waits for network conditions and turns the HTTP status into early returns. On success it
 * streams the body to the file block by block, with throttled progress and a check for
 * cancellation and network loss after each block.
 */
package com.obnomex.util.download.zip.operations;

import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Platform;
import com.obnomex.util.FilesUtil;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.download.zip.DownloadManager;
import com.obnomex.util.download.zip.tasks.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FileDownloadOperation extends DownloadOperation {
	
	private String mDownloadUrl;
	private File mDestinationFile;

	public FileDownloadOperation(DownloadManager downloadManager, File destinationFile, String downloadUrl) {
		super(downloadManager);
		mDestinationFile = destinationFile;
		mDownloadUrl = downloadUrl;
	}
	
	/**
	 * The two shares add up to the 1000 that perform uses when it resets progress at the start.
	 */
	@Override
	protected long maxActionProgress() {
		return 50L;
	}

	@Override
	protected long maxDownloadProgress() {
		return 950L;
	}

	@Override
	public DownloadListener.DownloadStatus perform() {
		
		//reset progress
		notifyProgress(0L, 1000L);
		
		InputStream is;
		long fileSize;
		FileOutputStream zos = null;
		try {
			
			//setup a new http client for download
            Request.Builder builder = new Request.Builder()
                    .url(mDownloadUrl);
            builder.header("User-Agent", C.get.getHttpUserAgent());

            // The token header is sent only when a non-empty token exists. If the token is no
            // longer valid, a token returned by retryAuthenticate replaces it, because
            // Request.Builder.header overwrites an earlier value.
            String token = App.get().sso().getToken();
            if (token != null && token.length() > 0) {
                builder.header("token", token);
                if(!App.get().sso().isTokenValid()) {
                    HashMap<String, String> data = new HashMap<>();
                    if(Platform.retryAuthenticate(data)) {
                        if(data.containsKey("token")) {
                            builder.header("token", data.get("token"));
                        }
                    }
                }
            }
            Request request = builder.build();

            OkHttpClient httpClient = HttpHelper.getHttpClient();
			// Waits for acceptable network conditions before the call, then returns ERR_STOPPED if
			// the operation was cancelled in the meantime.
			blockOnNetworkConditions();
			if (isCancelled()) {
				return DownloadListener.DownloadStatus.ERR_STOPPED;
			}
            Response response = httpClient.newCall(request).execute();
            int status = response.code();
            // A 204 carries no body, so the result depends only on whether the destination file is
            // already on disk.
            if(status == 204) {
                response.body().close();
                if(mDestinationFile.exists()) {
                    return DownloadListener.DownloadStatus.FINISHED;
                } else {
                    return DownloadListener.DownloadStatus.ERR_ERROR;
                }
            } else if(status == 403) {
                response.body().close();
                HashMap<String, String> data = new HashMap<>();
                if (token != null && token.length() > 0 && Platform.retryAuthenticate(data)) {
                    if (data.containsKey("token")) {
                        builder.header("token", data.get("token"));
                        request = builder.build();
                    }
                    response = httpClient.newCall(request).execute();
                    status = response.code();
                } else {
                    return DownloadListener.DownloadStatus.ERR_ACCESS_ERROR;
                }
            }
			if(status == 404) {
                response.body().close();
                return DownloadListener.DownloadStatus.ERR_ERROR;
            } else if (status >= 400) {
                response.body().close();
                throw new Exception("Bad HTTP response-" + status + " " + response.message());
			}
            if (DownloadManager.DBG) {
                String msg = "ResponseStatus:" + response.code() + " " + response.message() + " for:\n" +
                        mDestinationFile.getName();
            }

            //open connection
            is = response.body().byteStream();
            // OkHttp reports -1 when the server sends no length. In that case the completion check
            // in the loop never matches, and only the timer reports progress.
            fileSize = response.body().contentLength();
		} catch (Throwable e) {
			if (!mDlManager.hasNetwork()) {
				return DownloadListener.DownloadStatus.ERR_NETWORK_ERROR;
			}
			return DownloadListener.DownloadStatus.ERR_ERROR;
		}

		try {
			
			final byte[] bfr = new byte[128 * 1024];
			long time;
			long downloadedBytes = 0;
			int count = 0;
			
			//report 0 progress
			time = System.currentTimeMillis();
			calcProgress(0, fileSize, 0L, 1L);
			
			//init output stream
			zos = new FileOutputStream(mDestinationFile, false);
			
			count = is.read(bfr);
			
			while (count > 0) {
				
				//write all bytes but do not close at the end
				zos.write(bfr, 0, count);
				downloadedBytes += count;
				
				// Progress is sent at most about every 333 ms, and once more on the block that
				// brings the count exactly to the announced size; for example, a 1,000,000-byte
				// file is reported when the total reaches 1,000,000.
				if (downloadedBytes == fileSize || System.currentTimeMillis() - time > 333) {
					
					//reset the timer
					time = System.currentTimeMillis();
					
					notifyProgress(calcProgress(downloadedBytes, fileSize, 0L, 1L), maxTotalProgress());
				}
				
				try {
					Thread.sleep(5);
				} catch (Exception ignored) {

				}
				
				// check if cancelled
				if (isCancelled()) {
					// Cancellation and network loss are thrown so they share the catch below,
					// which tells them apart by checking the same conditions again.
					throw new Exception();
				}
                if (!isPossibleToDownload()) {
                    throw new IOException("break on network conditions");
                }
				
				//read next block
				count = FilesUtil.readStreamToFillBuffer(is, bfr);
			}
			
			//result
			return DownloadListener.DownloadStatus.FINISHED;
			
		} catch (Throwable e) {
			if (isCancelled()) {
				return DownloadListener.DownloadStatus.ERR_STOPPED;
			} else if (!isPossibleToDownload()) {
				return DownloadListener.DownloadStatus.ERR_NETWORK_ERROR;
			} else if (!DownloadManager.isSDCardAvailable()) {
                if (DownloadManager.DBG) Log.e("DlManager", "Error unpacking zip ( SDCARD problem )", e);
                return DownloadListener.DownloadStatus.ERR_SDCARD_ERROR;
            }
            if (DownloadManager.DBG) Log.e("DlManager", "Error unpacking zip", e);
			// For any other failure the whole parent directory of the destination file is deleted,
			// not just the partial file. Errors during that deletion are ignored.
			try {
				File destinationFolder = mDestinationFile.getParentFile();
				DownloadManager.deleteDir(destinationFolder);
			} catch (Throwable t) {
			}
			return DownloadListener.DownloadStatus.ERR_ERROR;
		} finally {
			// Each stream is closed in its own try, so a failure closing the file does not skip
			// closing the response stream.
			try {
				zos.close();
			} catch (Exception ignored) {

			}
			try {
				is.close();
			} catch (Exception ignored) {

			}
		}
		
	}
}
