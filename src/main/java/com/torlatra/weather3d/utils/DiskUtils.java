/*
 * File helpers for external storage: write a string to a file, get or create an app directory
 * there, and get a file at the storage root. Failures are logged or give null instead of throwing.
 */
package com.torlatra.weather3d.utils;

import android.os.Environment;

import com.torlatra.weather3d.Kernel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public final class DiskUtils {
	
	public static void saveStringToFile(String filePath, String content)
	{
		try {
			FileWriter fstream = null;
			BufferedWriter out = null;	
			try {
				// A FileWriter opened without the append flag replaces any existing content.
				fstream = new FileWriter(new File(filePath));
				out = new BufferedWriter(fstream);
				out.write(content);
			} finally {
				// Closing the buffered writer flushes and closes the file writer too.
				if (out != null)
					out.close();
				else if (fstream != null) {
					fstream.flush();
					fstream.close();
				}
			}			
		}
		catch (Exception ex) {
			Kernel.logError(ex);
		}
	}
	
	public static File getSpecDirectory(Kernel kernel, String directoryName)
	{
		// Read-only media passes isSDCardMounted, so writability is checked separately below.
		if(!isSDCardMounted()) return null;
		
		File sdCardDirectory = Environment.getExternalStorageDirectory(); 

		if (!sdCardDirectory.exists() || 
			!sdCardDirectory.canWrite()) return null;
		
		File resDir = new File(sdCardDirectory, "Android/com.torlatra.weather3d/" + directoryName);
		
		// An existing directory is reused; otherwise mkdirs also creates missing parents, and a
		// failure gives null.
		if (!resDir.isDirectory() && !resDir.mkdirs()) return null;
		
		return resDir;
	}
	
	public static boolean isSDCardMounted()
	{
		String extState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(extState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(extState); 
	}
	
	public static File getTempFile(String tempName, boolean bCreateNew)
	{
		if(!isSDCardMounted()) return null;
		
		File tempFile = new File(Environment.getExternalStorageDirectory(), tempName);
		// With bCreateNew the file is replaced by an empty one; without it, the returned File may
		// name nothing that exists.
		if(bCreateNew)
			try {
				if(tempFile.exists())
					tempFile.delete();
				tempFile.createNewFile();
			} catch (IOException e) {
				Kernel.logError(e);
				tempFile = null;
			}
		return tempFile;
	}
}
