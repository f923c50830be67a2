/*
 * Event object carrying the MINDownloadFileJob whose download progressed, held in a public field.
 */
package com.eltatia.common;

public class EventFileDownloadProgress {
    public MINDownloadFileJob downloadFileJob = null;
    public EventFileDownloadProgress(MINDownloadFileJob job)
    {
        downloadFileJob = job;
    }
}
