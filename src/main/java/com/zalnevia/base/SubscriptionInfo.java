/*
 * Immutable once built: the constructor sets product id, name, description, price and currency,
 * and getName is the accessor this type exposes.
 */
package com.zalnevia.base;

/**
 * A subscription offer as shown in the issue list.
 */
public class SubscriptionInfo {

	private final String productId;
	private final String name;
	private final String description;
	private final double price;
	private final String currency;

	public SubscriptionInfo(String productId, String name, String description, double price, String currency) {
		this.productId = productId;
		this.name = name;
		this.description = description;
		this.price = price;
		this.currency = currency;
	}

	public String getName() {
		return name;
	}
}
