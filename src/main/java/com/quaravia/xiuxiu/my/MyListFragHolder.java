/*
 * Holds one entry for a list: an id, a picture given as an int, a name and the myItemMsgNum
 * string, all fixed at construction. There is no getter for the id.
 */
package com.quaravia.xiuxiu.my;

//加入到 RecycleView list 调用的holder
class MyListFragHolder {
    private final int myItemId;// id
    private final int myItemPic;
    private final String myItemName;
    private final String myItemMsgNum;

    public MyListFragHolder(int myItemId, int myItemPic, String myItemName, String myItemMsgNum) {
        this.myItemId = myItemId;
        this.myItemPic = myItemPic;
        this.myItemName = myItemName;
        this.myItemMsgNum = myItemMsgNum;
    }

    String getMyItemMsgNum() {
        return myItemMsgNum;
    }

    String getMyItemName() {
        return myItemName;
    }

    int getMyItemPic() {
        return myItemPic;
    }
}
