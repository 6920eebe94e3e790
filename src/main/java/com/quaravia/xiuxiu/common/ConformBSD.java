/*
 * A confirm-or-cancel bottom sheet with a title and two text buttons, built from the
 * delete_conform_bsd layout. Both constructors run init, which inflates the layout, keeps its
 * three text views, pins the sheet so it cannot be swiped away and clears the sheet's background.
 * Each button calls the matching listener method and then dismisses the dialog. The text setters
 * work as soon as construction returns, and setListener can swap the listener before a click,
 * because the click handlers read the field at click time.
 */
package com.quaravia.xiuxiu.common;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.quaravia.xiuxiu.R;

public class ConformBSD extends BottomSheetDialog {
  /**
   * Read on every click without a null check, so it must be non-null before either button is
   * tapped.
   */
  private ConformBSD.OnClickListener listener;
  private TextView tvConform, tvCancle, tvBsdTitleMydetail;

  public void setConformText(String conformText) {
    tvConform.setText(conformText);
  }

  public void setTvCancleText(String tvCancleText) {
    tvCancle.setText(tvCancleText);
  }

  public void setTitleText(String titleText) {
    tvBsdTitleMydetail.setText(titleText);
  }

  public ConformBSD(@NonNull Context context, ConformBSD.OnClickListener listener) {
    super(context);
    this.listener = listener;
    init(context, this.listener);
  }

  public ConformBSD(@NonNull Context context, int theme, ConformBSD.OnClickListener listener) {
    super(context, theme);
    this.listener = listener;
    init(context, this.listener);
  }

  private void init(final Context context, ConformBSD.OnClickListener listener) {
    this.listener = listener;

    View inflateView = View.inflate(context, R.layout.delete_conform_bsd, null);
    tvConform = inflateView.findViewById(R.id.tvBsdOkMydetail);
    tvCancle = inflateView.findViewById(R.id.tvBsdNoMydetail);
    tvBsdTitleMydetail = inflateView.findViewById(R.id.tvBsdTitleMydetail);
    setContentView(inflateView);
    // With hideable false, swiping the sheet down cannot hide it, so the dialog closes only
    // through a button or the dialog's own cancel paths.
    View bottomSheet = getDelegate().findViewById(R.id.design_bottom_sheet);
    if (bottomSheet != null) {
      BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
      behavior.setHideable(false);
    }

    Window window = getWindow();
    if (window != null) {
      View viewById = window.findViewById(R.id.design_bottom_sheet);
      viewById.setBackgroundResource(
        android.R.color.transparent);// 设置这句代码后dialog就不是白色的了 而是透明的
    }

    //布局 点击事件
    tvConform.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The listener runs before dismiss, so it still sees the dialog as showing.
        ConformBSD.this.listener.conform();
        ConformBSD.this.dismiss();
      }
    });
    //布局 点击事件
    tvCancle.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ConformBSD.this.listener.cancle();
        ConformBSD.this.dismiss();
      }
    });
  }

  public interface OnClickListener {
    void conform();

    void cancle();
  }

  public void setListener(ConformBSD.OnClickListener listener) {
    this.listener = listener;
  }
}
