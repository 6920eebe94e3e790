/*
 * Walks the internal and external cache directories recursively, either to sum file sizes for
 * display or to delete their contents. One shared, stateless instance serves all callers.
 */
package com.quaravia.xiuxiu.common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.Locale;

/**
 * 应用缓存（内部与外部缓存目录：图片缓存、裁剪与拍照的临时文件、安装包）的大小与清除。
 */
public class GetAndClearCacheUtil {
    private static final GetAndClearCacheUtil instance = new GetAndClearCacheUtil();

    private GetAndClearCacheUtil() {
    }

    public static GetAndClearCacheUtil getInstance() {
        return instance;
    }

    /**
     * 返回可显示的大小文字，如 "0K"、"356.20KB"、"1.25MB"。
     */
    public String getCacheSize(Context context) {
        long size = getFolderSize(context.getCacheDir()) + getFolderSize(context.getExternalCacheDir());
        // Sizes use binary units: 1,310,720 bytes is 1280 KB, which is over 1024, so it shows as
        // "1.25MB".
        double kb = size / 1024.0;
        if (kb < 1) {
            return "0K";
        }
        if (kb < 1024) {
            return String.format(Locale.CHINA, "%.2fKB", kb);
        }
        double mb = kb / 1024;
        if (mb < 1024) {
            return String.format(Locale.CHINA, "%.2fMB", mb);
        }
        return String.format(Locale.CHINA, "%.2fGB", mb / 1024);
    }

    /**
     * 同步清空缓存目录里的内容，目录本身保留。
     */
    public void clearAppCache(Context context) {
        deleteContent(context.getCacheDir());
        deleteContent(context.getExternalCacheDir());
    }

    private static long getFolderSize(File file) {
        // A null or missing directory counts as zero, as when there is no external cache
        // directory.
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += getFolderSize(f);
            }
        }
        return size;
    }

    private static void deleteContent(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            // Subdirectories are emptied first, because File.delete fails on a non-empty
            // directory.
            if (f.isDirectory()) {
                deleteContent(f);
            }
            // A failed delete is only logged, and the walk goes on with the remaining files.
            if (!f.delete()) {
                Log.d(common.getTAG(), "clearAppCache: can't delete " + f);
            }
        }
    }
}
