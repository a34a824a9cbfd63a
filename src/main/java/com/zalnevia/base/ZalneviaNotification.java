/*
 * Immutable value built from the server's fields. The created value is kept as the string the
 * constructor receives, with no parsing, and every other field has a getter.
 */
package com.zalnevia.base;

/**
 * A notice from the server: a banner image when it has a URL, otherwise a message.
 */
public class ZalneviaNotification {

	private final int id;
	private final String created;
	private final String url;
	private final boolean active;
	private final String message;

	public ZalneviaNotification(int id, String created, String url, boolean active, String message) {
		this.id = id;
		this.created = created;
		this.url = url;
		this.active = active;
		this.message = message;
	}

	public int getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public boolean isActive() {
		return active;
	}

	public String getMessage() {
		return message;
	}
}
