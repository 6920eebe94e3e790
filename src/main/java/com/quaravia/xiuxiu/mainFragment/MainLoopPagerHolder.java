/*
 * Carries one carousel entry: ids for the data, classify and publisher, a picture, a title, read
 * and like counts and a comment flag, each read through a plain getter.
 */
package com.quaravia.xiuxiu.mainFragment;

/**
 * 轮播图片holder
 */

class MainLoopPagerHolder {
    private int dataid;//数据Id
    private String datapic;
    private String title;//标题
    private int readcnt;//阅读数
    private int classifyid;//分类Id
    private int zancnt;//赞数
    private int publisherid;//发布者Id
    private int commentFlag;// 是否评论

    public int getDataid() {
        return dataid;
    }

    public String getDatapic() {
        return datapic;
    }

    public String getTitle() {
        return title;
    }

    public int getReadcnt() {
        return readcnt;
    }

    public int getClassifyid() {
        return classifyid;
    }

    public int getZancnt() {
        return zancnt;
    }

    public int getPublisherid() {
        return publisherid;
    }

    public int getCommentFlag() {
        return commentFlag;
    }


}
