/*
 * Ties the download of one album item to that item's view, and unpacks a downloaded zip archive
 * into the app's files directory. The constructor finds the item's progress bar and caption in the
 * holding view. A Handler drives the progress bar: while bDownloading is set it shows msg.arg1,
 * otherwise it fills the bar to 100 and makes it indeterminate. unzipFile writes each entry beside
 * the archive's path. It uses isInsideFilesDir to skip entries that resolve outside the files
 * directory, and the static path helpers to create the folders.
 */
package com.eltatia.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ZalviLio.MINAlbum;
import com.ZalviLio.MINAlbumItem;
import com.ZalviLio.MINVolume;
import com.modere.shifting_retail_usa.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LoadItem {
    private final String TAG = this.getClass().getSimpleName();

	View mView;
	MINAlbumItem mItem;
	MINAlbum mAlbum;
	MINVolume mVolume;
	String mVolumePath;
	ProgressBar mProgressBar;
	TextView mTextView;
	Activity mActivity;
	long mDownloadManagerReference;

	public Context androidContext = null;
	public LoadItem(Context _androidContext,
					Activity _activity,
					View holdingView,
					MINAlbumItem albumItem,
					MINAlbum album, MINVolume volume, String volumePath) {

		androidContext = _androidContext;
		mView = holdingView;
		mItem = albumItem;
		mAlbum = album;
		mVolume = volume;
		mVolumePath = volumePath;
		// holdingView must not be null. If it lacks itemProgressBar or itemCaption, findViewById
		// returns null for these fields.
		mProgressBar = (ProgressBar) mView.findViewById(R.id.itemProgressBar);
		mTextView = (TextView) mView.findViewById(R.id.itemCaption);
		mActivity = _activity;


	}

	public class FileInfo {
		public InputStream stream;
		public int size;
	}

	int test = 0;




	/**
	 * volatile makes a write from a download thread visible to the thread that runs the handler.
	 */
	volatile boolean bDownloading = false; // flag for progress bar updating thread true with the download manager downloading file
	volatile boolean bUnzippingFiles = false;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this LoadItem, so
	 * handleMessage and its progress bar calls run on that thread.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (bDownloading) {
				mProgressBar.setProgress(msg.arg1);
			}
			else {
				mProgressBar.setProgress(100);
				mProgressBar.setIndeterminate(true);
			}
		}
	};

	/**
	 * Strips the files dir's absolute path from filePath, splits the rest on "/", creates each
	 * missing folder except the last segment, and returns a File for that last segment. For
	 * example "<filesDir>/a/b/c.html" becomes "/a/b/c.html". Its leading empty segment resolves to
	 * the files dir itself, so folders a and b are created and <filesDir>/a/b/c.html is returned.
	 */
	public static File GetFileWithPath(String filePath, Context appContext) {

		File currentDir = appContext.getFilesDir();
		filePath = filePath.replace(currentDir.getAbsolutePath(), "");
		String[] foldersToFollow = filePath.split("/");

		for (int i = 0; i < foldersToFollow.length; i++) {
			if (i == foldersToFollow.length - 1) // is file, return File object (and do not create directory for file)
				break;
			currentDir = new File(currentDir, foldersToFollow[i]);
			if (!currentDir.exists())
				currentDir.mkdir();
		}
		return new File(currentDir, foldersToFollow[foldersToFollow.length - 1]);
	}
	/**
	 * Unlike GetFileWithPath, this creates a folder for every segment, including the last. It
	 * therefore expects a directory path, such as an entry name ending in "/", whose trailing
	 * empty segment split drops.
	 */
	public static void CreateDirectory(String filePath, Context appContext) {

		File currentDir = appContext.getFilesDir();
		filePath = filePath.replace(currentDir.getAbsolutePath(), "");
		String[] foldersToFollow = filePath.split("/");
		for (int i = 0; i < foldersToFollow.length; i++) {
			currentDir = new File(currentDir, foldersToFollow[i]);
			if (!currentDir.exists())
				currentDir.mkdir();
		}

	}


	/**
	 * Resolves the path against the files dir after removing the dir's own absolute prefix. It
	 * then canonicalises the result so ".." segments and symlinks are resolved, and accepts it
	 * only if it equals the base or lies under the base plus a separator. The separator check
	 * rejects a sibling such as "files2" that merely shares the prefix.
	 */
	private boolean isInsideFilesDir(String filePath) throws IOException {
		File baseDir = androidContext.getFilesDir();
		String relativePath = filePath.replace(baseDir.getAbsolutePath(), "");
		String basePath = baseDir.getCanonicalPath();
		String targetPath = new File(baseDir, relativePath).getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}

	/**
	 * Extracts each entry beside fileURL with "html_archive.zip" removed, skipping entries that
	 * resolve outside the files dir. A missing archive throws before anything is deleted;
	 * otherwise the archive is deleted, and false is returned if extraction stops on an I/O error,
	 * true once every entry is extracted.
	 */
	public boolean unzipFile(File zipFile, String fileURL) throws FileNotFoundException, IOException {

		FileInputStream fis = new FileInputStream(zipFile);
		ZipInputStream zis = null;
		try {
			zis = new ZipInputStream(fis);


			ZipEntry ze = null;
			while ((ze = zis.getNextEntry()) != null) {
				String filePath = ze.getName();

				// The target path is the archive path without the literal "html_archive.zip" plus
				// the entry name. For example "<filesDir>/items/html_archive.zip" with entry
				// "page/index.html" gives "<filesDir>/items/page/index.html". Writing uses the
				// same path, so the check covers exactly what is written.
				if (!isInsideFilesDir(fileURL.replace("html_archive.zip", "") + filePath)) {
					continue;
				}

				if (ze.isDirectory()) {
					CreateDirectory(fileURL.replace("html_archive.zip", "") + filePath, androidContext);

					// A directory entry carries no data, so this loop just drains the entry before
					// the next getNextEntry call.
					byte[] buffer = new byte[1024];
					// need to do following in order to extract directories
					while (zis.read(buffer) > 0) {
					}
					continue;

				}
				FileOutputStream fout = null;
				try {


					// filePath now holds the full target path. GetFileWithPath then creates any
					// missing parent folders for it.
					filePath = fileURL.replace("html_archive.zip", "") + filePath;

					File newFile = GetFileWithPath(filePath, androidContext);
					fout = new FileOutputStream(newFile);
					int c;
					byte[] buffer = new byte[1024];
					while ((c = zis.read(buffer)) > 0) {
						fout.write(buffer, 0, c);
					}

				}
				finally {
					// Closing in this inner finally releases the entry's file even when a read or
					// write fails mid-entry, before the outer catch returns false.
					if (fout != null)
						fout.close();
				}
			}
		}
		catch(IOException e) {
			// Entries written before the failure stay on disk. The outer finally still closes the
			// stream and deletes the archive.
			return false;
		}
		finally {
			zis.close();
			zipFile.delete();
		}
		return true;
	}

}
