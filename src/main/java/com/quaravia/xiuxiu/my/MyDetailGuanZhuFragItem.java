/*
 * Holds one followed-publisher row that MyDetailGuanZhuFrag builds from a response: the record id,
 * publisher ID, head picture, display name, follow date string and newFlag. Every field is fixed
 * at construction except newFlag, which setNewFlag can change after the row is shown.
 */
package com.quaravia.xiuxiu.my;

class MyDetailGuanZhuFragItem {
    private final int myItemId;
    private final String myItemName;
    private final String myItemPic;
    private final int publisherId;
    private final String zhuZhuDate;
    private int newFlag;

    MyDetailGuanZhuFragItem(int myItemId, int publisherId, String myItemPic, String myItemName,
                            String zhuZhuDate, int newFlag) {
        this.myItemId = myItemId;
        this.myItemPic = myItemPic;
        this.myItemName = myItemName;
        this.publisherId = publisherId;
        this.zhuZhuDate = zhuZhuDate;
        this.newFlag = newFlag;
    }

    int getMyItemId() {
        return myItemId;
    }

    String getMyItemName() {
        return myItemName;
    }

    String getMyItemPic() {
        return myItemPic;
    }

    int getPublisherId() {
        return publisherId;
    }

    String getZhuZhuDate() {
        return zhuZhuDate;
    }

    public int getNewFlag() {
        return newFlag;
    }

    public void setNewFlag(int newFlag) {
        this.newFlag = newFlag;
    }
}
