/*
 * Shows the settings list: four rows for display style, cache clearing, feedback and about, drawn
 * by MySetupRvAdapter from the shared itemsList. The adapter calls onMySetupRvAdapterInteraction
 * with the clicked position and the myItem string it was given, and only the value setup triggers
 * an action. Positions 0, 2 and 3 replace the R.id.flSetup container with a sub-screen and add it
 * to the back stack. Position 1 clears the cache and refreshes that row in place. The style and
 * color mode from the arguments are passed on to the style screen.
 */
package com.quaravia.xiuxiu.my;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.GetAndClearCacheUtil;
import com.quaravia.xiuxiu.common.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 设置。
 */
public class MySetupFragment extends Fragment implements MySetupRvAdapter.OnMySetupRvAdapterIntListener {

  
  /**
   * Argument keys written by newInstance and read back in onCreate.
   */
  private static final String ARG_PARAM1 = "accountId";
  private static final String ARG_PARAM2 = "myItem";
  private static final String ARG_PARAM3 = "presentStyle";
  private static final String ARG_PARAM4 = "presentColorMode";

  private int accountId;
  /**
   * Handed to the adapter, which returns it with every click; onMySetupRvAdapterInteraction acts
   * only when it equals setup.
   */
  private String myItem;
  private int presentStyle;
  private int presentColorMode;
  private Context context;

  /**
   * Row data shared by reference with the adapter, so changing an entry and notifying its position
   * is enough to redraw it.
   */
  private final List<MySetupRvHolder> itemsList = new ArrayList<>();
  private MySetupRvAdapter adapter;

  public MySetupFragment() {
    // Required empty public constructor
  }

  /**
   * Mind the parameter order: style and color mode come before the myItem string, which the bundle
   * stores under ARG_PARAM2.
   */
  public static MySetupFragment newInstance(int param1, int presentStyle, int presentColorMode, String param2) {
    MySetupFragment fragment=new MySetupFragment();
    Bundle args=new Bundle();
    args.putInt(ARG_PARAM1, param1);
    args.putString(ARG_PARAM2, param2);
    args.putInt(ARG_PARAM3, presentStyle);
    args.putInt(ARG_PARAM4, presentColorMode);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if(getArguments() != null){
      accountId = getArguments().getInt(ARG_PARAM1);
      myItem = getArguments().getString(ARG_PARAM2);
      presentStyle = getArguments().getInt(ARG_PARAM3);
      presentColorMode = getArguments().getInt(ARG_PARAM4);
    }
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View thisView=inflater.inflate(R.layout.my_setup_frag, container, false);
    // Taken when the view is built; both the status-bar padding and the cache-size lookup below
    // use it.
    context=getContext();
    //  状态栏的处理与设置
    TextView tvTitleBarBack = thisView.findViewById(R.id.tvTitleBarBackTwo);
    TextView tvTitleBarTitle = thisView.findViewById(R.id.tvTitleBarTitleTwo);
    tvTitleBarTitle.setText(getResources().getString(R.string.setup));
    tvTitleBarTitle.setLetterSpacing(1.05f);
    ConstraintLayout conLayTitleBar = thisView.findViewById(R.id.rlSetupTitle);
    conLayTitleBar.setPadding(0,common.getStatusBarHeight(context),0,0);
    // onCreateView can run again for the same instance when its view is recreated, so the list is
    // emptied first to keep exactly four rows.
    itemsList.clear();
    // Measured once per view creation and shown as the value of row 1.
    String cacheSize = GetAndClearCacheUtil.getInstance().getCacheSize(context);
    itemsList.add(new MySetupRvHolder(0,"界面风格",null,null));
    itemsList.add(new MySetupRvHolder(1,"清除缓存",cacheSize,null));
    itemsList.add(new MySetupRvHolder(2,"意见反馈",null,null));
    itemsList.add(new MySetupRvHolder(3,"关于",null, null));
    tvTitleBarBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(getActivity()!=null)getActivity().onBackPressed();
      }
    });
    RecyclerView rvMySetupList = thisView.findViewById(R.id.rvMySetupList);
    rvMySetupList.setLayoutManager(new LinearLayoutManager(getContext()));
    adapter=new MySetupRvAdapter(itemsList,this,myItem);
    rvMySetupList.setAdapter(adapter);
    return thisView;
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  @Override
  public void onMySetupRvAdapterInteraction(int layoutPosition, String myInfo) {
    // With any other myItem value, every click has no effect.
    if(myInfo.equals("setup")){
      Fragment someFrag;
      FragmentTransaction fragmentTransaction;
      String tag;
      switch (layoutPosition){
        //  跳转到界面风格
        case 0:
          someFrag=MySetupPresentStyleFrag.newInstance(presentStyle, presentColorMode);
          tag = "mySetupPresentStyleFrag";
          // The same slide animation is used for enter, exit, pop-enter and pop-exit;
          // requireNonNull throws if the fragment is no longer attached to an activity.
          fragmentTransaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager()
            .beginTransaction()
            .setCustomAnimations(R.anim.frag_slide_right_in, R.anim.frag_slide_right_out, R.anim.frag_slide_right_in, R.anim.frag_slide_right_out);
          break;
        case 1:
          // Clears the cache, then measures it again so the row shows the size that remains; only
          // that row is redrawn and no screen change follows.
          GetAndClearCacheUtil.getInstance().clearAppCache(context);
          String cacheSize = GetAndClearCacheUtil.getInstance().getCacheSize(context);
          itemsList.get(1).setItemValue(cacheSize);
          adapter.notifyItemChanged(layoutPosition);
          return;
        case 2:
          // Passes the account id on so the feedback screen can include it in its request.
          someFrag = MySetupAdviseFrag.newInstance(accountId, null);
          tag = "mySetupAdviseFrag";
          fragmentTransaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager()
            .beginTransaction()
            .setCustomAnimations(R.anim.frag_slide_right_in, R.anim.frag_slide_right_out, R.anim.frag_slide_right_in, R.anim.frag_slide_right_out);
          break;
        case 3:
          someFrag = new MySetupAboutFrag();
          tag = "mySetupAboutFrag";
          fragmentTransaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager()
            .beginTransaction()
            .setCustomAnimations(R.anim.frag_slide_right_in, R.anim.frag_slide_right_out, R.anim.frag_slide_right_in, R.anim.frag_slide_right_out);
          break;
          // Covers positions outside 0 to 3, such as -1, which getAdapterPosition returns for a
          // row that is no longer in the adapter.
          default:
            return;
      }
      // replace removes the fragment that currently occupies flSetup, and addToBackStack(null)
      // lets the back button undo the swap and restore it.
      fragmentTransaction.replace(R.id.flSetup,someFrag,tag).addToBackStack(null).commit();
    }
  }
}
