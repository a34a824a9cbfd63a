/*
 * Builds the HTML page for one article or for a list of articles by reading a template file from
 * the templates directory and filling in its ZALNEVIA comment markers. parse is the entry point:
 * it resets the output buffer and the shared index cursor, copies the template through the head
 * tag, injects a base href, viewport meta, orientation CSS and script, and drops the template's
 * first stylesheet link. It then hands off to parseSection or parseArticle by content type, and
 * finally copies the template tail. Both of those methods advance index past every block they
 * consume, and both expand article blocks through insertArticle.
 */
package com.zalnevia.download.slovenskenovice;

import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;

import com.zalnevia.helpers.Misc;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SloNoviceTemplateParser {

    private final String TAG = SloNoviceTemplateParser.class.getName();

    /**
     * Greedy, so the match runs to the last > on the line that holds the head tag.
     */
    protected final Pattern HTML_HEAD_PATTERN = Pattern.compile("<head.*>", Pattern.CASE_INSENSITIVE);

    public static final int CONTENT_TYPE_COVER = 0;
    public static final int CONTENT_TYPE_SECTION = 1;
    public static final int CONTENT_TYPE_ARTICLE = 2;
    public static final int CONTENT_TYPE_GALLERY = 3;
    /**
     * Only SECTION and ARTICLE get block processing; other types just get the head injection and
     * the template copied around it.
     */
    private final int contentType;

    private final String template;
    private final File templatesDir;


    /**
     * Prepended unencoded to the HTML-encoded image or thumbnail file name.
     */
    private final String imagesPathPrefix;


    final private String CSS_PORTRAIT = "<link rel=\"stylesheet\" type=\"text/css\" href=\"css/style-portrait.css\" />\n";
    final private String CSS_LANDSCAPE = "<link rel=\"stylesheet\" type=\"text/css\" href=\"css/style-landscape.css\" />\n";
    final private String JS = "<script type=\"text/javascript\" src=\"../content/htmlviewer.js\"></script>\n";
    final private String META_VIEWPORT = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1\" />\n";

    /**
     * Keys may contain lowercase letters, colons and underscores, so image:loop is one key.
     */
    protected final Pattern ZALNEVIA_TAG_PATTERN = Pattern.compile("<!--ZALNEVIA:([a-z:_]+)-->");

    protected String TAG_IMAGES_LOOP_START = "<!--ZALNEVIA:image:loop-->";
    protected String TAG_IMAGES_LOOP_END = "<!--END:image:loop-->";

    /**
     * Their lengths are used to slice out the text between the share markers.
     */
    protected String TAG_SHARE = "<!--ZALNEVIA:share-->";
    protected String TAG_SHARE_END = "<!--END:share-->";


    private StringBuilder contentSB;
    private SloNoviceArticle article;
    private List<SloNoviceArticle> articlesList;
    private String templateHtml;
    /**
     * Cursor into templateHtml: everything before it has already been copied to contentSB or
     * deliberately skipped.
     */
    int index;

    /**
     * Single-article form, used by parseArticle; articlesList stays null.
     */
    public SloNoviceTemplateParser(SloNoviceArticle article, String template, File templatesDir, int contentType, String imagesPathPrefix) {
        this.article = article;
        this.template = template;
        this.templatesDir = templatesDir;
        contentSB = new StringBuilder();
        this.contentType = contentType;
        this.index = 0;
        this.imagesPathPrefix = imagesPathPrefix;
    }

    /**
     * List form, used by the article loop in parseSection; article stays null.
     */
    public SloNoviceTemplateParser(List<SloNoviceArticle> articlesList, String template, File templatesDir, int contentType, String imagesPathPrefix) {
        this.articlesList = articlesList;
        this.template = template;
        this.templatesDir = templatesDir;
        this.contentType = contentType;
        contentSB = new StringBuilder();
        this.index = 0;
        this.imagesPathPrefix = imagesPathPrefix;
    }

    /**
     * Can be called repeatedly; each call rereads the template and rebuilds the output from
     * scratch. Throws RuntimeException if no template is set or the file can't be read.
     */
    public StringBuilder parse(int orientation) {

        contentSB = new StringBuilder();
        index = 0;

        if (template == null)
            throw new RuntimeException("Template not set");

        final File tf = new File(templatesDir.getAbsolutePath() + File.separator + template);

        try {
            templateHtml = Misc.readFileToString(tf, Misc.UTF8_CHARSET);

        } catch (Exception e) {
            // The cause is not kept, so every read failure surfaces with the same message.
            throw new RuntimeException("parse exception");
        }

        Matcher matcher;

        // all contentTypes have to define HTML header and CSS
        matcher = HTML_HEAD_PATTERN.matcher(templateHtml);
        if (matcher.find()) {
            // add html header
            index = matcher.end();
            // If no head tag is found, nothing is injected and index stays 0.
            contentSB.append(templateHtml.substring(0, index));
            // set working dir (important for loading CSS and JS)
            contentSB.append("\n<base href=\"file://" + templatesDir.getAbsolutePath() + File.separator + "\" />\n");
            // set css based on orientation
            contentSB.append(META_VIEWPORT
                    + (orientation == Configuration.ORIENTATION_PORTRAIT ? CSS_PORTRAIT : CSS_LANDSCAPE)
                    + JS);
        }

        // add rest of tempate html, until we arrive at sections content
        Pattern linkPattern = Pattern.compile("<link\\s+rel=\"stylesheet\".+?>", Pattern.CASE_INSENSITIVE);
        // Copies from the cursor up to the first stylesheet link and moves the cursor past it, so
        // that link never reaches the output.
        matcher = linkPattern.matcher(templateHtml);
        if (matcher.find()) {
            contentSB.append(templateHtml.substring(index, matcher.start()));
            index = matcher.end();
        }

        // Each branch leaves index at the end of the last block it consumed, so the tail copy
        // below does not duplicate content.
        switch (contentType) {
            case CONTENT_TYPE_SECTION:
                parseSection();
                break;

            case CONTENT_TYPE_ARTICLE:
                parseArticle();
                break;
        }

        // add end of html tempalte
        if (index < templateHtml.length()) {
            contentSB.append(templateHtml.substring(index));
        }

        return contentSB;
    }


    /**
     * Only article:loop blocks produce output, one copy of the block body per article in
     * articlesList. Numbered article blocks and all section blocks are consumed and dropped.
     */
    private void parseSection() {

        Pattern sectionPattern = Pattern.compile("<!--ZALNEVIA:(article|section):(\\d+|loop)-->([\\s\\S]*?)<!--END:(article|section):\\w+-->");

        Matcher matcher = sectionPattern.matcher(templateHtml);
        while (matcher.find()) {
            // Template text between blocks is copied, with the rss_timestamp marker replaced by
            // the current time.
            if (matcher.start() != index) {

                String beginign = templateHtml.substring(index, matcher.start());
                try {
                    // kk is the 1-24 hour field, so half past midnight is printed as 24:30.
                    final SimpleDateFormat format = new SimpleDateFormat("dd. MMMM yyyy kk:mm", Locale.getDefault());
                    beginign = beginign.replace("<!--ZALNEVIA:rss_timestamp-->", format.format(new Date()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                contentSB.append(beginign);
            }
            // Moving the cursor past the block is what removes the block and its markers from the
            // output.
            index = matcher.end();
            if ("article".equals(matcher.group(1))) {
                if ("loop".equals(matcher.group(2))) {
                    for (SloNoviceArticle article : articlesList) {
                        contentSB.append(insertArticle(matcher.group(3), article));
                    }
                }

            } else if ("section".equals(matcher.group(1))) {
                // section blocks produce no output
            }

        } // while matcher.find


    }

    /**
     * i marks how much of the block body has been emitted. Text between markers is copied, and
     * each marker is replaced by the article value for its key. For example, body
     * A<!--ZALNEVIA:title-->B with title x&y gives Ax&amp;yB.
     */
    private Object insertArticle(String matcherGroup, SloNoviceArticle article) {

        int i = 0;
        int j = i;
        StringBuilder sb = new StringBuilder();

        Matcher m = ZALNEVIA_TAG_PATTERN.matcher(matcherGroup);
        while (m.find()) {
            final int start = m.start();
            // Markers inside a region already skipped by a share or image loop block are ignored.
            if (start < i) continue;
            if (start > i) {
                sb.append(matcherGroup.substring(i, start));
                i = start;
            }
            final int end = m.end();
            final String key = m.group(1);

            if ("title".equals(key)) {
                final String val = article.getTitle();
                sb.append(htmlText(val));
            } else if ("subtitle".equals(key)) {
                final String val = article.getSubtitle();
                sb.append(htmlText(val));
            } else if ("tag".equals(key)) {
                final String val = article.getSupertitle();
                // A supertitle equal to the literal text null is left out.
                if (!val.equals("null"))
                    sb.append(htmlText(val));
            } else if ("author".equals(key)) {
                final String val = article.getAuthor();
                sb.append(htmlText(val));
            } else if ("id".equals(key)) {
                sb.append(Integer.toString(article.getId()));
            } else if ("publish_date".equals(key)) {
                sb.append(Misc.formatDeloHtmlPublishedDate(article.getDate()));
            } else if ("paragraphs".equals(key)) {

                List<SloNoviceArticle.Paragraph> paragraphs = article.getParagraphs();
                for (SloNoviceArticle.Paragraph paragraph : paragraphs) {
                    String content = paragraph.getContent();
                    // Paragraph content is appended as raw HTML, without encoding.
                    sb.append(content);
                }

            } else if ("share".equals(key)) {
                j = i;

                // The search starts at the opening marker, so the first END:share after it closes
                // the block.
                final int endIndex = matcherGroup.indexOf(TAG_SHARE_END, j);

                if (endIndex == -1) {
                    Log.e(TAG, "insertArticle template error, missing `" + TAG_SHARE_END + "` tag at position " + j);
                    // On a missing end marker, only the opening marker is dropped and the rest of
                    // the body is processed normally.
                    i = m.end();
                    continue;
                }

                // The inner markup is kept only when the article has a share URL; otherwise the
                // whole block disappears.
                if (!TextUtils.isEmpty(article.getShareUrl())) {
                    sb.append(matcherGroup.substring(j + TAG_SHARE.length(), endIndex));
                }

                i = endIndex + TAG_SHARE_END.length();
                continue;
            } else if ("image:loop".equals(key)) {
                j = i;

                // The whole image loop block is skipped, including its contents and any markers
                // inside it.
                final int endIndex = matcherGroup.indexOf(TAG_IMAGES_LOOP_END, j);

                if (endIndex == -1) {
                    Log.e(TAG, "insertArticle template error, missing `" + TAG_IMAGES_LOOP_END + "` tag at position " + j);
                    i = m.end();
                    continue;
                }

                // the image loop block is skipped
                i = endIndex + TAG_IMAGES_LOOP_END.length();
                continue;

            } else if ("thumbnail".equals(key)) {
                List<SloNoviceArticle.Image> images = article.getImages();
                if (!images.isEmpty()) {
                    // Only the first image is used; when there are no images, nothing is emitted.
                    sb.append(imagesPathPrefix + htmlText(images.get(0).getThumbnail()));
                }
            } else if ("image".equals(key)) {
                List<SloNoviceArticle.Image> images = article.getImages();
                if (!images.isEmpty()) {
                    sb.append(imagesPathPrefix + htmlText(images.get(0).getFile()));
                }
            }

            // Unknown keys fall through to here, so their marker is simply dropped.
            i = end;
        }
        // append rest of matcherGroup
        if (i < matcherGroup.length())
            sb.append(matcherGroup.substring(i));
        return sb;
    }


    /**
     * HTML-encodes text values; a null input returns null rather than throwing.
     */
    private static String htmlText(String s) {
        return s == null ? null : TextUtils.htmlEncode(s);
    }

    private void parseArticle() {

        Pattern articlePattern = Pattern.compile("<!--ZALNEVIA:article-->([\\s\\S]*?)<!--END:article-->");

        Matcher matcher = articlePattern.matcher(templateHtml);
        // Only the first article block is expanded; anything after it, including further article
        // blocks, is copied by parse as ordinary tail text.
        if (matcher.find()) {
            if (matcher.start() > index) {
                contentSB.append(templateHtml.substring(index, matcher.start()));
            }

            index = matcher.end();
            contentSB.append(insertArticle(matcher.group(1), article));

        } else {
            Log.e("parseArticle", "parseArticle not found");
        }

    }

}
