/*
 * Maps one article row for ORMLite and builds articles from JSON. fromJsonArticle hands the scalar
 * fields to _fromJsonArticle. Only when that yields an article does it parse the "images" and
 * "paragraphs" arrays into a ParseJsonArticleResponse, skipping any element that fails or parses
 * to null. Those children are created with no owning article, and the category is not resolved:
 * only the JSON section id is kept, in tmpCategoryId. Most string setters turn null or the text
 * "null" (any case) into an empty string, and most string getters return an empty string for a
 * null field. The two comparators order by first-page or section position, falling back to
 * position.
 */
package com.zalnevia.database.entities;

import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalnevia.base.TDate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Table: article.
 * Represents a single article entity.
 */
@DatabaseTable (tableName = DArticle.TABLE_NAME)
public class DArticle implements Comparable<DArticle> {

    // Full class name, used as the log tag for the parse failures below.
    public static final String TAG = DArticle.class.getName();
    // Each COL_ constant is the columnName of the field annotated with it, so queries against this
    // table can reuse the same names.
    public static final String TABLE_NAME = "article";
    public static final String COL_ID = "id";
    public static final String COL_EXTERNAL_ID = "external_id";
    public static final String COL_ISSUE = "issue_id";
    public static final String COL_TITLE = "title";
    public static final String COL_SUBTITLE = "subtitle";
    public static final String COL_SUPERTITLE = "supertitle";
    public static final String COL_EXCERPT = "excerpt";
    public static final String COL_CONTENT = "content";
    public static final String COL_DATE = "date";
    public static final String COL_AUTHOR = "author";
    public static final String COL_PAGE = "page";
    public static final String COL_CATEGORY = "category_id";
    public static final String COL_TEMPLATE = "template";
    public static final String COL_POSITION = "position";
    public static final String COL_CATEGORY_POSITION = "category_position";
    public static final String COL_FIRST_PAGE_TITLE = "first_page_title";
    public static final String COL_FIRST_PAGE_POSITION = "first_page_position";
    public static final String COL_FIRST_PAGE_IMAGE = "first_page_image";
    public static final String COL_URL = "url";

    // Local primary key assigned by the database on insert; it is separate from externalId, which
    // holds the JSON "id".
    @DatabaseField (columnName = COL_ID, generatedId = true)
    private int id;

    @DatabaseField (columnName = COL_EXTERNAL_ID)
    private int externalId;

    // The column is declared not null, so an article needs its issue set before it is stored; the
    // JSON parsing here never sets it.
    @DatabaseField (columnName = COL_ISSUE, foreign = true, canBeNull = false)
    private DIssue issue;

    // One article has only one category
    @DatabaseField (columnName = COL_CATEGORY, foreign = true, canBeNull = true)
    private DArticleCategory category;

    @DatabaseField (columnName = COL_TITLE)
    private String title;

    @DatabaseField (columnName = COL_SUBTITLE)
    private String subtitle;

    @DatabaseField (columnName = COL_SUPERTITLE)
    private String supertitle;

    @DatabaseField (columnName = COL_EXCERPT)
    private String excerpt;

    @DatabaseField (columnName = COL_CONTENT)
    private String content;

    @DatabaseField (columnName = COL_DATE)
    private String date;

    @DatabaseField (columnName = COL_AUTHOR)
    private String author;

    @DatabaseField (columnName = COL_PAGE)
    private int page;

    @DatabaseField (columnName = COL_POSITION, defaultValue = "0")
    private int position;

    @DatabaseField (columnName = COL_CATEGORY_POSITION, defaultValue = "0")
    private int categoryPosition;

    @DatabaseField (columnName = COL_FIRST_PAGE_TITLE)
    private String firstPageTitle;

    @DatabaseField (columnName = COL_FIRST_PAGE_POSITION, defaultValue = "0")
    private int firstPagePosition;

    // foreignAutoRefresh loads the whole image together with the article, while the other foreign
    // fields here hold only their id until refreshed.
    @DatabaseField (columnName = COL_FIRST_PAGE_IMAGE, foreign = true, canBeNull = true, foreignAutoRefresh = true)
    private DArticleImage firstPageImage;

    @DatabaseField (columnName = COL_TEMPLATE)
    private String template;

    @DatabaseField (columnName = COL_URL)
    private String url;

    // Temp variables, not included in database
    private int tmpCategoryId;


    // No-argument constructor that ORMLite uses to create objects for rows; every field starts at
    // its Java default.
    public DArticle() {

    }


