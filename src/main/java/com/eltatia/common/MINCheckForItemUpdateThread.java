package com.eltatia.common;

import android.util.Log;

import com.ZalviLio.MINAlbum;
import com.ZalviLio.MINAlbumItem;
import com.ZalviLio.MINVolume;
import com.model.MINAppConfiguration;
import com.model.MINPageDefinition;
import com.path.android.jobqueue.JobManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Downloads the page config file, compares it with existingVolume, queues thumbnail downloads for
 * items with status 1, 3 or 5, and returns the new volume, or null if the config download did not
 * finish.
 */
public class MINCheckForItemUpdateThread implements Callable<MINVolume> {

	private volatile int jobQueueCounter;
	private final String TAG = this.getClass().getSimpleName();

	private UUID jobGUID;
	private volatile boolean bDownloadingConfigFile;
	private volatile boolean bDownloadingThumbnails;
	private EventFileDownloadFinished eventFileDownloadFinished;
	private MINVolume existingVolume;
	private MINVolume newVolumeFromServer;
    private static final Object downloadSyncObject = new Object();
	private MINPageDefinition pageDefinition;
	public JobManager miscUseFileDownloadJobManager;
	private Map<UUID, MINDownloadFileJob> jobDictionary = new HashMap<>();


	public MINCheckForItemUpdateThread(MINPageDefinition pageDefinition, MINVolume existingVolume) {

		this.pageDefinition = pageDefinition;
		this.existingVolume = existingVolume;
		jobGUID = UUID.randomUUID();
        // Registered here so download events reach this object. call() unregisters it when it
        // returns.
        EventBus.getDefault().register(this);

	}

	@Override
	public MINVolume call() throws Exception {
		newVolumeFromServer = null;

		// Cleared only by the finish handler when an event carries this instance's jobGUID. It is
		// polled every 2 seconds. Set before the job is queued, so a quick finish is not missed.
		bDownloadingConfigFile = true;

		downloadConfigFileToTempDirectory ( );

		while (bDownloadingConfigFile) {
			Thread.sleep(2000);
		}

		if (eventFileDownloadFinished != null) {
			if (eventFileDownloadFinished.downloadFileJob.jobStatus == MINDownloadFileJob.JobStatus.STATUS_FINISHED) {
				File volumeFile = new File(eventFileDownloadFinished.downloadFileJob.fileOnDevice);
				newVolumeFromServer = new MINVolume (volumeFile);

				if (newVolumeFromServer != null) {
					// Reset before marking. markFilesAlreadyOnDevice sets it true when
					// existingVolume recorded changes or an item was marked removed.
					newVolumeFromServer.bChangesOnUpdate = false;
					markFilesAlreadyOnDevice ( newVolumeFromServer );

					if (newVolumeFromServer.bChangesOnUpdate) {

						for (MINAlbum album : newVolumeFromServer.albumsArray){
							for (MINAlbumItem albumItem : album.albumItemsArray) {
								// 1: new, 3: replacing, 5: exists but thumbnail missing
								if ((albumItem.itemLibraryStatus == MINAlbumItem.kLibraryStatus_NewItem) ||
										(albumItem.itemLibraryStatus == MINAlbumItem.kLibraryStatus_NewerVersionAvailable) ||
										(albumItem.itemLibraryStatus == MINAlbumItem.kLibraryStatus_DownloadRemoteThumbnail)) {

									//--------------------------------------------------
									// This downloads only the thumbnail
									//--------------------------------------------------
									String thumbOnDevice = albumItem.getItemThumbnailURLOnDevice();
									String thumbOnServer = albumItem.getItemThumbnailURLOnServer();

									// A fresh GUID per thumbnail, different from the config job's,
									// so the finish handler treats these in its jobDictionary
									// branch.
									UUID thumbnailJobGUID = UUID.randomUUID();
									MINDownloadFileJob downloadFileJob = new MINDownloadFileJob(thumbnailJobGUID, albumItem.itemGUID, albumItem.getItemThumbnailImageSimpleName(), thumbOnServer, thumbOnDevice);
									// Set only when at least one job is queued; otherwise the
									// wait below is skipped. Set before the job is queued, so the
									// finish handler clears it after this job's finish.
									bDownloadingThumbnails = true;
									this.addDownloadJobToQueue(downloadFileJob);
								}
							}
						}
					}

					// Cleared when the last tracked thumbnail job reports finished.
					while (bDownloadingThumbnails) {
						Thread.sleep(2000);
					}

					Log.d(TAG, "Finished MINCheckForItemUpdateThread");
				}
			} else {
				Log.d(TAG, "Error downloading config file: " + pageDefinition.pageConfigFileName);
			}
		}

		EventBus.getDefault().unregister(this);
		return newVolumeFromServer;
	}

