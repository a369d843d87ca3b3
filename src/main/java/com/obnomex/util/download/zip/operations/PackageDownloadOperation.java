/*
 * Downloads one package file to mDestinationFile with OkHttp and then extracts it into that file's
 * parent directory. perform() sends the user agent and the sso token, plus a Range header when
 * part of the file is already on disk. On an invalid token or a 403 it calls
 * Platform.retryAuthenticate and uses any token that call puts in the map. The body is streamed to
 * the file, and after a read failure the request is re-sent from the last byte written. When the
 * download is done, tar.gz extraction is tried first and zip extraction only if that does not
 * finish. Zip extraction also extracts the .zip entries it finds. Each outcome is returned as a
 * DownloadStatus, and two overridable hooks let a caller accept or clean up the result.
 */
package com.obnomex.util.download.zip.operations;

import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Platform;
import com.obnomex.util.FilesUtil;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.download.zip.DownloadManager;
import com.obnomex.util.download.zip.tasks.DownloadListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * Downloads a package file, resuming where possible, and unpacks it as tar.gz or zip.
 */
public class PackageDownloadOperation extends DownloadOperation {

    /**
     * Expected full size of the archive in bytes. 0 means unknown; perform then always downloads
     * and sets this from Content-Length plus the resume offset. It becomes -1 when the server
     * sends no length.
     */
    protected long mDestinationSize;
    /**
     * Target of the download. Its current length is the resume offset, and its parent directory is
     * where both extractors write entries.
     */
    protected File mDestinationFile;
    protected String mDownloadUrl;

    public PackageDownloadOperation( DownloadManager manager, File destinationFile, String downloadUrl, long destinationSize ){
        super( manager );
        mDestinationSize = destinationSize;
        mDestinationFile = destinationFile;
        mDownloadUrl = downloadUrl;
    }

