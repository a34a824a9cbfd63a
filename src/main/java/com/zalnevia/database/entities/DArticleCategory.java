/*
 * Maps one article category row and builds it from JSON. An entry needs a non-empty trimmed name
 * and a non-zero id, or fromJsonArticleCategory returns null. The category is created without an
 * issue, which its nullable issue column allows. Identity is split: equals(Object) and hashCode
 * use the database id, while the overload taking a DArticleCategory compares externalId. A static
 * placeholder category with id -1 is built once when the class loads.
 */
package com.zalnevia.database.entities;

import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

/**
 * Table: article_category.
 * Represents a single article category entity.
 */
@DatabaseTable (tableName = DArticleCategory.TABLE_NAME)
public class DArticleCategory {

    private static final String TAG = DArticleCategory.class.getName();
    public static final String TABLE_NAME = "article_category";
    public static final String COL_ID = "id";
    public static final String COL_EXTERNAL_ID = "external_id";
    public static final String COL_ISSUE = "issue_id";
    public static final String COL_CATEGORY = "category";
    public static final String COL_TEMPLATE = "template";
    public static final String COL_POSITION = "position";

    // Id given to the shared placeholder returned by getRssCategory; its other fields stay at
    // their defaults, so its name is null.
    public static final int RSS_CATEGORY_ID = -1;
    public static final DArticleCategory RSS_CATEGORY;

    @DatabaseField (columnName = COL_ID, generatedId = true)
    private int id;

    // Indexed column holding the JSON "id".
    @DatabaseField (columnName = COL_EXTERNAL_ID, index = true)
    private int externalId;

    @DatabaseField (columnName = COL_ISSUE, foreign = true, canBeNull = true)
    private DIssue issue;

    @DatabaseField (columnName = COL_CATEGORY)
    private String category;

    @DatabaseField (columnName = COL_TEMPLATE)
    private String template;

    @DatabaseField (columnName = COL_POSITION)
    private int position;


    public static DArticleCategory fromJsonArticleCategory( JSONObject json ) {
        if ( json == null ) return null;

        DArticleCategory articleCategory;

        try {
            String category = json.optString( "name", "" ).trim();
            int id = json.optInt( "id", 0 );

            // {"name":" ","id":3} is rejected because the name trims to empty, and {"name":"News"}
            // is rejected because id defaults to 0.
            if ( TextUtils.isEmpty( category ) || id == 0 ) return null;

            articleCategory = new DArticleCategory( null,
                                      id,
                                      category,
                                      json.optString( "template", "" ),
                                      json.optInt( "position", 0 ) );
        } catch ( Exception e ) {
            Log.e( TAG, "fromJsonArticleCategory exception", e );
            articleCategory = null;
        }

        return articleCategory;
    }


    // This is an overload, not an override, so it is chosen only when the argument's static type
    // is DArticleCategory. Two rows with the same feed id but different database ids match here,
    // yet differ under equals(Object).
    public boolean equals( DArticleCategory o ) {
        return o != null && o.externalId == this.externalId;
    }


    public DArticleCategory() {

    }


    public DArticleCategory( DIssue mIssue, int mExternalId, String mCategory, String mTemplate, int mPosition ) {
        this.issue = mIssue;
        this.externalId = mExternalId;
        this.category = mCategory;
        this.template = mTemplate;
        this.position = mPosition;
    }


    @Override
    public boolean equals( Object o ) {
        // Uses the generated id, so all unsaved categories (id 0) are equal to one another and
        // share hash code 0.
        return o != null && o instanceof DArticleCategory && this.id == ((DArticleCategory)o).id;
    }


    @Override
    public int hashCode() {
        return id;
    }


    public int getId() {
        return id;
    }


    public void setId( int id ) {
        this.id = id;
    }


    public int getExternalId() {
        return externalId;
    }


    public void setExternalId( int externalId ) {
        this.externalId = externalId;
    }


    public DIssue getIssue() {
        return issue;
    }


    public void setIssue( DIssue issue ) {
        this.issue = issue;
    }


    public String getCategory() {
        return category;
    }


    public void setCategory( String category ) {
        this.category = category;
    }


    // Returns a fixed default file name when no template is stored.
    public String getTemplate() {
        return TextUtils.isEmpty( template ) ? "file_section1.html" : template;
    }


    public void setTemplate( String template ) {
        this.template = template;
    }


    public int getPosition() {
        return position;
    }


    public void setPosition( int position ) {
        this.position = position;
    }


    public static DArticleCategory getRssCategory() {
        return RSS_CATEGORY;
    }


    static {
        // Runs once at class load. RSS_CATEGORY is a single shared instance, so changes made
        // through it are seen by every caller of getRssCategory.
        RSS_CATEGORY = new DArticleCategory();
        RSS_CATEGORY.setId( RSS_CATEGORY_ID );
    }

}