	private void addDownloadJobToQueue ( final MINDownloadFileJob downloadFileJob){

		Log.d(TAG, "BEGINNING volume update thread MINGridViewUpdateJobQueue: " +downloadFileJob.fileName);

		try {
			// Same static lock as the finish handler, which decrements the counter and removes
			// entries. Counted before the job is queued, so its finish is always counted.
			synchronized (downloadSyncObject) {
				jobDictionary.put (downloadFileJob.jobGUID, downloadFileJob);
				jobQueueCounter++;
			}
			MINGridViewUpdateJobQueue.getSharedInstance().addJob(downloadFileJob);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "EXITING volume thread MINGridViewUpdateJobQueue: " +downloadFileJob.fileName);
	}



	//================================================================================
	// Event Bus handlers - The methods in here are called from the Event Bus
	//================================================================================

	public void onEventMainThread(EventFileDownloadProgress event) {

		if (event.downloadFileJob.jobGUID.equals (jobGUID)) {
		}
	}

	/**
	 * The config job is recognised by this instance's jobGUID. Any other event counts only if its
	 * GUID was stored in jobDictionary.
	 */
	public void onEventMainThread(EventFileDownloadFinished event) {

		if (event.downloadFileJob.jobGUID.equals (jobGUID)) {
			eventFileDownloadFinished = event;

			bDownloadingConfigFile = false;

		} else {
			if (jobDictionary.containsKey(event.downloadFileJob.jobGUID)) {
				boolean bItemFound = false;
				synchronized (downloadSyncObject) {
					jobQueueCounter--;
					jobDictionary.remove(event.downloadFileJob.jobGUID);

					// Only a STATUS_FINISHED job marks the thumbnail local. Any other status still
					// counts toward the job total.
					for (MINAlbum album : newVolumeFromServer.albumsArray) {
						for (MINAlbumItem albumItem : album.albumItemsArray) {
							if (albumItem.itemGUID.equals(event.downloadFileJob.itemGUID)) {


								if (event.downloadFileJob.jobStatus == MINDownloadFileJob.JobStatus.STATUS_FINISHED) {
									albumItem.itemDownloadedThumbnailSuccessfully = true;
									albumItem.itemThumbnailImageIsLocal = true;
								}
								bItemFound = true;
								break;
							}
						}

						if (bItemFound) {
							break;
						}

					}

					// The last outstanding thumbnail releases the wait in call().
					if (jobQueueCounter == 0) {
						bDownloadingThumbnails = false;
					}
				}


				Log.d(TAG, "GridView Update Job FINISHED - GUID: " + event.downloadFileJob.jobGUID + "    FileOnServer: " + event.downloadFileJob.fileOnServer + "    FileOnDevice: " + event.downloadFileJob.fileOnDevice);
			}
		}
	}

	private void downloadConfigFileToTempDirectory() {
		MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

		String fileOnServer = MINFileUtils.stringByAppendingPathComponent( appConfig.currentMarketDirectoryOnServer, pageDefinition.pageConfigFileName);
		String fileOnDevice = MINFileUtils.stringByAppendingPathComponent( appConfig.appTempDirectoryOnDevice, pageDefinition.pageConfigFileName);

		miscUseFileDownloadJobManager = MINMainActivity.getSharedInstance().miscUseFileDownloadJobManager;
		miscUseFileDownloadJobManager.addJobInBackground(new MINDownloadFileJob(jobGUID, pageDefinition.pageConfigFileName, pageDefinition.pageConfigFileName, fileOnServer, fileOnDevice));

	}