    // Assigns fields directly instead of through the setters, so null or "null" strings are kept
    // as given; id stays 0 until the database assigns one.
    public DArticle( DIssue mIssue, int mExternalId, String mTitle, String mSubtitle, String mSupertitle, String mExcerpt,
                     String mContent, String mDate, String mAuthor, int mPage, DArticleCategory mCategory, int mPosition, int mCategoryPosition, String mTemplate, String mFirstPageTitle, int mFirstPagePosition, DArticleImage mFirstPageImage, String mUrl ) {
        this.externalId = mExternalId;
        this.issue = mIssue;
        this.title = mTitle;
        this.subtitle = mSubtitle;
        this.supertitle = mSupertitle;
        this.excerpt = mExcerpt;
        this.content = mContent;
        this.date = mDate;
        this.author = mAuthor;
        this.page = mPage;
        this.category = mCategory;
        this.position = mPosition;
        this.categoryPosition = mCategoryPosition;
        this.template = mTemplate;
        this.firstPageTitle = mFirstPageTitle;
        this.firstPagePosition = mFirstPagePosition;
        this.firstPageImage = mFirstPageImage;
        this.url = mUrl;
    }


    /**
     * Parses data from JSON object
     *
     * @param json Object to parse
     * @return Parsed data or null in case parse operation failed
     */
    public static ParseJsonArticleResponse fromJsonArticle( JSONObject json ) {
        // A null input gives null rather than an empty response.
        if ( json == null ) return null;

        ParseJsonArticleResponse response = null;
        // Children are parsed only when the article itself parses, so an entry without a usable
        // title is dropped whole and the method returns null.
        DArticle article = _fromJsonArticle( json );

        if ( article != null ) {
            response = new ParseJsonArticleResponse( article );

            JSONArray imageArray;
            // isNull is true both for an absent key and for JSON null, and either skips the loop.
            // A value that is not an array makes getJSONArray throw, which the outer catch
            // absorbs, leaving images empty.
            if ( !json.isNull( "images" ) ) {
                try {
                    imageArray = json.getJSONArray( "images" );

                    for ( int i = 0; i < imageArray.length(); i++ ) {
                        // The per-element catch skips a non-object entry without losing the rest;
                        // for example [ {file:a}, 5, {file:b} ] keeps two images.
                        try {
                            DArticleImage image = DArticleImage.fromJsonArticleImage( imageArray.getJSONObject( i ) );
                            if ( image != null ) {
                                response.images.add( image );
                            }
                        } catch ( JSONException e1 ) {
                        }
                    }
                } catch ( Exception e2 ) {
                }
            }

            JSONArray paragraphArray;
            // Same pattern as the images: an absent, null or non-array value leaves the list
            // empty, and the paragraph parser drops entries whose content is empty.
            if ( !json.isNull( "paragraphs" ) ) {
                try {
                    paragraphArray = json.getJSONArray( "paragraphs" );

                    for ( int i = 0; i < paragraphArray.length(); i++ ) {
                        try {
                            DArticleParagraph paragraph = DArticleParagraph.fromJsonArticleParagraph( paragraphArray.getJSONObject( i ) );
                            if ( paragraph != null ) {
                                response.paragraphs.add( paragraph );
                            }
                        } catch ( JSONException e3 ) {
                        }
                    }
                } catch ( Exception e4 ) {
                }
            }
        }

        // Null when the input was null or had no usable title; otherwise a response whose lists
        // may be empty.
        return response;
    }


