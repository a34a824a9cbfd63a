package com.zalnevia.base;

/**
 * No setters, so it holds a content level and the index on that level as created, for navigating
 * back.
 */
public class HtmlScrollingAndClickingHistory{
	
	// categoryIdx on current level
	protected int currentIdx;
	
	// html content level (for backwards navigation)
	protected int contentLevel;
	
	// html content levels (for backwards navigation)
	public HtmlScrollingAndClickingHistory(int contentLevel, int currentIdx){
		this.contentLevel = contentLevel;
		this.currentIdx = currentIdx;
	}
	
	public int getContentLevel(){
		return contentLevel;
	}
	
	public int getCurrentIdx(){
		return currentIdx;
	}
	
}
