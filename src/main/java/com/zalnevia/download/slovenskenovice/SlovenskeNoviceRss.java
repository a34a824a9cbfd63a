/*
 * Fetches a news feed from the app server and writes it as local HTML pages, with a template
 * package, stylesheets and images saved under the RSS content directory. download() drives the
 * flow: it makes the directory, requests the JSON and hands its template_url to
 * downloadTemplatePacket. That method saves the zip and passes it to processContentPackage, which
 * unpacks it and calls processCssFile. download() then hands the articles array to
 * parseArcticleToFiles, which calls downloadImage for each image and renders section and article
 * pages. The templates, content and images folders under that directory are shared by these steps.
 * Template extraction is attempted before any page is rendered. Failures are printed, not thrown,
 * and download() then returns null.
 */
package com.zalnevia.download.slovenskenovice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.zalnevia.R;
import com.zalnevia.ZalneviaApplication;
import com.zalnevia.helpers.Misc;
import com.zalnevia.rest.ZalneviaServer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlovenskeNoviceRss {

	private static final String TAG = SlovenskeNoviceRss.class.getName();
	
	protected static final String IMAGES_PATH_PREFIX = "../images";

	protected static final String ARTICLE_TEMPLATE = "rss_article.html";
	protected static final String SECTION_TEMPLATE = "rss_section.html";

	/**
	 * Captures the number before a vw unit, allowing spaces and any case, so "4.5 VW" captures
	 * "4.5"; a run like "1.2.3vw" also matches and then fails float parsing.
	 */
	final protected static Pattern REGEXP_CSS_VW = Pattern.compile("([0-9\\.]+) *vw", Pattern.CASE_INSENSITIVE);

	private final ZalneviaApplication mApplication;
	
	/**
	 * Initial capacity in bytes (50 KiB) of the buffer holding the template zip; the buffer grows
	 * past it as bytes are appended.
	 */
	private final int bufferSize = 50 * 1024;
	
	
	public SlovenskeNoviceRss(ZalneviaApplication app) {
		mApplication = app;
	}
	

	/**
	 * Returns the parsed articles, or null if the directory cannot be made, the response is null
	 * or empty, a JSON key is missing, or rendering fails.
	 */
	public List<SloNoviceArticle> download() {
		try {
			File rssContentPath = new File(mApplication.getRssContentDirectory());
			if (!rssContentPath.exists()) {
				if (!rssContentPath.mkdirs()) {
					Log.e(TAG, "Error creating rss content path " + rssContentPath.getAbsolutePath());
					throw new Exception("Error creating rss content path");
				}
			}

			try {
				JSONObject jsonResp = ZalneviaServer.getInstance(mApplication).deloRss("delo_slovenskenovice", 20);
				// A null response and an object with no keys are both treated as failure.
				if (jsonResp == null || jsonResp.length() == 0) {
					Log.e(TAG, "empty response");
					throw new Exception("empty response");
				}


				String templateUrl = jsonResp.getString("template_url");
				// Errors in this call are caught inside it, so articles are still rendered even
				// when the template package could not be fetched or unpacked.
				downloadTemplatePacket(rssContentPath, templateUrl);

				JSONArray jArray = jsonResp.getJSONArray("articles");
				return parseArcticleToFiles(rssContentPath, jArray);

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * The whole response is read into memory before packet.zip is opened, so a failed read leaves
	 * no half-written zip. The zip is deleted only when processing succeeds; otherwise it stays on
	 * disk.
	 */
	private void downloadTemplatePacket(File rssContentPath, String url) {
		try {
			URL u = new URL(url);
			File templatePacket = new File(rssContentPath, "packet.zip");
			
			URLConnection ucon = u.openConnection();
			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);

			ByteArrayBuffer baf = new ByteArrayBuffer(bufferSize);
			int current = 0;
			try {
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}
			} finally {
				bis.close();
			}

			/* raw download ok */			
			FileOutputStream fos = new FileOutputStream(templatePacket);
			try {
				fos.write(baf.toByteArray());
			} finally {
				fos.close();
			}

			/* extract package */
			if (processContentPackage(templatePacket)) {
				/* all is done, delete package */
				templatePacket.delete();
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes and recreates the templates folder so files from an earlier package cannot survive.
	 * Returns false on any failure, including a failed unzip or stylesheet rewrite. The content
	 * folder is created beside templates, and htmlviewer.js is copied into it from a raw resource.
	 */
	private boolean processContentPackage(File templatePacket) {
		try {
			File pckgRoot = new File(templatePacket.getParent(), "templates");
			if (pckgRoot.exists()) {				
				Misc.rmrf(pckgRoot);
			}
			pckgRoot.mkdirs();

			/* unzip */
			if (!Misc.unzip(templatePacket, pckgRoot)) {
				Log.e(TAG, "processContentPackage - error unpacking content file");
				throw new Exception();
			}
			
			/* process css */
			processCssFile(new File(pckgRoot.getAbsolutePath() + File.separator + "css" + File.separator + "style.css"));

			/* create content dir */
			File contentRoot = new File(pckgRoot.getParent() + File.separator + "content");
			contentRoot.mkdirs();

			/* copy htmlviewer.js */
			Misc.copyResourceToFile(mApplication.getResources(), R.raw.htmlviewer, new File(contentRoot.getAbsolutePath() + File.separator + "htmlviewer.js"));
		
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Produces two copies of the package stylesheet, leaving style.css unchanged. Text between vw
	 * values goes into both copies verbatim. Each number-plus-vw token is replaced by
	 * getCalculatedFontSize, called with true for portrait and false for landscape. For example,
	 * "h1{font-size:5vw}" becomes "h1{font-size:" plus the computed value plus "}". Both copies
	 * start with a rule clearing tap highlight and focus ring colours.
	 */
	private void processCssFile(File cssFile) throws Exception {
		try {
			if (cssFile == null || !cssFile.exists()) {
				throw new Exception("File null or does not exists");
			}

			/* modify css and save two copies */
			StringBuilder sbPortrait = new StringBuilder("* { -webkit-tap-highlight-color: rgba(255, 255, 255, 0); -webkit-focus-ring-color: rgba(0, 0, 0, 0); }\n");
			StringBuilder sbLandscape = new StringBuilder("* { -webkit-tap-highlight-color: rgba(255, 255, 255, 0); -webkit-focus-ring-color: rgba(0, 0, 0, 0); }\n");

			String css = Misc.readFileToString(cssFile);

			int prevOffset = 0;
			Matcher matcher = REGEXP_CSS_VW.matcher(css);
			while (matcher.find()) {
				int start = matcher.start();
				// Skips the empty slice when two matches touch or the file starts with a match.
				if (start > prevOffset) {
					String prevStr = css.substring(prevOffset, start);
					sbPortrait.append(prevStr);
					sbLandscape.append(prevStr);
				}

				float fontSize;
				try {
					fontSize = Float.parseFloat(matcher.group(1));
				} catch (Exception e) {
					Log.e(TAG, "parsefloat exception (" + matcher.group(1) + ")", e);
					throw new Exception("parsefloat exception (" + matcher.group(1) + ")");
				}
				
				sbPortrait.append(ZalneviaApplication.getCalculatedFontSize(mApplication, fontSize, true));
				sbLandscape.append(ZalneviaApplication.getCalculatedFontSize(mApplication, fontSize, false));
				
				// Moving past the whole match drops both the number and the "vw", so the computed
				// value alone stands in for the token.
				prevOffset = matcher.end();
			}
			// Appends the text after the last match; with no match at all, the whole file is
			// copied unchanged.
			if (prevOffset < css.length()) {
				String prevStr = css.substring(prevOffset, css.length());
				sbPortrait.append(prevStr);
				sbLandscape.append(prevStr);
			}

			String path = cssFile.getParentFile().getAbsolutePath();
			Misc.writeStringBuilderToFile(sbPortrait, new File(path + File.separator + "style-portrait.css"));
			Misc.writeStringBuilderToFile(sbLandscape, new File(path + File.separator + "style-landscape.css"));
			
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Works in two passes. First it builds every article and downloads its images. Then it renders
	 * the section parser and each article parser with arguments 1 and 2. Each result goes to the
	 * file name SloContentParser.getFileName gives for that argument. Any exception returns null,
	 * even when some files were already written.
	 */
	private List<SloNoviceArticle> parseArcticleToFiles(File rssContentPath, JSONArray jArray) {
		
		try {
			
			List<SloNoviceArticle> articles = new ArrayList<SloNoviceArticle>();

			/* pre-parse all articles and download images */
			for (int i = 0; i < jArray.length(); i++) {
				SloNoviceArticle article = new SloNoviceArticle(jArray.getJSONObject(i));
				articles.add(article);
				
				for (SloNoviceArticle.Image image : article.getImages()) {
					String filename = image.getFile();
					// Maps % and # to underscores and lowercase ž, č, ć, đ to plain letters; for
					// example "čaša%20.jpg" becomes "casa_20.jpg". The article keeps the new name,
					// so the saved file and getFile agree.
					filename = filename.replace("%", "_");
					filename = filename.replace("ž", "z");
					filename = filename.replace("č", "c");
					filename = filename.replace("ć", "c");
					filename = filename.replace("#", "_");
					filename = filename.replace("đ", "d");
					image.setFile(filename);

					downloadImage(rssContentPath, image);
				}
				
			}
			

			File templateRoot = new File(mApplication.getRssContentDirectory() + File.separator + "templates");
			String contentRoot = mApplication.getRssContentDirectory() + File.separator + "content";


			/* write sections */
			SloNoviceTemplateParser sectionParser = new SloNoviceTemplateParser(articles, SECTION_TEMPLATE, templateRoot, SloNoviceTemplateParser.CONTENT_TYPE_SECTION, ""); 

			Misc.writeStringBuilderToFile(sectionParser.parse(1), new File(contentRoot + File.separator + SloContentParser.getFileName(SloContentParser.CONTENT_TYPE_SECTIONS, SloContentParser.RSS_CATEGORY_ID, 1)));
			Misc.writeStringBuilderToFile(sectionParser.parse(2), new File(contentRoot + File.separator + SloContentParser.getFileName(SloContentParser.CONTENT_TYPE_SECTIONS, SloContentParser.RSS_CATEGORY_ID, 2)));

			/* write articles */
			SloNoviceArticle article;
			for (int i = 0; i < articles.size(); i++) {
				article = articles.get(i);
				SloNoviceTemplateParser articleParser = new SloNoviceTemplateParser(article, ARTICLE_TEMPLATE, templateRoot, SloNoviceTemplateParser.CONTENT_TYPE_ARTICLE, "");
				
				Misc.writeStringBuilderToFile(articleParser.parse(1), new File(contentRoot + File.separator + SloContentParser.getFileName(SloContentParser.CONTENT_TYPE_ARTICLES, article.getId(), 1)));
				Misc.writeStringBuilderToFile(articleParser.parse(2), new File(contentRoot + File.separator + SloContentParser.getFileName(SloContentParser.CONTENT_TYPE_ARTICLES, article.getId(), 2)));
			}
			
			
			return articles;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	private void downloadImage(File contentRoot, SloNoviceArticle.Image image) {
		try {
			// Thumbnail width is a third of the maximum screen width, rounded up: 1080 gives 360,
			// 1000 gives 334.
			int imageWidth= (int)Math.ceil((float)mApplication.getMaxScreenWidth() / 3.0f);

			String imagePath = contentRoot.getAbsolutePath() + File.separator + "images" + File.separator;
			File imagePathFile = new File(imagePath);
			imagePathFile.mkdirs();
			
			String urlStr = image.getImageUrl();
			File imgFile = new File(imagePath + image.getFile());
			// Rejects names whose resolved path leaves the images folder, such as "../x.jpg".
			if (!imgFile.getCanonicalPath().startsWith(imagePathFile.getCanonicalPath() + File.separator)) {
				Log.e(TAG, "Image file outside images path " + image.getFile());
				return;
			}
			// An existing file is reused and never downloaded again, so the images folder acts as
			// a cache.
			if (TextUtils.isEmpty(urlStr) || imgFile.exists()) {
				return;
			}
			
			URL url = new URL(urlStr);
			
			InputStream is = null;
			OutputStream os = null;
			byte[] buff = new byte[8192];
			boolean isImageSuccessfulyDownloaded = false;
			try {

				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				is = conn.getInputStream();

				/* raw image download */
				imgFile.createNewFile();
				
				os = new FileOutputStream(imgFile);
				
				while (true) {
					int read = is.read(buff);
					// read returns -1 at end of stream; zero is also treated as the end.
					if (read <= 0) {
						break;
					}
					os.write(buff, 0, read);
				}
				isImageSuccessfulyDownloaded = true;

				
			} catch ( Exception e ) {
				Log.e(TAG, "Save RSS image thread exception " + url + ", " + imgFile.getAbsolutePath(), e);
				e.printStackTrace();
				// Removing the partial file keeps the exists check above from later treating a
				// broken download as cached.
				imgFile.delete();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {}
				}

				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {}
				}
			}
			
			if (!isImageSuccessfulyDownloaded) {
				return;
			}
			
			/* generate thumbnail */
			OutputStream thumb = null;
			// The thumbnail sits beside the original with a "thumb_" prefix.
			File thumbFile = new File(imgFile.getParentFile().getAbsolutePath() + File.separator + "thumb_" + imgFile.getName());
			try {
				
				thumbFile.createNewFile();
				Bitmap bmpSrc = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				// An image that cannot be decoded, or is no wider than the target, goes to the
				// catch block, which copies the original as its thumbnail.
				if (bmpSrc == null || bmpSrc.getWidth() <= imageWidth) {
					/* no need to create thumbnail or error reading source image, just copy file */
					throw new Exception();
				}

				float ratio = (float)bmpSrc.getWidth() / (float)bmpSrc.getHeight();
				// Height keeps the aspect ratio: a 1200x800 source has ratio 1.5, so a 360-wide
				// thumbnail is 240 high.
				Bitmap bmpScaled = Bitmap.createScaledBitmap(bmpSrc, imageWidth, Math.round((float)imageWidth / ratio), true);
				
				thumb = new FileOutputStream(thumbFile);
				// Names matching the JPEG pattern are saved as JPEG at quality 70. All others are
				// saved as PNG, which is lossless and ignores the quality value.
				if (Misc.JPEG_IMAGE_FILE.matcher(imgFile.getName()).find()) {
					bmpScaled.compress(Bitmap.CompressFormat.JPEG, 70, thumb);					
				} else {
					bmpScaled.compress(Bitmap.CompressFormat.PNG, 70, thumb);					
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				
				/* error generation thumbnail, just copy file */
				try {
					// Also reached when scaling or compression throws, so a thumbnail file exists
					// whenever the copy itself succeeds.
					Misc.copyFile(imgFile, thumbFile);
				} catch (IOException e1) {
					Log.e(TAG, "Copy RSS thumbnail exception", e1);
				}
			} finally {
				if (thumb != null) {
					try {
						thumb.close();
					} catch (IOException e) {}
				}				
			}
			
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
