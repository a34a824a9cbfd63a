/*
 * Stores an issue's section, article and image lists as one Java-serialized file. load reads the
 * file back and remembers its path, so the no-argument save can overwrite the same file;
 * save(File) writes to any file.
 */
package com.zalnevia.helpers;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

/**
 * issue content navigation data - kept on disk
 *
 */
public class ContentNavigationData implements Serializable {
	
	private static final long serialVersionUID = 100001L;	
	private final static String TAG = ContentNavigationData.class.getName();
	public List<SectionInfo> sections;
	public List<ArticleInfo> articles;
	public List<ImageInfo> images;
	/**
	 * Absolute path of the file this object was loaded from; null for objects built in memory.
	 */
	protected String path = null;

	/**
	 * deserialize from a disk file
	 */
	public static ContentNavigationData load(File file) {
		ContentNavigationData result = null;
		// A missing file or any read or class error gives null rather than an exception.
		if (file.exists()) {
			ObjectInputStream ois = null;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				ois = new ObjectInputStream(fis);
				result = (ContentNavigationData) ois.readObject();
				result.path = file.getAbsolutePath();
			} catch (IOException e) {
				Log.e(TAG, "Load exception: "+file.getAbsolutePath(), e);
				result = null;
			} catch (ClassNotFoundException e) {
				Log.e(TAG, "Load exception: "+file.getAbsolutePath(), e);
				result = null;
			} finally {
				// Closing the object stream also closes the file stream, so the file stream is
				// closed directly only when the object stream was never created.
				if (ois != null) {
					try {
						ois.close();
					} catch (IOException e) { }
				} else if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) { }
				}
			}
		}
		return result;
	}
	
	/**
	 * serialize the object
	 */
	public boolean save() {
		// Objects not obtained through load have no path and must be saved with save(File).
		if (TextUtils.isEmpty(path)) {
			throw new RuntimeException("Save path not set");
		}
		return save(new File(path));
	}

	/**
	 * serialize the object
	 */
	public boolean save(File file) {
		boolean result = true;
		ObjectOutputStream oos = null;
		// path is not stored in the serialized data
		String savedPath = path;
		// The field is cleared for the write and restored in finally, so the object in memory
		// keeps its path even when writing fails.
		path = null;
		try {
			if (!file.exists()) file.createNewFile();
			oos = new ObjectOutputStream(new FileOutputStream(file));
			oos.writeObject(this);
		} catch (IOException e) {
			Log.e(TAG, "save exception: "+file.getAbsolutePath(), e);
			result = false;
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					// A failed close also counts as a failed save.
					result = false;
				}
			}
			path = savedPath;
		}
		return result;
	}
}
