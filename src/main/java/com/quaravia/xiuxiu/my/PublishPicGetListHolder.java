/*
 * Data for one picker cell: thumbnail, file path and a select flag.
 */
package com.quaravia.xiuxiu.my;

import android.graphics.Bitmap;

class PublishPicGetListHolder
{
    private Bitmap bitmap;
    private String path;
    /**
     * Set and cleared by the picker fragment; persists on the item until cleared.
     */
    private boolean select;



    PublishPicGetListHolder(String path, Bitmap bitmap, boolean select)
    {
        this.bitmap =bitmap;
        this.path=path;
        this.select=select;
    }


    public Bitmap getBitmap()
    {
        return bitmap;
    }


    public String getPath()
    {
        return path;
    }


    public boolean isSelect()
    {
        return select;
    }

    public void setBitmap(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public void setSelect(boolean select)
    {
        this.select = select;
    }
}
