/*
 * Caches an account's favorite or like data ids in SharedPreferences, in one file per type and
 * account, named type+accountId. Each id is stored as a key with an empty value.
 * getAccDataFromLocal answers from the file when the account id is negative or the sync flag key
 * is present. Otherwise, for a positive account, it fetches the full list from the server,
 * rewrites the file with the flag and reports whether dataId was in it. saveAccDataToLocal and
 * removeAccDataFormLocal add or drop single ids.
 */
package com.quaravia.xiuxiu.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户关联数据，如收藏
 */
public class AccCommonData {

    /**
     * call receives 1 when the id is held and 0 when it is not.
     */
    public interface AccComDataCallInter{
        //0无数据，1有数据
        void call(int dataState);
    }

    //同步到本地标志
    private static final int LOCAL_DATA_SYNC_FLAG=-100;

    /**
     * These type names are also the file name prefix; for example, "FAVORITE" with account 12 uses
     * the file "FAVORITE12".
     */
    public static final String LOCAL_DATA_FAVORITE_TYPE="FAVORITE";
    public static final String LOCAL_DATA_ZAN_TYPE="ZAN";

    /**
     * 清除用户数据
     */
    public static void clearAccLocData(Context context,int accountId){
        // Clearing both files also drops the sync flag, so the next lookup for a positive account
        // goes back to the server.
        clearAccLocDataByType(context,LOCAL_DATA_FAVORITE_TYPE,accountId);
        clearAccLocDataByType(context,LOCAL_DATA_ZAN_TYPE,accountId);
    }

    /**
     * 按类型清除用户数据
     */
    private static void clearAccLocDataByType(Context context,String type,int accountId){
        SharedPreferences sharedPreferences=context.getSharedPreferences(type+accountId,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.clear();
        editor.apply();
        editor.commit();
    }

    /**
     * 通过dataId数据数据
     */
    public static void getAccDataFromLocal(Context context,String type, int accountId, int dataId, ListenerClass.ListenerInterface listener,AccComDataCallInter callInter){
        SharedPreferences sharedPreferences=context.getSharedPreferences(type+accountId,Context.MODE_PRIVATE);
        // A negative account is always answered from the file. Account 0 without the flag matches
        // neither branch, and callInter is never called.
        if(accountId<0 || sharedPreferences.contains(String.valueOf(LOCAL_DATA_SYNC_FLAG))){
            if(sharedPreferences.contains(String.valueOf(dataId))){
                callInter.call(1);
            }else{
                callInter.call(0);
            }
        }else if(accountId>0){
            //根据缓存标志判断是否要到服务器获取
            switch (type){
                case LOCAL_DATA_FAVORITE_TYPE:
                    //直接到服务器上获取用户收藏数据
                    getFavoriteState(context,accountId, dataId, listener, callInter);
                    break;
                case LOCAL_DATA_ZAN_TYPE:
                    //直接到服务器上获取用户点赞数据
                    getMyZan(context,accountId, dataId, listener, callInter);
                    break;
            }
        }
    }

    /**
     * 获取用户收藏
     */
    private static void getFavoriteState(final Context context,final int accountId, final int dataId, final ListenerClass.ListenerInterface listener, final AccComDataCallInter callInter) {

        // The whole favorite list is requested, and the wanted dataId is only compared locally
        // with each returned id.
        Map<String, Object> param = new HashMap<>();
        param.put("accountId", accountId);
        param.put("dataId", -1);
        param.put("begin", -1);
        param.put("end", -1);
        HttpURLConnectionUtil.post(context, "/my/getFavorite", param, null, null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                // On a time-out, the listener is handed to ListenerClass under a fixed key and
                // callInter is not called. Any other reply removes that key.
                if (result.equals("timeOut")) {
                    //连接超时
                    ListenerClass.addAutoListener(context,"com.quaravia.xiuxiu.common.AccCommonData$1",listener);
                }else{
                    ListenerClass.removeAutoListener("com.quaravia.xiuxiu.common.AccCommonData$1");
                    try {
                        JSONObject all = new JSONObject(result.toString());
                        int state=0;
                        // Saving the sync flag clears the file first, so the server list replaces
                        // the old cache. It is saved only when status is 200; otherwise the cache
                        // is left as it was and callInter is not called.
                        if (all.getInt("status") == 200) {
                            JSONArray dataarr = all.getJSONArray("data");
                            saveAccDataToLocal(context,LOCAL_DATA_FAVORITE_TYPE,accountId,LOCAL_DATA_SYNC_FLAG);
                            // For example, if the server returns ids 3 and 8 and dataId is 8, the
                            // file ends up holding -100, 3 and 8, and call(1) is made.
                            for (int i = 0; i < dataarr.length(); i++) {
                                JSONObject mydata = dataarr.getJSONObject(i);
                                //数据ID
                                int dataId0 = mydata.getInt("dataid");
                                saveAccDataToLocal(context,LOCAL_DATA_FAVORITE_TYPE,accountId,dataId0);
                                if(dataId0==dataId){
                                    state=1;
                                }
                            }
                            // Called for status 200, and with 0 on a JSON error.
                            callInter.call(state);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callInter.call(0);
                    }
                }
            }
        });
    }

