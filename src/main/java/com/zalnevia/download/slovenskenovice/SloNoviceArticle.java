/*
 * Maps one article JSON object onto plain fields, including lists of images and paragraphs built
 * from the "images" and "paragraphs" arrays. All parsing happens in the constructors through
 * org.json opt* calls, so missing keys never throw: strings come back empty and numbers come back
 * 0. A null object leaves every field unset, meaning null strings and lists and zero numbers.
 * Image and Paragraph are inner classes, so they are created through an article instance, as the
 * article constructor does.
 */
package com.zalnevia.download.slovenskenovice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SloNoviceArticle {

	/**
	 * Parses seven values, but only file and image_url can be read from outside.
	 */
	public class Image {

		private String description;
		private String author;
		private String title;
		private String image_url;
		private String avatar;
		private String file;
		private int position;

		public Image(JSONObject object) {
			if (null != object) {
				description = object.optString("description");
				author = object.optString("author");
				title = object.optString("title");
				image_url = object.optString("image_url");
				avatar = object.optString("avatar");
				file = object.optString("file");
				position = object.optInt("position");
			}
		}

		public String getFile() {
			return file;
		}

		public void setFile(String file) {
			this.file = file;
		}

		public String getImageUrl() {
			return image_url;
		}

		/**
		 * Adds a prefix to the stored file name, so a file a.jpg gives thumb_a.jpg.
		 */
		public String getThumbnail() {
			return "thumb_" + file;
		}

	}

	public class Paragraph {

		private String content;
		private int position;
		private String style;
		private String title;

		public Paragraph(JSONObject object) {
			if (null != object) {
				content = object.optString("content");
				position = object.optInt("position");
				style = object.optString("style");
				title = object.optString("title");
			}
		}

		public String getContent() {
			return content;
		}

	}

	private String firstPageImage;
	private int sectionPosition;
	private String subtitle;
	private String title;
	private String shareurl;
	private String authors;
	private String excerpt;
	private int page;
	private String supertitle;
	private String template;
	private String date;
	private int position;
	private String firstPageTitle;
	private int id;
	private long sectionId;
	private int firstPagePosition;
	private List<Image> images;
	private List<Paragraph> paragraphs;

	public SloNoviceArticle(JSONObject object) {
		if (null != object) {
			firstPageImage = object.optString("firstPageImage");
			sectionPosition = object.optInt("sectionPosition");
			subtitle = object.optString("subtitle");
			title = object.optString("title");
			shareurl = object.optString("shareurl");
			authors = object.optString("authors");
			excerpt = object.optString("excerpt");
			page = object.optInt("page");
			supertitle = object.optString("supertitle");
			template = object.optString("template");
			date = object.optString("date");
			position = object.optInt("position");
			firstPageTitle = object.optString("firstPageTitle");
			id = object.optInt("id");
			// sectionId is the only number read as a long; the others are ints.
			sectionId = object.optLong("sectionId");
			firstPagePosition = object.optInt("firstPagePosition");
			// images stays null when the key is absent or not an array, but is an empty list for
			// an empty array, so callers must handle both; paragraphs follows the same rule.
			JSONArray jArrayImages = object.optJSONArray("images");
			if (null != jArrayImages) {
				images = new ArrayList<Image>();
				for (int i = 0; i < jArrayImages.length(); i++) {
					// optJSONObject returns null for an element that is not an object, and the
					// Image constructor accepts that by leaving its fields unset.
					images.add(new Image(jArrayImages.optJSONObject(i)));
				}
			}
			JSONArray jArrayParagraphs = object.optJSONArray("paragraphs");
			if (null != jArrayParagraphs) {
				paragraphs = new ArrayList<SloNoviceArticle.Paragraph>();
				for (int i = 0; i < jArrayParagraphs.length(); i++) {
					paragraphs.add(new Paragraph(jArrayParagraphs
							.optJSONObject(i)));
				}
			}
		}
	}

	public String getArticle() {
		StringBuilder fullArticle = new StringBuilder();
		// TODO Slovenske novice - get complete article

		return fullArticle.toString();
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getTitle() {
		return title;
	}

	public String getShareUrl() {
		return shareurl;
	}

	public String getAuthor() {
		return authors;
	}

	public String getSupertitle() {
		return supertitle;
	}

	public String getDate() {
		return date;
	}

	public int getId() {
		return id;
	}

	public List<Image> getImages() {
		return images;
	}

	public List<Paragraph> getParagraphs() {
		return paragraphs;
	}

}
