/*
 * Copies, moves or deletes a file tree in two stages and posts progress events while it works.
 * runStat first walks the source and builds a tree of FileNode objects, counting files,
 * directories and bytes into the outer object's totals. runOp then walks that tree to copy into
 * the destination, delete the source, or both for a move, and undoes a canceled copy when asked.
 * State, counters and the cancel flag live in the FileOp and are shared by every node. Progress is
 * posted through EV as an Object array that EventData decodes back into fields.
 */
package com.obnomex.util;

import android.util.Log;

import com.obnomex.events.EV;
import com.obnomex.util.download.zip.DownloadManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileOp
{
    /**
     * Event name for every progress post; the payload layout is the one EventData.decode reads.
     */
    public static final String EV_FILE_COPY_STATUS_UPDATE = "eventFileCopyStatuUpdate";

    public static FileOp createCopy(File src, File dst)
    {
        if (src.exists() == false) return null;
        return new FileOp(src, dst, TYPE.COPY);
    }

    /**
     * A missing directory is created first, so the stat walk finds an empty directory rather than
     * a missing path.
     */
    public static FileOp createDelete(File dir)
    {
        if (dir.exists() == false)
        {
            dir.mkdirs();
        }
        return new FileOp(dir, null, TYPE.DELETE);
    }


    /**
     * For a move, a missing source is likewise created as a directory; a copy with a missing
     * source instead returns null.
     */
    public static FileOp createMove(File src, File dst)
    {
        if (src.exists() == false)
        {
            src.mkdirs();
        }
        return new FileOp(src, dst, TYPE.MOVE);
    }

    public static FileOp createStat(File src)
    {
        if (src.exists() == false)
        {
            return null;
        }
        return new FileOp(src, null, TYPE.STAT);
    }

    /**
     * Raises the cancel flag, which the nodes see in checkCanceled, and picks the follow-up state
     * from the current phase. CALCULATING becomes CANCELED. COPY becomes REVERT when cleanup is
     * true, and runOp then deletes what was copied; otherwise it becomes CANCELED_DIRTY. DELETE
     * becomes CANCELED_DIRTY. Returns false when the op has already ended or is reverting, and
     * true otherwise, including before any state is set.
     */
    public synchronized boolean cancel(boolean cleanup)
    {
        mCanceled.set(true);
        resetProgress();
        if (mState == null) return true;
        switch (mState)
        {
            case CALCULATING:
            {
                mState = STATE.CANCELED;
                return true;
            }
            case COPY:
            {
                if (cleanup)
                {
                    mState = STATE.REVERT;
                } else
                {
                    mState = STATE.CANCELED_DIRTY;
                }
                return true;
            }
            case DELETE:
            {
                mState = STATE.CANCELED_DIRTY;
                return true;
            }
            // These four cases fall through to the shared return false.
            case CANCELED:
            {
            }
            case DONE:
            {
            }
            case REVERT:
            {
            }
            case CANCELED_DIRTY:
            {
                return false;
            }
            default:
                break;
        }

        return true;
    }

    public final int getCountProcessed()
    {
        return mFilesProcessed + mDirsProcessed;
    }

    /**
     * Directories count as EMPTY_DIR_SIZE bytes each, e.g. copied files totalling 5000 bytes plus
     * 2 processed directories give 5000 + 2 * 4096 = 13192.
     */
    public final long getSizeProcessed()
    {
        return mFileSizeProcessed + mDirsProcessed * EMPTY_DIR_SIZE;
    }

    public synchronized STATE getState()
    {
        return mState;
    }

    public final int getTotalCount()
    {
        return mTotalFilesCount + mTotalDirsCount;
    }

    /**
     * Uses the same weighting as getSizeProcessed, so both sides of a progress ratio are on one
     * scale.
     */
    public final long getTotalSrcSize()
    {
        return mTotalFilesSize + mTotalDirsCount * EMPTY_DIR_SIZE;
    }

    public TYPE getType()
    {
        return mType;
    }

    public synchronized boolean isCanceled()
    {
        return mCanceled.get();
    }

    long lastReportTime = 0;
    STATE lastState = null;

    /**
     * Limits posts to one per 100 ms unless the state changed since the last post, e.g. reports at
     * 0, 50 and 120 ms in the same state post only the first and the last. The six values are
     * boxed in the order EventData.decode expects.
     */
    protected final void reportProgress(int totalCount, int current, long totalSize, long nowProcessed)
    {
        long now = System.currentTimeMillis();
        if ((lastState != mState) || (now - lastReportTime) > 100)
        {
            lastReportTime = now;
            lastState  = mState;
            EV.post(EV_FILE_COPY_STATUS_UPDATE, new Object[]
                    {
                            this, mState, totalCount, current, totalSize, nowProcessed
            });
        }
    }

    /**
     * Needs a tree from runStat first; without one, or for a STAT op, it returns false at once. A
     * move runs the copy pass and then the delete pass over the source, resetting the processed
     * counters so each pass reports from zero. A cancel surfaces as an IOException from a node and
     * lands in the catch, leaving the state that cancel chose.
     */
    public boolean runOp()
    {
        if ((mType == TYPE.STAT) || (mRoot == null)) return false;

        boolean result = false;

        try
        {
            if ((mType == TYPE.COPY) || (mType == TYPE.MOVE))
            {
                setState(STATE.COPY);
                reportProgress(getTotalCount(), 0, getTotalSrcSize(), 0);
                resetProgress();
                mRoot.copy();
            }

            if ((mType == TYPE.MOVE) || (mType == TYPE.DELETE))
            {
                setState(STATE.DELETE);
                resetProgress();
                reportProgress(getTotalCount(), 0, getTotalSrcSize(), 0);
                mRoot.delete();
            }


            result = true;
            synchronized (this)
            {
                // REVERT is kept so the undo step below runs; any other run that reached this
                // point is marked DONE.
                if (mState != STATE.REVERT) mState = STATE.DONE;
            }
        } catch (Throwable t)
        {
            t.printStackTrace();
            FLog.log("FileOp", "operation failed: " + Log.getStackTraceString(t));
            FLog.log("FileOp", "getTotalCount() " + getTotalCount() + " getCountProcessed() " + getCountProcessed());
            FLog.log("FileOp", "getTotalSrcSize() " + getTotalSrcSize() + " getSizeProcessed() " + getSizeProcessed());
        }

        // Reached after a cancel with cleanup during the copy pass. Revert deletes the destination
        // entries that the copy pass made; a failure during revert leaves CANCELED_DIRTY.
        if (mState == STATE.REVERT)
        {
            // a reverted operation never counts as successful
            result = false;
            try
            {
                resetProgress();
                mCanceled.set(false); // re-enable, since we CANCELED only original execution
                mRoot.revert();
                setState(STATE.CANCELED);
            } catch (Throwable t)
            {
                setState(STATE.CANCELED_DIRTY);
            }
        }
        FLog.log("FileOp", "operation finished: " + result + " state " + mState);
        FLog.log("FileOp", "getTotalCount() " + getTotalCount() + " getCountProcessed() " + getCountProcessed());
        FLog.log("FileOp", "getTotalSrcSize() " + getTotalSrcSize() + " getSizeProcessed() " + getSizeProcessed());
        return result;
    }

    /**
     * Builds the whole node tree in the FileNode constructor, which adds to the totals as it goes.
     * If the walk throws, e.g. after a cancel, mRoot is not assigned, so a later runOp on a fresh
     * op returns false.
     */
    public boolean runStat()
    {
        try
        {
            setState(STATE.CALCULATING);
            reportProgress(0, 0, 0, 0);
            mRoot = new FileNode(null, mRootSrc, mRootDst);
        } catch (Throwable t)
        {
            t.printStackTrace();
            FLog.log("FileOp", "stat failed: " + Log.getStackTraceString(t));
            FLog.log("FileOp", "getTotalCount() " + getTotalCount() + " getCountProcessed() " + getCountProcessed());
            FLog.log("FileOp", "getTotalSrcSize() " + getTotalSrcSize() + " getSizeProcessed() " + getSizeProcessed());
            return false;
        }
        return true;
    }

    private void resetProgress()
    {
        mFilesProcessed = 0;
        mDirsProcessed = 0;
        mFileSizeProcessed = 0;
    }

    /**
     * When true, a raised cancel flag stops only the nodes that checkCanceled matches against
     * mRoot, and deeper nodes carry on.
     */
    public void setCancelTopLevelOnly(boolean mCancelTopLevelOnly)
    {
        this.mCancelTopLevelOnly = mCancelTopLevelOnly;
    }

    protected synchronized void setState(STATE state)
    {
        mState = state;
    }

    public static enum STATE
    {
        CALCULATING, COPY, DELETE, DONE, REVERT, CANCELED, CANCELED_DIRTY
    }

    public static enum TYPE
    {
        STAT, COPY, MOVE, DELETE
    }


    /**
     * Nominal byte weight given to each directory in the size totals.
     */
    public static final int EMPTY_DIR_SIZE = 4 * 1024;

    protected FileNode mRoot;

    protected File mRootSrc;

    protected File mRootDst;

    protected STATE mState;

    protected TYPE mType;

    protected int mTotalFilesCount = 0;

    protected int mTotalDirsCount = 0;

    protected int mFilesProcessed = 0;
    protected int mDirsProcessed = 0;

    protected long mTotalFilesSize = 0;
    protected long mFileSizeProcessed = 0;

    protected AtomicBoolean mCanceled = new AtomicBoolean(false);

    protected boolean mCancelTopLevelOnly = false;


    protected FileOp(File src, File dst, TYPE type)
    {
        this.mRootSrc = src;
        this.mRootDst = dst;
        mType = type;
    }

    /**
     * One entry in the tree, pairing a source path with its destination path. Directory nodes hold
     * their children in listing order, and copy, revert and delete recurse through them.
     */
    private class FileNode
    {

        /**
         * created records whether copy produced dst, and revert deletes a file only when it is
         * set; exists records whether delete left src in place.
         */
        boolean created;
        boolean exists;
        final boolean isDir;
        FileNode[] children;
        final File dst;
        final FileNode parent;
        final long size;
        final File src;

        /**
         * Builds the subtree recursively, so a directory is counted only after all of its
         * descendants. Files add their length to mTotalFilesSize, while directories add bytes only
         * through the EMPTY_DIR_SIZE weighting in getTotalSrcSize.
         */
        protected FileNode(FileNode parent, File src, File dst) throws IOException
        {
            checkCanceled();
            this.parent = parent;
            this.src = src;
            this.dst = dst;

            isDir = src.isDirectory();
            if (isDir)
            {
                File[] list = src.listFiles();
                children = new FileNode[list.length];
                for (int i = 0; i < list.length; i++)
                {
                    File child = list[i];
                    if (child.isDirectory())
                    {
                        File dst2 = new File(this.dst, child.getName());
                        children[i] = new FileNode(this, child, dst2);
                    } else
                    {
                        File dst2 = new File(this.dst, child.getName());
                        children[i] = new FileNode(this, child, dst2);
                    }
                }
                // Directory sizes are fixed rather than measured, matching EMPTY_DIR_SIZE in the
                // totals.
                size = EMPTY_DIR_SIZE;
                mTotalDirsCount++;
                reportProgress(getTotalCount(), 0, getTotalSrcSize(), 0);
            } else
            {
                size = src.length();
                mTotalFilesSize += size;
                mTotalFilesCount++;
            }
        }

        /**
         * With mCancelTopLevelOnly set, it throws only when parent == mRoot. During runStat mRoot
         * is still null, so this matches only the root node, whose parent is null; afterwards it
         * matches the root's direct children.
         */
        private void checkCanceled() throws IOException
        {
            if ((mCanceled.get() == true))
            {
                if (mCancelTopLevelOnly == true)
                {
                    if (parent == mRoot) throw new IOException("Canceled");
                    // ignore sub nodes
                }
                else throw new IOException("Canceled");
            }
        }

        /**
         * Returns true, which copy() takes as success, for a null, non-file, missing or
         * unsupported source after logging the reason, so such entries are counted as processed
         * without being written. Returns false only when creating, opening, reading or writing
         * throws.
         */
        protected final boolean copyFile(File src, File dst)
        {
            if (src == null)
            {
                FLog.log("FileOp", "copyFile is null");
                return true;
            }
            if (src.isFile() == false)
            {
                FLog.log("FileOp", "copyFile " + src.toString() + " is not a file");
                return true;
            }
            if (src.exists() == false)
            {
                FLog.log("FileOp", "copyFile " + src.toString() + " doesn't exist");
                return true;
            }
            if (DownloadManager.isFileSupported(src) == false)
            {
                FLog.log("FileOp", "copyFile " + src.toString() + " file not supported");
                return true;
            }
            InputStream is = null;
            OutputStream os = null;
            try
            {
                byte[] buffer = new byte[65536];

                if (dst.exists() == false)
                {
                    dst.createNewFile();
                }
                // The stream is opened without append, so an existing destination file is
                // overwritten from its start.
                os = new FileOutputStream(dst);
                is = new FileInputStream(src);

                // readChunk fills the buffer as far as it can, so each write is at most 64 KiB; a
                // result of 0 or -1 ends the loop.
                int len = readChunk(is, buffer);
                while (len > 0)
                {
                    os.write(buffer, 0, len);
                    len = readChunk(is, buffer);
                }
                return true;
            } catch (Throwable t)
            {
                FLog.log("FileOp", "copyFile: " + Log.getStackTraceString(t));
                if (src != null && dst != null)
                {
                    FLog.log("FileOp", "copyFile src: " + src.toString() + " dst: " + dst.toString());
                }
            } finally
            {
                try
                {
                    is.close();
                } catch (Throwable wtf)
                {
                }
                try
                {
                    os.flush();
                } catch (Throwable wtf)
                {
                }
                try
                {
                    os.close();
                } catch (Throwable wtf)
                {
                }
            }
            return false;
        }

        /**
         * Directories are created before their children are copied and counted after them, so a
         * directory is reported as processed only once its whole subtree is done. A failed child
         * throws and stops the walk, leaving earlier copies in place for revert or as a dirty
         * result.
         */
        public void copy() throws IOException
        {
            checkCanceled();
            if (isDir == true)
            {
                // An existing destination directory is accepted, so copying into an existing tree
                // merges into it.
                created = dst.exists();
                if (created == false)
                {
                    created = dst.mkdir();
                }
                if (created == false)
                {
                    throw new IOException("Unable to create: " + dst.getAbsolutePath());
                }
                for (int i = 0; i < children.length; ++i)
                {
                    children[i].copy();
                }
                mDirsProcessed++;
                reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());
            } else
            {
                created = copyFile(src, dst);
                if (created == false)
                {
                    throw new IOException("Unable to copy: " + src.getAbsolutePath() + " to " + dst.getAbsolutePath());
                }
                mFileSizeProcessed += size;
                mFilesProcessed++;
                reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());
            }
        }

        /**
         * Undoes the copy pass, reverting children before their directory so that the directory is
         * empty when its delete is tried. Directories are removed whenever dst exists, but
         * File.delete fails on a non-empty directory, so one that still holds other files stays
         * and is not counted. Files are removed only when copy marked them as created.
         */
        public void revert() throws IOException
        {
            checkCanceled();
            if (isDir == true)
            {
                created = dst.exists();
                if (created == false)
                {
                    mDirsProcessed++;
                } else
                {
                    for (int i = 0; i < children.length; ++i)
                    {
                        children[i].revert();
                    }
                    created = !deleteFile(dst); // on success this returns true -> reverse
                    if (created == false)
                    {
                        mDirsProcessed++;
                    }
                    reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());
                }
            } else
            {
                created = created && dst.exists();
                if (created == false)
                {
                    mFilesProcessed++;
                } else
                {
                    long flen = dst.length();
                    created = !deleteFile(dst);// on success this returns true -> reverse
                    if (created == false)
                    {
                        mFilesProcessed++;
                        mFileSizeProcessed += flen;
                    }
                    reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());
                }
            }
        }

        protected final boolean deleteFile(File f)
        {
            try
            {
                return f.delete();
            } catch (Throwable t)
            {

            }
            return false;
        }

        /**
         * Deletes the source tree children first, since File.delete removes only empty
         * directories. Entries that are already gone are skipped without counting; an entry whose
         * delete fails is left in place and not counted, and the walk goes on.
         */
        public void delete() throws IOException
        {
            checkCanceled();
            if (isDir == true)
            {
                exists = src.exists();
                if (exists == false)
                {
                    return;
                }
                for (int i = 0; i < children.length; ++i)
                {
                    children[i].delete();
                }
                exists = !deleteFile(src); // on success this returns true -> reverse
                if (exists == false)
                {
                    mDirsProcessed++;
                }
                reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());
            } else
            {
                exists = src.exists();
                if (exists == false)
                {
                    return;
                }
                long flen = src.length();
                exists = !deleteFile(src);// on success this returns true -> reverse
                if (exists == false)
                {
                    mFilesProcessed++;
                    mFileSizeProcessed += flen;
                }
                reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());
            }
        }

        /**
         * Reads until the buffer is full or the stream ends, and returns the bytes gathered. E.g.
         * with a 65536-byte buffer and reads of 40000 then 25536, left reaches 0 and 65536 is
         * returned. A 10000-byte tail is returned as 10000 after the next read gives -1, and the
         * following call returns -1 from its first read.
         */
        protected int readChunk(InputStream is, byte[] buffer) throws IOException
        {
            int left = buffer.length;
            int offs = 0;
            int chunk = is.read(buffer);
            if (chunk <= 0) return chunk;
            while ((chunk > 0) && (left > 0))
            {
                offs += chunk;
                left -= chunk;
                chunk = is.read(buffer, offs, left);
            }
            return offs;
        }
    }

    /**
     * Receiver-side view of a progress post; its fields follow the array order built in
     * reportProgress.
     */
    public static class EventData
    {

        public Object[] data;
        public FileOp fileOp;
        public STATE state;
        public int totalFiles;
        public int filesCopied;
        public long totalSize;
        public long sizeProcessed;

        public boolean stateChanged;

        public EventData(Object[] data)
        {
            decode(data);
        }

        /**
         * Returns false instead of throwing when the array is short or holds other types.
         * stateChanged compares against the state from this instance's previous decode, so reusing
         * one instance across posts tracks transitions; on the first decode the previous state is
         * null.
         */
        public boolean decode(Object[] data)
        {
            try
            {
                this.data = data;
                fileOp = (FileOp) data[0];
                STATE _oldState = state;
                state = (STATE) data[1];
                stateChanged = (_oldState != state);
                totalFiles = (Integer) data[2];
                filesCopied = (Integer) data[3];
                totalSize = (Long) data[4];
                sizeProcessed = (Long) data[5];
                return true;
            } catch (Throwable t)
            {
                return false;
            }
        }

        @Override
        public String toString()
        {
            return "EventData{" +
                    "data=" + Arrays.toString(data) +
                    ", fileOp=" + fileOp +
                    ", state=" + state +
                    ", totalFiles=" + totalFiles +
                    ", filesCopied=" + filesCopied +
                    ", totalSize=" + totalSize +
                    ", sizeProcessed=" + sizeProcessed +
                    ", stateChanged=" + stateChanged +
                    '}';
        }
    }
}
