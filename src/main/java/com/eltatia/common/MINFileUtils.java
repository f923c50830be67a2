package com.eltatia.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MINFileUtils {
    /**
     * Concatenates lines with their line breaks dropped, e.g. "a\nb" gives "ab"; on an IOException
     * the text read so far is returned.
     */
    public static String getStringFromInputStream(InputStream inputStream) {

        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();

        String line;
        try {
            br = new BufferedReader(new InputStreamReader(inputStream));
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return sb.toString();
    }
    
    public static String getStringFromHTTPAddress(String httpString)
    {
    	String tempString = httpString;
    	
	    if (tempString.startsWith("http://") == false && tempString.startsWith("https://") == false) 
	    {
	    	tempString = tempString.replaceFirst("http:", "http:/");
	    	tempString = tempString.replaceFirst("https:", "https:/");
	    }

    	return tempString;
    }
    
    public static File getFileFromHTTPAddress(String httpString)
    {
    	String tempString = getStringFromHTTPAddress(httpString);
    	
    	return new File(tempString);
    }
    
    public static String getStringFromHTTPAddress(File file)
    {
    	String tempString = file.getPath();
    	tempString = getStringFromHTTPAddress(tempString);

    	return tempString;
    }

    public static File getFileFromHTTPAddress(File file)
    {
    	String tempString = getStringFromHTTPAddress(file);
    	file = new File(tempString);

    	return file;
    }
    
    public static String stringByAppendingPathComponent(String mainString, String subString)
    {
    	String tempString = null;
    	if (StringUtils.isNullOrBlank(mainString) == false && StringUtils.isNullOrBlank(subString) == false)
    	{
    		File fileToAppendTo = new File(mainString, subString);
    		tempString = fileToAppendTo.getPath();
    		tempString = getStringFromHTTPAddress(tempString);
    	}
    	
    	return tempString;
    }

    public static String stringByDeletingPathExtension(String path)
    {
    	// Drops everything from the last dot, e.g. "dir/a.tar.gz" gives "dir/a.tar"; with no dot,
    	// lastIndexOf gives -1 and substring throws.
    	return path.substring(0, path.lastIndexOf('.'));
    }

    public static String lastPathComponent(String path)
    {
    	// Returns the text after the last '/', or the whole string when there is none, since -1 +
    	// 1 is 0.
    	return path.substring(path.lastIndexOf('/') + 1);
    }
    
    public static void deleteFiles(String path)
    {  
        File file = new File(path);  
    
        if (file.exists()) 
        {  
            // Pass the path as a single argument so spaces in it are not split.
            String[] deleteCmd = {"rm", "-r", path};  
            Runtime runtime = Runtime.getRuntime();  
            try 
            {  
                // Starts rm as a separate process and returns without waiting for it to finish; an
                // IOException starting it is ignored.
                runtime.exec(deleteCmd);  
            } catch (IOException e) 
            {  
            }  
        }  
    } 
    
    public static String fixURL(String fixString)
    {
    	String tempString = fixString;
    	
    	if (tempString.startsWith("http:/"))
    	{
    		//If this says "http://" then skip, otherwise, put in the extra slash on the URL.
	    	if (tempString.startsWith("http://") == false) 
	    	{
	    		tempString = tempString.replaceFirst("http:/", "http://");
		    }
	    } 
    	else if (tempString.startsWith("https:/"))
	    {
    		//If this says "https://" then skip, otherwise, put in the extra slash on the URL.
	    	if (tempString.startsWith("https://") == false) 
	    	{
	    		tempString = tempString.replaceFirst("https:/", "https://");
		    }
	    }
    	else
    	{
    		tempString = "http://" + tempString;
    	}
    	
    	return tempString;
    }

    public static String validateFileOnServerURL(String fileOnServer, boolean bForceHTTP)
    {
    	String tempString = fileOnServer;
    	
	    // A null URL is returned as null.
	    if (tempString == null) 
	    {
	    	tempString = null;
	    }
    	else
    	{
		    if (tempString.startsWith("http://") == false && tempString.startsWith("https://") == false) 
		    {
		    	tempString = tempString.replaceFirst("http:", "http:/");
		    	tempString = tempString.replaceFirst("https:", "https:/");
		    }

		    if (bForceHTTP == true)
		    	tempString = tempString.replace("https://", "http://");
    	}
	    	
    	return tempString;
    }
   }
