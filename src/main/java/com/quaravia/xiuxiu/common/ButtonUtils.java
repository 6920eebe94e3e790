/*
 * Tells whether a click comes sooner than a given gap after the previous call, using one static
 * time shared by every caller.
 */
package com.quaravia.xiuxiu.common;

public class ButtonUtils {
    //两次点击按钮之间的点击间隔，默认500毫秒
    private static final int MIN_CLICK_DELAY_TIME = 500;
    private static long lastClickTime;

    /**
     * 是否快速点击
     * @param delayTime  两次点击按钮之间的点击间隔，负数为默认，即MIN_CLICK_DELAY_TIME
     */
    public static boolean isFastClick(int delayTime) {
        boolean flag = false;
        long currentTime = System.currentTimeMillis();
        int temp=delayTime<0?MIN_CLICK_DELAY_TIME:delayTime;
        if ((currentTime - lastClickTime) >= temp) {
            flag = false;
        }else {
            flag = true;
        }
        // The time is stored on every call, fast ones included. With the default 500, calls at 0,
        // 300 and 700 ms give false, true and true.
        lastClickTime = currentTime;
        return flag;
    }

}
