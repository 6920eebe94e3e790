/*
 * Branches on scheme and authority and never opens or checks the file, so a returned path may not
 * exist.
 */
package com.quaravia.xiuxiu.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.List;

/**
 * 由图片 Uri 取得文件路径：file://、媒体库 content://、本应用 FileProvider 的 content://；取不到返回 null。
 */
public class GetPicPathFromUri {

    public static String getRealPathFromUri(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            return null;
        }
        if ((context.getPackageName() + ".fileprovider").equals(uri.getAuthority())) {
            // 本应用的 FileProvider 只映射外部缓存目录：第一段是根的名字，其余是目录里的相对路径
            List<String> segments = uri.getPathSegments();
            File root = context.getExternalCacheDir();
            if (root == null || segments.size() < 2) {
                return null;
            }
            File file = root;
            // Path segments [root, pics, a.jpg] become the external cache directory plus
            // pics/a.jpg.
            for (String segment : segments.subList(1, segments.size())) {
                file = new File(file, segment);
            }
            return file.getPath();
        }
        // 媒体库：读 _data 列
        String path = null;
        String[] projection = {MediaStore.MediaColumns.DATA};
        // try-with-resources closes the cursor. A null cursor, an empty result or a missing column
        // leaves path null, and any query exception is printed and also yields null.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    path = cursor.getString(index);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }
}
