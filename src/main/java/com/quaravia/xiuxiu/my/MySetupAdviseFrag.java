/*
 * Collects a feedback title, content and optional contact from three text fields and posts them,
 * with the account id, to the server's /user/newAdvise endpoint. onCreate reads the account id
 * from the arguments set by newInstance and keeps the context that the toasts and status-bar
 * padding use later. The title-bar button checks the fields and calls writeToDb. The network
 * callback then reports the outcome in a toast and, on success, triggers the host activity's back
 * navigation on the main thread.
 */
package com.quaravia.xiuxiu.my;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.common;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈。
 */
public class MySetupAdviseFrag extends Fragment {

  /**
   * Argument key that onCreate reads back as the literal "accountId", so the two must stay
   * identical.
   */
  private static final String ARG_PARAM1 = "accountId";
  private static final String ARG_PARAM2 = "param2";

  /**
   * Set from the arguments in onCreate; stays 0 if the fragment was built without arguments.
   */
  private int accountId;

  /**
   * Kept from onCreate so the network callback has a context for its toasts even after the
   * fragment has been left.
   */
  private Context context;
  //  控件组件声明
  private EditText etAdviseTitle;
  private EditText etAdviseContent;
  private EditText etAdviseContact;

  public MySetupAdviseFrag() {
    // Required empty public constructor
  }


  /**
   * Packs both values into the arguments bundle so they survive when the framework re-creates the
   * fragment.
   */
  public static MySetupAdviseFrag newInstance(int param1, String param2) {
    MySetupAdviseFrag fragment = new MySetupAdviseFrag();
    Bundle args = new Bundle();
    args.putInt(ARG_PARAM1, param1);
    args.putString(ARG_PARAM2, param2);
    fragment.setArguments(args);
    return fragment;
  }

  //  提交意见反馈并存入数据库
  private void writeToDb(int accountId, String title, String content, String contact) {
    // These keys are the field names the endpoint receives; accountid is lowercase here, unlike
    // the argument key.
    Map<String,Object> adviseMap = new HashMap<>();
    adviseMap.put("accountid", accountId);
    adviseMap.put("title", title);
    adviseMap.put("content", content);
    adviseMap.put("contact", contact);
    // Each toast below is posted to the main looper, as the thread that delivers the result has none.
    // It uses the context kept at creation, because getContext() is null once the screen is left.
    HttpURLConnectionUtil.post(getContext(), "/user/newAdvise",adviseMap, null, null, new HttpURLConnectionUtil.CallBack() {
      @Override
      public void onRequestComplete(Object result) {
        // The HTTP helper reports a timeout by passing the string timeOut; any other result is
        // parsed as a JSON body with an integer status field.
        if (result.equals("timeOut")){
          new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "连接超时，请检查网络！", Toast.LENGTH_SHORT).show());
        }else {
          try {
            JSONObject responseJson = new JSONObject(result.toString());
            int statusCode = responseJson.getInt("status");
            //  判断是否提交成功
            if (statusCode == 200) {
              new Handler(Looper.getMainLooper()).post(() -> {
                Toast toast = Toast.makeText(context, "非常感谢您的宝贵意见！", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0,0);
                toast.show();
              });
              // Going back is sent as a message to a main-looper handler so onBackPressed runs on
              // the UI thread; the handler's callback acts only on this same what code.
              Message msg = new Message();
              msg.what = 0x006F;
              Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                  if (msg.what == 0x006F) {
                    // The activity may be gone by the time the message is handled, so the call is
                    // skipped when it is null.
                    if(getActivity() != null)getActivity().onBackPressed();
                  }
                  return false;
                }
              });
              handler.sendMessage(msg);
            } else {
              new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "提交出错", Toast.LENGTH_SHORT).show());
            }
          } catch (JSONException e) {
            // A body that is not JSON or has no status is only logged, and the user sees no toast.
            e.printStackTrace();
          }
        }
      }
    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      accountId = getArguments().getInt("accountId");
    }
    // Captured here, before onCreateView, which needs it for the status-bar height.
    context=getContext();
  }

  @Override
  public View onCreateView(@NonNull  LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View thisView=inflater.inflate(R.layout.my_setup_advise_frag, container, false);
    TextView tvTitleBarBack = thisView.findViewById(R.id.tvTitleBarBackThree);
    TextView tvTitleBarButton = thisView.findViewById(R.id.tvTitleBarButtonThree);
    tvTitleBarButton.setText(getResources().getString(R.string.submit));
    TextView tvTitleBarTitle = thisView.findViewById(R.id.tvTitleBarTitleThree);
    tvTitleBarTitle.setText(getResources().getString(R.string.adviseTitle));
    ConstraintLayout rlTitle = thisView.findViewById(R.id.rlAdviseTitle);
    //  设置view对齐状态栏
    rlTitle.setPadding(0,common.getStatusBarHeight(context),0,0);
    etAdviseTitle = thisView.findViewById(R.id.etAdviseTitle);
    etAdviseContent =thisView.findViewById(R.id.etAdviseContent);
    etAdviseContact = thisView.findViewById(R.id.etAdviseContact);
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
    tvTitleBarBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (getActivity() != null) getActivity().onBackPressed();
      }
    });
    tvTitleBarButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Title and content must each contain at least one character, while contact may be empty;
        // all three are trimmed before sending.
        if (etAdviseContent.length() > 0 && etAdviseTitle.length() > 0) {
          writeToDb(accountId,
            etAdviseTitle.getText().toString().trim(),
            etAdviseContent.getText().toString().trim(),
            etAdviseContact.getText().toString().trim());
        }else Toast.makeText(getContext(), "请输入标题和内容!", Toast.LENGTH_SHORT ).show();
      }
    });
    return thisView;
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }


}
