/*
 * Fetches the latest RSS articles for a publication from the server and stores the new ones in the
 * database under a placeholder issue and the RSS category. It then downloads their images, with a
 * thumbnail for each, on parallel threads into an images folder under the RSS content directory.
 * Separately, parseRssArticles reads the most recent stored RSS articles back and renders section,
 * article and gallery HTML for both orientations. Both methods return ContentNavigationData
 * listing the articles and images, or null on failure.
 */
package com.zalnevia.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.zalnevia.ZalneviaApplication;
import com.zalnevia.database.DatabaseHelper;
import com.zalnevia.database.entities.DArticle;
import com.zalnevia.database.entities.DArticleCategory;
import com.zalnevia.database.entities.DArticleImage;
import com.zalnevia.database.entities.DArticleParagraph;
import com.zalnevia.database.entities.DIssue;
import com.zalnevia.helpers.ArticleInfo;
import com.zalnevia.helpers.ContentNavigationData;
import com.zalnevia.helpers.DeloContentParser;
import com.zalnevia.helpers.DeloTemplateParser;
import com.zalnevia.helpers.ImageInfo;
import com.zalnevia.helpers.Misc;
import com.zalnevia.rest.ZalneviaServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeloRss
{
	private static final String TAG = DeloRss.class.getName();
	/**
	 * Passed to every template parser as the prefix for image references in the generated HTML.
	 */
	protected static final String IMAGES_PATH_PREFIX = "../../rss/images/";
	protected static final String SECTION_TEMPLATE = "rss_section.html";
	protected static final String ARTICLE_TEMPLATE = "rss_article.html";

	protected ZalneviaApplication mApp;
	protected DatabaseHelper mDbHelper;
	protected String mPublicationIdentifier;

	protected File mRssContentPath;
	protected File mTempDir = null;

	public DeloRss(String publicationIdentifier, ZalneviaApplication app, DatabaseHelper dbHelper)
	{
		mApp = app;
		mPublicationIdentifier = publicationIdentifier;
		mDbHelper = dbHelper;
	}

	public ContentNavigationData download()
	{
		// Set anew on each download call; the images folder is built from this path later in the
		// method.
		mRssContentPath = new File(mApp.getRssContentDirectory());

		if (!mRssContentPath.exists())
		{
			if (!mRssContentPath.mkdirs())
			{
				Log.e(TAG, "Error creating rss content path " + mRssContentPath.getAbsolutePath());
				return null;
			}
		}

		// Created under the RSS content path and removed in the finally block, so every exit from
		// the try, including the early returns, deletes it.
		mTempDir = Misc.createTempDirectory(mRssContentPath);

		List<ArticleInfo> respArticles = new ArrayList<>();
		List<ImageInfo> respImages = new ArrayList<>();
		final List<DArticleImage> articleImages = new ArrayList<>();
		try
		{
			ZalneviaServer server = ZalneviaServer.getInstance(mApp);
			// Asks for up to NUM_RSS_ARTICLES articles; a null or empty JSON object makes the
			// whole call return null.
			JSONObject jsonResp = server.deloRss(mPublicationIdentifier, ZalneviaApplication.NUM_RSS_ARTICLES);
			if (jsonResp != null && jsonResp.length() != 0)
			{
				JSONArray jArray = jsonResp.getJSONArray("articles");
				// prepare dummy objects for rss articles
				DIssue issue = new DIssue();
				issue.setId(0);
				DArticleCategory rssSection = DArticleCategory.getRssCategory();
				for (int i = 0; i < jArray.length(); ++i)
				{
					JSONObject jsonArticle = jArray.getJSONObject(i);
					DArticle.ParseJsonArticleResponse resp = DArticle.fromJsonArticle(jsonArticle);
					// Entries that fail to parse into an article are skipped without aborting the
					// rest of the response.
					if (resp == null || resp.article == null)
						continue;

					DArticle article = resp.article;

					// Articles whose URL is already stored are skipped, so repeated downloads do
					// not duplicate them; articles with an empty URL are always inserted.
					if (!TextUtils.isEmpty(article.getUrl()))
					{
						DArticle existingArticle = mDbHelper.getRssArticle(article.getUrl());
						if (existingArticle != null)
							continue;
					}

					article.setIssue(issue);
					article.setCategory(rssSection);
					mDbHelper.insertArticle(article);

					// The position is the negated database id, e.g. id 42 gives -42, so later
					// inserts get smaller positions. The id is only read after insertArticle,
					// hence the second save.
					article.setPosition(article.getId() * -1);
					mDbHelper.saveArticle(article);
					respArticles.add(new ArticleInfo(article, DArticleCategory.RSS_CATEGORY_ID));

					for (DArticleParagraph p : resp.paragraphs)
					{
						p.setArticle(article);
						mDbHelper.insertArticleParagraph(p);
					}

					for (DArticleImage image : resp.images)
					{
						// Only the part after the last '/' is kept, e.g. "a/b/pic.jpg" becomes
						// "pic.jpg"; a path without '/' is kept whole. Images with equal names
						// therefore share one local file.
						String path = image.getFile();
						String[] parts = path.split("/");
						String file = parts[parts.length - 1];
						image.setFile(file);
						image.setArticle(article);
						mDbHelper.insertArticleImage(image);
						articleImages.add(image);
					}
				}

				if (articleImages.size() > 0)
				{
					String rssImagesPath = mRssContentPath.getAbsolutePath() + File.separator + "images" + File.separator;
					// The return value of mkdirs is not checked; if the folder is missing, the
					// threads fail when writing and log the error.
					new File(rssImagesPath).mkdirs();

					// One third of the widest screen, rounded up, e.g. 1080 gives 360.
					final int thumbWidth = (int) Math.ceil(mApp.getMaxScreenWidth() / 3.0f);
					List<Thread> threads = new ArrayList<>();
					List<File> files = new ArrayList<>();

					for (final DArticleImage image : articleImages)
					{
						try
						{
							String surl = image.getUrl();
							final File file = new File(rssImagesPath + image.getFile());

							// Files that already exist, or that an earlier image of this response
							// already downloads, are neither downloaded again nor given a new
							// thumbnail, but they are still listed in respImages below.
							if (!TextUtils.isEmpty(surl) && !file.exists() && !files.contains(file))
							{
								files.add(file);
								final URL url = new URL(surl);

								// Each image gets its own thread, so one failed download does not
								// stop the others.
								Thread thread = new Thread(new Runnable()
								{
									@Override
									public void run()
									{
										InputStream input = null;
										OutputStream output = null;
										byte data[] = new byte[8192];

										try
										{
											HttpURLConnection conn = (HttpURLConnection) url.openConnection();
											input = conn.getInputStream();

											file.createNewFile();
											output = new FileOutputStream(file);

											int count = -1;

											// The loop ends when read returns 0 or -1.
											while ((count = input.read(data)) > 0)
												output.write(data, 0, count);
										}
										catch (Exception e)
										{
											Log.e(TAG, "Save RSS image thread exception " + url + ", " + file.getAbsolutePath(), e);
											// The partial file is deleted so a later download does
											// not find it and skip it.
											file.delete();
											return;
										}
										finally
										{
											if (input != null)
											{
												try { input.close(); } catch (IOException ignored) {}
											}

											if (output != null)
											{
												try { output.close(); } catch (IOException ignored) {}
											}
										}

										OutputStream oStream = null;
										// The thumbnail sits beside the full image under the same
										// name with a "thumb_" prefix.
										File thumbFile = new File(file.getParentFile().getAbsolutePath() + File.separator + "thumb_" + file.getName());
										boolean copy = false;

										try
										{
											thumbFile.createNewFile();
										}
										catch (IOException e)
										{
											Log.e(TAG, "RSS thumbnail (create new file) exception: " + thumbFile.getAbsolutePath(), e);
											return;
										}

										try
										{
											Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());

											// Images that cannot be decoded, or are no wider than
											// the thumbnail, are copied unchanged rather than
											// scaled.
											if (bmp == null || bmp.getWidth() <= thumbWidth)
											{
												copy = true;
											}
											else
											{
												// The height keeps the aspect ratio, e.g. 1200x800
												// with thumbWidth 360 gives ratio 1.5 and height
												// 240.
												float aspectRatio = bmp.getWidth() / (float) bmp.getHeight();
												int height = Math.round(thumbWidth / aspectRatio);

												bmp = Bitmap.createScaledBitmap(bmp, thumbWidth, height, true);
												oStream = new FileOutputStream(thumbFile);

												// The format is chosen from the file name pattern;
												// for PNG the quality value has no effect because
												// that format is lossless.
												if (Misc.JPEG_IMAGE_FILE.matcher(file.getName()).find())
													bmp.compress(Bitmap.CompressFormat.JPEG, 70, oStream);
												else
													bmp.compress(Bitmap.CompressFormat.PNG, 70, oStream);
											}
										}
										catch (Exception e)
										{
											copy = true;
											Log.e(TAG, "Resize RSS image thread exception " + url, e);
										}
										finally
										{
											if (oStream != null)
											{
												try	{ oStream.close(); }
												catch (IOException e)
												{
													e.printStackTrace();
												}
											}
										}

										// A copy is also made when scaling throws, so the
										// thumbnail file created above is filled whenever the copy
										// succeeds.
										if (copy)
											try { Misc.copyFile(file, thumbFile); }
											catch (IOException e)
											{
												Log.e(TAG, "Copy RSS thumbnail exception", e);
											}

										return;
									}
								});

								thread.start();
								threads.add(thread);
							}

							// Added for every image, whether its download started, was skipped or
							// will later fail.
							ImageInfo imageInfo = new ImageInfo(image);
							respImages.add(imageInfo);
						}
						catch (Exception e)
						{
							Log.e(TAG, "Process url exception", e);
						}
					}

					// Waits for all image threads before the temp directory is removed and the
					// result returned. An interruption lands in the outer catch and yields null.
					for (Thread thread : threads)
						thread.join();
				}
			}
			else
			{
				Log.e(TAG, "DeloRss.download - empty response");
				return null;
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "DeloRss.download exception", e);
			return null;
		}
		finally
		{
			Misc.rmrf(mTempDir);
		}

		ContentNavigationData retVal = new ContentNavigationData();
		// The articles are returned in the reverse of the order the server listed them.
		Collections.reverse(respArticles);
		retVal.articles = respArticles;
		retVal.images = respImages;

		return retVal;
	}

	/**
	 * Renders the most recent stored RSS articles into HTML under the content subfolder of the RSS
	 * directory. It returns null when none exist or when any step throws. issueId only selects the
	 * templates directory and appears in the log.
	 */
	public static ContentNavigationData parseRssArticles(int issueId, ZalneviaApplication app, DatabaseHelper dbHelper)
	{
		try
		{
			final int MAX_ARTICLES = 10; // maximum number of articles in rss
			List<DArticle> articles = dbHelper.getLastRssArticles(MAX_ARTICLES);
			if (articles.size() == 0)
				return null;

			// The section parser expects articles grouped by category, so the one list is keyed by
			// the RSS category id.
			SparseArray<List<DArticle>> articlesMap = new SparseArray<>();
			articlesMap.put(DArticleCategory.RSS_CATEGORY_ID, articles);

			SparseArray<List<DArticleImage>> articlesImages = dbHelper.getImagesOfArticles(articles);
			SparseArray<List<DArticleParagraph>> articlesParagraphs = dbHelper.getArticlesParagraphs(articles);

			String targetPath = app.getRssContentDirectory() + File.separator + "content";
			File contentFolder = new File(targetPath);
			contentFolder.mkdirs();
			// Templates are read from the given issue's content directory, not from the RSS
			// directory.
			File templatesDir = new File(app.getContentDirectory(issueId, true) + File.separator + "templates");

			StringBuilder html;
			// section template; parse is single-use, so each orientation (1 portrait, 2 landscape)
			// gets its own parser
			for (int o = 1; o <= 2; o++) {
				DeloTemplateParser sectionParser = new DeloTemplateParser(DArticleCategory.RSS_CATEGORY_ID,
					null, articlesMap, articlesImages, targetPath);
				sectionParser.setImagesPathPrefix(IMAGES_PATH_PREFIX);
				sectionParser.setTemplate(SECTION_TEMPLATE);
				sectionParser.setTemplatesDir(templatesDir);
				html = sectionParser.parse(o);
				Misc.writeStringBuilderToFile(html, new File(targetPath + File.separator +
					DeloContentParser.getFileName(DeloContentParser.CONTENT_TYPE_SECTIONS, DArticleCategory.RSS_CATEGORY_ID, o)));
			}

			for (int i = 0; i < articles.size(); ++i)
			{
				DArticle article = articles.get(i);
				int articleId = article.getId();
				// article template, for each orientation
				for (int o = 1; o <= 2; o++) {
					DeloTemplateParser articleParser = new DeloTemplateParser(article,
						articlesParagraphs.get(articleId, null), articlesImages, null, null, targetPath);
					articleParser.setImagesPathPrefix(IMAGES_PATH_PREFIX);
					articleParser.setTemplate(ARTICLE_TEMPLATE);
					articleParser.setTemplatesDir(templatesDir);
					html = articleParser.parse(o);
					Misc.writeStringBuilderToFile(html, new File(targetPath + File.separator +
						DeloContentParser.getFileName(DeloContentParser.CONTENT_TYPE_ARTICLES, articleId, o)));
				}

				// create template for each image
				List<DArticleImage> images = articlesImages.get(article.getId(), null);
				if (images != null && !images.isEmpty())
				{
					// Positions are 1-based, e.g. the third of five images is rendered with
					// position 3 and count 5.
					int iPosition = 1;
					int iCount = images.size();

					for (DArticleImage image : images)
					{
						for (int o = 1; o <= 2; o++) {
							DeloTemplateParser imageParser = new DeloTemplateParser(image, targetPath,
								app.getResources(), iPosition, iCount);
							imageParser.setImagesPathPrefix(IMAGES_PATH_PREFIX);
							imageParser.setTemplatesDir(templatesDir);
							html = imageParser.parse(o);
							Misc.writeStringBuilderToFile(html, new File(targetPath + File.separator +
								DeloContentParser.getFileName(DeloContentParser.CONTENT_TYPE_GALLERY, image.getId(), o)));
						}
						iPosition++;
					}
				}
			}

			// Built from the same database lists used for rendering, so articles keep the order of
			// getLastRssArticles and each article's images follow it.
			ContentNavigationData data = new ContentNavigationData();
			data.articles = new ArrayList<>();
			data.images = new ArrayList<>();

			for (DArticle article : articles)
			{
				data.articles.add(new ArticleInfo(article, DArticleCategory.RSS_CATEGORY_ID));
				List<DArticleImage> images = articlesImages.get(article.getId(), null);
				if (images != null && !images.isEmpty())
					for (DArticleImage image : images)
						data.images.add(new ImageInfo(image));
			}

			return data;
		}
		catch (Exception e)
		{
			Log.e(TAG, "parseRssArticles (" + issueId + ") exception", e);
		}

		return null;
	}
}
