/*
 * Holds the data for one main-menu button: an id, a label, normal and active icon resource ids,
 * and an ordered, changeable list of subcategories.
 */
package com.zalnevia.menu;

import java.util.ArrayList;
import java.util.List;

public class MainMenuButton
{
	
    // selected subcategory id meaning that all categories are selected
    public static final String ALL_CATEGORIES_ID = "all_categories";
	
	private String mId;
	private String mText;
	private int mIconResource;
	private int mIconActiveResource;
	/**
	 * getSubcategorys returns this same list, so MainMenu's adapter sees later changes to it.
	 */
	private List<MenuCategory> mSubCategorys;

	public MainMenuButton(String id, String text, int iconResource, int iconActiveResource)
	{
		mId = id;
		mText = text;
		mIconResource = iconResource;
		mIconActiveResource = iconActiveResource;
		mSubCategorys = new ArrayList<MenuCategory>();
	}

	public void addSubcategory(MenuCategory subCategory)
	{
		mSubCategorys.add(subCategory);
	}

	/**
	 * Removes only the first subcategory whose id matches; later ones with the same id stay, and
	 * no match does nothing.
	 */
	public void removeSubcategory(String subcategory)
	{
		for (int i = 0; i < mSubCategorys.size(); i++)
		{
			if (mSubCategorys.get(i).getId().equals(subcategory))
			{
				mSubCategorys.remove(i);
				break;
			}
		}
	}

	public void clearSubcategories()
	{
		mSubCategorys.clear();
	}

	public int getIconResource()
	{
		return mIconResource;
	}

	public int getIconActiveResource()
	{
		return mIconActiveResource;
	}

	public String getText()
	{
		return mText;
	}

	public List<MenuCategory> getSubcategorys()
	{
		return mSubCategorys;
	}

	public String getId() {
	    return mId;
	}
	
	/**
	 * MainMenu's button map keeps the id a button had when it was added.
	 */
	public void setId(String id) {
	    mId = id;
	}
}
