/*
 * Holds one comment's data, as given to the constructor, for the adapter to bind. Only the account
 * id can change afterwards, through setAccountId. The like and dislike counts are kept as strings,
 * in the form they are shown on the check boxes.
 */
package com.quaravia.xiuxiu.comment;

class CommentBsdFragRvItems {
    /**
     * 评论id
     */
    private final int commentID;

    /*
    * 用户id
    * */
    private int accountId ;

    /**
     * 头像
     */
    private final String commentHeadpic;
    /**
     * 发布者名称
     */
    private final String commentPublisherName;
    /**
     * 评论日期
     */
    private final String commentDate;
    /**
     * 赞
     */
    private final String commentZan;
    /**
     * 踩
     */
    private final String commentCai;

    /**
     * 评论内容
     */
    private final String commentContent;

    //评论状态
    private final int status;

    /**
     * The arguments come in this order: id, account id, head picture, publisher name, date, like
     * count, dislike count, content and status.
     */
    CommentBsdFragRvItems(int commentID, int accountId,String commentHeadpic, String commentPublisherName, String commentDate, String commentZan, String commentCai, String commentContent, int status) {
        this.commentID = commentID;
        this.accountId = accountId;
        this.commentHeadpic = commentHeadpic;
        this.commentPublisherName = commentPublisherName;
        this.commentDate = commentDate;
        this.commentZan = commentZan;
        this.commentCai = commentCai;
        this.commentContent = commentContent;
        this.status = status;
    }

    String getCommentCai() {
        return commentCai;
    }

    String getCommentContent() {
        return commentContent;
    }

    String getCommentDate() {
        return commentDate;
    }

    String getCommentHeadpic() {
        return commentHeadpic;
    }

    int getCommentID() {
        return commentID;
    }

    String getCommentPublisherName() {
        return commentPublisherName;
    }

    String getCommentZan() {
        return commentZan;
    }

    /**
     * The adapter uses this both as part of the avatar path and to match the signed-in account.
     */
    public int getAccountId() {
        return accountId;
    }

    /**
     * The adapter shows the delete link only when this is 0.
     */
    public int getStatus() {
        return status;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }
}
