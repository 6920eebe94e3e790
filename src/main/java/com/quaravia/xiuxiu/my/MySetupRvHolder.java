/*
 * Holds one settings row: a fixed name, an optional picture, and a value that can be replaced
 * later, as happens after the cache is cleared.
 */
package com.quaravia.xiuxiu.my;

import android.graphics.drawable.Drawable;

class MySetupRvHolder {
  private final String itemName;
  /**
   * Not final because setItemValue replaces it; a null value shows as empty text.
   */
  private String itemValue;
  private final Drawable itemPic;

  /**
   * Rows are identified by their position in the list; value and pic may be null.
   */
  public MySetupRvHolder(int index, String name, String value, Drawable pic){
    itemName=name;
    itemValue=value;
    itemPic=pic;
  }

  String getItemName(){
    return itemName;
  }

  Drawable getItemPic(){
    return itemPic;
  }

  String getItemValue(){
    return itemValue;
  }

  public void setItemValue(String itemValue) {
    this.itemValue = itemValue;
  }
}