	/**
	 * Sets a status on every new item, carries existingVolume's change flag over, marks removed
	 * albums, and appends still-unmatched existing items to the new volume with status 4.
	 */
	private void markFilesAlreadyOnDevice(MINVolume newVolumeFromServer) {

		//--------------------------------------------------
		// Test for state of album and item in this volume
		//--------------------------------------------------

		if (newVolumeFromServer == null) {
			Log.d(TAG, "ERROR: Volume in markFilesAlreadyOnDevice is NULL");
		} else {
			// Each check starts from status 0 on the existing items, whatever earlier checks set, so
			// an item the server no longer lists is found below.
			for (MINAlbum existingAlbum : existingVolume.albumsArray) {
				for (MINAlbumItem existingItem : existingAlbum.albumItemsArray) {
					existingItem.itemLibraryStatus = MINAlbumItem.kLibraryStatus_Unknown;
				}
			}

			for (MINAlbum newAlbum : newVolumeFromServer.albumsArray) {
				for (MINAlbumItem newItem : newAlbum.albumItemsArray) {
					setNewItemStatus (newItem, newAlbum.albumGUID);
				}
			}

			// setNewItemStatus records its changes on existingVolume, so they are copied here.
			if (existingVolume.bChangesOnUpdate) {
				newVolumeFromServer.bChangesOnUpdate = true;
			}

			//--------------------------------------------------
			// Mark any Albums that need to be removed
			//--------------------------------------------------
			if (newVolumeFromServer.albumsArray == null || newVolumeFromServer.albumsArray.isEmpty()) {
				for (MINAlbum album : existingVolume.albumsArray) {
					if (!album.albumCustomContent) {

						boolean bCustomItemsFound = false;
						for (MINAlbumItem item : album.albumItemsArray) {
							if (item.itemCustomContent) {
								bCustomItemsFound = true;
								break;
							}
						}

						if (!bCustomItemsFound) {
							album.bAlbumRemovedOnUpdate = true;
						}
					}
				}
			} else {
				for (MINAlbum existingAlbum : existingVolume.albumsArray) {
					boolean bAlbumFound = false;
					for (MINAlbum newAlbum : newVolumeFromServer.albumsArray) {
						if (newAlbum.albumGUID.equals(existingAlbum.albumGUID)) {
							bAlbumFound = true;
							// A matched album is cleared of any earlier removed mark.
							existingAlbum.bAlbumRemovedOnUpdate = false;
							break;
						}
					}

					if (!bAlbumFound && !existingAlbum.albumCustomContent) {
						boolean bCustomItemsFound = false;
						for (MINAlbumItem item : existingAlbum.albumItemsArray) {
							if (item.itemCustomContent) {
								bCustomItemsFound = true;
								break;
							}
						}

						if (!bCustomItemsFound) {
							existingAlbum.bAlbumRemovedOnUpdate = true;
						}
					}
				}
			}

			//--------------------------------------------------
			// Set status of items that were removed
			// If ItemGUID exists in RAM Volume but not in downloaded file
			//    if item is not custom and item is not DUMMY and not item is copy  - CHANGE TO REMOVED
			//--------------------------------------------------
			for (MINAlbum existingAlbum : existingVolume.albumsArray) {

				for (MINAlbumItem existingItem : existingAlbum.albumItemsArray) {
					// 0: unmodified
					if (existingItem.itemLibraryStatus == MINAlbumItem.kLibraryStatus_Unknown &&
							!existingItem.itemCustomContent &&
							!existingItem.itemType.equals("TYPE_DUMMY") &&
							!existingItem.itemIsCopy) {

						// 4: removed
						existingItem.itemLibraryStatus = MINAlbumItem.kLibraryStatus_Delete;
						newVolumeFromServer.addNewItem ( existingAlbum, existingItem, -1 );

						existingVolume.bChangesOnUpdate = true;
						newVolumeFromServer.bChangesOnUpdate = true;
					}
				}
			}
		}
	}

	/**
	 * Album GUIDs must match exactly, item GUIDs case-insensitively. An item whose GUID exists
	 * only in another album counts as new.
	 */
	private void setNewItemStatus(final MINAlbumItem newItem, String newAlbumGUID) {
		//--------------------------------------------------
		// Compare the new Volume model with the one currently in memory
		//--------------------------------------------------
		boolean bMatchingGUIDFound = false;

		for (MINAlbum album : existingVolume.albumsArray) {
			//--------------------------------------------------
			// Three possibilities for a downloaded item:
			//    1: An item that is completely new
			//    2: An item that is a replacement for a specific index of an item
			//    3: An update to an existing item
			//--------------------------------------------------

			if (album.albumGUID.equals(newAlbumGUID)) {  // see if album and item of same GUID already exist
				for (MINAlbumItem albumItem : album.albumItemsArray) {
					if (albumItem.itemGUID.equalsIgnoreCase(newItem.itemGUID)) {

						bMatchingGUIDFound = true;

						// Only a strictly higher version is an update. Equal or lower versions
						// fall through to the thumbnail check.
						if (albumItem.itemVersion < newItem.itemVersion) {    //item update
							// 3: replacing
							albumItem.itemLibraryStatus = MINAlbumItem.kLibraryStatus_NewerVersionAvailable;
							newItem.itemLibraryStatus = MINAlbumItem.kLibraryStatus_NewerVersionAvailable;
							existingVolume.bChangesOnUpdate = true;
						} else {
							String thumbnailImageName = albumItem.getItemThumbnailURLOnDevice();
							File pathToFile = new File(thumbnailImageName);

							// A missing thumbnail file gives status 5, so call() queues the
							// thumbnail again.
							if (!pathToFile.exists()) {
								// 5: exists, update needed
								albumItem.itemLibraryStatus = MINAlbumItem.kLibraryStatus_DownloadRemoteThumbnail;
								newItem.itemLibraryStatus = MINAlbumItem.kLibraryStatus_DownloadRemoteThumbnail;
								existingVolume.bChangesOnUpdate = true;
							} else {
								// 2: exists, up to date
								newItem.itemLibraryStatus = MINAlbumItem.kLibraryStatus_Duplicate;
								albumItem.itemLibraryStatus = MINAlbumItem.kLibraryStatus_Duplicate;
							}
						}
						break;
					}

				}
			}
			if (bMatchingGUIDFound) {
				break;
			}
		}

		if (!bMatchingGUIDFound) {
			// 1: new
			newItem.itemLibraryStatus = MINAlbumItem.kLibraryStatus_NewItem;
			existingVolume.bChangesOnUpdate = true;
		}
	}

}
