/*
 * Builds an HTML page for a web view from a template file by splicing data into
 * `<!--ZALNEVIA:...-->` comment tags. Each constructor picks one content kind: a cover or section
 * page listing articles and sections, a single article with its images, paragraphs and sibling
 * links, or one gallery image. parse(orientation) then reads the template, writes head additions
 * and hands the rest to the matching _parse method. Those methods share a read cursor mIdx and the
 * output builder mContentSB, copying template text up to each tag and then appending its
 * replacement. setTemplatesDir and setImagesPathPrefix only take effect when called after
 * construction, because init resets both.
 */
package com.zalnevia.helpers;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.zalnevia.R;
import com.zalnevia.base.SiblingArticleInfo;
import com.zalnevia.database.entities.DArticle;
import com.zalnevia.database.entities.DArticleCategory;
import com.zalnevia.database.entities.DArticleImage;
import com.zalnevia.database.entities.DArticleParagraph;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeloTemplateParser {

	private final String TAG = DeloTemplateParser.class.getName();

	public static final int CONTENT_TYPE_COVER = 0;
	public static final int CONTENT_TYPE_SECTION = 1;
	public static final int CONTENT_TYPE_ARTICLE = 2;
	public static final int CONTENT_TYPE_GALLERY = 3;
	/**
	 * Fixed by the constructor: sectionId 0 gives COVER and any other section id gives SECTION. It
	 * selects the _parse method and, in insertArticle, whether first-page title and image are
	 * used.
	 */
	private final int mContentType;

	/**
	 * Defaults to <path>/templates via init; mTemplate names a file inside it, and it also becomes
	 * the page's base href.
	 */
	protected File mTemplatesDir = null;
	/**
	 * Whole template text read by parse; every _parse method indexes into it with mIdx.
	 */
	private String mTemplateHtml;

    /**
     * Keyed by section id; read both for the section being rendered and for the sections filled by
     * insertSection.
     */
    protected SparseArray<List<DArticle>> mSectionArticles = null;
    /**
     * Keyed by article id; an absent key or empty list means the article has no images.
     */
    protected SparseArray<List<DArticleImage>> mArticleImages = null;
    protected List<DArticleParagraph> mParagraphs = null;
    
	protected Resources mResources = null;
	/**
	 * Used only by the gallery constructor and written as plain integers into the position and
	 * count tags.
	 */
	protected int mImagePosition = 0;
	protected int mImageCount = 0;
	
	private final String CSS_PORTRAIT = "<link rel=\"stylesheet\" type=\"text/css\" href=\"css/style-portrait.css\" />\n";
	private final String CSS_LANDSCAPE = "<link rel=\"stylesheet\" type=\"text/css\" href=\"css/style-landscape.css\" />\n";
	/**
	 * With the base href at <path>/templates/, this relative path resolves to
	 * <path>/content/htmlviewer.js, and the CSS paths resolve to <path>/templates/css/.
	 */
	private final String JS = "<script type=\"text/javascript\" src=\"../content/htmlviewer.js\"></script>\n";
	private final String META_VIEWPORT = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=0.1, maximum-scale=0.1\" />\n";

	/**
	 * Tag names may contain only lowercase letters, colon, underscore and the digit 1. So image:1
	 * is a tag, but image:2 and the uppercase END markers never match and pass through as text.
	 */
	protected final Pattern ZALNEVIA_TAG_PATTERN = Pattern.compile("<!--ZALNEVIA:([a-z:_1]+)-->");
	protected final Pattern HTML_HEAD_PATTERN = Pattern.compile("<head.*>",Pattern.CASE_INSENSITIVE);

	/*
	 * parser data
	 */
	private int mIdx = 0;
	private StringBuilder mContentSB;
    private String mTemplate = null;
    /**
     * A copy of the section's article list, so removing articles while rendering leaves the
     * caller's list untouched.
     */
    private ArrayList<DArticle> mArticleQueue = null;
    
    /**
     * Class implements comparator for DArticle used by Collections.sort()
     * 
     */
    public class CustomDArticleComparator implements Comparator<DArticle>
    {
		@Override
		public int compare(DArticle o1, DArticle o2) {
			// Orders by first page position ascending; an exception from a getter yields 0, and
			// Collections.sort is stable, so such pairs keep their list order.
			int res = 0;
			try {
				if (o1.getFirstPagePosition() > o2.getFirstPagePosition()) {
					res = 1;
				} else if (o1.getFirstPagePosition() < o2.getFirstPagePosition()) {
					res = -1;
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
			return res;
		}
    }
    
    /**
     * Sections still to be used by section blocks, popped from the front.
     */
    private ArrayDeque<DArticleCategory> mSectionQueue = null;
    private DArticle mArticle;
    private SiblingArticleInfo mPrevArticle;
	private SiblingArticleInfo mNextArticle;
    private DArticleImage mImage;

	/**
	 * With a non-null sections list the template comes from the section whose id equals sectionId,
	 * and a RuntimeException is thrown if none matches. With null sections mTemplate stays null,
	 * so setTemplate must be called before parse.
	 */
	public DeloTemplateParser(int sectionId, List<DArticleCategory> sections, SparseArray<List<DArticle>> sectionArticles, SparseArray<List<DArticleImage>> articleImages, String path) {
		mTemplate = null;
        if (sections != null) {
    		for(DArticleCategory section: sections) {
    			if (section.getId() == sectionId) {
    				mTemplate = section.getTemplate();
    				break;
    			}
    		}
            if (mTemplate == null) {
            	throw new RuntimeException("Template not set");
            }
        }
        
		init(path);
		// sectionArticles is dereferenced here, so it must not be null; a missing entry gives an
		// empty queue.
		List<DArticle> articles = sectionArticles.get(sectionId, null);
		mArticleQueue = articles == null ? new ArrayList<DArticle>() : new ArrayList<DArticle>(articles);
		// The first entry of sections is left out, so section blocks are filled from the second
		// entry onward, in list order.
		mSectionQueue = sections == null ? new ArrayDeque<DArticleCategory>() : new ArrayDeque<DArticleCategory>(sections.subList(1, sections.size()));
		mContentType = sectionId == 0 ? CONTENT_TYPE_COVER : CONTENT_TYPE_SECTION;
        mSectionArticles = sectionArticles;
        mArticleImages = articleImages;     
	}

	/**
	 * prevArticle and nextArticle may be null; the matching sibling block then renders as nothing.
	 */
	public DeloTemplateParser(DArticle article, List<DArticleParagraph> paragraphs, SparseArray<List<DArticleImage>> articleImages, SiblingArticleInfo prevArticle, SiblingArticleInfo nextArticle, String path) {
		if(article == null) {
			throw new NullPointerException();
		}
        init(path);
        mTemplate = article.getTemplate();
        mArticle = article;
        mPrevArticle = prevArticle;
        mNextArticle = nextArticle;
		mContentType = CONTENT_TYPE_ARTICLE;
        mArticleImages = articleImages;
        mParagraphs = paragraphs;
	}
	
	/**
	 * The template name is fixed to gallery.html, and resources let parse recreate that file from
	 * a raw resource when it is missing.
	 */
	public DeloTemplateParser(DArticleImage image, String path, Resources resources, int imagePosition, int imageCount) {
		if(image == null) {
			throw new NullPointerException();
		}
        init(path);
        mImage = image;
        mTemplate = "gallery.html";
		mContentType = CONTENT_TYPE_GALLERY;
		mResources = resources;
		mImagePosition = imagePosition;
		mImageCount = imageCount;
	}
	
	/**
	 * The name is resolved inside mTemplatesDir at parse time; null or empty is rejected.
	 */
	public void setTemplate(String template) {
		if(TextUtils.isEmpty(template)) {
			throw new RuntimeException("Empty template");
		}
		mTemplate = template;
	}

	/**
	 * Only an existing directory is accepted; it replaces the default set by init.
	 */
	public void setTemplatesDir(File workingDir) {
		if(workingDir == null || !workingDir.exists() || !workingDir.isDirectory()) {
			throw new RuntimeException("Invalid templates dir parameter");
		}
		mTemplatesDir = workingDir;
	}
  
	private String mImagesPathPrefix;
	
	/**
	 * Prepended to every image file and thumbnail path written into the page; init resets it to
	 * "".
	 */
	public void setImagesPathPrefix(String prefix) {
		mImagesPathPrefix = prefix;
	}
	
	/*
	 * constructor helper
	 */
	protected void init(String path) {
		mImagesPathPrefix = "";
        mTemplatesDir = new File(path + File.separator + "templates");
        mIdx = 0;
        mContentSB = new StringBuilder(); 
	}
	
    /**
     * Walks every tag in the template, copying the text between tags and writing the image file
     * (with prefix), title, position, count or author in place of a matching tag. Any other tag
     * name is dropped, because mIdx still moves past it.
     */
    private void _parseGalleryImage() {
        Matcher m = ZALNEVIA_TAG_PATTERN.matcher(mTemplateHtml);
        while (m.find()) {
            if (m.start() > mIdx) {
                mContentSB.append(mTemplateHtml.substring(mIdx, m.start()));
            }
            
            String tag = m.group(1);
			if("image".equals(tag)) {
	            mContentSB.append(mImagesPathPrefix + mImage.getFile());
			} else if("image_description".equals(tag)) {
	            mContentSB.append(mImage.getTitle());
			} else if("position".equals(tag)) {
				mContentSB.append(Integer.toString(mImagePosition));
			} else if("count".equals(tag)) {
				mContentSB.append(Integer.toString(mImageCount));
			} else if("author".equals(tag)) {
				mContentSB.append(mImage.getAuthor());
			}
            mIdx = m.end();
        }
    }

    /**
     * Only the first article block is expanded, with mArticle. The lazy group stops at the first
     * END:article, so blocks cannot nest, and text after the block is left for parse to append.
     */
    private void _parseArticle() {
        String ARTICLE_BEGIN = "<!--ZALNEVIA:article-->";
        String ARTICLE_END = "<!--END:article-->";
        
        Pattern p = Pattern.compile(ARTICLE_BEGIN + "([\\s\\S]*?)" + ARTICLE_END);
         
        Matcher m = p.matcher(mTemplateHtml);
        if (m.find()) {
            if (m.start() > mIdx) {
                mContentSB.append(mTemplateHtml.substring(mIdx, m.start()));
            }
            mIdx = m.end();
            mContentSB.append(insertArticle(m.group(1), mArticle));
        }      
    }
    
    private void _parseSection() {
        // Group 1 is the block kind, group 2 a number or loop, group 3 the body. The end marker
        // need not match the start's kind or number.
        String blockTag = "(article|section):(\\d+|loop)";
        String blockEnd = "<!--END:(?:article|section):\\w+-->";
        Pattern p = Pattern.compile("<!--ZALNEVIA:" + blockTag + "-->([\\s\\S]*?)" + blockEnd);
        Matcher m = p.matcher(mTemplateHtml);
        while (m.find()) {
            // Only text in front of a block gets the rss_timestamp substitution; text after the
            // last block is appended by parse unchanged.
            if (m.start() != mIdx) { 
            	// update RSS timestamp 
            	String beginign = mTemplateHtml.substring(mIdx, m.start());
            	try {
                	// kk is the hour in the range 1 to 24, and the month name follows the device's
                	// default locale.
                	SimpleDateFormat dfo = new SimpleDateFormat("dd. MMMM yyyy kk:mm", Locale.getDefault());
                	String timeStamp = dfo.format(new Date());
					beginign = beginign.replace("<!--ZALNEVIA:rss_timestamp-->", timeStamp);            				
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            	mContentSB.append(beginign);
            }        
            
            mIdx = m.end();

            // Sorting again for each block keeps the shrinking queue in first-page order; removal
            // always takes index 0, the lowest position.
            if ("article".equals(m.group(1))) {
                // sort articles by first page position
                Collections.sort(mArticleQueue, new CustomDArticleComparator());
            	
                // A loop drains the queue, so any later article block finds it empty.
                if ("loop".equals(m.group(2))) {
                    while (!mArticleQueue.isEmpty()) {
                        mContentSB.append(insertArticle(m.group(3), mArticleQueue.remove(0)));
                    }
                } else {
                    // The block's number is not read: each numbered block takes the next article.
                    // With none left, the body is emitted as written, tags included.
                    mContentSB.append(mArticleQueue.isEmpty() ? m.group(3) : insertArticle(m.group(3), mArticleQueue.remove(0)));
                }
            } else if ("section".equals(m.group(1))) {
            	// A section block takes one section whether it is numbered or loop; with none
            	// left, the raw body is emitted.
            	mContentSB.append(mSectionQueue.isEmpty() ? m.group(3) : insertSection(m.group(3), mSectionQueue.pop()));
            }
        }
    }
    
	/**
	 * 
	 * @param orientation
	 *            screen orientation
	 */
	public StringBuilder parse(int orientation) {
        // Returns mContentSB itself. If the template is missing, cannot be copied or cannot be
        // read, it logs and returns the builder as it stands, which is empty on a fresh parser.
        if (mTemplate == null) {
            throw new RuntimeException("Template not set");
        }
        File template = new File(mTemplatesDir.getAbsolutePath() + File.separator + mTemplate);

		if (!template.exists()) {
			// The gallery template is written from the raw resource to the expected path, so later
			// parses find it on disk.
			if("gallery.html".equals(mTemplate) && mResources != null) {
				try {
					Misc.copyResourceToFile(mResources, R.raw.gallery, template);
				} catch (IOException e) {
					Log.e(TAG, "parse - copy resource file exception", e);
					return mContentSB;
				}
			} else {
	            Log.e(TAG, "parse - template file does not exist: " + template.getAbsolutePath());
	            return mContentSB;				
			}
        }
        
        try {
        	mTemplateHtml = Misc.readFileToString(template, Misc.UTF8_CHARSET);
        } catch (Exception e) {
            Log.e(TAG, "parse exception", e);
            return mContentSB;
        }
                
        // After the opening head tag, the output gets a viewport meta, the base href,
        // META_VIEWPORT, the stylesheet for the orientation and the script. Without a match mIdx
        // stays 0 and nothing is injected.
        Matcher m = HTML_HEAD_PATTERN.matcher(mTemplateHtml);
        if (m.find()){
            mIdx = m.end();
            mContentSB.append(mTemplateHtml.substring(0, mIdx));
            mContentSB.append("<meta name=\"viewport\" content=\"width=device-width, user-scalable=no\" />");
            
            // base href so that relative paths resolve against the templates dir
            mContentSB.append("\n<base href=\"file://" + mTemplatesDir.getAbsolutePath() + File.separator + "\" />\n");
            mContentSB.append(META_VIEWPORT
                    + (orientation == Configuration.ORIENTATION_PORTRAIT ? CSS_PORTRAIT : CSS_LANDSCAPE)
                    + JS);
        }

        // The first stylesheet link in the template is cut out: text up to it is copied, and mIdx
        // skips the tag itself, so the orientation CSS added above takes its place.
        Pattern p = Pattern.compile("<link\\s+rel=\"stylesheet\".+?>", Pattern.CASE_INSENSITIVE);
        m = p.matcher(mTemplateHtml);
        if (m.find()) {
            mContentSB.append(mTemplateHtml.substring(mIdx, m.start()));
            mIdx = m.end();
        }
        
        switch (mContentType) {
		case CONTENT_TYPE_COVER:
		case CONTENT_TYPE_SECTION:
			_parseSection();
			break;
		case CONTENT_TYPE_ARTICLE:
			_parseArticle();
			break;
		case CONTENT_TYPE_GALLERY:
			_parseGalleryImage();
			break;
		default:
			break;
		}
 
        // Whatever the content pass left after mIdx is copied unchanged.
        if (mIdx < mTemplateHtml.length()) {
            mContentSB.append(mTemplateHtml.substring(mIdx));
        }

      return mContentSB;
	}
	
	protected CharSequence TAG_ZALNEVIA_ID = "<!--ZALNEVIA:id-->";
    protected CharSequence TAG_ZALNEVIA_TITLE = "<!--ZALNEVIA:title-->";
    protected CharSequence TAG_ZALNEVIA_IMAGE = "<!--ZALNEVIA:image-->";
    protected CharSequence TAG_ZALNEVIA_THUMBNAIL = "<!--ZALNEVIA:thumbnail-->";
    protected CharSequence TAG_ZALNEVIA_IMAGE_ID = "<!--ZALNEVIA:image_id-->";
    protected CharSequence TAG_ZALNEVIA_POSITION = "<!--ZALNEVIA:position-->";
    protected CharSequence TAG_ZALNEVIA_COUNT = "<!--ZALNEVIA:count-->";
    protected CharSequence TAG_ZALNEVIA_TAG = "<!--ZALNEVIA:tag-->";
    protected CharSequence TAG_ZALNEVIA_AUTHOR = "<!--ZALNEVIA:author-->";
    
    protected CharSequence TAG_ZALNEVIA_SUBTITLE = "<!--ZALNEVIA:subtitle-->";
    /**
     * The lengths of these start markers are used in insertArticle to skip past a start tag to its
     * block body.
     */
    protected String TAG_IMAGES_LOOP_START = "<!--ZALNEVIA:image:loop-->";
    protected String TAG_IMAGES_LOOP_END = "<!--END:image:loop-->";
    protected String TAG_PREV_ARTICLE_LOOP = "<!--ZALNEVIA:previous_article-->";
    protected String TAG_NEXT_ARTICLE_LOOP = "<!--ZALNEVIA:next_article-->";
    protected String TAG_PREV_ARTICLE_LOOP_END = "<!--END:previous_article-->";
    protected String TAG_NEXT_ARTICLE_LOOP_END = "<!--END:next_article-->";
    protected String TAG_SHARE = "<!--ZALNEVIA:share-->";
    protected String TAG_SHARE_END = "<!--END:share-->";
  	protected String TAG_IMAGE_1_START = "<!--ZALNEVIA:image:1-->";
	protected String TAG_IMAGE_1_END = "<!--END:image:1-->";
    
    /**
     * Uses the first image of the first article, in sectionArticles order, that has any images,
     * then fills id, title, thumbnail, image and image_id. Without such an image the three image
     * tags become empty strings.
     */
    protected String insertSection(String html, DArticleCategory section) {
        // first image found among the section's articles
        DArticleImage sectionImage = null;

        List<DArticle> articles = mSectionArticles.get(section.getId(), null);
        if(articles != null) {
        	for (DArticle article : articles) {
        		int articleId = article.getId(); 
        		List<DArticleImage> articleImages = mArticleImages.get(articleId, null);
        		if(articleImages != null && !articleImages.isEmpty()) {
        			sectionImage = articleImages.get(0);
        			break;
        		}
        	}
        }
        String res = html.replace(TAG_ZALNEVIA_ID, Integer.toString(section.getId()));
        res = res.replace(TAG_ZALNEVIA_TITLE, section.getCategory());


        res = res.replace(TAG_ZALNEVIA_THUMBNAIL, sectionImage == null ? "" : mImagesPathPrefix + sectionImage.getThumbnail());
        res = res.replace(TAG_ZALNEVIA_IMAGE, sectionImage == null ? "" : mImagesPathPrefix + sectionImage.getFile());
        res = res.replace(TAG_ZALNEVIA_IMAGE_ID, sectionImage == null ? "" : Integer.toString(sectionImage.getId()));
        return res;
    }
     
    /**
     * Builds one queue of images that every image tag pops from: on the cover the first-page image
     * comes first, then the article's own images. For example, with images A and B, a thumbnail
     * tag followed by an image tag writes A's thumbnail and B's file, and a later image:loop finds
     * nothing left.
     */
    protected StringBuilder insertArticle(String html, DArticle article) {
        int articleId = article.getId();
        Deque<DArticleImage> images = new ArrayDeque<DArticleImage>();
        
        String strTitle = null;
        if (mContentType == CONTENT_TYPE_COVER) {
        	strTitle = article.getFirstPageTitle();
        	DArticleImage img = article.getFirstPageImage();
        	if(img != null) {
        		images.add(img);
        	}
        } else {
        	strTitle = article.getTitle();
        }
        
        List<DArticleImage> articleImages = mArticleImages.get(articleId, null);
        if(articleImages != null && !articleImages.isEmpty()) {
        	images.addAll(articleImages);
        }
        
        int idx = 0;
        StringBuilder ret = new StringBuilder();
        
        Matcher m = ZALNEVIA_TAG_PATTERN.matcher(html);
        while (m.find()) {
            // Matches inside a block that was already consumed lie before idx, which has moved
            // past the block's END marker, so they are ignored.
            if (m.start() < idx) {
            	continue;
            }
            if (m.start() > idx) {
            	ret.append(html.substring(idx, m.start())); // insert html
            	idx = m.start();
            }
            String tag = m.group(1);
                     
            if("title".equals(tag)) {
            	// On the cover an empty first-page title falls back to the article title.
            	ret.append(TextUtils.isEmpty(strTitle) ? article.getTitle() : strTitle);
            } else if ("image:1".equals(tag)) { 
				int end = html.indexOf(TAG_IMAGE_1_END, idx);
				if (end == -1) {
					Log.e(TAG, "insertArticle template error, missing `" + TAG_IMAGE_1_END + "` tag at position "
							+ idx);
					idx = m.end(); // skip tag
					continue;
				}
				try {
					// pop on an empty queue throws; the exception is caught, the block emits
					// nothing, and it is still skipped below.
					DArticleImage image = images.pop();
					// idx equals m.start() here, so skipping TAG_IMAGE_1_START.length() (23
					// characters) leaves only the block body. The same holds for the other block
					// tags below.
					String replaced = html.substring(idx + TAG_IMAGE_1_START.length(), end) // only <!--ZALNEVIA:**-->
							// tags inside ARTICLE IMAGE 1
							.replace("<!--ZALNEVIA:thumbnail-->", mImagesPathPrefix + image.getThumbnail())
							.replace("<!--ZALNEVIA:image-->", mImagesPathPrefix + image.getFile())
							.replace("<!--ZALNEVIA:image_description-->", image.getDescription())
							.replace("<!--ZALNEVIA:image_id-->", Integer.toString(image.getId()));
					ret.append(replaced);
				} catch (Exception e) { // NoSuchElementException or NullPointerException
					e.printStackTrace();
				}
				idx = end + TAG_IMAGE_1_END.length();
				continue;
            } else if ("subtitle".equals(tag)) {
            	ret.append(article.getSubtitle());
            } else if ("tag".equals(tag)) {
            	ret.append(article.getSupertitle());
            } else if ("author".equals(tag)) {
            	ret.append(article.getAuthor());
            } else if ("id".equals(tag)) {
            	ret.append(Integer.toString(article.getId()));
            } else if ("publish_date".equals(tag)) {
            	ret.append(Misc.formatDeloHtmlPublishedDate(article.getDate()));
            } else if ("paragraphs".equals(tag)) {
				// Paragraphs are set only by the article constructor, so in section and cover
				// pages this tag becomes empty.
				if(mParagraphs != null) {
					for (DArticleParagraph paragraph : mParagraphs) {
						ret.append(paragraph.getContent());
					}
				}
			} else if ("previous_article".equals(tag)) {
				int end = html.indexOf(TAG_PREV_ARTICLE_LOOP_END, idx);
				if (end == -1) {
					Log.e(TAG, "insertArticle template error, missing `" + TAG_PREV_ARTICLE_LOOP_END
							+ "` tag at position " + idx);
					idx = m.end(); // skip tag
					continue;
				}
				String replaced = html.substring(idx + TAG_PREV_ARTICLE_LOOP.length(), end);
				// The block body is handed over without its markers; a null mPrevArticle makes the
				// whole block vanish.
				insertPrevNextArticle(replaced, ret, mPrevArticle);
				idx = end + TAG_PREV_ARTICLE_LOOP_END.length();
				continue;
            } else if ("next_article".equals(tag)) {
				int end = html.indexOf(TAG_NEXT_ARTICLE_LOOP_END, idx);
				if (end == -1) {
					Log.e(TAG, "insertArticle template error, missing `" + TAG_NEXT_ARTICLE_LOOP_END
							+ "` tag at position " + idx);
					idx = m.end(); // skip tag
					continue;
				}
				String replaced = html.substring(idx + TAG_NEXT_ARTICLE_LOOP.length(), end);
				insertPrevNextArticle(replaced, ret, mNextArticle);
            	idx = end + TAG_NEXT_ARTICLE_LOOP_END.length();
            	continue;
            } else if ("share".equals(tag)) {
            	int end = html.indexOf(TAG_SHARE_END,idx);
				if (end == -1) {
					Log.e(TAG, "insertArticle template error, missing `" + TAG_SHARE_END + "` tag at position "
							+ idx);
					idx = m.end(); // skip tag
					continue;
				}
				// The share block is copied verbatim only when the article has a non-empty URL;
				// tags inside it are not replaced.
				if (article.getUrl().length() > 0) {
					String replaced = html.substring(idx + TAG_SHARE.length(), end);
					ret.append(replaced);
				}
				idx = end + TAG_SHARE_END.length();
				continue;
            } else if ("image:loop".equals(tag)) {
            	int end = html.indexOf(TAG_IMAGES_LOOP_END,idx);
				if (end == -1) {
					Log.e(TAG, "insertArticle template error, missing `" + TAG_IMAGES_LOOP_END + "` tag at position "
							+ idx);
					idx = m.end(); // skip tag
					continue;
				}
				// The loop drains the queue, so single image or thumbnail tags after it write
				// nothing.
				insertImages(html.substring(idx + TAG_IMAGES_LOOP_START.length(), end), ret, images);
				idx = end + TAG_IMAGES_LOOP_END.length();
				continue;
            } else if ("thumbnail".equals(tag)) {
                // Each of these single tags consumes one image; with the queue empty the tag
                // becomes nothing.
                if (!images.isEmpty())
                	ret.append(mImagesPathPrefix + images.pop().getThumbnail());
            } else if ("image".equals(tag)) {
                if (!images.isEmpty())
                	ret.append(mImagesPathPrefix + images.pop().getFile());
            }
            // Any tag not handled above is dropped, since idx moves past it without output.
            idx = m.end();
        }
        
        if (idx < html.length()) {
        	ret.append(html.substring(idx));
        }

        return ret;
    }
    
    // appends the template part filled with the sibling article's data to ret
	private void insertPrevNextArticle(String html, StringBuilder ret, SiblingArticleInfo article) {
		// Known tags are filled from the sibling's fields, and any other tag is dropped; nothing
		// at all is written for a null sibling.
		if (article != null) {
			int idx = 0;
			Matcher m = ZALNEVIA_TAG_PATTERN.matcher(html);
			while (m.find()) {
				if (m.start() > idx) {
					ret.append(html.substring(idx, m.start()));
				}
				String tag = m.group(1);

				if ("id".equals(tag)) {
					ret.append(article.id);
				} else if ("section_name".equals(tag)) {
					ret.append(article.section);
				} else if ("section_position".equals(tag)) {
					ret.append(article.sectionPosition);
				} else if ("section_count".equals(tag)) {
					ret.append(article.sectionCount);
				} else if ("title".equals(tag)) {
					ret.append(article.title);
				}
				idx = m.end();
			}
			if (idx < html.length()) {
				ret.append(html.substring(idx));
			}
		}
	}
	
    /**
     * Empties the deque, appending one copy of the body per image in queue order. Only thumbnail,
     * image and image_id are filled, so other tags such as image_description stay in the output as
     * written.
     */
    private void insertImages(String html, StringBuilder ret, Deque<DArticleImage> images) {
        while (!images.isEmpty()) {
        	DArticleImage imageInfo = images.pop();
        	String replaced = html // just <!--ZALNEVIA:**--> tags inside loop:image
    				.replace("<!--ZALNEVIA:thumbnail-->", mImagesPathPrefix + imageInfo.getThumbnail())
    				.replace("<!--ZALNEVIA:image-->", mImagesPathPrefix + imageInfo.getFile())
    				.replace("<!--ZALNEVIA:image_id-->", Integer.toString(imageInfo.getId()));
    		ret.append(replaced);
        }
    }
}
