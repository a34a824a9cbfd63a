/*
 * Holds the display data of one article for navigation lists. It is built from a database article
 * in one of two ways or copied from another instance. Instances are serializable and sort by
 * position, and getFormattedTitle stacks section, subtitle and title into one styled text.
 */
package com.zalnevia.helpers;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import com.zalnevia.database.entities.DArticle;
import com.zalnevia.database.entities.DArticleCategory;

import java.io.Serializable;

public class ArticleInfo implements Serializable, Comparable<ArticleInfo> {

	private static final long serialVersionUID = 300001L;
	
	public final int id;
	public final String title;
	public final String subtitle;
	public final String url;
	/**
	 * Section the entry is listed under; with the (DArticle, int) constructor this is the caller's
	 * id rather than the article's own category.
	 */
	public int sectionId;
	public final int position;
	public final boolean rss;
	public boolean selected=false;
	
	/**
	 * Not final, so setSection can change it; when it is non-empty, getFormattedTitle shows it as
	 * a heading.
	 */
	public String section = null;

	
	/**
	 * Gives an entry with zero ids, null texts and no RSS flag, for use by subclasses.
	 */
	protected ArticleInfo() {
		this.id=0;
		this.sectionId = 0;
		this.section = null;
		this.position = 0;
		this.title = null;
		this.subtitle = null;
		this.url = null;
		this.rss = false;
	}
	
	
	public ArticleInfo(DArticle article, int catId) {
		this.id = article.getId();
		this.sectionId = catId;
		// Passing the text through Html.fromHtml(...).toString() strips markup, so the title is
		// plain text; an empty subtitle becomes "".
		this.title = Html.fromHtml(article.getTitle()).toString();
		this.subtitle = TextUtils.isEmpty(article.getSubtitle()) ? "" : Html.fromHtml(article.getSubtitle()).toString();
		this.url = article.getUrl();

        int srcCatId = article.getCategory() == null ? 0 : article.getCategory().getId();
		this.position = article.getPosition();
		this.section=null;
		// The RSS flag follows the article's own category, and a missing category counts as id 0.
		this.rss = (srcCatId == DArticleCategory.RSS_CATEGORY_ID);
	}
	
	/**
	 * When first is true, the first-page title and first-page position are used, falling back to
	 * the normal title if the first-page title is empty. The caller supplies the section name and
	 * the RSS flag.
	 */
	public ArticleInfo(DArticle article, String cat, boolean first, boolean rss) {
		this.id = article.getId();
		String firstPageTitle = null;
		if (first) {
			firstPageTitle=Html.fromHtml(article.getFirstPageTitle()).toString();
		}
		if (TextUtils.isEmpty(firstPageTitle)) {
			this.title = Html.fromHtml(article.getTitle()).toString();
		} else {
			this.title = firstPageTitle;
		}
		this.subtitle = TextUtils.isEmpty(article.getSubtitle()) ? "" : Html.fromHtml(article.getSubtitle()).toString();
		this.url = article.getUrl();
		
		this.sectionId = article.getCategory() == null ? 0 : article.getCategory().getId();
		this.position = first ? article.getFirstPagePosition() : article.getPosition();
		this.section=cat;
		this.rss = rss;
	}
	
	/**
	 * Copies all final fields and the section; selected is not copied and starts false.
	 */
	public ArticleInfo(ArticleInfo ai) {
		this.id = ai.id;
		this.sectionId = ai.sectionId;
		this.title = ai.title;
		this.subtitle = ai.subtitle;
		this.url = ai.url;
		this.sectionId = ai.sectionId;
		this.position = ai.position;
		this.section = ai.section;
		this.rss = ai.rss;
	}

	public SpannableStringBuilder getFormattedTitle() {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		SpannableString ss;

		// Layout: a capitalised bold section line followed by a blank line, then a smaller grey
		// subtitle line, then the plain title. Any part whose text is empty is left out.
		if (!TextUtils.isEmpty(section)) {
			ss = new SpannableString(Misc.capitalizeFirstLetter(section)+"\n\n");
			ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new ForegroundColorSpan(Color.parseColor("#004899")), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.append(ss);
		}
		if (!"".equals(subtitle)) {
			ss = new SpannableString(subtitle+"\n");
			ss.setSpan(new ForegroundColorSpan(Color.parseColor("#b7b7b7")), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new RelativeSizeSpan(0.8f), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.append(ss);
		}
		ssb.append(title);

		return ssb;
	}

	@Override
	public String toString() {
		return title;
	}


	@Override
	public int compareTo(ArticleInfo another) {
		// Sorts ascending by position: positions 3 and 7 give -4, so the entry at 3 sorts first.
		return position - another.position;
	}	
	
	public void setSelected(boolean sel) {
		selected=sel;
	}
	
	public boolean getSelected() {
		return selected;
	}

	public void setSection(String sect) {
		section=sect;
	}
}
