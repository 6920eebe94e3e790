/*
 * Immutable record of one message entry: an account id and name, a head picture string, the opr
 * string, a data item's id, title and category id, a publisher id, a date and a new flag. Every
 * field is final and set once by the constructor, and each has a getter.
 */
package com.quaravia.xiuxiu.my;

class MyDetailMessFragItem {

    private final int accountId;
    private final String accountName;
    private final int dataId;
    private final String dataTitle;
    private final String opr;
    private final String headPicStr;
    private final String messageDate;
    private final int newFlag;
    private final int publisherId;
    private final int classifyid;

    /**
     * Arguments are positional and many share a type (int or String), so a swapped order still
     * compiles; each one is copied into the field of the same name.
     */
    MyDetailMessFragItem(int id, int publisherId, String accountName, String headPicStr, String opr, String dataTitle, String messageDate, int newFlag, int accountId, int dataId, int classifyid) {
        this.publisherId = publisherId;
        this.accountName = accountName;
        this.headPicStr = headPicStr;
        this.opr = opr;
        this.dataTitle = dataTitle;
        this.messageDate = messageDate;
        this.newFlag = newFlag;
        this.accountId = accountId;
        this.dataId = dataId;
        this.classifyid = classifyid;
    }

    public int getAccountId() {
        return accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public int getClassifyid() {
        return classifyid;
    }

    public int getDataId() {
        return dataId;
    }

    public String getDataTitle() {
        return dataTitle;
    }

    public String getHeadPicStr() {
        return headPicStr;
    }

    public String getMessageDate() {
        return messageDate;
    }

    public int getNewFlag() {
        return newFlag;
    }

    public String getOpr() {
        return opr;
    }

    public int getPublisherId() {
        return publisherId;
    }
}
