/*
 * Feeds a looping picture carousel. When the list is non-empty it reports a fixed 200 pages and
 * maps each page to list entry position modulo list size, so swiping wraps around. Each page
 * inflates a layout, sets a custom font on the title, and picks an image base URL by the entry's
 * classify id before loading with Glide. Entries of classify 0 or 2 with no picture first ask the
 * server for a default picture file; the callback passes the URL, views and title to OutHandler,
 * which loads the image. In both paths the title text and background are set only once an image is
 * ready.
 */
package com.quaravia.xiuxiu.mainFragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.classifyActivity.SubClassifyRvHolder;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MainLoopPagerAdapter extends PagerAdapter {
    /**
     * Matched against msg.what in OutHandler.handleMessage; other message codes are ignored there.
     */
    private static final int HANDLER_MSG_LOAD_PAGER_PIC = 2222;//向外部handler发送的消息类型；
    private final Context context;
    private final List<SubClassifyRvHolder> picViewList;
    private final OutHandler outHandler;
    private final MainLoopPagerFrg.OnMainLoopPagerFrgClickListener listener;

    //创建adapter
    MainLoopPagerAdapter(Context context, List<SubClassifyRvHolder> picViewList, MainLoopPagerFrg.OnMainLoopPagerFrgClickListener listener, MainLoopPagerFrg.OnMainLoopFrgAdaCallMain mListener) {
        this.picViewList = picViewList;
        this.context = context;
        this.listener = listener;
        // OutHandler uses the no-argument Handler constructor, so its messages run on the Looper
        // of the thread that builds this adapter.
        this.outHandler = new OutHandler(this);
    }

    //此函数：轮播图若想看到第一张，应该从哪一个图开始。//最大page数的中间整数开始；再减取页数的余数；
    private int getStartPageIndex() {
        int startPageIdx;
        int maxCount = getCount();
        int picCount = picViewList.size();
        // With 3 pictures: 200 / 2 = 100 and 100 % 3 = 1, so the start is 99. That is a multiple
        // of 3, so page 99 shows list entry 0. An empty list gives remainder 0 and a count of 0,
        // so the start is 0.
        startPageIdx = maxCount / 2;
        int remainder = picCount > 0 ? startPageIdx % picCount : 0;
        startPageIdx -= remainder;
        return startPageIdx;
    }

    /**
     * Called only for classify 0 or 2, so subType is always set in the request.
     */
    private void setDefaultPic(final ImageView ivPic, final int classifyFlag, final TextView tvTitle, final String title){//从远程服务器获取默认图片地址；
        //申请一个默认图片地址；
        Map<String, Object> map = new HashMap<>();
        map.put("type","dataCoverPic");
        if(classifyFlag==0){//新闻分类;
            map.put("subType","defaultWritePic");
        }else if(classifyFlag==2){//音频分类;
            map.put("subType","defaultSoundBackPic");
        }
        HttpURLConnectionUtil.post(context, "/file/getFileList", map, null, null, new HttpURLConnectionUtil.CallBack(){
            @Override
            public void onRequestComplete(Object result) {
                // A Toast needs a Looper, so it is posted to the main looper.
                if(result.equals("timeOut")) {
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "连接超时！", Toast.LENGTH_SHORT).show());
                }else{
                    //这里是返回的图片地址列表；
                    try {
                        JSONObject resultObj = new JSONObject(result.toString());
                        // Only status 200 goes on. If the data array is empty, getString(0) throws
                        // a JSONException, which is caught here, and no default picture is loaded.
                        if(resultObj.getInt("status")==200){
                            JSONArray picUrls = resultObj.getJSONArray("data");
                            String subType = null;
                            if(classifyFlag==0){//新闻分类;
                                subType="defaultWritePic";
                            }else if(classifyFlag==2){//音频分类;
                                subType="defaultSoundBackPic";
                            }
                            // URL is the cover base, then the subType folder, then the first file
                            // name returned, e.g. base + "defaultWritePic/" + name.
                            String picUrlStr = HttpURLConnectionUtil.getDataCoverPicUrlStr()+subType+"/"+picUrls.getString(0);
                            Map<String, Object> objectMap = new HashMap<>();
                            objectMap.put("url", picUrlStr);
                            objectMap.put("imageView", ivPic);
                            objectMap.put("tvTitle",tvTitle);
                            objectMap.put("title",title);

                            // Image view, title view and title travel in one map so OutHandler can
                            // load the picture and set the title on its own thread rather than in
                            // this callback.
                            Message msg = outHandler.obtainMessage(HANDLER_MSG_LOAD_PAGER_PIC, objectMap);
                            outHandler.sendMessage(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    //注销view项;
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object is the page view returned by instantiateItem, so it can be removed directly.
        container.removeView((View) object);
    }

    //此方法用来告诉ViewPager有多少个界面；
    @Override
    public int getCount() {
        // A null or empty list gives no pages. Otherwise the fixed 200 lets the user swipe far in
        // either direction while pages wrap over the list.
        if (picViewList == null || picViewList.size() <= 0) {
            return 0;
        }
        //最大页设定：200;
        return 200;
    }

    //获取新的位置
    int getNewPosition(int position) {
        int result;
        if (picViewList.size() > 0 ){
            int startPageIdx = getStartPageIndex();
            // With 3 pictures and start 99: position 0 gives 99 and position 199 gives 199 % 3 +
            // 99 = 100. setPrimaryItem uses this to find the two pages it rebuilds.
            result = position % picViewList.size() + startPageIdx;
        } else
            result = 0;
        return result;
    }

    //初始化position位置的界面；
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        final int position0;
        if(picViewList.size()>0){
            // With 3 pictures, page 100 shows entry 1 and page 101 shows entry 2.
            position0 = position%picViewList.size();
        }else{
            position0 = 0;
        }
        final SubClassifyRvHolder item = picViewList.get(position0);
        final String picUrlStr = item.getItemImagePath();//图片地址；
        final int classifyFlag = item.getItemClassifyId();
        final int id = item.getId();

        //----在Java中加载一个view
        View loopPagerItem;
        loopPagerItem = View.inflate(context, R.layout.main_loop_pager_nopic_view, null);//无需父控件；
        final TextView tvTitlePager = loopPagerItem.findViewById(R.id.tvMainPagerTitle);
        final ImageView ivPagerPic = loopPagerItem.findViewById(R.id.ivMainPagerItem);

        // The font is loaded from assets again each time a page is built.
        Typeface facePager = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/shishangzhongheijian.ttf");//定义字体；
        tvTitlePager.setTypeface(facePager);//使用自定字体
        // A picture counts as missing when null, empty, or a two-character pair of double quotes.
        // A missing picture in any classify other than 0 or 2 leaves the inflated layout as it is.
        if(picUrlStr==null||picUrlStr.equals("\"\"")||picUrlStr.equals("")){
            if(classifyFlag==2||classifyFlag==0) {
                setDefaultPic(ivPagerPic,classifyFlag,tvTitlePager,item.getItemTitle());
            }
        }else {
            String baseImageUrl;
            // Classify -1 uses the announcement base and a transparent title background. Classify
            // 2 and 3 use the cover base plus the entry id. All others use the content base plus
            // the id.
            if (classifyFlag == -1) {//公告
                baseImageUrl = HttpURLConnectionUtil.getMainPageAnnouncePicUrlStr();
                tvTitlePager.setBackgroundColor(Color.TRANSPARENT);
            } else if (classifyFlag == 2 || classifyFlag == 3) {//音频图片；文集：3
                baseImageUrl = HttpURLConnectionUtil.getDataCoverPicUrlStr() + id + "/";
            } else {
                baseImageUrl = HttpURLConnectionUtil.getDataContentUrlStr() + id + "/";
            }
            // The title is filled only in onResourceReady, so a failed load leaves it blank.
            // Returning false in both callbacks lets Glide still handle the result and put the
            // image into the view.
            Glide.with(context)
                    .load(baseImageUrl + picUrlStr + HttpURLConnectionUtil.getdTokenParmStr())//有token时将token拼接到后面。
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            tvTitlePager.setText(item.getItemTitle());
                            tvTitlePager.setBackground(context.getResources().getDrawable(R.drawable.main_viewpager_title_back));
                            return false;
                        }
                    })
                    .into(ivPagerPic);
        }

        //以下根据数据的分类id，做相应视图处理；
        if(classifyFlag==3){// 此分类为视频,需给视频赋地址；
            // The video URL is the media root, "/dataContent", the entry id, then the entry
            // content as the file name, plus the token parameter.
            item.setVideoUrlStr(HttpURLConnectionUtil.getRootAudioAndVideoUrl()+"/dataContent"+"/"+item.getId()+"/"+item.getContent()+HttpURLConnectionUtil.getdTokenParmStr());
        }

        //将已经产生的View添加到容器内部，至于何时将容器显示给用户，我们不理会，在用户触发滑动事件时，我们的ViewPager会负责自动添加；
        if (loopPagerItem.getParent() == null) {
            container.addView(loopPagerItem);
        }
        //设置监听器；
        loopPagerItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Announcement pages (classify -1) ignore taps; all other pages report their entry
                // to the listener.
                if(classifyFlag!=-1) {
                    listener.onMainLoopPagerFrgClick(item);//调用接口方法；
                }
            }
        });
        return loopPagerItem;
    }

    @Override
    public boolean isViewFromObject(@NonNull View arg0, @NonNull Object arg1) {//必须调用的方法。
        // instantiateItem returns the page view itself as the key, so identity comparison is
        // enough.
        return arg0 == arg1;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        //极限操作处理，如两端直接滑到某个很偏现实位置时。
        // Only a page whose view is not in the container yet is built again, so settling on an
        // end page adds no second view over it.
        if (((View) object).getParent() == container) return;
        // With 3 pictures these are pages 99 and 100, the pages that getNewPosition maps from the
        // first and last positions.
        if(position==getNewPosition(0)) {
            instantiateItem(container, position);
        }
        // 199 when there are 200 pages. With an empty list it is -1 and getNewPosition returns 0.
        int end = getCount()-1;
        if(position==getNewPosition(end)) {
            instantiateItem(container, position);
        }
    }

    /**
     * A static class with a weak reference, so queued messages do not keep the adapter from being
     * collected.
     */
    @SuppressLint("HandlerLeak")
    private static class OutHandler extends Handler {
        private final WeakReference<MainLoopPagerAdapter> mTarget;

        OutHandler(MainLoopPagerAdapter adapter) {
            //对该对象进行弱引用，有需要时调用，不阻碍此对象被清理；
            mTarget = new WeakReference<>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            final MainLoopPagerAdapter adapter = mTarget.get();
            // The object is the map built in setDefaultPic, holding "url", "imageView", "tvTitle"
            // and "title".
            if (msg.what == HANDLER_MSG_LOAD_PAGER_PIC) {
                final Map<String, Object> objectMap = (Map<String, Object>) msg.obj;
                final ImageView ivPic = (ImageView) objectMap.get("imageView");
                // Without an image view there is nowhere to load into, so the message is dropped.
                if(ivPic!=null) {
                    Glide.with(adapter.context)
                            .load(objectMap.get("url")+HttpURLConnectionUtil.getdTokenParmStr())//有token时将token拼接到后面。
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    return false;
                                }
                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    // Same as instantiateItem: title text and background appear
                                    // only after the default image has loaded.
                                    TextView tvTitle = (TextView) objectMap.get("tvTitle");
                                    tvTitle.setText((String)objectMap.get("title"));
                                    tvTitle.setBackground(adapter.context.getResources().getDrawable(R.drawable.main_viewpager_title_back));
                                    return false;
                                }
                            })
                            .into(ivPic);
                }
            }
        }
    }

}
