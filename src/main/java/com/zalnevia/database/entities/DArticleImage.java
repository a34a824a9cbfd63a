/*
 * Maps one image of an article and builds it from JSON. fromJsonArticleImage takes the file name
 * from "file", or from "name" when "file" is absent or JSON null, and returns null when the result
 * is empty; "image_url" is optional. File names pass through parseAwaySpecialChars, and external
 * id and position are clamped to at least 0. Images are created without an article although the
 * article column is declared not null, so one must be attached before the row is stored. compareTo
 * orders images by position.
 */
package com.zalnevia.database.entities;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

/**
 * Table: article_image.
 * Represents a single article image entity.
 */
@DatabaseTable (tableName = DArticleImage.TABLE_NAME)
public class DArticleImage implements Comparable<DArticleImage> {

    public static final String TABLE_NAME = "article_image";
    public static final String COL_ID = "id";
    public static final String COL_ARTICLE = "article_id";
    public static final String COL_EXTERNAL_ID = "external_id";
    public static final String COL_FILE = "file";
    public static final String COL_URL = "url";
    public static final String COL_TITLE = "title";
    public static final String COL_DESCRIPTION = "description";
    public static final String COL_AUTHOR = "author";
    public static final String COL_POSITION = "position";

    @DatabaseField (columnName = COL_ID, generatedId = true)
    private int mId;

    @DatabaseField (columnName = COL_EXTERNAL_ID)
    private int mExternalId;

    @DatabaseField (columnName = COL_ARTICLE, foreign = true, canBeNull = false)
    private DArticle mArticle;

    @DatabaseField (columnName = COL_FILE)
    private String mFile;

    @DatabaseField (columnName = COL_URL)
    private String mUrl;

    @DatabaseField (columnName = COL_TITLE)
    private String mTitle;

    @DatabaseField (columnName = COL_DESCRIPTION)
    private String mDescription;

    @DatabaseField (columnName = COL_AUTHOR)
    private String mAuthor;

    @DatabaseField (columnName = COL_POSITION)
    private int mPosition;


    public DArticleImage() {

    }


    // External id, file and position go through their setters, so they are clamped or cleaned;
    // url, title, description and author are stored unchanged.
    public DArticleImage( DArticle mArticle, int mExternalId, String mFile, String mUrl, String mTitle, String mDescription, String mAuthor, int mPosition ) {
        this.mArticle = mArticle;
        this.setExternalId( mExternalId );
        this.setFile( parseAwaySpecialChars( mFile ) );
        this.mUrl = mUrl;
        this.mTitle = mTitle;
        this.mDescription = mDescription;
        this.mAuthor = mAuthor;
        this.setPosition( mPosition );
    }


    public static DArticleImage fromJsonArticleImage( JSONObject json ) {
        if ( json == null ) return null;

        DArticleImage image = null;
        String url = "";
        if ( !json.isNull( "image_url" ) ) {
            // A URL given as the text "null" (any case) is treated as missing.
            url = json.optString( "image_url", "" ).trim();
            if ( "null".equalsIgnoreCase( url ) ) url = "";
        }

        String file = null;
        // isNull covers both a missing key and JSON null, so "name" is used only in those cases; a
        // present but blank "file" is not replaced by "name".
        if ( !json.isNull( "file" ) ) {
            file = parseAwaySpecialChars( json.optString( "file", "" ).trim() );
        } else if ( !json.isNull( "name" ) ) {
            file = parseAwaySpecialChars( json.optString( "name", "" ).trim() );
        }

        // {"file":"a%b.jpg"} gives file "a_b.jpg", while {"file":"  "} trims to empty and yields
        // null.
        if ( !TextUtils.isEmpty( file ) ) {
            image = new DArticleImage( null,
                                   json.optInt( "id", 0 ),
                                   file,
                                   url,
                                   json.optString( "title", "" ),
                                   json.optString( "description", "" ),
                                   json.optString( "author", "" ),
                                   json.optInt( "position", 0 ) );
        }

        return image;
    }


    public int getId() {
        return mId;
    }


    public void setId( int mId ) {
        this.mId = mId;
    }


    public int getExternalId() {
        return mExternalId;
    }


    public void setExternalId( int externalId ) {
        // Negative ids are stored as 0, so -5 becomes 0.
        this.mExternalId = Math.max( 0, externalId );
    }


    public DArticle getArticle() {
        return mArticle;
    }


    public void setArticle( DArticle mArticle ) {
        this.mArticle = mArticle;
    }


    public String getFile() {
        return mFile;
    }


    // Adds the "thumb_" prefix to the file name, so "a_b.jpg" gives "thumb_a_b.jpg".
    public String getThumbnail() {
        return "thumb_" + mFile;
    }


    // Null becomes ""; any other value is trimmed and then cleaned, so " x#1.png " becomes
    // "x_1.png".
    public void setFile( String file ) {
        mFile = file == null ? "" : parseAwaySpecialChars( file.trim() );
    }


    public String getTitle() {
        return mTitle;
    }


    public void setTitle( String mTitle ) {
        this.mTitle = mTitle;
    }


    // The getter, not the setter, maps null and "null" to "", so the stored value stays as it was
    // set; getAuthor does the same.
    public String getDescription() {
        return mDescription == null || "null".equalsIgnoreCase( mDescription ) ? "" : mDescription;
    }


    public void setDescription( String description ) {
        this.mDescription = description;
    }


    public String getAuthor() {
        return mAuthor == null || "null".equalsIgnoreCase( mAuthor ) ? "" : mAuthor;
    }


    public void setAuthor( String author ) {
        this.mAuthor = author;
    }


    public int getPosition() {
        return mPosition;
    }


    public void setPosition( int position ) {
        this.mPosition = Math.max( 0, position );
    }


    public String getUrl() {
        return mUrl;
    }


    public void setUrl( String url ) {
        this.mUrl = url;
    }


    @Override
    public int compareTo( DArticleImage another ) {
        // Ascending by position, and a null argument sorts this image after it; setPosition keeps
        // positions at 0 or more.
        return another == null ? 1 : this.mPosition - another.mPosition;
    }


    private static String parseAwaySpecialChars( String s ) {
        // '%' and '#' in image names are replaced with '_'
        return s.replace( "%", "_" ).replace( "#", "_" );
    }

}
