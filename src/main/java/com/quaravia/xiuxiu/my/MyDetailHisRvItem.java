/*
 * Holds one reading-history entry for the history adapter, which reads its id, image path, title,
 * category id, category name and read date.
 */
package com.quaravia.xiuxiu.my;

import android.support.annotation.NonNull;

class MyDetailHisRvItem {
    private final String itemImagePath;
    private final String itemTitle;
    private final String classify;
    /**
     * Not final, so setClassifyid and setId can replace the category id and id after construction;
     * the adapter adds one to the category id when binding.
     */
    private int classifyId;

    private final String readDate;
    private int id;

    public MyDetailHisRvItem(int id, String itemImagePath, String itemTitle, int newItemNum, String date, String writerName, int itemSizeW, int itemSizeH, int classifyId, String classify, String readDate) {
        this.id = id;
        this.itemImagePath = itemImagePath;
        this.itemTitle = itemTitle;
        this.classifyId = classifyId;
        this.classify = classify;
        this.readDate = readDate;
    }

    public String getClassify() {
        return classify;
    }

    public int getClassifyId() {
        return classifyId;
    }

    public int getId() {
        return id;
    }

    public String getItemImagePath() {
        return itemImagePath;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public String getReadDate() {
        return readDate;
    }

    public void setClassifyid(int classifyId) {
        this.classifyId = classifyId;
    }

    public void setId(int id) {
        this.id = id;
    }

    @NonNull
    @Override
    public String toString() {
        // Lets the item print as its title.
        return itemTitle;
    }
}
