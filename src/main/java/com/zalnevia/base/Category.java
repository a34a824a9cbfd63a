/*
 * Holds a category's server id, display name and key, fixed at construction. PublicationsContent
 * groups publications by the id and indexes them by the upper-cased name.
 */
package com.zalnevia.base;

/**
 * A top-level catalogue category. The id is the server's identifier.
 */
public class Category {

	private final String id;
	private final String name;
	private final String key;

	public Category(String identifier, String name, String key) {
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