    /**
     * Runs the whole job on the calling thread: connect, stream with reconnects, then unpack. Each
     * error path returns at once with its own status; only a finished or skipped download reaches
     * the unpack step.
     */
    @Override
    public DownloadListener.DownloadStatus perform(){
        DownloadListener.DownloadStatus status;
        // Resume point. File.length() gives 0 for a file that does not exist yet, so a fresh
        // download starts with no Range header.
        long oldLen = mDestinationFile.length();

        // The download is skipped when the file is already at least the expected size. For
        // example, with size 1000 and 1000 bytes on disk, control goes straight to unpacking. A
        // size of 0 always downloads.
        if( oldLen < mDestinationSize || mDestinationSize==0 ){
            InputStream inputStream = null;
            try {
                Request.Builder requestBuilder = new Request.Builder().url( mDownloadUrl );
                requestBuilder.header( "User-Agent",  C.get.getHttpUserAgent() );
                String token = App.get().sso().getToken();
                if(token!=null && token.length()> 0 ){
                    requestBuilder.header( "token", token );
                    // When sso reports the token invalid, Request.Builder.header replaces the
                    // "token" value with the one retryAuthenticate returned. If that call fails or
                    // returns no token, the old token stays.
                    if( !App.get().sso().isTokenValid() ) {
                        HashMap<String, String> nextAuthData = new HashMap<>();
                        if ( Platform.retryAuthenticate( nextAuthData ) ) {
                            if (nextAuthData.containsKey("token")) {
                                requestBuilder.header( "token", nextAuthData.get("token") );
                            }
                        }
                    }
                }
                // Asks only for the missing tail. For example, with 4096 bytes on disk the header
                // is "bytes=4096-".
                if( oldLen>0 ){
                    requestBuilder.header( "Range", "bytes=" + oldLen + "-" );
                }

                Request request = requestBuilder.build();
                OkHttpClient httpClient = HttpHelper.getHttpClient();

                blockOnNetworkConditions();
                // Checked right after blockOnNetworkConditions returns, so a stop that arrives
                // during that call returns ERR_STOPPED without sending a request.
                if (isCancelled()) {
                    return DownloadListener.DownloadStatus.ERR_STOPPED;
                }

                Response response = httpClient.newCall(request ).execute();
                int responseStatus = response.code();
                // 204 means there is nothing to fetch. The local file is deleted and the method
                // returns without unpacking; FINISHED is returned only if the delete succeeded.
                if( responseStatus==204 ){ // no content
                    response.body().close();
                    if( mDestinationFile.delete() ){
                        status = DownloadListener.DownloadStatus.FINISHED;
                    }else{
                        status = DownloadListener.DownloadStatus.ERR_ERROR;
                    }
                    return status;
                }else if( responseStatus==403 ){ // 403 Forbidden
                    response.body().close();
                    // A 403 gets exactly one retry, and only if a token was sent and
                    // retryAuthenticate succeeds. The retried response's status then goes through
                    // the checks below, so a second 403 ends in the generic >=400 exception.
                    // Without a token or a successful retry the result is ERR_ACCESS_ERROR.
                    HashMap<String, String> nextAuthData = new HashMap<>();
                    if(token!=null && token.length()> 0 // have auth token
                            && Platform.retryAuthenticate( nextAuthData )){ // auth retry success
                        if (nextAuthData.containsKey("token")) {
                            requestBuilder.header( "token", nextAuthData.get("token") );
                            request = requestBuilder.build();
                        }
                        response = httpClient.newCall(request).execute();
                        responseStatus = response.code();
                    }else{
                        status = DownloadListener.DownloadStatus.ERR_ACCESS_ERROR;
                        return status;
                    }
                }
                // 404 returns ERR_ERROR directly, without the network check done in the catch
                // below.
                if(responseStatus==404){
                    response.body().close();
                    status = DownloadListener.DownloadStatus.ERR_ERROR;
                    return status;
                }
                // Every other error status is thrown, so the catch below decides between
                // ERR_STOPPED, ERR_ERROR and ERR_NETWORK_ERROR.
                if(responseStatus>=400){
                    response.body().close();
                    throw new Exception("Bad HTTP response-" + responseStatus + " " + response.message() );
                }

                if(DownloadManager.DBG) {
                    String msg = "ResponseStatus:" + response.code() + " " + response.message() + " for:\n" + mDestinationFile.getName();
                }
                inputStream = response.body().byteStream();
                // Without a partial response the body starts at byte 0, so the file is emptied first.
                if( oldLen>0 && responseStatus!=206 ){
                    new FileOutputStream( mDestinationFile, false ).close();
                    // oldLen is reset so the size computed next and the append loop both count
                    // from an empty file.
                    oldLen = 0;
                }

                if(mDestinationSize==0){
                    long contentLength = response.body().contentLength();
                    // Fills in an unknown size. For example, 3000 bytes resumed plus a
                    // Content-Length of 7000 gives 10000. OkHttp reports -1 for an unknown length,
                    // and that -1 is kept as is.
                    mDestinationSize = contentLength>=0 ? oldLen + contentLength : contentLength;
                }
            } catch (Throwable e) {
                if (isCancelled()) {
                    status = DownloadListener.DownloadStatus.ERR_STOPPED;
                } else {
                    if (mDlManager.hasNetwork()) {
                        status = DownloadListener.DownloadStatus.ERR_ERROR;
                    } else {
                        status = DownloadListener.DownloadStatus.ERR_NETWORK_ERROR;
                    }
                }
                return status;
            }

            // 128 KiB read buffer. The same figure is the amount of progress a failed pass must
            // exceed to reset the retry counter.
            int bufferSize = 128* 1024;

            FileOutputStream os = null;
            // Counts consecutive reconnects that each wrote no more than one buffer; it is reset
            // whenever a pass makes larger progress.
            int attempts = 0;
            long lastNewLen = 0;
            try {
                boolean errInternetConnection;
                // Each pass streams the current inputStream into the file. Another pass runs only
                // when a read failure is judged retryable and a reconnect returns a status below
                // 400.
                do {
                    errInternetConnection = false;
                    long newLen = oldLen;
                    // length the progress of this pass is measured against; oldLen once the pass has started
                    long baseLen = lastNewLen;
                    try {
                        byte[] bytes = new byte[bufferSize];
                        long lastT = System.currentTimeMillis();
                        notifyProgress(  calcProgress( oldLen, mDestinationSize, 0, 1 ), maxTotalProgress() );
                        baseLen = oldLen;

                        // Append mode puts new bytes after what is already on disk: either the
                        // resumed prefix or an empty file truncated above.
                        os = new FileOutputStream( mDestinationFile, true );
                        int bytesRead = inputStream.read( bytes );
                        // The loop ends when a read returns no bytes (-1 or 0). Later reads go
                        // through FilesUtil.readStreamToFillBuffer instead of a plain read.
                        while( bytesRead > 0 ){
                            os.write( bytes, 0, bytesRead );
                            newLen += bytesRead;

                            // Progress is sent at most about every 333 ms, plus once when newLen
                            // reaches the expected size exactly. With an unknown size of -1 only
                            // the timer applies.
                            if( newLen == mDestinationSize
                                    || System.currentTimeMillis()-lastT > 333 ){
                                lastT = System.currentTimeMillis();
                                notifyProgress(  calcProgress( newLen, mDestinationSize, 0, 1 ), maxTotalProgress() );
                            }
                            try {
                                // A 5 ms pause after every chunk; an interrupt during it is
                                // swallowed.
                                Thread.sleep(5);
                            } catch (Exception e) {}
                            if( isCancelled() ) {
                                // A bare exception is thrown so the catch below returns
                                // ERR_STOPPED; the finally still closes both streams.
                                throw new Exception();
                            }
                            if( !isPossibleToDownload() ){
                                // Treated like a dropped connection, so the catch may reconnect
                                // instead of failing.
                                throw new IOException("break on network conditions");
                            }
                            //read next part of file,
                            bytesRead = FilesUtil.readStreamToFillBuffer( inputStream, bytes );
                        }
                        // A pass that reaches end of stream records the bytes on disk.
                        // errInternetConnection stays false, so the do-loop ends.
                        oldLen = newLen;

                    } catch (Throwable e) {
                        // A stop during streaming returns ERR_STOPPED and keeps the bytes already
                        // written.
                        if (isCancelled()) {
                            status = DownloadListener.DownloadStatus.ERR_STOPPED;
                            return status;
                        }
                        // Retry policy. For example, a pass that fails after 200,000 new bytes
                        // (more than 131072) resets attempts to 0 and retries. A pass that fails
                        // after 50,000 bytes retries only while attempts is below 3, so the fourth
                        // such failure in a row is rethrown.
                        if( newLen - baseLen > bufferSize ) {
                            errInternetConnection = true;
                            attempts = 0;
                        } else if( attempts<3 ) {
                            errInternetConnection = true;
                            attempts ++;
                        }
                        // Both streams are closed before retrying or rethrowing. Close errors are
                        // ignored, including the one from a null os when the failure came before
                        // the file was opened.
                        try{
                            inputStream.close();
                        }catch(Exception closeError){}
                        try{
                            os.close();
                        }catch(Exception closeError){}

                        if( !errInternetConnection ){
                            // A failure that is not retried goes to the outer catch. Unless the
                            // job was cancelled or the SD card is unavailable, that catch deletes
                            // the whole parent directory.
                            throw e;
                        }

                        // Cleared so that, if no new body is obtained, the outer finally has
                        // nothing left to close.
                        inputStream = null;
                        boolean isNetworkActive = NetworkMonitor.get().isNetworkActive();
                        long waitTimer = System.currentTimeMillis();
                        // Polls NetworkMonitor every 2 s for up to 2 minutes until a network is
                        // active. The 2 s sleep after this loop happens in either case.
                        while( !isNetworkActive && (System.currentTimeMillis()-waitTimer < 2 * 60* 1000 )) {
                            if(DownloadManager.DBG ){;}
                            try {
                                Thread.sleep(2000);
                            } catch (Throwable throwable) {}
                            isNetworkActive = NetworkMonitor.get().isNetworkActive();
                        }
                        try {
                            Thread.sleep(2000);
                        } catch (Throwable throwable) {}
                        //reconnect
                        Response retryResponse = null;
                        // Stays 0 when execute() throws, and that keeps the reconnect loop going.
                        int retryStatus = 0;
                        // Repeats until any HTTP status (>=100) is received. The 2-minute limit
                        // counts from waitTimer, so it is shared with the network wait above. If
                        // every attempt throws, the read error goes on to the outer catch.
                        while(true) {
                            blockOnNetworkConditions();
                            if (isCancelled()) {
                                // Thrown from inside this catch block, so it goes to the outer
                                // catch, which returns ERR_STOPPED.
                                throw new IOException("cancelled");
                            }
                            try {
                                // Now initiate new http connection and download part of file
                                // again from the point of disconnect
                                Request.Builder retryBuilder = new Request.Builder().url(mDownloadUrl);
                                retryBuilder.header("User-Agent", C.get.getHttpUserAgent());
                                String authToken = App.get().sso().getToken();
                                // The reconnect uses whatever token sso returns now. Range starts
                                // at newLen, the exact number of bytes already in the file.
                                if (authToken != null && authToken.length() > 0) retryBuilder.header("token", authToken);
                                if (newLen > 0) {
                                    retryBuilder.header("Range", "bytes=" + newLen + "-");
                                }
                                Request retryRequest = retryBuilder.build();
                                retryResponse = HttpHelper.getHttpClient().newCall(retryRequest).execute();
                                retryStatus = retryResponse.code();
                            } catch (Throwable reconnectError) {
                                if(DownloadManager.DBG ) {
                                    Log.e("DlManager", "Error reconnecting; time reconnecting=" + (System.currentTimeMillis() - waitTimer), e);
                                }
                                try {
                                    Thread.sleep(2000);
                                } catch (Throwable throwable) {}
                            }
                            // Any HTTP status ends the loop, including error statuses; those are
                            // handled after it.
                            if( retryStatus>=100 ){
                                break;
                            }
                            if( (System.currentTimeMillis() - waitTimer) >= 2 * 60*1000 ){
                                break;
                            }
                        }
                        // No response was received within the time limit, so the original read
                        // failure is rethrown.
                        if( retryResponse == null ){
                            throw e;
                        }
                        // Any status below 400 is accepted. A 200 to a ranged request is handled
                        // by the truncation just below.
                        if(retryStatus<400){
                            if(DownloadManager.DBG ) {
                                String msg = "Retry status:" + retryStatus + " " + retryResponse.message() + " for:\n" + mDestinationFile.getParentFile().getName();
                            }
                            inputStream = retryResponse.body().byteStream();
                            // Without a partial response the body starts at byte 0, so the file is emptied first.
                            if( newLen>0 && retryStatus!=206 ){
                                new FileOutputStream( mDestinationFile, false ).close();
                                newLen = 0;
                            }
                            // The next pass starts from newLen and reopens the file in append
                            // mode.
                            lastNewLen = baseLen;
                            oldLen = newLen;
                        }else{
                            // An error status on reconnect closes the body and fails through the
                            // outer catch as a generic error.
                            retryResponse.body().close();
                            throw new Exception("Bad HTTP response-" + retryStatus + " " + retryResponse.message() );
                        }
                    }
                } while( errInternetConnection );

            } catch (Throwable e) {
                // Cancellation and an unavailable SD card keep the files on disk. Any other
                // failure deletes the destination file's whole parent directory, extracted content
                // included, and returns ERR_ERROR.
                if (isCancelled()) {
                    status = DownloadListener.DownloadStatus.ERR_STOPPED;
                } else if( !DownloadManager.isSDCardAvailable() ){
                    if( DownloadManager.DBG ) Log.e("DlManager", "Error downloading zip ( SDCARD problem )", e);
                    status = DownloadListener.DownloadStatus.ERR_SDCARD_ERROR;
                }else {
                    if (DownloadManager.DBG) Log.e("DlManager", "Error downloading zip", e);
                    try {
                        DownloadManager.deleteDir(mDestinationFile.getParentFile());
                    } catch (Throwable throwable) {
                    }
                    status = DownloadListener.DownloadStatus.ERR_ERROR;
                }
                return status;
            } finally {
                // Runs on every exit from the streaming stage, including the returns inside it.
                // Null streams and close errors are ignored.
                try {
                    os.close();
                } catch (Exception e) {}
                try {
                    inputStream.close();
                } catch (Exception e) {}
            }
        }
        // After a skipped download, oldLen is the existing file length, so this reports the
        // download as complete before unpacking.
        notifyProgress(  calcProgress( oldLen, mDestinationSize, 0, 1 ), maxTotalProgress() );
        mUnzipInProgress.set(true);
        // A file that is not gzip makes the tar step fail with a non-FINISHED status, and the zip
        // step is then tried on the same file.
        status = unpackTGZArchive();
        if( status!= DownloadListener.DownloadStatus.FINISHED ){
            status = unpackZipArchive();
        }
        // Success can still become ERR_ERROR if the ready hook returns false. Any failure calls
        // the error hook, and perform ignores its result.
        if( status== DownloadListener.DownloadStatus.FINISHED ){
            if( !onPackageDownloadReady() ){
                status = DownloadListener.DownloadStatus.ERR_ERROR;
            }
        }else{
            onPackageDownloadError();
        }
        return status;
    }

