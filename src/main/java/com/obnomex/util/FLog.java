/*
 * Appends timestamped messages to per-tag UTF-8 text files in a directory on external storage, and
 * echoes each message to logcat. The public log methods look up a tag's FLog in a shared static
 * map, create it through getOrCreate on first use, and call write. write appends to the tag's
 * file, then repeats the line into the FULL_LOG file with the tag as prefix. File output is
 * skipped when C.FLOG_ENABLED is false or C.HOCKEY_APPID_SETTING equals LIVE.
 * setupExceptionHandler installs a default uncaught-exception handler that writes the crash into
 * FULL_LOG.
 */
package com.obnomex.util;

import android.os.Environment;
import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class FLog
{
    /**
     * Shared by all loggers; SimpleDateFormat is not thread-safe, so write formats the timestamp
     * under a lock on this object.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * One FLog per tag name, filled by getOrCreate; log checks it first so that a tag keeps
     * reusing the same file.
     */
    private static HashMap<String, FLog> loggers = new HashMap<String, FLog>();
    /**
     * Resolved by the first getOrCreate call and then reused for every logger.
     */
    public static File LOGS_DIR = null;
    private File file;
    private PrintWriter writer;
    private String name;

    private FLog(File f, String name)
    {
        // Each tag gets its own file, e.g. tag "FileOp" writes to FileOp.txt inside the given
        // directory.
        file = new File(f, name + ".txt");
        this.name = name;
    }

    private void closeWriter()
    {
        try
        {
            if (writer == null) return;
            writer.flush();
            writer.close();
        } catch (Throwable t)
        {
            if (debug) t.printStackTrace();
        }
    }

    /**
     * Opens the file in append mode, so each message adds to what earlier runs wrote; write opens
     * and closes it once per message and keeps nothing open between calls.
     */
    private PrintWriter openWriter() throws FileNotFoundException
    {
        FileOutputStream fos = new FileOutputStream(file, true);
        writer = new PrintWriter(new OutputStreamWriter(fos, Charset.forName("UTF-8")));
        return writer;
    }

    private synchronized void write(String msg, Throwable t)
    {
        if (C.FLOG_ENABLED == false) return;
        if(C.HOCKEY_APPID_SETTING == C.HOCKEY_APPID.LIVE) return;
        try
        {
            PrintWriter writer = openWriter();
            writer.print('[');
            synchronized (timestampFormat) { writer.print(timestampFormat.format(new Date())); }
            writer.print("]:  ");
            writer.println(msg);
            if (t != null)
            {
                writer.println("ATTACHED EXCEPTION:");
                t.printStackTrace(writer);
                writer.println();
            }
            writer.println();
            closeWriter();
            // FULL_LOG is the combined file: other tags' messages are copied into it with the tag
            // prefixed, e.g. " [FileOp]:  stat failed". Returning here for FULL_LOG itself keeps
            // the copy from recursing.
            if (name.equals("FULL_LOG"))
                return;

            FLog full = loggers.get("FULL_LOG");
            if (full == null)
                full = getOrCreate("FULL_LOG");
            if (full != null)
                full.write(" [" + name + "]:  " + msg, t);
        } catch (Throwable te)
        {
            if (debug) te.printStackTrace();
        }
    }

    private static boolean debug;
    /**
     * Builds and registers a new logger without checking the map, so callers look the tag up
     * first. Any failure, including being unable to create the directory, goes to logcat and
     * becomes null, which callers treat as "skip file output".
     */
    private static FLog getOrCreate(String name)
    {
        if (C.FLOG_ENABLED == false) return null;
        if(C.HOCKEY_APPID_SETTING == C.HOCKEY_APPID.LIVE) return null;
        try
        {
            if (LOGS_DIR == null)
            {
                LOGS_DIR = new File(Environment.getExternalStorageDirectory(), "FLog-" + App.get().getPackageName());
                if (!LOGS_DIR.isDirectory())
                {
                    // mkdir creates only the last path element, so the external storage root must
                    // already exist.
                    if (!LOGS_DIR.mkdir())
                        throw new IllegalStateException("Unable to init FLog!");
                }
            }

            FLog flog = new FLog(LOGS_DIR, name);
            loggers.put(name, flog);
            return flog;
        } catch (Throwable t)
        {
            Log.e("FLog", "setupLog", t);
            return null;
        }
    }

    public static void log(String tag, String msg)
    {
        // The LIVE check comes first, so in that setting even the logcat line is skipped; with
        // FLOG merely disabled, the message still reaches logcat under a FLog-DISABLED- tag.
        if(C.HOCKEY_APPID_SETTING == C.HOCKEY_APPID.LIVE) return;
        if (C.FLOG_ENABLED == false)
        {
            Log.i("FLog-DISABLED-" + tag, msg);
            return;
        }
        Log.i("FLog-" + tag, msg);
        FLog flog = loggers.get(tag);
        if (flog == null)
            flog = getOrCreate(tag);
        if (flog == null) return;
        flog.write(msg, null);
    }

    /**
     * With onlyFlog true, the previously installed handler is dropped and the process exits with
     * status 1 after the crash is written; otherwise the earlier handler is kept and called
     * afterwards.
     */
    public static void setupExceptionHandler(boolean onlyFlog)
    {
        if (C.FLOG_ENABLED == false) return;
        if(C.HOCKEY_APPID_SETTING == C.HOCKEY_APPID.LIVE) return;
        FLogUncoughtExceptionHandler flogUnch = new FLogUncoughtExceptionHandler();
        if (!onlyFlog)
        {
            flogUnch.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(flogUnch);
    }

    public static void log(String tag, String msg, Throwable t)
    {
        if(C.HOCKEY_APPID_SETTING == C.HOCKEY_APPID.LIVE) return;
        if (C.FLOG_ENABLED == false)
        {
            if (t == null)
                Log.i("FLog-DISABLED-" + tag, msg);
            else Log.i("FLog-DISABLED-" + tag, msg, t);
            return;
        }
        if (t == null)
        {
            Log.i("FLog-" + tag, msg);
        } else
        {
            Log.i("FLog-" + tag, msg, t);
        }
        FLog flog = loggers.get(tag);
        if (flog == null)
            flog = getOrCreate(tag);
        if (flog == null) return;
        flog.write(msg, t);
    }

    public static class FLogUncoughtExceptionHandler implements Thread.UncaughtExceptionHandler
    {

        private Thread.UncaughtExceptionHandler defaultHandler = null;

        @Override
        public void uncaughtException(Thread thread, Throwable ex)
        {
            // The crash is written before delegating, since the next handler or System.exit may
            // end the process.
            FLog flog = loggers.get("FULL_LOG");
            if (flog == null) flog = getOrCreate("FULL_LOG");
            if (flog != null)
                flog.write("App crashed!!!!!!!!!!!!!!", ex);
            if (defaultHandler != null)
            {
                defaultHandler.uncaughtException(thread, ex);
            } else
            {
                System.exit(1);
            }
        }
    }
}
