/*
 * Immutable record of one downloaded file: the File, its name, its absolute path and its id, which
 * is kept as a string.
 */
package com.zalnevia.download.slovenskenovice;

import java.io.File;

public class SloNoviceDownloadedFileInfo {
	private final File file;
	private final String fileName;
	private final String absolutePath;
	private final String id;
	public SloNoviceDownloadedFileInfo(File file, String fileName, String absolutePath, String id){
		this.file = file;
		this.fileName=fileName;
		this.absolutePath=absolutePath;
		this.id=id;
	}
	
	

	public int getId(){
		// Parses the stored string on every call, and a non-numeric or null id throws
		// NumberFormatException.
		return Integer.valueOf(this.id);
	}
	public String getFileName(){
		return this.fileName;
	}
	public File getFile(){
		return this.file;
	}
}