    /**
     * Overridable check run after a successful unpack; returning false makes perform report
     * ERR_ERROR.
     */
    protected boolean onPackageDownloadReady(){
        return true;
    }

    /**
     * By default deletes the downloaded archive after a failed unpack and reports whether the
     * delete worked.
     */
    protected boolean onPackageDownloadError(){
        return mDestinationFile.delete();
    }

    /**
     * Download progress is measured in bytes against the expected archive size.
     */
    @Override
    protected long maxDownloadProgress(){
        return mDestinationSize;
    }

    @Override
    protected long maxActionProgress(){
        return 50;
    }

    /**
     * Debug builds show the url, size and target file; other builds use the superclass's form.
     */
    @Override
    public String toString() {
        if(DownloadManager.DBG ){
            StringBuilder sb = new StringBuilder();
            sb.append("{ ").append( getClass().getSimpleName() ).append( " url: ").append(mDownloadUrl)
                    .append( " size: ").append(mDestinationSize).append(" mDestinationFile: ")
                    .append( mDestinationFile.toString() ).append(" }");
            return sb.toString();
        }else {
            return super.toString();
        }
    }

    private AtomicBoolean mUnzipInProgress = new AtomicBoolean(false);
    /**
     * An existing file named manifest.xml is never overwritten, and every other file goes to
     * DownloadManager.isFileSupported. A null file skips the first check and goes straight to
     * DownloadManager.
     */
    protected boolean isFileSupported( File file ){
        if( file!=null ){
            if( file.getName().equals("manifest.xml")
                    && file.exists() ){
                return false;
            }
        }
        if( !DownloadManager.isFileSupported(file) ){
            return false;
        }
        return true;
    }

