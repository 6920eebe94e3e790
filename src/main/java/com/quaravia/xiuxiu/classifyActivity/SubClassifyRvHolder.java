/*
 * Plain data holder for one sub-category list item. It is filled either by the long constructor or
 * by the empty constructor plus setters, and read through getters. The full constructor accepts
 * backColor, itemTag, itemSummary and itemExtra but stores none of them. toString returns
 * itemTitle, which stays null on an empty-built holder until setItemTitle is called.
 */
package com.quaravia.xiuxiu.classifyActivity;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

public class SubClassifyRvHolder {
    /**
     * Public, yet also exposed through getId and setId; both paths touch the same value.
     */
    public int id;
    private String itemImagePath;
    private String itemTitle;
    /**
     * Hot and like counts are stored as strings exactly as passed, not parsed.
     */
    private String itemHotNum;
    private int itemClassifyId;     //主分类编号。
    private String itemSubClassify;    //每个大分类下具体分类编号。
    private int itemAuthorID;
    private String itemAuthor;
    private String authorPic;
    private String itemDianZanNum;

    /**
     * Stored and returned as given; this class gives it no meaning.
     */
    private int status;
    private String content;
    private String publishDate;
    private String videoUrlStr;
    private int commentFlag;

    /**
     * Leaves every string null and every int 0 until setters are called.
     */
    public SubClassifyRvHolder(){}

    /**
     * Arguments are matched by position, so callers must keep this exact order; the four unused
     * arguments still have to be supplied.
     */
    public SubClassifyRvHolder(int id, Drawable backColor, String itemImagePath, String itemTitle, String itemHotNum,
                               int itemClassifyId, String itemSubClassify, int itemAuthorID, String itemAuthor,
                               String authorPic, String itemTag, String itemSummary, String itemDianZanNum, String itemExtra,
                               int status, String content, String publishDate, String videoUrlStr, int commentFlag) {
        this.id = id;
        this.itemImagePath = itemImagePath;
        this.itemTitle = itemTitle;
        this.itemHotNum = itemHotNum;
        this.itemClassifyId = itemClassifyId;
        this.itemSubClassify = itemSubClassify;
        this.itemAuthorID = itemAuthorID;
        this.itemAuthor = itemAuthor;
        this.authorPic = authorPic;
        this.itemDianZanNum = itemDianZanNum;
        this.status = status;
        this.content = content;
        this.publishDate = publishDate;
        this.videoUrlStr = videoUrlStr;
        this.commentFlag = commentFlag;
    }

    /**
     * Package-private, so only classes in this package can change the image path or title.
     */
    void setItemImagePath(String itemImagePath) {
        this.itemImagePath = itemImagePath;
    }

    void setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
    }

    /**
     * authorPic, itemAuthor and itemClassifyId have no setters, so only the full constructor can
     * set them.
     */
    public String getAuthorPic() {
        return authorPic;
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

    public String getItemAuthor() {
        return itemAuthor;
    }

    public int getItemAuthorID() {
        return itemAuthorID;
    }

    public int getItemClassifyId() {
        return itemClassifyId;
    }

    public String getItemDianZanNum() {
        return itemDianZanNum;
    }

    public String getItemHotNum() {
        return itemHotNum;
    }

    public String getItemImagePath() {
        return itemImagePath;
    }

    /**
     * Returns itemSubClassify, set either by the full constructor or by setItemSubClassify.
     */
    public String getItemSubCalssify() {
        return itemSubClassify;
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

    public String getVideoUrlStr() {
        return videoUrlStr;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCommentFlag(int commentFlag) {
        this.commentFlag = commentFlag;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setItemAuthorID(int itemAuthorID) {
        this.itemAuthorID = itemAuthorID;
    }

    public void setItemDianZanNum(String itemDianZanNum) {
        this.itemDianZanNum = itemDianZanNum;
    }

    public void setItemHotNum(String itemHotNum) {
        this.itemHotNum = itemHotNum;
    }

    public void setItemSubClassify(String itemSubClassify) {
        this.itemSubClassify = itemSubClassify;
    }

    public void setPublishDate(String publishDate) {
        this.publishDate = publishDate;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setVideoUrlStr(String videoUrlStr) {
        this.videoUrlStr = videoUrlStr;
    }

    @NonNull
    @Override
    public String toString() {
        // Whatever title is present, possibly null, is what list adapters or logs display.
        return this.itemTitle;
    }

}
