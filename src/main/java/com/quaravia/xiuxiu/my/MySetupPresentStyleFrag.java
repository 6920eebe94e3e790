/*
 * Lets the user pick a display style and a color mode from two radio groups, starting from the
 * values passed in the arguments, where each value is the index of a radio child. On confirm, a
 * changed color mode is saved to the splash_pref preferences and pushed to App. A changed style is
 * saved, and the app's launch activity is started again with CLEAR_TOP. If only the color mode
 * changed, ListenerClass is told instead. Either way, confirming finishes the host activity
 * instead of popping back.
 */
package com.quaravia.xiuxiu.my;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quaravia.xiuxiu.App;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.ListenerClass;
import com.quaravia.xiuxiu.common.common;

import java.util.Objects;

/**
 * 设置中的界面管理.
 */
public class MySetupPresentStyleFrag extends Fragment {

  /**
   * Argument keys written by newInstance and read back in onCreate.
   */
  private static final String ARG_PARAM1 = "presentStyle";
  private static final String ARG_PARAM2 = "presentColorMode";

  private int presentStyle;
  private int presentColorMode;
  /**
   * Child indexes of the checked style and color-mode buttons, read at confirm time and compared
   * with the starting values.
   */
  private int diagStyleNum;
  private int diagColorModeNum;
  private Context context;

  public MySetupPresentStyleFrag() {
    // Required empty public constructor
  }

  public static MySetupPresentStyleFrag newInstance(int param1, int param2) {
    MySetupPresentStyleFrag fragment = new MySetupPresentStyleFrag();
    Bundle args = new Bundle();
    args.putInt(ARG_PARAM1, param1);
    args.putInt(ARG_PARAM2, param2);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      presentStyle = getArguments().getInt(ARG_PARAM1);
      presentColorMode =getArguments().getInt(ARG_PARAM2);
      // The style is used as a child index when the group is first checked, so any value outside 0
      // to 2 is reset to 0, the first button.
      if(presentStyle<0||presentStyle>2)presentStyle=0;

    }
    // Captured before onCreateView, which needs it for the status-bar height and later for the
    // preferences and launch intent.
    context=getContext();
  }

  @Override
  public View onCreateView(@NonNull  LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View thisView=inflater.inflate(R.layout.my_setup_present_style_fragment, container, false);
    TextView tvTitleBarMoreConsummatePersonBack = thisView.findViewById(R.id.tvTitleBarBackThree);
    TextView tvTitleBarMoreConsummatePersonButton = thisView.findViewById(R.id.tvTitleBarButtonThree);
    TextView tvTitleBarMoreConsummatePersonTitle = thisView.findViewById(R.id.tvTitleBarTitleThree);
    tvTitleBarMoreConsummatePersonButton.setText(getResources().getString(R.string.conform));
    tvTitleBarMoreConsummatePersonTitle.setText(getResources().getString(R.string.setupPresentStyle));
    ConstraintLayout rlTitleBarView = thisView.findViewById(R.id.rlPresentStyleTitle);
    //  设置view对齐状态栏
    rlTitleBarView.setPadding(0, common.getStatusBarHeight(context),0,0);
    RadioGroup rgPresentStyle = thisView.findViewById(R.id.rgPresentStyle);
    RadioGroup radioGroupColorMode = thisView.findViewById(R.id.rgColorMode);
    //  空白处点击使其不失去焦点
    thisView.setOnTouchListener(new View.OnTouchListener() {
      @SuppressLint("ClickableViewAccessibility")
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the touch, so it never falls through to views beneath this
        // fragment's layout.
        return true;
      }
    });
    tvTitleBarMoreConsummatePersonBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(getActivity() != null) getActivity().onBackPressed();
      }
    });
    for(int i = 0; i< rgPresentStyle.getChildCount(); i++){
      RadioButton radioButton=(RadioButton) rgPresentStyle.getChildAt(i);
      // Every radio button gets the same color state list, so its text color can follow its state.
      radioButton.setTextColor(getResources().getColorStateList(R.color.diag_radiobutton_color));}
      // Preselects the button at the style index, taking the id from the child view itself.
      rgPresentStyle.check(rgPresentStyle.getChildAt(presentStyle).getId());
    for(int i = 0; i< radioGroupColorMode.getChildCount(); i++){
      RadioButton radioButton=(RadioButton) radioGroupColorMode.getChildAt(i);
      radioButton.setTextColor(getResources().getColorStateList(R.color.diag_radiobutton_color));}
    // The color mode is used directly as a child index in the same way.
    radioGroupColorMode.check(radioGroupColorMode.getChildAt(presentColorMode).getId());
    tvTitleBarMoreConsummatePersonButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Maps the checked id back to its child index; for example, the third button yields 2, the
        // same int that is stored in preferences.
        diagColorModeNum=radioGroupColorMode.indexOfChild(radioGroupColorMode.findViewById(radioGroupColorMode.getCheckedRadioButtonId()));
        diagStyleNum=rgPresentStyle.indexOfChild(rgPresentStyle.findViewById(rgPresentStyle.getCheckedRadioButtonId()));
        // The color mode is saved and pushed to App even when the style also changed.
        if(diagColorModeNum!=presentColorMode){
          SharedPreferences.Editor editor = context.getSharedPreferences("splash_pref", Context.MODE_PRIVATE).edit();
          editor.putInt("presentColorMode",diagColorModeNum);
          editor.apply();
          App app = (App) Objects.requireNonNull(getActivity()).getApplication();
          app.setPresentColorMode(diagColorModeNum);
        }
        // A style change restarts from the launch intent, where CLEAR_TOP removes any activities
        // above an existing instance of that activity; RESULT_OK is then set on the host.
        if(diagStyleNum!=presentStyle){
          SharedPreferences.Editor editor = context.getSharedPreferences("splash_pref", Context.MODE_PRIVATE).edit();
          editor.putInt("presentStyle",diagStyleNum);
          editor.apply();
          editor.commit();
          Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(intent);
          Objects.requireNonNull(getActivity()).setResult(Activity.RESULT_OK);
        }else {
          if(diagColorModeNum!=presentColorMode){
            // With no restart, the new color mode is signalled through ListenerClass.
            ListenerClass.setColorMode();
          }
          if(getActivity()==null){
            return;}
        }
        // Finishes the whole host activity, which closes the style screen in both branches.
        Objects.requireNonNull(getActivity()).finish();
      }
    });
    return thisView;
  }
}
