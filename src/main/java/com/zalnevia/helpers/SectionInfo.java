/*
 * Immutable, serializable id, display name and position of a section; toString returns the name.
 */
package com.zalnevia.helpers;

import com.zalnevia.database.entities.DArticleCategory;

import java.io.Serializable;

public class SectionInfo implements Serializable {

	private static final long serialVersionUID = 200001L;
	public final int id;
	public final String section;
	public final int position;
	private SectionInfo() {
		this.id = 0;
		this.section = null;
		this.position = 0;
	}
	public SectionInfo(int id, String section, int position) {
		this.id = id;
		this.section = section;
		this.position = position;
	}
	/**
	 * The category name is stored with its first letter upper-cased.
	 */
	public SectionInfo(DArticleCategory cat) {
		this.id = cat.getId();
		this.section = Misc.capitalizeFirstLetter(cat.getCategory());
		this.position = cat.getPosition();
	}
	@Override
	public String toString() {
		return section;
	}
}
