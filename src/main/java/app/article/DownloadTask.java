/*
 * Tracks one file download: its key, a folder label, file name, URL, expected size, page and byte
 * progress, and running and finished state. Progress reaches the UI through two weak references, a
 * progress view and a listener, and both are touched only from posts to the main looper.
 * setRunning resets the drawn progress to 0 and then notifies the listener, while updateProgress
 * draws only into a view whose tag still equals the key. Only the data fields travel through a
 * Parcel.
 */
package app.article;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import cz.alvozo.computer.ui.CirclePercentProgressbar;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Comparator;

public class DownloadTask implements Parcelable
{
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // progress, running and both weak references are not written, so a task rebuilt from a
        // Parcel starts at progress 0, not running, with no listener or view until they are set
        // again.
        dest.writeString(this.key);
        dest.writeString(this.title);
        dest.writeString(this.fileName);
        dest.writeString(this.url);
        dest.writeLong(this.size);
        dest.writeByte(this.finished ? (byte)1 : 0);
        dest.writeLong(this.downloaded);
        dest.writeInt(this.pageCount);
        dest.writeInt(this.currentPage);
        dest.writeString(this.folderPath);
    }

    public static class DescendingComparator implements Comparator<DownloadTask>
    {
        @Override
        public int compare(DownloadTask t1, DownloadTask t2)
        {
            // Sorts larger sizes first: sizes 10 and 5 order as 10 before 5, and equal sizes
            // compare as 0.
            if (t1.size < t2.size)
                return 1;
            if (t1.size > t2.size)
                return -1;
            return 0;
        }
    }

    public static final Parcelable.Creator<DownloadTask> CREATOR = new Parcelable.Creator<DownloadTask>() {
        @Override
        public DownloadTask createFromParcel(Parcel source)
        {
            return new DownloadTask(source);
        }

        @Override
        public DownloadTask[] newArray(int size)
        {
            return new DownloadTask[size];
        }
    };

    public interface DownloadListener extends Serializable
    {
        void onDownloadChanged(DownloadTask task, boolean downloading, int progress, Context ctx);
    }

    private final String key;
    private String title;
    private String fileName;
    private String url;
    private long size;
    private boolean finished;
    private long downloaded;
    private int pageCount;
    private int currentPage;
    private int progress;
    private String folderPath;
    private boolean running;
    /**
     * Weak references do not keep the listener or view alive; once either is collected, its
     * updates are silently skipped, so callers must hold their own reference.
     */
    private WeakReference<DownloadListener> listener;
    private WeakReference<CirclePercentProgressbar> progressView;

    public DownloadTask(String key, String path, String filename, String url, long size)
    {
        this.key = key;
        this.title = path;
        this.fileName = filename;
        this.url = url;
        this.size = size;
    }

    private void notifyListener(boolean running, int progress, Context ctx)
    {
        if (listener != null)
        {
            DownloadListener l = listener.get();

            if (l != null)
                l.onDownloadChanged(this, running, progress, ctx);
        }
    }

    private static void applyProgress(CirclePercentProgressbar pb, int percent, boolean force)
    {
        pb.setPercent(percent, force);
    }

    public void start(boolean force, Context ctx)
    {
        setRunning(force, 0, ctx);
    }

    public void setListener(DownloadListener listener)
    {
        this.listener = new WeakReference<>(listener);
    }

    public void setCurrentPage(int currentPage)
    {
        this.currentPage = currentPage;
    }

    public void setPageCount(int pageCount)
    {
        this.pageCount = pageCount;
    }

    public void updateProgress(int progress, boolean force)
    {
        this.progress = progress;

        if (progressView != null)
        {
            CirclePercentProgressbar pb = progressView.get();

            if ((pb != null) && (pb.getTag() != null))
            {
                final String t = (String)pb.getTag();

                // progress se kreslí jen do view, které stále patří tomuto úkolu
                if (key.equals(t))
                {
                    // Drawing is posted to the main looper because this may be called off the UI
                    // thread; the lambda holds pb strongly until it runs.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> applyProgress(pb, progress, force));
                }
            }
        }
    }

    public void setProgressView(CirclePercentProgressbar progressView)
    {
        this.progressView = new WeakReference<>(progressView);
    }

    public long getDownloaded()
    {
        return downloaded;
    }

    public String getFolderPath()
    {
        return folderPath;
    }

    public String getKey()
    {
        return key;
    }

    public String getTitle()
    {
        return title;
    }

    public int getCurrentPage()
    {
        return currentPage;
    }

    public int getPageCount()
    {
        return pageCount;
    }

    public int getProgress()
    {
        return progress;
    }

    public String getUrl()
    {
        return url;
    }

    public long getSize()
    {
        return size;
    }

    public String getPath()
    {
        // Joins title and fileName with a slash, so title books and file a.pdf give books/a.pdf.
        return title + "/" + fileName;
    }

    public String getFileName()
    {
        return fileName;
    }

    public boolean isFinished()
    {
        return finished;
    }

    public boolean isRunning()
    {
        return running;
    }

    public void setDownloaded(long downloaded)
    {
        this.downloaded = downloaded;
    }

    public void setFolderPath(String folderPath)
    {
        this.folderPath = folderPath;
    }

    public void setFinished(boolean finished)
    {
        this.finished = finished;
    }

    public void setRunning(boolean running, int progress, Context ctx)
    {
        this.running = running;
        // Drawn progress resets to 0 on every state change, while the listener receives the
        // progress argument instead.
        updateProgress(0, false);

        // Needs a non-null ctx; the listener call is deferred, but it receives the running value
        // passed to this call even if the state changes before it runs.
        Handler handler = new Handler(ctx.getMainLooper());
        handler.post(() -> notifyListener(running, progress, ctx));
    }

    protected DownloadTask(Parcel in)
    {
        // Reads in the same order writeToParcel wrote.
        this.key = in.readString();
        this.title = in.readString();
        this.fileName = in.readString();
        this.url = in.readString();
        this.size = in.readLong();
        this.finished = in.readByte() != 0;
        this.downloaded = in.readLong();
        this.pageCount = in.readInt();
        this.currentPage = in.readInt();
        this.folderPath = in.readString();
    }
}
