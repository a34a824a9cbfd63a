/*
 * Maps one paragraph of an article and builds it from JSON. fromJsonArticleParagraph keeps a
 * paragraph only when its trimmed "content" is non-empty. It stores title, style and position as
 * given, with "" and 0 for absent keys. The paragraph is created with no article, yet the article
 * column is declared not null, so one has to be set before the row is stored. Unlike the article's
 * setters, these keep null and "null" text unchanged.
 */
package com.zalnevia.database.entities;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

/**
 * Table: article_paragraph.
 * Represents a single article paragraph entity.
 */
@DatabaseTable (tableName = DArticleParagraph.TABLE_NAME)
public class DArticleParagraph {

    public static final String TABLE_NAME = "article_paragraph";
    public static final String COL_ID = "id";
    public static final String COL_ARTICLE = "article_id";
    public static final String COL_TITLE = "title";
    public static final String COL_CONTENT = "content";
    public static final String COL_STYLE = "style";
    public static final String COL_POSITION = "position";

    @DatabaseField (columnName = COL_ID, generatedId = true)
    private int mId;

    @DatabaseField (columnName = COL_ARTICLE, foreign = true, canBeNull = false)
    private DArticle mArticle;

    @DatabaseField (columnName = COL_TITLE)
    private String mTitle;

    @DatabaseField (columnName = COL_CONTENT)
    private String mContent;

    @DatabaseField (columnName = COL_STYLE)
    private String mStyle;

    @DatabaseField (columnName = COL_POSITION)
    private int mPosition;


    public DArticleParagraph() {

    }


    // Stores every argument as is, including a null article.
    public DArticleParagraph( DArticle mArticle, String mTitle, String mContent, String mStyle, int mPosition ) {
        this.mArticle = mArticle;
        this.mTitle = mTitle;
        this.mContent = mContent;
        this.mStyle = mStyle;
        this.mPosition = mPosition;
    }


    public static DArticleParagraph fromJsonArticleParagraph( JSONObject json ) {
        if ( json == null ) return null;

        DArticleParagraph paragraph = null;
        String content;

        // A failure while reading content returns null, the same result as empty content.
        try {
            content = json.optString( "content", "" ).trim();
        } catch ( Exception e ) {
            return paragraph;
        }

        // {"content":"  "} trims to empty and yields null. {"content":" Hi ","position":2} gives
        // content "Hi" at position 2, with empty title and style.
        if ( !TextUtils.isEmpty( content ) ) {
            paragraph = new DArticleParagraph( null,
                                       json.optString( "title", "" ),
                                       content,
                                       json.optString( "style", "" ),
                                       json.optInt( "position", 0 ) );
        }

        return paragraph;
    }


    public int getId() {
        return mId;
    }


    public void setId( int mId ) {
        this.mId = mId;
    }


    public DArticle getArticle() {
        return mArticle;
    }


    public void setArticle( DArticle mArticle ) {
        this.mArticle = mArticle;
    }


    public String getTitle() {
        return mTitle;
    }


    public void setTitle( String mTitle ) {
        this.mTitle = mTitle;
    }


    public String getContent() {
        return mContent;
    }


    public void setContent( String mContent ) {
        this.mContent = mContent;
    }


    public String getStyle() {
        return mStyle;
    }


    public void setStyle( String mStyle ) {
        this.mStyle = mStyle;
    }


    // Taken from the JSON "position", 0 when absent; this class defines no ordering by it.
    public int getPosition() {
        return mPosition;
    }


    public void setPosition( int mPosition ) {
        this.mPosition = mPosition;
    }

}
