/*
 * Static string helpers: a test for null, empty or whitespace-only text, and a reader that
 * collects an InputStream into one string line by line.
 */
package com.eltatia.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StringUtils
{
	public static boolean isNullOrBlank(String param) 
	{
		return param == null || param.trim().equals("");
	}
	
	public static String convertStreamToString(InputStream is)
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			// Each line, the last one included, gets a trailing "\n" whatever terminator it had;
			// if reading fails, the text read so far is returned and the stream is still closed.
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try
			{
				is.close();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
