package com.eltatia.common;

import com.path.android.jobqueue.JobManager;

/**
 * The queue the grid pages put their item downloads on: a job manager of its own, so the grid's
 * downloads do not wait behind the app's other downloads. Each job posts its started, progress
 * and finished events on the EventBus.
 */
public class MINGridViewDownloadJobQueue {

    private static MINGridViewDownloadJobQueue sharedInstance = null;

    private final JobManager jobManager = new JobManager(MINApplication.getAppContext(), "MINGridViewDownloadJobQueue");

    public static synchronized MINGridViewDownloadJobQueue getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new MINGridViewDownloadJobQueue();
        }
        return sharedInstance;
    }

    public void addJob(MINDownloadFileJob downloadFileJob) throws InterruptedException {
        jobManager.addJob(downloadFileJob);
    }
}
