/*
 * Event object carrying the MINDownloadFileJob whose download finished, held in a public field.
 */
package com.eltatia.common;

public class EventFileDownloadFinished {
    public MINDownloadFileJob downloadFileJob = null;
    public EventFileDownloadFinished(MINDownloadFileJob job)
    {
        downloadFileJob = job;
    }
}
