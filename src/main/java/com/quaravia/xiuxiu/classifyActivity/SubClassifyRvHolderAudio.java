package com.quaravia.xiuxiu.classifyActivity;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

/**
 * Holder for one audio list item. Only id, image path, title, author id, status, content, publish
 * date and commentFlag are kept from the constructor arguments.
 */
class SubClassifyRvHolderAudio{
    private int id;
    private String itemImagePath;
    private String itemTitle;
    private int itemAuthorID;
    private int status;
    private String content;
    private String publishDate;
    private int commentFlag;

    /**
     * Leaves strings null and ints 0. Title, image path, author id and commentFlag have no setters, so
     * they can only come from the full constructor.
     */
    public SubClassifyRvHolderAudio(){}

    public SubClassifyRvHolderAudio(int id, Drawable backColor, String itemImagePath, String itemTitle, String itemHotNum,
                                    int itemClassifyId, String itemSubClassify, int itemAuthorID, String itemAuthor,
                                    String authorPic, String itemDianZanNum, String videoUrl, String itemPublisher,
                                    String itemPulicationDate, int status, String content, String publishDate,
                                    String itemArticleStr, String webPage, int commentFlag) {
        this.id = id;
        this.itemImagePath = itemImagePath;
        this.itemTitle = itemTitle;
        this.itemAuthorID = itemAuthorID;
        this.status = status;
        this.content = content;
        this.publishDate = publishDate;
        this.commentFlag = commentFlag;
    }

    public String getContent() {
        return content;
    }

    public int getCommentFlag() {
        return commentFlag;
    }

    public int getId() {
        return id;
    }

    public int getItemAuthorID() {
        return itemAuthorID;
    }

    public String getItemImagePath() {
        return itemImagePath;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public String getPublishDate() {
        return publishDate;
    }

    public int getStatus() {
        return status;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPublishDate(String publishDate) {
        this.publishDate = publishDate;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @NonNull
    @Override
    public String toString() {
        return this.itemTitle;
    }
}