    /**
     * Parses data from JSON object
     *
     * @param json Object to parse
     * @return Parsed data or null in case parse operation failed
     */
    protected static DArticle _fromJsonArticle( JSONObject json ) {
        if ( json == null ) return null;

        DArticle article;

        // Any exception while filling fields is logged and turns the result into null, so an
        // exception never yields a half-filled article.
        try {
            article = new DArticle();
            String value,
                   date;

            // The "" default makes an absent key empty, and trimming makes an all-space title
            // count as empty too.
            value = json.optString( "title", "" ).trim();

            // A title of 'null' counts as missing
            if ( TextUtils.isEmpty( value ) || "null".equalsIgnoreCase( value ) ) return null;
            article.setTitle( value );

            // These setters also map the text "null" to an empty string.
            article.setSubtitle( json.optString( "subtitle", "" ) );
            article.setSupertitle( json.optString( "supertitle", "" ) );
            article.setExcerpt( json.optString( "excerpt", "" ) );
            // The date is set only when the key has a non-empty value; otherwise the field stays
            // null, and getDate returns it that way.
            value = json.optString( "date", "" );

            if ( !TextUtils.isEmpty( value ) ) {
                // parseDateToString is tried first. parseDeloTime is used only when that result is
                // empty, and if both fail the stored value is whatever the first call returned.
                date = TDate.parseDateToString( value );

                if ( TextUtils.isEmpty( date ) ) {
                    TDate deloDate = TDate.parseDeloTime( value );

                    if ( deloDate != null ) {
                        date = deloDate.toString();
                    }
                }

                article.setDate( date );
            }

            JSONArray authorArray;
            // "authors" may be an array or a plain value. getJSONArray throws for a non-array, and
            // the catch then stores optString's text, so "Ann" stays "Ann" while ["Ann","Bo"]
            // becomes "Ann, Bo".
            if ( !json.isNull( "authors" ) ) {
                try {
                    authorArray = json.getJSONArray( "authors" );

                    article.setAuthor( parseAuthors( authorArray ) );
                } catch ( JSONException e1 ) {
                    try {
                        article.setAuthor( json.optString( "authors", "" ) );
                    } catch ( Exception e2 ) {
                    }
                }
            }

            // Absent numeric keys become 0, matching the column defaults; the JSON "section" keys
            // fill the category fields.
            article.setExternalId( json.optInt( "id", 0 ) );
            article.setPosition( json.optInt( "position", 0 ) );
            article.setCategoryPosition( json.optInt( "sectionPosition", 0 ) );
            article.setTmpCategoryId( json.optInt( "sectionId", 0 ) );
            article.setTemplate( json.optString( "template", "" ) );
            article.setFirstPageTitle( json.optString( "firstPageTitle", "" ) );
            // Defaults to Integer.MAX_VALUE rather than 0, so under FirstPageComparator an article
            // without this key sorts after any article with a non-negative first-page position.
            article.setFirstPagePosition( json.optInt( "firstPagePosition", Integer.MAX_VALUE ) );
            article.setUrl( json.optString( "shareurl", "" ) );

            // firstPageImage
            if ( !json.isNull( "firstPageImage" ) ) {
                try {
                    // Sometimes it is bare string with filename, sometimes it is a dict with whole DArticleImage info
                    String imageText = json.getString( "firstPageImage" );

                    // getString gives a dict's JSON text instead of failing, so a dict is read here.
                    JSONObject dict = json.optJSONObject( "firstPageImage" );
                    // A dict goes through the full image parser, which returns null when it has
                    // neither file nor name. A plain string becomes an image holding only that
                    // file name, with id and position 0.
                    if ( dict != null ) {
                        article.setFirstPageImage( DArticleImage.fromJsonArticleImage( dict ) );
                    } else if ( !TextUtils.isEmpty( imageText ) ) {
                        article.setFirstPageImage( new DArticleImage( null, 0, imageText, null, null, null, null, 0 ) );
                    }
                } catch ( Exception e3 ) {
                    // The fallback retries the key as an object and runs only if the first attempt
                    // threw; if it fails too, firstPageImage stays unset.
                    Log.e( TAG, "set first page image exception 1", e3 );

                    // Try to parse dict
                    try {
                        article.setFirstPageImage( DArticleImage.fromJsonArticleImage( json.getJSONObject( "firstPageImage" ) ) );
                    } catch ( Exception e4 ) {
                        Log.e( TAG, "set first page image exception 2", e4 );
                    }
                }
            }
        } catch ( Exception e ) {
            Log.e( TAG, "_fromJsonArticle exception", e );
            article = null;
        }

        return article;
    }


    // Joins entries with ", ", so ["A","B","C"] gives "A, B, C", and a single entry is returned as
    // its own string. A null or empty list gives "", and so does any entry that fails to read. The
    // StringBuilder argument only sets its starting capacity.
    protected static String parseAuthors( JSONArray list ) {
        String result = "";

        if ( list != null && list.length() != 0 ) {
            int count = list.length();

            try {
                if ( count != 1 ) {
                    StringBuilder authors = new StringBuilder( count );
                    authors.append( list.getString( 0 ) );

                    for ( int i = 1; i < count; i++ ) {
                        authors.append( ", " + list.getString( i ) );
                    }

                    result = authors.toString();
                } else {
                    result = list.getString( 0 );
                }
            } catch ( Exception e ) {
                Log.e( TAG, "parseAuthors", e );
                result = "";
            }
        }

        return result;
    }


    public int getId() {
        return id;
    }


    public void setId( int id ) {
        this.id = id;
    }


    public DIssue getIssue() {
        return issue;
    }


    public void setIssue( DIssue issue ) {
        this.issue = issue;
    }


    public String getTitle() {
        return title == null ? "" : title;
    }


    public void setTitle( String title ) {
        // String 'null' is stored as empty
        this.title = title == null || "null".equalsIgnoreCase( title ) ? "" : title;
    }


    public String getSubtitle() {
        return subtitle == null ? "" : subtitle;
    }


    public void setSubtitle( String subtitle ) {
        this.subtitle = subtitle == null || "null".equalsIgnoreCase( subtitle ) ? "" : subtitle;
    }


    public String getSupertitle() {
        return supertitle == null ? "" : supertitle;
    }


    public void setSupertitle( String supertitle ) {
        this.supertitle = supertitle == null || "null".equalsIgnoreCase( supertitle ) ? "" : supertitle;
    }


    public String getExcerpt() {
        return excerpt == null ? "" : excerpt;
    }


