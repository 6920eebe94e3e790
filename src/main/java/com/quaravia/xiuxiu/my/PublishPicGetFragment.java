/*
 * Lets the user pick photos for a post from a four-column grid, or take a new one with the camera,
 * and writes the choices into lists owned by the host PublishActivity. Checking a cell sets the
 * select flag on a shared holder item and stages a path map in tmpPathList. Staged and already
 * confirmed pictures together are capped at 20. Done moves the staged maps into the activity's
 * picture list. The camera path goes through a permission activity, then a capture intent that
 * writes into a MediaStore row inserted beforehand. Done, Back and an accepted photo clear every
 * select flag and remove the fragment in R.id.flPublish; Done and an accepted photo also refresh
 * PublishPicFragment's list.
 */
package com.quaravia.xiuxiu.my;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.quaravia.xiuxiu.App;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.GetPicPathFromUri;
import com.quaravia.xiuxiu.common.ListenerClass;
import com.quaravia.xiuxiu.common.MovableImageButton;
import com.quaravia.xiuxiu.common.RequestPemssionAty;
import com.quaravia.xiuxiu.common.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Also registers itself as a color-mode listener, so a mode change made elsewhere recolors this
 * view.
 */
public class PublishPicGetFragment extends Fragment implements View.OnClickListener, ListenerClass.ListenerInterface
{


    private TextView tvPicGetBack;
    private TextView tvPicGetDone;
    private TextView tvPubGetPicCnt;
    /**
     * Display size in pixels, read in onCreateView and used only to size the preview dialog.
     */
    private int screenW,screenH;
    private View view;
    /**
     * Pictures checked in this session but not yet confirmed; each map holds dataPath and saveName
     * and is merged into picPathListAty only when Done is pressed.
     */
    private List<HashMap<String,String>> tmpPathList;
    /**
     * Confirmed pictures for the post, owned by PublishActivity; its size counts toward the
     * 20-picture cap.
     */
    private List<HashMap<String,String>> picPathListAty;
    /**
     * Taken from PublishActivity; only its emptiness is read here, to decide whether the loading
     * text shows.
     */
    private List<String> picGetPathListAty;
    /**
     * Grid items from PublishActivity, also passed as the adapter's list, so select flags set here
     * sit on the activity's items and must be cleared before leaving.
     */
    private List<PublishPicGetListHolder> itemListAty;
    private int dataId,presentColorMode;
    /**
     * MediaStore row the camera writes into; kept in instance state so it survives recreation
     * while the camera app is in front.
     */
    private Uri imageUri;
    private Context context;
    private static final int REQUEST_PERMISSION_CODE=222;
    private static final int TAKE_PHOTO_REQUEST=111;
    private static final String ARG_PARAM1 = "dataId";
    private static final String ARG_PARAM2 = "presentColorMode";


