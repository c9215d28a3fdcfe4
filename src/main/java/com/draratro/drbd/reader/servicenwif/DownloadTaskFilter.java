package com.draratro.drbd.reader.servicenwif;

import android.text.TextUtils;

import com.draratro.drbd.reader.android.support.LogAdapter;

/**
 * Filter that selects queued download tasks with the same primary key as the given download.
 */
public class DownloadTaskFilter implements IServiceTaskFilter {


    Download download = null;
    /**
     * Constructor
     *
     * @param download Download object
     */
    public DownloadTaskFilter(Download download) {
        this.download = download;
    }

    /**
     * remove a download task whose primary key matches the one of this filter's download
     *
     * @return true to remove, false do not
     */
    @Override
    public boolean onRemoveTaskEvent(ServiceTaskScheduler taskScheduler, ServiceTask task)  {
        final String METHOD = "onRemoveTaskEvent: ";
        try {
            // task type 3 is a download task
            if(task.getTaskType() == 3) {
                Object object = task.getObj();
                // A null or non-Download task object never matches.
                if(download != null && object != null && object instanceof Download) {
                    LogAdapter.verbose("DownloadTaskFilter", METHOD + "Comparing primary keys for download object...");
                    // TextUtils.equals treats two null keys as equal, so they match.
                    if(TextUtils.equals(download.getPrimary_key(), ((Download)object).getPrimary_key())){
                        LogAdapter.verbose("DownloadTaskFilter", METHOD + "Primary keys match for download object.");
                        return true;
                    } else {
                        LogAdapter.verbose("DownloadTaskFilter", METHOD + "Primary keys do NOT match for download object.");
                    }
                }
            }
        } catch (Exception e)  {
            // On any exception the task is kept, because the method falls through to false.
            LogAdapter.errorWithException("DownloadTaskFilter", "Caught exception: " + e.toString(), e);
        }
        return false;
    }
}
