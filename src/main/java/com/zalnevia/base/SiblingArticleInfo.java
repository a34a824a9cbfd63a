/*
 * Copies an article's id and title into public fields, together with a section name and two
 * section numbers supplied by the caller.
 */
package com.zalnevia.base;

import com.zalnevia.database.entities.DArticle;

public class SiblingArticleInfo {
	public int id;
	public String title;
	public String section;
	public int sectionPosition;
	public int sectionCount;
	
	public SiblingArticleInfo() {
		
	}
	
	public SiblingArticleInfo(DArticle article, String section, int sectionPosition, int sectionCount) {
		this.id = article.getId();
		this.title = article.getTitle();
		this.section = section;
		this.sectionPosition = sectionPosition;
		this.sectionCount = sectionCount;
	}
}
