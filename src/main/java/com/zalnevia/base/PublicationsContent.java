/*
 * Builds the category tree in one pass over the publication list. Each publication is looked up by
 * its category id. The first publication of a category creates a TCategory, which is appended to
 * categories and indexed in categoriesMap, and later ones join it. Subcategories are merged per
 * category without duplicates, so categories, publications and subcategories all keep first-seen
 * order.
 */
package com.zalnevia.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The catalogue grouped by category, in the order the server lists the publications. Every screen
 * shows a publication through its category, so one without a category is left out.
 */
public class PublicationsContent {

	public List<TCategory> categories = new ArrayList<TCategory>();
	/** Keyed by the category name upper-cased, which is also the tablet menu button id. */
	public Map<String, TCategory> categoriesMap = new HashMap<String, TCategory>();

	public PublicationsContent(List<Publication> publications) {
		// Groups by id, not name, so two categories that share a name stay separate in categories,
		// while categoriesMap keeps only the later one.
		Map<String, TCategory> byId = new HashMap<String, TCategory>();
		for (Publication pub : publications) {
			Category category = pub.getCategory();
			if (category == null) {
				continue;
			}
			TCategory tCategory = byId.get(category.getId());
			if (tCategory == null) {
				tCategory = new TCategory(category);
				byId.put(category.getId(), tCategory);
				categories.add(tCategory);
				categoriesMap.put(category.getName().toUpperCase(), tCategory);
			}
			tCategory.publications.add(pub);
			// A publication's subcategories are added only to its own category; one listed by many
			// publications is kept once.
			for (SubCategory subcategory : pub.getSubcategories()) {
				tCategory.addSubcategory(subcategory);
			}
		}
	}

	public static class TCategory {

		public Category category;
		public List<SubCategory> subcategories = new ArrayList<SubCategory>();
		public List<Publication> publications = new ArrayList<Publication>();
		/** Keyed by the subcategory name upper-cased. */
		public Map<String, SubCategory> mSubcategoriesMap = new HashMap<String, SubCategory>();

		public TCategory(Category category) {
			this.category = category;
		}

		/**
		 * Matches by id with a linear scan, so the first SubCategory object seen for an id is kept
		 * and a later one with a different name is ignored.
		 */
		private void addSubcategory(SubCategory subcategory) {
			for (SubCategory sc : subcategories) {
				if (sc.getId().equals(subcategory.getId())) {
					return;
				}
			}
			subcategories.add(subcategory);
			mSubcategoriesMap.put(subcategory.getName().toUpperCase(), subcategory);
		}
	}
}