    /**
     * Streams the archive through gzip and then tar, writing each entry under the archive's parent
     * directory. Entries are handled in archive order and the archive is never fully loaded into
     * memory.
     */
    private DownloadListener.DownloadStatus unpackTGZArchive(){
        DownloadListener.DownloadStatus status;
        File destDir = mDestinationFile.getParentFile();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(mDestinationFile);
            // The gzip stream reads its header while it is constructed, so a file that is not gzip
            // fails here. The caller then falls back to zip.
            GzipCompressorInputStream gis = new GzipCompressorInputStream(fis);
            TarArchiveInputStream tis = new TarArchiveInputStream(gis);
            TarArchiveEntry entry;
            while( (entry = (TarArchiveEntry)tis.getNextEntry()) != null ){
                // Checked once per entry. Entries already extracted stay on disk, and the finally
                // closes the file.
                if( isCancelled() ){
                    status = DownloadListener.DownloadStatus.ERR_STOPPED;
                    return status;
                }
                if( entry.isDirectory() ){
                    File dir = new File(destDir, entry.getName());
                    String canonicalPath = dir.getCanonicalPath();
                    // The directory entry must resolve, after canonicalising, under destDir.
                    // Otherwise the SecurityException is caught below and the unpack fails with
                    // ERR_ERROR.
                    if( !canonicalPath.startsWith( destDir.getCanonicalPath() ) ){
                        throw new SecurityException("zt");
                    }
                    if(!dir.exists()){
                        boolean newDir = dir.mkdirs();
                        if(!newDir && DownloadManager.DBG ){
                            Log.e( "DlManager", "Unable to create directory '"
                                    + dir.getAbsolutePath()
                                    + "', during extraction of archive contents.\n"
                            );
                        }
                    }
                }else{
                    byte[] bytes = new byte[8 * 1024];
                    File file = new File(destDir, entry.getName());
                    String canonicalPath = file.getCanonicalPath();
                    // A file entry must resolve strictly inside destDir plus a separator. For
                    // example, "../x" resolves outside destDir and stops the extraction.
                    if (!canonicalPath.startsWith(destDir.getCanonicalPath() + File.separator)) {
                        throw new SecurityException("zt");
                    }
                    File parent = file.getParentFile();
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                    // For an unsupported entry the data is read and dropped, so nothing is written
                    // for it.
                    if (!isFileSupported(file)) {
                        int bytesRead = -1;

                        while ((bytesRead = tis.read(bytes, 0, 8 * 1024)) != -1) {

                        }
                    } else {
                        // Existing files are truncated and overwritten. The finally also closes
                        // the buffered stream if a write throws.
                        FileOutputStream fos = new FileOutputStream(file, false);
                        BufferedOutputStream bos = null;
                        try {
                            int bytesRead = -1;
                            bos = new BufferedOutputStream(fos, 8 * 1024);
                            while ((bytesRead = tis.read(bytes, 0, 8 * 1024)) != -1) {
                                bos.write(bytes, 0, bytesRead);
                            }
                            bos.close();
                        } finally {
                            if (bos != null) {
                                try {
                                    bos.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    }
                }
            }
            // Closing the tar stream closes the gzip and file streams under it; the finally closes
            // the file again and ignores any error.
            tis.close();
            status = DownloadListener.DownloadStatus.FINISHED;
        } catch (Throwable e) {
            if( isCancelled() ){
                status = DownloadListener.DownloadStatus.ERR_STOPPED;
            } else if( !DownloadManager.isSDCardAvailable() ){
                if( DownloadManager.DBG ) Log.e("DlManager", "Error unpacking tar ( SDCARD problem )", e);
                status = DownloadListener.DownloadStatus.ERR_SDCARD_ERROR;
            }else {
                if (DownloadManager.DBG) Log.e("DlManager", "Error unpacking tar", e);
                status = DownloadListener.DownloadStatus.ERR_ERROR;
            }
        } finally {
            try{ fis.close(); }catch(Exception e){}

        }
        return status;
    }

    /**
     * Makes two passes over the archive. The first creates directories, records entries whose
     * names end in .zip and sums entry sizes for progress. The second writes the files. Recorded
     * nested archives are then opened from disk and extracted the same way into the same
     * directory. After that the nested archives are deleted.
     */
    private DownloadListener.DownloadStatus unpackZipArchive(){
        DownloadListener.DownloadStatus status;

        InputStream is = null;
        List<String> subPackages = new ArrayList<String>();
        // Every ZipFile opened is added here so the finally closes all of them, even after an
        // exception.
        List<ZipFile> openZips = new ArrayList<>();
        try {
            byte[] temp = new byte[128 * 1024];
            int bytesRead = -1;
            File destDir = mDestinationFile.getParentFile();
            File destFile;
            ZipEntry ze;
            ZipFile zin;
            // Sum of ZipEntry.getSize(). That value is -1 for an entry whose size is not recorded,
            // and such an entry lowers the total.
            long progressFully = 0;

            // Opening a file that is not a valid zip throws, which the catch turns into ERR_ERROR.
            zin = new ZipFile(mDestinationFile);
            openZips.add(zin);
            Enumeration<? extends ZipEntry> enumeration = zin.entries();
            while (enumeration.hasMoreElements()) {
                ze = enumeration.nextElement();
                if( ze.isDirectory() ){
                    File dir = new File(destDir, ze.getName());
                    String canonicalPath = dir.getCanonicalPath();
                    if( !canonicalPath.startsWith( destDir.getCanonicalPath() ) ){
                        throw new SecurityException("zt");
                    }
                    if (!dir.isDirectory()) {
                        dir.mkdirs();
                    }
                }else{
                    // Nested archives are still written in the second pass like any other file and
                    // are re-opened from disk afterwards. For example, "data/part.zip" becomes
                    // destDir/data/part.zip.
                    if( ze.getName().endsWith(".zip") ) {
                        subPackages.add( ze.getName() );
                    }
                    progressFully += ze.getSize();
                }
            }

            long totalUnpacked = 0;
            enumeration = zin.entries();
            while (enumeration.hasMoreElements()) {
                // Cancellation stops the file loop; the status is set to ERR_STOPPED further down.
                if (isCancelled()) {
                    break;
                }
                ze = (ZipEntry) enumeration.nextElement();
                if( ze.isDirectory() ){
                    continue;
                }
                destFile = new File(destDir, ze.getName());
                String canonicalPath = destFile.getCanonicalPath();
                // Same strict containment rule as for tar file entries; a violation aborts the
                // whole unpack.
                if( !canonicalPath.startsWith( destDir.getCanonicalPath() + File.separator ) ){
                    throw new SecurityException("zt");
                }
                if (!destFile.getParentFile().isDirectory()) {
                    destFile.getParentFile().mkdirs();
                }
                // An unsupported entry is read to its end and discarded; its bytes are not added
                // to totalUnpacked.
                if( !isFileSupported( destFile ) ){
                    is = zin.getInputStream(ze);
                    bytesRead = -1;
                    while ((bytesRead = is.read(temp)) > 0) {
                        if( isCancelled() ){
                            break;
                        }
                    }
                    continue;
                }
                FileOutputStream os = new FileOutputStream(destFile);
                is = zin.getInputStream(ze);
                bytesRead = -1;
                while ((bytesRead = is.read(temp)) > 0) {
                    if (isCancelled()) {
                        break;
                    }
                    os.write(temp, 0, bytesRead);
                    totalUnpacked += bytesRead;
                    // The first pair is passed as 1 of 1 and the second as bytes written out of
                    // the summed entry sizes. For example, 3 MB of 12 MB is one quarter of the
                    // unpack.
                    notifyProgress(  calcProgress( 1, 1, totalUnpacked, progressFully ), maxTotalProgress() );
                }
                os.close();
            }
            zin.close();
            // zin is still listed in openZips, so the finally closes it again and ignores any
            // error.
            zin = null;

            // With no nested archives, extraction ends here with FINISHED, or with ERR_STOPPED if
            // cancelled.
            if( subPackages.isEmpty() ){
                if (isCancelled()) {
                    status = DownloadListener.DownloadStatus.ERR_STOPPED;
                } else {
                    status = DownloadListener.DownloadStatus.FINISHED;
                }
            }else{
                // Progress starts again from zero, measured over the entries of the nested
                // archives only.
                progressFully = 0;

                List<ZipFile> zipFiles = new ArrayList<>();
                for (String subPackage : subPackages) {
                    // Nested archives are read from their extracted copies; a missing or invalid
                    // copy throws and the method returns an error status.
                    zin = new ZipFile(new File(destDir, subPackage));
                    zipFiles.add(zin);
                    openZips.add(zin);
                    enumeration = zin.entries();
                    while (enumeration.hasMoreElements()) {
                        ze = (ZipEntry) enumeration.nextElement();
                        if (ze.isDirectory()) {
                            destFile = new File(destDir, ze.getName());
                            String canonicalPath = destFile.getCanonicalPath();
                            // Directory entries inside nested archives get the same containment
                            // check as top-level ones.
                            if (!canonicalPath.startsWith(destDir.getCanonicalPath())) {
                                throw new SecurityException("zt");
                            }
                            if (!destFile.isDirectory()) {
                                destFile.mkdirs();
                            }
                        } else {
                            progressFully += ze.getSize();
                        }
                    }
                }

                totalUnpacked = 0;
                for (ZipFile zipFile : zipFiles) {
                    enumeration = zipFile.entries();
                    while (enumeration.hasMoreElements()) {
                        if (isCancelled()) {
                            break;
                        }
                        ze = enumeration.nextElement();
                        if (ze.isDirectory()) {
                            continue;
                        }
                        destFile = new File(destDir, ze.getName());
                        String canonicalPath = destFile.getCanonicalPath();
                        // File entries inside nested archives must also resolve strictly inside
                        // destDir.
                        if (!canonicalPath.startsWith(destDir.getCanonicalPath() + File.separator)) {
                            throw new SecurityException("zt");
                        }
                        if (!destFile.getParentFile().isDirectory()) {
                            destFile.getParentFile().mkdirs();
                        }

                        FileOutputStream os = new FileOutputStream(destFile);
                        is = zipFile.getInputStream(ze);
                        bytesRead = -1;
                        while ((bytesRead = is.read(temp)) > 0) {
                            if (isCancelled()) {
                                break;
                            }
                            os.write(temp, 0, bytesRead);
                            totalUnpacked += bytesRead;
                            notifyProgress(calcProgress(1, 1, totalUnpacked, progressFully), maxTotalProgress());
                        }
                        os.close();
                        // A .zip found inside a nested archive is unpacked by FilesUtil into a
                        // directory directly under destDir, named after the file with dots
                        // replaced by underscores. For example, "a/b/maps.zip" goes to
                        // destDir/maps_zip.
                        if (destFile.getName().endsWith(".zip")) {
                            FilesUtil.zipFileUnpack(destFile,
                                    new File(destDir, destFile.getName()
                                            .replace('.', '_')), true);
                        }
                    }
                    zipFile.close();
                }

                // The nested archive files are removed after their contents are extracted; the
                // delete results are ignored.
                for (String subPackage : subPackages) {
                    new File(destDir, subPackage).delete();
                }
                if (isCancelled()) {
                    status = DownloadListener.DownloadStatus.ERR_STOPPED;
                } else {
                    status = DownloadListener.DownloadStatus.FINISHED;
                }
            }
        } catch (Throwable e) {
            // Failures are classified the same way as in the tar step: cancellation first, then SD
            // card availability, then a generic error.
            if( isCancelled() ){
                status = DownloadListener.DownloadStatus.ERR_STOPPED;
            } else if( !DownloadManager.isSDCardAvailable() ){
                if( DownloadManager.DBG ) Log.e("DlManager", "Error unpacking zip ( SDCARD problem )", e);
                status = DownloadListener.DownloadStatus.ERR_SDCARD_ERROR;
            }else {
                if (DownloadManager.DBG) Log.e("DlManager", "Error unpacking zip", e);
                status = DownloadListener.DownloadStatus.ERR_ERROR;
            }
        } finally {
            try{
                // Closes only the last entry stream that was opened. A null stream or a close
                // error is ignored, and every ZipFile is closed after it.
                is.close();
            }catch(Exception e){}
            for (ZipFile openZip : openZips) {
                try{ openZip.close(); }catch(Exception e){}
            }
        }
        return status;
    }

}
