/*
 * Static getters that return the device brand, model and Android release string straight from
 * android.os.Build.
 */
package com.quaravia.xiuxiu.common;

import android.os.Build;

/**
 * 设备信息：品牌、型号、系统版本。
 */
public class SystemUtil {

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }
}
