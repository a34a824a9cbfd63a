/*
 * Immutable id and label pair: both are set once in the constructor and only read afterwards.
 */
package com.zalnevia.menu;

/**
 * A subitem of a main menu button: the subcategory id to filter by and its label.
 */
public class MenuCategory
{
	private String mId;
	private String mText;

	public MenuCategory(String id, String text)
	{
		mId = id;
		mText = text;
	}

	public String getId()
	{
		return mId;
	}

	public String getText()
	{
		return mText;
	}
}
