package com.eltatia.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.ZalviLio.MINAlbum;
import com.ZalviLio.MINAlbumItem;
import com.model.MINPageDefinition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Download and file helpers; constructing one shows the progress dialog straight away.
 */
public class LoadData {

	public Context androidContext = null;
	ProgressDialog mProgress;
	protected Activity mActivity;

	public LoadData(Context _androidContext,
					Activity _activity) {

		androidContext = _androidContext;
		mActivity = _activity;
		// The dialog needs the Activity rather than the application Context, and it cannot be
		// dismissed by touch or back.
		mProgress = new ProgressDialog(_activity);
		mProgress.setCanceledOnTouchOutside(false);
		mProgress.setTitle("Downloading initial content");
		mProgress.setCancelable(false);
		mProgress.show();
	}

	// this gives you access to an InputStream for reading data from the
	// InputStream
	// here, you can just use the InputStream to import into a file
	public InputStream OpenHttpConnection(String strURL) throws IOException {
		// Returns null instead of throwing for any status other than 200, so callers must check;
		// the connection is then released.
		// Redirects are followed, and connect or read failures become IOException("Error
		// connecting").
		InputStream inputStream = null;
		URL url = new URL(strURL);
		URLConnection conn = url.openConnection();
		// Rejects URLs whose connection is not HTTP before connecting.
		if (!(conn instanceof HttpURLConnection))
			throw new IOException("Not an HTTP connection");

		try {
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.connect();

			int responseCode = httpConn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				inputStream = httpConn.getInputStream();
			} else {
				httpConn.disconnect();
			}

		} catch (Exception ex) {
			Log.d("Networking", ex.getLocalizedMessage());
			throw new IOException("Error connecting");
		}

		return inputStream;
	}

	/**
	 * Helper method to copy one {@link java.io.File} to another.
	 *
	 * @param input  the {@link java.io.File} to read from.
	 * @param output the {@link java.io.File} to write to.
	 */
	public static void CopyFileToFile(File input, File output) {

		// Creates the output's parent folders, then overwrites the output. Returns normally even
		// if the copy stops on an I/O error; the partly written output is then deleted.
		FileInputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {

			String dirOfFile = output.getParent();
			File directoryOfFile = new File(dirOfFile);
			directoryOfFile.mkdirs();

			int read = 0;
			int bufferSize = 20000;
			byte[] bytes = new byte[bufferSize];
			inputStream = new FileInputStream(input);
			outputStream = new FileOutputStream(output, false);

			while (true) {

				read = inputStream.read(bytes, 0, bufferSize);

				// read returns -1 at end of stream, so <= 0 ends the loop.
				if (read <= 0) {
					// file is loaded
					break;
				}

				outputStream.write(bytes, 0, read);
				bytes = new byte[bufferSize];
			}
		}
		catch(IOException e) {
			if (outputStream != null)
				output.delete();
		}
		finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				}
				catch(IOException e) {

				}
			}
			if (outputStream != null) {
				try {
					outputStream.flush();
					outputStream.close();
				}
				catch(Exception e) {

				}
			}
		}

	}

	/**
	 * Helper method to copy from an {@link java.io.InputStream} to a {@link java.io.File}.
	 *
	 * @param inputStream  the {@link java.io.InputStream} to read from.
	 * @param output the {@link java.io.File} to write to.
	 * @throws IOException if reading or writing stops; the partly written output is deleted.
	 */
	public static void CopyInputStreamToFile(InputStream inputStream, File output) throws IOException {

		// The passed inputStream is closed here in every case, including on error.
		FileOutputStream outputStream = null;
		try {

			// Parent folders are created first so the FileOutputStream can open the file.
			String dirOfFile = output.getParent();
			File directoryOfFile = new File(dirOfFile);
			directoryOfFile.mkdirs();

			int read = 0;
			int bufferSize = 20000;
			byte[] bytes = new byte[bufferSize];
			outputStream = new FileOutputStream(output, false);

			while (true) {

				read = inputStream.read(bytes, 0, bufferSize);

				if (read <= 0) {
					// file is loaded
					break;
				}

				outputStream.write(bytes, 0, read);
				bytes = new byte[bufferSize];
			}
		}
		catch(IOException e) {
			output.delete();
			throw e;
		}
		finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				}
				catch(IOException e) {

				}
			}
			if (outputStream != null) {
				try {
					outputStream.flush();
					outputStream.close();
				}
				catch(Exception e) {

				}
			}
		}

	}

	public static String GetFileAsString(File localFilePath) {

		// Reads with the platform default charset. Returns "" if the file cannot be opened, or
		// whatever was read before an error.
		int bufferSize = 20000;
		String fileData = "";
		InputStreamReader inputStreamReader = null;
		try {
			char[] inputBuffer = new char[bufferSize];
			int read = 0;
			FileInputStream inputStream = new FileInputStream(localFilePath);
			inputStreamReader = new InputStreamReader(inputStream);

			while ((read = inputStreamReader.read(inputBuffer, 0, bufferSize)) > 0) {
				fileData+= String.copyValueOf(inputBuffer, 0, read);
				inputBuffer = new char[bufferSize];
			}
		}
		catch(IOException e) {

		}
		finally {
			if (inputStreamReader != null) {
				try {
					inputStreamReader.close();
				}
				catch(IOException e) {

				}
			}

		}
		return fileData;
	}

	/**
	 * Overwrites the file using the default charset without creating parent folders, and returns
	 * normally if writing fails.
	 */
	public static void SaveStringToFile(File localFilePath, String fileData) {
		OutputStreamWriter outputStreamWriter = null;
		try {
			FileOutputStream outputStream = new FileOutputStream(localFilePath, false);

			outputStreamWriter = new OutputStreamWriter(outputStream);
			outputStreamWriter.write(fileData);

		}
		catch(IOException e) {

		}
		finally {
			if (outputStreamWriter != null) {
				try {
					outputStreamWriter.close();
				}
				catch(Exception e) {

				}
			}
		}

	}




	public static void DeleteAlbumItem(Context appContext,
									   MINPageDefinition myPage,
									   MINAlbum myAlbum,
									   MINAlbumItem myAlbumItem) {

		// removing album items is not supported; intentionally does nothing
	}

	/**
	 * Resolves a "/"-separated path under getFilesDir(), creating each parent folder but not the
	 * file. For example, "a/b/c.json" creates a and a/b and returns a/b/c.json.
	 */
	public static File GetFileWithPath(String filePath, Context appContext) {

		String[] foldersToFollow = filePath.split("/");
		File currentDir = appContext.getFilesDir();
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
	 * Creates only the parent folders, treating the last segment as a file name. "a/b/" splits to
	 * [a, b], so only a is created.
	 */
	public static void CreateDirectory(String filePath, Context appContext) {

		File currentDir = appContext.getFilesDir();
		String[] foldersToFollow = filePath.split("/");
		for (int i = 0; i < foldersToFollow.length - 1; i++) { // -1 is so do not create file when pass in file path
			currentDir = new File(currentDir, foldersToFollow[i]);
			if (!currentDir.exists())
				currentDir.mkdir();
		}

	}



}