    //我们都要求用这种方式创建，传进参数
    public static PublishPicGetFragment newInstance(int dataId,int presentColorMode)
    {
        PublishPicGetFragment fragment = new PublishPicGetFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, dataId);
        args.putInt(ARG_PARAM2, presentColorMode);
        // Values go through the argument Bundle because it is restored when the system recreates
        // the fragment, which constructor parameters are not.
        fragment.setArguments(args);
        return fragment;
    }



    /**
     * Mode 2 gives a dark gray background; mode 1 gives a light gray one with dark gray title
     * text. Any other value takes the background from the publishAtyBackColor parameter. Needs
     * view and the title TextViews, so it only works after onCreateView has bound them.
     */
    private void setPresentColorMode(int mode)
    {
        if(mode==2)//黑色
            view.setBackgroundColor(context.getResources().getColor(R.color.colorDarkLittleGray));
        else      //白色
        if(mode==1)
        {
            view.setBackgroundColor(context.getResources().getColor(R.color.colorElightGray));
            tvPicGetBack.setTextColor(getResources().getColor(R.color.colorDarkGray));
            tvPicGetDone.setTextColor(getResources().getColor(R.color.colorDarkGray));
            // setCompoundDrawableTintList exists only from API 23, so older devices keep the
            // default back-arrow tint.
            if(Build.VERSION.SDK_INT>=23)
                tvPicGetBack.setCompoundDrawableTintList(ColorStateList.valueOf(Color.DKGRAY));
        }
        else
        {
            String vColor=common.paramMap.get("publishAtyBackColor");
            // A missing value, or one made of just two double-quote characters, falls back to the
            // default background drawable.
            if(vColor==null ||vColor.equals("\"\""))
                view.setBackground(getResources().getDrawable(R.drawable.my_activity_back_shape));
            else
                view.setBackgroundColor(Color.parseColor(vColor.trim()));
        }
    }



    //颜色模式切换时调用，按应用当前的模式刷新界面
    @Override
    public void listenerCallSetColorMode()
    {
        Activity activity=this.getActivity();
        // Reads the current mode from App rather than the creation argument; requireNonNull throws
        // if the fragment is no longer attached.
        int presentColorMode=((App)(Objects.requireNonNull(activity).getApplication())).getPresentColorMode();
        setPresentColorMode(presentColorMode);
    }

    //接口需要，留空
    @Override
    public void listenerInterfaceCallBack() { }

    //接口需要，留空
    @Override
    public void listenerInterfaceCall() { }


    //取出参数，并从PublishActivity获取列表
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            dataId = getArguments().getInt(ARG_PARAM1);
            presentColorMode = getArguments().getInt(ARG_PARAM2);
        }
        // Restores the capture target after recreation so onActivityResult can still keep or
        // delete it.
        if (savedInstanceState != null)
            imageUri = savedInstanceState.getParcelable("imageUri");
        // Must be hosted by PublishActivity; onCreateView reads all three lists, so they have to
        // be set here first.
        PublishActivity activityAty=(PublishActivity)getActivity();
        if(activityAty!=null)
        {
            picPathListAty=activityAty.getPicPathListAty();
            picGetPathListAty=activityAty.getPicGetPathListAty();
            itemListAty=activityAty.getItemListAty();
        }

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable("imageUri", imageUri);
    }

    @Override
    public View onCreateView( @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.publish_pic_get_fragment, container, false);
        context=getContext();
        ConstraintLayout rlPictureGetHead;
        RecyclerView rvPublishGetPic;
        TextView tvPublishGetPicLoad, tvTitleBarSelectTitle;
        MovableImageButton mivPubPicGetCamera;
        ProgressBar pgbPublishGetPic;

        tvPicGetBack= view.findViewById(R.id.tvTitleBarSelectBack);
        tvPicGetDone= view.findViewById(R.id.tvTitleBarSelectDone);
        tvTitleBarSelectTitle= view.findViewById(R.id.tvTitleBarSelectTitle);
        rlPictureGetHead= view.findViewById(R.id.rlPictureGetHead);
        rvPublishGetPic= view.findViewById(R.id.rvPublishGetPic);
        tvPublishGetPicLoad= view.findViewById(R.id.tvPublishGetPicLoad);
        tvPubGetPicCnt= view.findViewById(R.id.tvTitleBarSelectCnt);
        pgbPublishGetPic= view.findViewById(R.id.pgbPublishGetPic);
        mivPubPicGetCamera= view.findViewById(R.id.mivPubPicGetCamera);


        tvTitleBarSelectTitle.setText(getResources().getString(R.string.selectPic));
        setPresentColorMode(presentColorMode);


        // Pads the head by the status bar height so the title bar sits below the status bar.
        rlPictureGetHead.setPadding(0, common.getStatusBarHeight(context), 0, 0);



        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager)(context).getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        screenW=metrics.widthPixels;
        screenH=metrics.heightPixels;

        // Returning true consumes touches that no child handles, so they do not fall through to
        // views behind this fragment.
        view.setOnTouchListener(new View.OnTouchListener()
        {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });




        tvPicGetBack.setOnClickListener(this);
        tvPicGetDone.setOnClickListener(this);


        tmpPathList=new ArrayList<>();
        rvPublishGetPic.setLayoutManager(new GridLayoutManager(getContext(),4));
        // The adapter gets itemListAty itself, so a flag changed through either reference shows in
        // the other.
        rvPublishGetPic.setAdapter(new PicRecycleViewAdapter(itemListAty));

        // Shows the initial count, e.g. (0/N) for N grid items, before anything is checked.
        refreshCnt();

        // Loading text shows only while the activity has no picture paths yet.
        if(picGetPathListAty.size()==0)
            tvPublishGetPicLoad.setVisibility(View.VISIBLE);
        else
            tvPublishGetPicLoad.setVisibility(View.GONE);

        // Spinner shows only while there are no grid items.
        if(itemListAty.size()==0)
            pgbPublishGetPic.setVisibility(View.VISIBLE);
        else
            pgbPublishGetPic.setVisibility(View.GONE);

        // Camera permission is requested through RequestPemssionAty; its RESULT_OK is handled in
        // onActivityResult, which then starts the capture.
        mivPubPicGetCamera.setOnMyClickListener(new MovableImageButton.OnMyListener()
        {
            @Override
            public void myClick()
            {
                //调到了申请窗口
                String[] permissions={Manifest.permission.CAMERA};
                String[] mustPermissions={Manifest.permission.CAMERA};
                Intent intent2=new Intent(PublishPicGetFragment.this.getContext(), RequestPemssionAty.class);
                intent2.putExtra("permissionArray",permissions);
                intent2.putExtra("mustPermissionArray",mustPermissions);
                intent2.putExtra("needGotoPermissionWin",true);
                startActivityForResult(intent2,REQUEST_PERMISSION_CODE);

            }
        });

        //这就是监听了
        ListenerClass.addColorModeListener(this);
        return view;

    }


    private static void delteImageUri(Context context, Uri uri)
    {
        //删除图片
        ContentResolver resolver = context.getContentResolver();
        // Deletes the row inserted before the capture, so a cancelled photo leaves no placeholder
        // in the gallery.
        resolver.delete(uri, null, null);
    }

    /**
     * Inserts an empty JPEG entry into external images so the camera app has a content Uri to
     * write to. The title is takePhoto followed by the current milliseconds, and the display name
     * adds .jpeg.
     */
    private static Uri createImageUri(Context context)
    {
        String title="takePhoto" + System.currentTimeMillis();
        ContentValues contentValues=new ContentValues();
        contentValues.put(MediaStore.Images.Media.TITLE, title);
        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, title+".jpeg");
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);//插入到相册
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode==TAKE_PHOTO_REQUEST)
        {
            // Cancelling deletes the pre-inserted row through the Uri saved before the capture
            // started.
            if(resultCode==Activity.RESULT_CANCELED)
            {
                delteImageUri(Objects.requireNonNull(getContext()), imageUri);//点击取消了，就删除预先插入的uri
                return;
            }
            if(resultCode==Activity.RESULT_OK)//点击完成了，确认选择了当前
            {
                // Only confirmed pictures count here, because nothing is staged in tmpPathList on
                // this path; at 20 the photo is not added.
                if(picPathListAty.size()>=20)
                {
                    Toast.makeText(getContext(),"一次发布图片不要超过20张！",Toast.LENGTH_SHORT).show();
                    return;
                }
                HashMap<String, String> dataMap = new HashMap<>();
                // Stores a file path resolved from the content Uri, the same kind of value the
                // grid stores from item.getPath().
                String dataPath = GetPicPathFromUri.getRealPathFromUri(getContext(), imageUri);

                dataMap.put("dataPath", dataPath);
                // Save name is dataPic, then dataId, four characters from common.getRandomString,
                // then the milliseconds; with dataId 7 it starts with dataPic7.
                dataMap.put("saveName", "dataPic" + dataId + common.getRandomString(4) + System.currentTimeMillis());
                picPathListAty.add(dataMap);

                // Clears the flags so the shared items come back unchecked the next time the
                // picker opens.
                for (int i = 0; i < itemListAty.size(); i++)
                {
                    if (itemListAty.get(i).isSelect())
                        itemListAty.get(i).setSelect(false);
                }

                // PublishPicFragment is found by tag and its rvPublishPic adapter is told the
                // confirmed list changed; if that fragment or its view is missing, the refresh is
                // skipped.
                PublishPicFragment fragment = null;
                if (getFragmentManager() != null)
                    fragment = (PublishPicFragment) getFragmentManager().findFragmentByTag("PublishPicFragment");
                RecyclerView rvPublishPic = null;
                if (fragment != null)
                    rvPublishPic = (RecyclerView) (Objects.requireNonNull(fragment.getView())).findViewById(R.id.rvPublishPic);
                if (rvPublishPic != null)
                    Objects.requireNonNull(rvPublishPic.getAdapter()).notifyDataSetChanged();

                // Removes whatever fragment is currently in the R.id.flPublish container.
                if (getFragmentManager() != null)
                    getFragmentManager().beginTransaction().
                            remove(Objects.requireNonNull(getFragmentManager().findFragmentById(R.id.flPublish))).commit();
            }
        }
        else
        if(requestCode==REQUEST_PERMISSION_CODE)
        {
            // Any result other than RESULT_OK, such as a denied permission, does nothing.
            if(resultCode== Activity.RESULT_OK)
            {
                imageUri=createImageUri(context);
                Intent intent3=new Intent();
                intent3.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                // EXTRA_OUTPUT makes the camera write the full image into the inserted row instead
                // of returning a thumbnail in the intent.
                intent3.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(intent3,TAKE_PHOTO_REQUEST);
            }
        }
    }
    /**
     * Drops unconfirmed selections: when anything is still staged, all flags on the shared items
     * are cleared, so a new picker starts unchecked.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (tmpPathList.size()>0)
        {
            for (int i = 0; i < itemListAty.size(); i++) {
                if (itemListAty.get(i).isSelect())
                    itemListAty.get(i).setSelect(false);
            }
        }

        tmpPathList.clear();
    }

    @Override
    public void onDestroyView()
    {
        //移除颜色模式监听
        ListenerClass.removeColorModeListener(this);
        // Unregistering here pairs with the registration in onCreateView, so mode changes stop
        // reaching this fragment once its view is gone.
        super.onDestroyView();

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.tvTitleBarSelectDone:
                // Done with nothing staged only shows a toast and keeps the picker open.
                if(tmpPathList.size()<=0)
                {
                    Toast.makeText(getContext(),"没有选择图片！",Toast.LENGTH_SHORT).show();
                    return;
                }
                else
                {
                    // Staged maps are appended after any confirmed ones, keeping the order in
                    // which they were checked.
                    picPathListAty.addAll(tmpPathList);
                    for(int i=0;i<itemListAty.size();i++)
                    {
                        if(itemListAty.get(i).isSelect())
                            itemListAty.get(i).setSelect(false);
                    }
                    PublishPicFragment fragment=null;
                    if(getFragmentManager()!=null)
                        fragment=(PublishPicFragment) getFragmentManager().findFragmentByTag("PublishPicFragment");
                    RecyclerView rvPublishPic=null;
                    if(fragment!=null)
                        rvPublishPic=(RecyclerView)(Objects.requireNonNull(fragment.getView())).findViewById(R.id.rvPublishPic);
                    if(rvPublishPic!=null)
                        Objects.requireNonNull(rvPublishPic.getAdapter()).notifyDataSetChanged();

                    // With no FragmentManager the lists are already updated, but the picker stays
                    // on screen.
                    if(getFragmentManager()==null)
                        return;
                    getFragmentManager().beginTransaction().
                            remove(Objects.requireNonNull(getFragmentManager().findFragmentById(R.id.flPublish))).commit();
                }
                break;
            case R.id.tvTitleBarSelectBack:
                // Back discards the staged maps and unchecks every item, leaving the confirmed
                // list unchanged.
                for(int i=0;i<itemListAty.size();i++)
                {
                    if(itemListAty.get(i).isSelect())
                        itemListAty.get(i).setSelect(false);
                }
                tmpPathList.clear();
                if(getFragmentManager()==null)
                    return;
                getFragmentManager().beginTransaction().
                        remove(Objects.requireNonNull(getFragmentManager().findFragmentById(R.id.flPublish))).commit();
                break;
        }
    }

    /**
     * Shows staged count over grid size, e.g. 3 checked of 40 items gives (3/40); it is called
     * after each checkbox change.
     */
    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    void refreshCnt()
    {
        String cnt="("+tmpPathList.size()+"/"+itemListAty.size()+")";
        tvPubGetPicCnt.setText(cnt);
    }


    /**
     * Binds each holder item to a thumbnail and checkbox; a checkbox click stages or unstages the
     * item, and a thumbnail click opens a preview dialog.
     */
    private class PicRecycleViewAdapter extends RecyclerView.Adapter<PicRecycleViewAdapter.ViewHolder>
    {
        private Context context;
        private final List<PublishPicGetListHolder> list;

        PicRecycleViewAdapter(List<PublishPicGetListHolder> list)
        {
            this.list=list;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            // The parent's context is kept for the toast and the preview dialog in the click
            // handlers.
            context=parent.getContext();
            View itemView = LayoutInflater.from(context).inflate(R.layout.publish_pic_get_rv_holder, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, int position)
        {
            final PublishPicGetListHolder item=list.get(position);
            holder.ivPubPicGetItem.setImageBitmap(item.getBitmap());
            // The checkbox is set from the item on every bind, so a recycled view shows its new
            // item's state rather than the old one.
            holder.cbPubPicGetItem.setChecked(item.isSelect());
            holder.cbPubPicGetItem.setOnClickListener(new View.OnClickListener()
            {
                @SuppressLint({"DefaultLocale", "ShowToast"})
                @Override
                public void onClick(View v)
                {
                    // A CheckBox toggles before its click listener runs, so isChecked is already
                    // the new state here.
                    if (holder.cbPubPicGetItem.isChecked())
                    {
                        // The sum must stay under 20 before adding: 18 confirmed plus 1 staged
                        // allows a 20th, while 18 plus 2 reverts the box and shows the toast.
                        if(picPathListAty.size()+tmpPathList.size()<20)
                        {
                            item.setSelect(true);
                            HashMap<String, String> dataMap = new HashMap<>();
                            dataMap.put("dataPath", item.getPath());
                            dataMap.put("saveName", "dataPic" + dataId+common.getRandomString(4)+System.currentTimeMillis());
                            tmpPathList.add(dataMap);
                        }
                        else
                        {
                            holder.cbPubPicGetItem.setChecked(false);
                            Toast.makeText(context,"一次发布图片不要超过20张！",Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        item.setSelect(false);
                        // Removes every staged map with this path, walking backward so a removal
                        // does not shift entries not yet checked.
                        for (int i=tmpPathList.size()-1;i>=0;i--)
                        {
                            if(Objects.equals(tmpPathList.get(i).get("dataPath"), item.getPath()))
                                tmpPathList.remove(i);
                        }
                    }
                    refreshCnt();
                }


            });

            holder.ivPubPicGetItem.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The throwaway RelativeLayout only supplies layout params during inflation;
                    // attachToRoot is false, so the view stays detached.
                    View alert_view= LayoutInflater.from(context).inflate(R.layout.publish_pic_preview_diag,new RelativeLayout((Context) context),false);
                    ImageView ivPubPicGetShowDiagClose=alert_view.findViewById(R.id.ivPubPicGetShowDiagClose);
                    ImageView ivPubPicGetShowDiag=alert_view.findViewById(R.id.ivPubPicGetShowDiag);
                    // The cast requires the preview ImageView's parent in that layout to be a
                    // LinearLayout.
                    LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)ivPubPicGetShowDiag.getLayoutParams();
                    // The preview is three quarters of the screen width, e.g. 810 on a 1080-wide
                    // screen.
                    params.width=screenW*3/4;
                    Glide.with(context).load(item.getPath()).listener(new RequestListener<Drawable>()
                    {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
                        {
                            Toast.makeText(context, "加载出错！", Toast.LENGTH_SHORT).show();
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
                        {
                            int realW = resource.getIntrinsicWidth();
                            int realH = resource.getIntrinsicHeight();
                            // Images wider in proportion than the screen keep their own ratio,
                            // e.g. 4000x2000 on 1080x1920 gives 810*2000/4000 = 405 high with
                            // FIT_CENTER. Others take the screen's ratio, e.g. 1000x3000 gives
                            // 810*1920/1080 = 1440 with CENTER_CROP.
                            if(((double)realW)/(double)realH>(double)screenW/(double)screenH)
                            {
                                params.height=(params.width*realH)/realW;
                                ivPubPicGetShowDiag.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            }
                            else
                            {
                                params.height=(params.width*screenH)/screenW;
                                ivPubPicGetShowDiag.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            }
                            // Returning false lets Glide still put the drawable into the ImageView
                            // after sizing.
                            return false;
                        }
                    }).transition(new DrawableTransitionOptions().crossFade()).into(ivPubPicGetShowDiag);

                    final AlertDialog alert = new AlertDialog.Builder(context).setView(alert_view).create();
                    ivPubPicGetShowDiagClose.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            alert.dismiss();
                        }
                    });

                    //透明背景，去掉对话框默认的灰色边
                    Window window = alert.getWindow();
                    if (window != null)
                    {
                        // Full screen width with a transparent ColorDrawable(0) removes the
                        // dialog's default frame, so only the 3/4-width image shows.
                        window.setLayout(screenW, ViewGroup.LayoutParams.WRAP_CONTENT);
                        window.setBackgroundDrawable(new ColorDrawable(0));
                    }
                    alert.show();
                    // A tap outside the dialog closes it, as does the close icon.
                    alert.setCanceledOnTouchOutside(true);
                }
            });
        }

        @Override
        public int getItemCount()
        {
            return list.size();
        }


        @Override
        public void onViewRecycled(@NonNull final PicRecycleViewAdapter.ViewHolder holder)
        {
            super.onViewRecycled(holder);

        }

        //这个是自定义在view里面的控件
        class ViewHolder extends RecyclerView.ViewHolder
        {
            final ImageView ivPubPicGetItem;
            final CheckBox cbPubPicGetItem;

            ViewHolder(View itemView)
            {
                super(itemView);
                ivPubPicGetItem=itemView.findViewById(R.id.ivPubPicGetItem);
                cbPubPicGetItem=itemView.findViewById(R.id.cbPubPicGetItem);
            }
        }
    }
}
