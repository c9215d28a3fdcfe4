/*
 * Downloads cover images in the background and saves them through ThumbnailDbOperation. process
 * skips a URL already in pendingUrls; otherwise it queues a task on a 10-thread pool. Each task
 * skips the download when the database already has the thumbnail. Otherwise processThread fetches
 * the URL over HTTP, re-encodes PNG images as JPEG, stores the bytes on the Thumbnail and adds it
 * to the database. shutdown stops the pool from a separate thread, waiting in rounds before
 * forcing it down, and one shared instance is created when the class loads.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.graphics.Bitmap;
import android.os.SystemClock;

import com.draratro.drbd.java.util.DateUtils;
import com.draratro.drbd.java.util.StreamUtils;
import com.draratro.drbd.mobile.reader.librarycode.util.ImageUtils;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ThumbnailProcessor
{

    /**
     * Created eagerly at class load, so the pool exists before the first getInstance call.
     */
    private static ThumbnailProcessor instance = new ThumbnailProcessor();
    ThreadPoolExecutor executor;
    /**
     * Holds URLs whose task is queued or running; process adds entries, and each task removes its
     * own when it ends. The set is synchronized because pool threads remove from it while callers
     * add to it.
     */
    Set pendingUrls;

    private ThumbnailProcessor()
    {
        executor = null;
        pendingUrls = null;
        pendingUrls = Collections.synchronizedSet(new HashSet());
        // A fixed pool of 10 threads runs up to 10 downloads at once, and later tasks wait in the
        // pool's queue.
        executor = (ThreadPoolExecutor)Executors.newFixedThreadPool(10);
        // The returned database instance is not kept.
        ThumbnailDbOperation.getInstance();
    }

    /**
     * Runs on a pool thread. Failures that throw Exception are logged rather than rethrown. The
     * HTTP client's connection manager is shut down on every path, including the early return on a
     * bad status.
     */
    private static void processThread(ThumbnailProcessor processor, String url, Thumbnail thumbnail)
    {
        DefaultHttpClient httpClient = null;
        InputStream input = null;
        try
        {
            long start = SystemClock.uptimeMillis();
            httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(new HttpGet(url));
            int status = response.getStatusLine().getStatusCode();
            // Only 2xx statuses are accepted; a 404 or 500, for example, is logged and nothing is
            // stored.
            if(status < 200 || status >= 300)
            {
                LogAdapter.warning("ThumbnailProcessor", (new StringBuilder("processThread: thumbnail: ")).append(thumbnail).append(" not downloaded, HTTP status ").append(status).toString());
                return;
            }
            byte data[];
            try
            {
                input = response.getEntity().getContent();
                input = new BufferedInputStream(input);
                // The whole body is read into memory before the stream is closed.
                data = StreamUtils.readBytes(input);
            }
            finally
            {
                if(input != null)
                    input.close();
            }
            // PNG covers are downsampled and stored as JPEG
            if(Bitmap.CompressFormat.PNG == ImageUtils.getCompressFormat(data))
            {
                // The PNG is decoded with sampling bounded by 480 and 640 in RGB_565, then
                // re-encoded as JPEG at quality 95. The bitmap is recycled once compressed.
                Bitmap bitmap = ImageUtils.getSampledBitmap(data, 480, 640, android.graphics.Bitmap.Config.RGB_565);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                try
                {
                    bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 95, jpeg);
                    bitmap.recycle();
                    thumbnail.setFrontcover(jpeg.toByteArray());
                }
                finally
                {
                    jpeg.close();
                }
            } else
            {
                // Non-PNG data is stored exactly as downloaded.
                thumbnail.setFrontcover(data);
            }
            long elapsed = SystemClock.uptimeMillis() - start;
            LogAdapter.verbose("ThumbnailProcessor", (new StringBuilder("processThread: downloaded thumbnail: ")).append(thumbnail).append(", ").append(DateUtils.formatSeconds(elapsed)).append(" seconds").toString());
            // A false result from addThumbnail is only logged.
            if(!ThumbnailDbOperation.getInstance().addThumbnail(thumbnail, true))
                LogAdapter.warning("ThumbnailProcessor", (new StringBuilder("processThread: thumbnail: ")).append(thumbnail).append(" could not be saved to database").toString());
        }
        catch(Exception exception)
        {
            LogAdapter.errorWithException("ThumbnailProcessor", (new StringBuilder("processThread: thumbnail: ")).append(thumbnail).append("; Exception").toString(), exception);
        }
        finally
        {
            if(httpClient != null)
                httpClient.getConnectionManager().shutdown();
        }
    }

    public static ThumbnailProcessor getInstance()
    {
        return instance;
    }

    public void process(final String url, final Thumbnail thumbnail)
    {
        // A URL that is already pending is not queued again, and the thumbnail passed with this
        // call is dropped.
        if(pendingUrls.contains(url))
        {
            LogAdapter.verbose("ThumbnailProcessor", (new StringBuilder("process: already queued url: ")).append(url).toString());
        } else
        {
            LogAdapter.verbose("ThumbnailProcessor", (new StringBuilder("process: executing url: ")).append(url).append(", thumbnail: ").append(thumbnail).toString());
            pendingUrls.add(url);
            executor.execute(new Runnable() {

                @Override
                public void run()
                {
                    // The database check runs on the pool thread just before downloading, so a
                    // thumbnail stored after this task was queued is not fetched again.
                    if(!ThumbnailDbOperation.getInstance().hasThumbnail(thumbnail))
                        ThumbnailProcessor.processThread(ThumbnailProcessor.this, url, thumbnail);
                    // Removal comes after processThread returns, so the same URL can be queued
                    // again once this attempt ends, after either success or a logged failure.
                    pendingUrls.remove(url);
                }
            });
        }
    }

    public void shutdown()
    {
        // Waiting happens on a new thread so the caller does not block. After executor.shutdown
        // the pool takes no new tasks but lets queued ones finish.
        if(executor != null)
            (new Thread() {

                @Override
                public void run()
                {
                    try
                    {
                        executor.shutdown();
                        LogAdapter.verbose("ThumbnailProcessor", (new StringBuilder("shutdown: shutting down thread pool: ")).append(executor.getQueue().size()).append(" tasks remaining in queue").toString());
                        int timeouts = 0;
                        // Waits in 60-second rounds. When timeouts reaches 10 it stops waiting, which
                        // is 11 timed-out rounds, about 660 seconds, and the message below reports 11.
                        do
                        {
                            // Returns as soon as all tasks have finished.
                            if(executor.awaitTermination(60L, TimeUnit.SECONDS))
                            {
                                StringBuilder message = (new StringBuilder("shutdown: shutdown completed normally")).append(timeouts > 0 ? (new StringBuilder(", after timing out ")).append(timeouts + 1).append(" times").toString() : "");
                                LogAdapter.verbose("ThumbnailProcessor", message.toString());
                                return;
                            }
                            if((long)timeouts >= 10L)
                            {
                                break;
                            }
                            LogAdapter.warning("ThumbnailProcessor", (new StringBuilder("shutdown: shutdown timed out ")).append(timeouts + 1).append(" times: ").append(executor.getQueue().size()).append(" tasks remaining in queue").toString());
                            timeouts++;
                        } while(true);
                        LogAdapter.warning("ThumbnailProcessor", (new StringBuilder("shutdown: shutdown timed out ")).append(timeouts + 1).append(" times, giving up waiting: ").append(executor.getQueue().size()).append(" tasks remaining in queue").toString());
                        // After the last round, shutdownNow interrupts running tasks and drops
                        // queued ones.
                        executor.shutdownNow();
                        return;
                    }
                    catch(InterruptedException interruptedexception)
                    {
                        // An interrupt of this waiting thread ends the wait without calling
                        // shutdownNow, so tasks already in the pool keep running.
                        LogAdapter.errorWithException("ThumbnailProcessor", "shutdown: shutdown failed; InterruptedException", interruptedexception);
                        return;
                    }
                    catch(Exception exception)
                    {
                        LogAdapter.errorWithException("ThumbnailProcessor", "shutdown: shutdown failed; Exception", exception);
                    }
                }
            }).start();
        else
        if(LogAdapter.loggingEnabled)
            LogAdapter.verbose("ThumbnailProcessor", "shutdown: no thumbnails processed");
    }
}
