/*
 * Deletes a directory tree, or a single file, on a background thread, keeping any file whose path
 * ends in version.txt, common.config or preferences.xml. Directories still holding a kept file
 * stay, because deleting a non-empty directory fails. m_bComplete turns true when run finishes, so
 * callers can poll it.
 */
package com.obbenex.warcraft;

import java.io.File;

public class AndroidUpdateDeleteThread extends Thread {

	public volatile boolean m_bComplete = false;
		
	String m_strPath;
			
	public AndroidUpdateDeleteThread(String strPath) {
		m_strPath = strPath;
	}
	
	void DeleteFileRecursion(File file) {
		
		if (file.isFile()) {			
			
			if (!file.getAbsolutePath().endsWith("version.txt")
					&& !file.getAbsolutePath().endsWith("common.config")
					&& !file.getAbsolutePath().endsWith("preferences.xml")) {
				file.delete();
			}
		} else if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null && files.length > 0) {
				for (int c = 0; c < files.length; c++) {
					DeleteFileRecursion(files[c]);
				}				
			}
			file.delete();
		}
	}
	
	@Override
	public void run() {
		
		m_bComplete = false;
		
		File file = new File(m_strPath);
		if (file.exists()) {
			DeleteFileRecursion(file);
		}		
		m_bComplete = true;
	}	
}
