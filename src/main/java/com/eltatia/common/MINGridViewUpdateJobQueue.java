package com.eltatia.common;

import com.path.android.jobqueue.JobManager;

/**
 * The queue the grid pages' background update check puts its thumbnail downloads on: a job
 * manager of its own, apart from the item downloads. Each job posts its started, progress and
 * finished events on the EventBus.
 */
public class MINGridViewUpdateJobQueue {

    private static MINGridViewUpdateJobQueue sharedInstance = null;

    private final JobManager jobManager = new JobManager(MINApplication.getAppContext(), "MINGridViewUpdateJobQueue");

    public static synchronized MINGridViewUpdateJobQueue getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new MINGridViewUpdateJobQueue();
        }
        return sharedInstance;
    }

    public void addJob(MINDownloadFileJob downloadFileJob) throws InterruptedException {
        jobManager.addJob(downloadFileJob);
    }
}
