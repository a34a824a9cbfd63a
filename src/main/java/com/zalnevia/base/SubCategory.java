/*
 * Holds a subcategory's server id, display name and key, fixed at construction. TCategory
 * deduplicates these by id and indexes them by upper-cased name.
 */
package com.zalnevia.base;

/**
 * A subcategory a publication belongs to. The id is the server's identifier.
 */
public class SubCategory {

	private final String id;
	private final String name;
	private final String key;

	public SubCategory(String identifier, String name, String key) {
		this.id = identifier;
		this.name = name;
		this.key = key;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getKey() {
		return key;
	}
}
