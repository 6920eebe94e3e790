/*
 * One row of the info list: a fixed id, name and drawable, plus a value that setItemValue may
 * replace. MyInfoRvAdapter shows the name and value and sets the drawable's bounds before drawing
 * it.
 */
package com.quaravia.xiuxiu.my;

import android.graphics.drawable.Drawable;

class MyInfoFrgHolder {

    private final int itemId;
    private final String itemName;
    private String itemValue;
    private final Drawable itemPic;

    public MyInfoFrgHolder(int itemId, String itemName, String itemValue, Drawable itemPic) {
        this.itemId = itemId;
        this.itemName = itemName;
        this.itemValue = itemValue;
        this.itemPic = itemPic;
    }

    String getItemName() {
        return itemName;
    }

    Drawable getItemPic() {
        return itemPic;
    }

    String getItemValue() {
        return itemValue;
    }

    public void setItemValue(String itemValue) {
        this.itemValue = itemValue;
    }
}
