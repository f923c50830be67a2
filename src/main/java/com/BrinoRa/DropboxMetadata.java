/*
 * Holds a flat copy of one Dropbox entry's metadata and converts it to and from a JSONObject under
 * the kDBMD_ keys. One constructor copies the fields from a DropboxAPI.Entry. The other reads them
 * from JSON through fromDictionary, and toDictionary writes them back under the same keys. The
 * directory contents list is copied only from an Entry and is never written to or read from JSON,
 * so it is lost in a JSON round trip.
 */
package com.BrinoRa;

import com.dropbox.client2.DropboxAPI;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DropboxMetadata {
	
public static final String kDropboxMetadata = "DropboxMetadata";
	
	/**
	 * These keys are shared by fromDictionary and toDictionary; renaming one stops JSON written
	 * under the old name from being read back.
	 */
	public static final String kDBMD_ThumbnailExists = "DBMD_ThumbnailExists";
	public static final String kDBMD_TotalBytes = "DBMD_TotalBytes";
	public static final String kDBMD_LastModificationDate = "DBMD_LastModificationDate";
	public static final String kDBMD_ClientMTime = "DBMD_ClientMTime";
	public static final String kDBMD_Path = "DBMD_Path";
	public static final String kDBMD_IsDirectory = "DBMD_IsDirectory";
	public static final String kDBMD_Contents = "DBMD_Contents";
	public static final String kDBMD_Hash = "DBMD_Hash";
	public static final String kDBMD_HumanReadableSize = "DBMD_HumanReadableSize";
	public static final String kDBMD_Root = "DBMD_Root";
	public static final String kDBMD_Icon = "DBMD_Icon";
	public static final String kDBMD_Rev = "DBMD_Rev";
	public static final String kDBMD_IsDeleted = "DBMD_IsDeleted";
	public static final String kDBMD_Filename = "DBMD_Filename";
	public static final String kDBMD_ParentPath = "DBMD_ParentPath";
	
	public boolean thumbnailExists;	   
	public long totalBytes;	    	    
    public String lastModifiedDate;	    		    		   
    public String clientMtime;	    
    public String path;
    public boolean isDirectory;
    /**
     * Set only by the Entry constructor, so it stays null for an instance built from JSON.
     */
    public List<DropboxAPI.Entry> contents;
    public String hashValue;
    public String humanReadableSize;
    public String root;
    public String icon;
    public String rev;
    public boolean isDeleted;
	public String fileName;
	public String parentPath;
		
	public DropboxMetadata(JSONObject jo){
		fromDictionary(jo);
	}
	
	public DropboxMetadata(DropboxAPI.Entry entry){
			
		thumbnailExists = entry.thumbExists;      
		totalBytes = entry.bytes;          
			
		lastModifiedDate = entry.modified;             
		clientMtime = entry.clientMtime;      
		path = entry.path;        
		isDirectory = entry.isDir;
		contents = entry.contents;		// for directories
		hashValue = entry.hash;
		humanReadableSize = entry.size;
		root = entry.root;
		icon = entry.icon;
		rev = entry.rev;
		isDeleted = entry.isDeleted;
		// fileName and parentPath come from Entry methods rather than stored Entry fields.
		fileName = entry.fileName();
		parentPath = entry.parentPath();
	}
	
	/**
	 * Missing keys fall back to false, 0 or the empty string instead of null, so an empty object
	 * gives totalBytes 0 and path "". The method returns true whatever the input holds.
	 */
	public boolean fromDictionary(JSONObject jo){
		
		thumbnailExists = jo.optBoolean(kDBMD_ThumbnailExists);      
		totalBytes = jo.optLong(kDBMD_TotalBytes);          
			
		lastModifiedDate = jo.optString(kDBMD_LastModificationDate,"");             
		clientMtime = jo.optString(kDBMD_ClientMTime,"");      
		path = jo.optString(kDBMD_Path,"");        
		isDirectory = jo.optBoolean(kDBMD_IsDirectory);
		hashValue = jo.optString(kDBMD_Hash,"");
		humanReadableSize = jo.optString(kDBMD_HumanReadableSize,"");
		root = jo.optString(kDBMD_Root,"");
		icon = jo.optString(kDBMD_Icon,"");
		rev = jo.optString(kDBMD_Rev,"");
		isDeleted = jo.optBoolean(kDBMD_IsDeleted);
		fileName = jo.optString(kDBMD_Filename,"");
		parentPath = jo.optString(kDBMD_ParentPath,"");
		return true;
	}
	
	public JSONObject toDictionary(){
		JSONObject jo = new JSONObject();
		
		try {
			jo.put(kDBMD_ThumbnailExists, thumbnailExists);  // boolean
			jo.put(kDBMD_TotalBytes, totalBytes);			// long
			// JSONObject.put with a null value removes the key, so a null string field is absent
			// from the output and reads back as "".
			jo.put(kDBMD_LastModificationDate, lastModifiedDate);
			jo.put(kDBMD_ClientMTime, clientMtime);
			jo.put(kDBMD_Path, path);
			jo.put(kDBMD_IsDirectory, isDirectory);
			jo.put(kDBMD_Hash, hashValue);
			jo.put(kDBMD_HumanReadableSize, humanReadableSize);
			jo.put(kDBMD_Root, root);
			jo.put(kDBMD_Icon, icon);
			jo.put(kDBMD_Rev, rev);
			jo.put(kDBMD_IsDeleted, isDeleted);
			jo.put(kDBMD_Filename, fileName);
			jo.put(kDBMD_ParentPath, parentPath);
		} catch (JSONException e) {
			// On a JSONException the caller gets null rather than a partly filled object, so
			// callers must check for null.
			jo = null;
			e.printStackTrace();
		}
		
		return jo;
	}
}
