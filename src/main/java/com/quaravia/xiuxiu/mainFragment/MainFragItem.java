/*
 * Holds one main-page list entry: ids for the entry, its publisher and its category, plus title,
 * content, picture, publisher name and head picture strings. The constructor fills every field.
 * The picture, publisher name and head picture strings are final and can only be read. The ids,
 * title and content each have a setter.
 */
package com.quaravia.xiuxiu.mainFragment;

public class MainFragItem {
    private final String picStr;
    private final String publisherName;
    private final String headPicStr;
    private int dataId;
    private int publisherId;
    private int classifyId;
    private String title;
    private String content;

    public MainFragItem(int dataId, String title, String content, String picStr, int publisherId, String publisherName, String headPicStr, int htmlNameCode, int ending, int classifyId) {
        this.dataId = dataId;
        this.title = title;
        this.content = content;
        this.picStr = picStr;
        this.publisherId = publisherId;
        this.publisherName = publisherName;
        this.headPicStr = headPicStr;
        this.classifyId = classifyId;
    }

    public int getClassifyId() {
        return classifyId;
    }

    public String getContent() {
        return content;
    }

    public int getDataId() {
        return dataId;
    }

    public String getHeadPicStr() {
        return headPicStr;
    }

    public String getPicStr() {
        return picStr;
    }

    public int getPublisherId() {
        return publisherId;
    }

    public String getPublisherName() {
        return publisherName;
    }

    public String getTitle() {
        return title;
    }

    public void setClassifyId(int classifyId) {
        this.classifyId = classifyId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDataId(int dataId) {
        this.dataId = dataId;
    }

    public void setPublisherId(int publisherId) {
        this.publisherId = publisherId;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
