/*
 * Event object carrying the MINDownloadFileJob whose download started, held in a public field.
 */
package com.eltatia.common;

public class EventFileDownloadStarted {
    public MINDownloadFileJob downloadFileJob = null;
    public EventFileDownloadStarted(MINDownloadFileJob job)
    {
        downloadFileJob = job;
    }
}