    public void setExcerpt( String excerpt ) {
        this.excerpt = excerpt == null || "null".equalsIgnoreCase( excerpt ) ? "" : excerpt;
    }


    public String getContent() {
        return content == null ? "" : content;
    }


    public void setContent( String content ) {
        this.content = content == null || "null".equalsIgnoreCase( content ) ? "" : content;
    }


    // Unlike the text getters, this returns null when no date was parsed.
    public String getDate() {
        return date;
    }


    public void setDate( String date ) {
        this.date = date;
    }


    public String getAuthor() {
        return author == null ? "" : author;
    }


    public void setAuthor( String author ) {
        this.author = author == null || "null".equalsIgnoreCase( author ) ? "" : author;
    }


    public int getPage() {
        return page;
    }


    public void setPage( int page ) {
        this.page = page;
    }


    public DArticleCategory getCategory() {
        return category;
    }


    // Empty when there is no category; otherwise the category's name, which can itself be null.
    public String getCategoryText() {
        return category == null ? "" : category.getCategory();
    }


    public void setCategory( DArticleCategory category ) {
        this.category = category;
    }


    // Falls back to a fixed template file name when none is stored, so callers always receive a
    // non-empty name.
    public String getTemplate() {
        return TextUtils.isEmpty( template ) ? "file_article1.html" : template;
    }


    public void setTemplate( String template ) {
        this.template = template;
    }


    public int getFirstPagePosition() {
        return firstPagePosition;
    }


    public void setFirstPagePosition( int firstPagePosition ) {
        this.firstPagePosition = firstPagePosition;
    }


    public DArticleImage getFirstPageImage() {
        return firstPageImage;
    }


    public void setFirstPageImage( DArticleImage firstPageImage ) {
        this.firstPageImage = firstPageImage;
    }


    public String getFirstPageTitle() {
        return firstPageTitle == null ? "" : firstPageTitle;
    }


    public void setFirstPageTitle( String firstPageTitle ) {
        this.firstPageTitle = firstPageTitle == null || "null".equalsIgnoreCase( firstPageTitle ) ? "" : firstPageTitle;
    }


    public int getExternalId() {
        return externalId;
    }


    public void setExternalId( int externalId ) {
        this.externalId = externalId;
    }


    public int getPosition() {
        return position;
    }


    public void setPosition( int position ) {
        this.position = position;
    }


    // Ascending by position: positions 2 and 5 give -3, so the first sorts earlier, and equal
    // positions compare as 0.
    @Override
    public int compareTo( DArticle another ) {
        return this.position - another.position;
    }


    public int getCategoryPosition() {
        return categoryPosition;
    }


    public void setCategoryPosition( int categoryPosition ) {
        this.categoryPosition = categoryPosition;
    }


    public int getTmpCategoryId() {
        return tmpCategoryId;
    }


    public void setTmpCategoryId( int tmpCategoryId ) {
        this.tmpCategoryId = tmpCategoryId;
    }


    public String getUrl() {
        return url == null ? "" : url;
    }


    // Only null is mapped to empty here; the text "null" is kept as given.
    public void setUrl( String url ) {
        this.url = url == null ? "" : url;
    }


    //////////////////////////////////////////////////////////////////////////
    public static class ParseJsonArticleResponse {

        /**
         * article stays null only after the no-argument constructor. Both lists start empty and
         * fill in JSON array order.
         */
        public DArticle               article;
        public List<DArticleParagraph> paragraphs;
        public List<DArticleImage>    images;


        public ParseJsonArticleResponse() {
            this.paragraphs = new ArrayList<>();
            this.images = new ArrayList<>();
        }


        public ParseJsonArticleResponse( DArticle article ) {
            this();

            this.article = article;
        }

    }


    //////////////////////////////////////////////////////////////////////////
    public static class FirstPageComparator implements Comparator<DArticle> {

        /**
         * Orders by first-page position, then by position on ties: (fp 1, pos 9) precedes (fp 2,
         * pos 0), and (fp 1, pos 3) precedes (fp 1, pos 4).
         */
        @Override
        public int compare( DArticle a1, DArticle a2 ) {
            return a1.firstPagePosition == a2.firstPagePosition ? a1.compareTo( a2 ) : a1.firstPagePosition - a2.firstPagePosition;
        }

    }


    //////////////////////////////////////////////////////////////////////////
    public static class CategoryComparator implements Comparator<DArticle> {

        /**
         * Same scheme with section position as the primary key and position breaking ties, e.g.
         * (section 0, pos 7) precedes (section 1, pos 1).
         */
        @Override
        public int compare( DArticle a1, DArticle a2 ) {
            return a1.categoryPosition == a2.categoryPosition ? a1.compareTo( a2 ) : a1.categoryPosition - a2.categoryPosition;
        }

    }

}
