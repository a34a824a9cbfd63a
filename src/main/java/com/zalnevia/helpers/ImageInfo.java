/*
 * Holds a flat, serializable copy of one article image's fields so it can be stored or passed on
 * without the database entity; every field is final and set once in a constructor.
 */
package com.zalnevia.helpers;

import com.zalnevia.database.entities.DArticleImage;

import java.io.Serializable;

public class ImageInfo implements Serializable {
    private static final long serialVersionUID = 400001L;

    public final int id;

    public final int articleId;

    public final String file;

    public final String thumbnail;

    public final int position;

    public final String author;

    public final String description;

    private ImageInfo() {
        id = 0;
        articleId = 0;
        file = null;
        thumbnail = null;
        position = 0;
        author = null;
        description = null;
    }

    public ImageInfo(DArticleImage image) {
        id = image.getId();
        // The image must have an article, and only that article's id is kept.
        articleId = image.getArticle().getId();
        file = image.getFile();
        thumbnail = image.getThumbnail();
        position = image.getPosition();
        author = image.getAuthor();
        description = image.getDescription();
    }
}
