/*
 * Builds the local file name for a piece of downloaded content from its content type, id and page
 * number; only constants and this static helper are defined.
 */
package com.zalnevia.download.slovenskenovice;

public class SloContentParser {

	public static final int RSS_CATEGORY_ID = -1;
	public static final int CONTENT_TYPE_SECTIONS = 0;
	public static final int CONTENT_TYPE_ARTICLES  = 1;
	public static final int CONTENT_TYPE_GALLERY = 2;

	/**
	 * Example: getFileName(CONTENT_TYPE_ARTICLES, 42, 3) returns "1_42_3.html".
	 */
	public static String getFileName(int type, int id, int page) {
		StringBuilder fileName = new StringBuilder();
		fileName.append(type);
		fileName.append("_");
		fileName.append(id);
		fileName.append("_");
		fileName.append(page);
		fileName.append(".html");
		return fileName.toString();
	}

}
