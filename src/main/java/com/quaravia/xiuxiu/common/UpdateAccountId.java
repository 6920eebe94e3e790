/*
 * Keeps the account id and token in a private SharedPreferences file. The id is stored encrypted
 * with AesUtils, next to its digest from common.md5Encrypt. updateAccountId writes all three
 * values and keys the cipher with up to the first 16 characters of the token after "token:" is
 * removed. readAccountId derives the same key from the stored token, decrypts the id and accepts
 * it only if its digest matches.
 */
package com.quaravia.xiuxiu.common;

import android.content.Context;
import android.content.SharedPreferences;

public class UpdateAccountId {
    private static final String prefName="sp_acc";
    private static final String psdNameName="accid";
    private static final String psdMd5Name="accmd5";
    private static final String psdTokenName="token";
    public static String getToken(Context context) {
        String token=null;
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            // Gives "" when no token was saved, but null when context is null.
            token=sharedPreferences.getString(psdTokenName,"");
        }
        return token;

    }
    public static void updateAccountId(Context context, int accountId,String token) {
        if (context == null) return;
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        String accountStr=String.valueOf(accountId);
        String md5Id=common.md5Encrypt(accountStr);
        // The raw token, prefix included, is stored, and the cipher key below is derived from it.
        editor.putString(psdTokenName,token);
        token=token.replace("token:","");
        // Example: "token:abcdefghijklmnopqrstu" becomes "abcdefghijklmnopqrstu", and the key is
        // its first 16 characters, "abcdefghijklmnop"; a token of 16 characters or fewer is used
        // whole.
        String key=token.length()>16?token.substring(0,16):token;
        editor.putString(psdNameName,AesUtils.encrypt(accountStr,key));
        editor.putString(psdMd5Name,md5Id);

        editor.apply();
        editor.commit();
    }
    public static int readAccountId(Context context){
        // -1 means there is no valid id: no context, nothing stored, or a failed check.
        int accId=-1;
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            String idStr=sharedPreferences.getString(psdNameName,null);
            if(idStr!=null){
                String token=sharedPreferences.getString(psdTokenName,null);
                // Applies the same prefix removal and 16-character cut as updateAccountId, so the
                // key matches the one used to encrypt.
                if (token != null) {
                    token=token.replace("token:","");
                    if(token.length()>16)
                        token=token.substring(0,16);
                }
                String idEcrypt=AesUtils.decrypt(idStr,token);
                String md5=sharedPreferences.getString(psdMd5Name,null);
                // A decrypted value whose digest differs from the stored one is rejected, leaving
                // -1.
                if(idEcrypt!=null&&common.md5Encrypt(idEcrypt).equals(md5))
                    accId=Integer.parseInt(idEcrypt);
            }
        }
        return accId;
    }
}