    /**
     * 获取用户点赞
     */
    private static void getMyZan(final Context context,final int accountId, final int dataId, final ListenerClass.ListenerInterface listener, final AccComDataCallInter callInter) {

        Map<String, Object> param = new HashMap<>();
        param.put("accountId", accountId);
        // Works like getFavoriteState, but for the like list, and only accountId is sent.
        HttpURLConnectionUtil.post(context, "/my/getZan", param, null, null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                if (result.equals("timeOut")) {
                    //连接超时
                    ListenerClass.addAutoListener(context,"com.quaravia.xiuxiu.common.AccCommonData$2",listener);
                }else{
                    ListenerClass.removeAutoListener("com.quaravia.xiuxiu.common.AccCommonData$2");
                    try {
                        JSONObject all = new JSONObject(result.toString());
                        int state=0;
                        // Any status other than 200 leaves the like cache untouched, and callInter
                        // is not called.
                        if (all.getInt("status") == 200) {
                            JSONArray dataarr = all.getJSONArray("data");
                            saveAccDataToLocal(context,LOCAL_DATA_ZAN_TYPE,accountId,LOCAL_DATA_SYNC_FLAG);
                            for (int i = 0; i < dataarr.length(); i++) {
                                JSONObject mydata = dataarr.getJSONObject(i);
                                int dataId0 = mydata.getInt("dataid");
                                saveAccDataToLocal(context,LOCAL_DATA_ZAN_TYPE,accountId,dataId0);
                                if(dataId0==dataId){
                                    state=1;
                                }
                            }
                            callInter.call(state);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callInter.call(0);
                    }
                }
            }
        });
    }

    /**
     * 从本地缓存中移除数据，如删除收藏
     */
    public static void removeAccDataFormLocal(Context context,String type,int accountId,int dataId){
        SharedPreferences sharedPreferences=context.getSharedPreferences(type+accountId,Context.MODE_PRIVATE);
        // An id that is not present is skipped. apply updates the in-memory preferences at once
        // and writes the file in the background.
        if(sharedPreferences.contains(String.valueOf(dataId))){
            SharedPreferences.Editor editor=sharedPreferences.edit();
            editor.remove(String.valueOf(dataId));
            editor.apply();
        }
    }

    /**
     * 保存到本地缓存
     * @param dataId  如果等于LOCAL_DATA_SYNC_FLAG，则先清除数据再保存
     */
    public static void saveAccDataToLocal(Context context,String type,int accountId,int dataId){
        SharedPreferences sharedPreferences=context.getSharedPreferences(type+accountId,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        // SharedPreferences applies clear before any put in the same editor. So a save of the flag
        // leaves only the key "-100", and later saves add ids beside it.
        if(dataId==LOCAL_DATA_SYNC_FLAG) {
            editor.clear();
        }
        editor.putString(String.valueOf(dataId),"");
        editor.apply();
    }

}
