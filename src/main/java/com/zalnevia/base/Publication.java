/*
 * Groups a publication's descriptive fields with its category, subcategories, issues and latest
 * issue, as a plain holder with no validation. The list fields can be replaced wholesale, and the
 * add methods do nothing while a list is null, which happens only when null is passed to the
 * nine-argument constructor or a setter.
 */
package com.zalnevia.base;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Publication {
	
	private  Category Category;
	private List<SubCategory> Subcategories;
	private String Description;
	private String Title;
	private String Locale;
	private Issue LastIssue;
	private boolean Consumable;
	private List<Issue> Issues;
	private String Name;
	
	/**
	 * Starts both lists empty so the add methods take effect at once; the nine-argument
	 * constructor stores the given lists as they are, null included.
	 */
	public Publication(){
		Category = null;
		Subcategories = new ArrayList<SubCategory>();
		Description = "";
		Title = "";
		Locale = "";
		LastIssue = null;
		Consumable = false;
		Issues = new ArrayList<Issue>();
		Name = "";
	}
	
	public Publication(	Category category,
						List<SubCategory> subcategories,
						String description,
						String title,
						String locale,
						Issue lastIssue,
						boolean consumable,
						List<Issue> issues,
						String name){
		this.Category = category;
		this.Subcategories = subcategories;
		this.Description = description;
		this.Title = title;
		this.Locale = locale;
		this.LastIssue = lastIssue;
		this.Consumable = consumable;
		this.Issues = issues;
		this.Name = name;
	}
	
	public Category getCategory() {
		return Category;
	}

	public void setCategory(Category category) {
		Category = category;
	}

	public List<SubCategory> getSubcategories() {
		return Subcategories;
	}
	
	public void setSubcategories(List<SubCategory> subcategories) {
		Subcategories = subcategories;
	}
	
	/**
	 * Appends without any duplicate check; containsSubcategory offers that test by id.
	 */
	public void addSubcategorie(SubCategory subcategorie){
		if(Subcategories != null){
			Subcategories.add(subcategorie);
		}
	}
	
	// ... check if the SubCategory already exists in Subcategories
	public boolean containsSubcategory(SubCategory subcategory){
		// Matches on id with equals rather than object identity, so a different SubCategory object
		// with the same id counts; each stored id must be non-null. A null or empty list gives
		// false.
		boolean containsSubcategory = false;
		
		if((Subcategories != null) && (Subcategories.size() != 0)){
			
			// for each of SubCategories in of this Publication .... 
			for (SubCategory sc: Subcategories){
				
				if (sc.getId().equals(subcategory.getId())){
					containsSubcategory = true;
					break;
				}
			}
		}
		
		return containsSubcategory;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		Description = description;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getLocale() {
		return Locale;
	}

	public void setLocale(String locale) {
		Locale = locale;
	}

	public Issue getLastIssue() {
		return LastIssue;
	}

	public void setLastIssue(Issue lastIssue) {
		LastIssue = lastIssue;
	}

	public boolean isConsumable() {
		return Consumable;
	}

	public void setConsumable(boolean consumable) {
		Consumable = consumable;
	}

	public List<Issue> getIssues() {
		return Issues;
	}

	public void setIssues(List<Issue> issues) {
		Issues = issues;
	}
	
	public void addIssue(Issue issue){
		if(Issues != null){
			Issues.add(issue);
		}
	}
	
	/**
	 * Inserts at atPos, shifting later issues back; atPos must lie between 0 and the current size.
	 */
	public void addIssue(Issue issue, int atPos){
		if(Issues != null){
			Issues.add(atPos, issue);
		}
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}
	
}
