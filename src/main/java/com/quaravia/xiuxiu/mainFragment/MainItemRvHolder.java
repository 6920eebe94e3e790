/*
 * Keeps an int picture value and a name string, both fixed by the constructor.
 */
package com.quaravia.xiuxiu.mainFragment;

//对应refreshRview item中的几个控件，用于数据和item控件的对应；
class MainItemRvHolder {
    private final int  ivPic;
    private final String tvName;

    public MainItemRvHolder(int pic, String name)
    {
        this.ivPic=pic;
        this.tvName=name;
    }
}
