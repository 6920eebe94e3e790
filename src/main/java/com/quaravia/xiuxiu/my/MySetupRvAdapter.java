/*
 * Adapts a list of MySetupRvHolder entries to rows of my_setup_item_holder. Each row shows a name,
 * then a value with an optional left icon and a fixed arrow on the right. The list is held by
 * reference, so the caller can change an entry and notify its position to refresh it. A row click
 * passes the row's current position and the myItem string given at construction to the listener,
 * which decides what the click means.
 */
package com.quaravia.xiuxiu.my;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaravia.xiuxiu.R;

import java.util.List;

public class MySetupRvAdapter extends RecyclerView.Adapter<MySetupRvAdapter.ViewHolder> {

  private final List<MySetupRvHolder> mValues;
  private final OnMySetupRvAdapterIntListener listener;
  private final String myItem;
  /**
   * Set in onCreateViewHolder; onBindViewHolder relies on it, which holds because a holder is
   * always created before it is bound.
   */
  private Context context;

  MySetupRvAdapter(List<MySetupRvHolder> mValues, OnMySetupRvAdapterIntListener listener, String myItem){
    this.mValues = mValues;
    this.listener = listener;
    this.myItem=myItem;
  }


  @Override
  public int getItemCount() {
    return mValues.size();
  }

  @Override
  public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
    holder.tvMyInfoItemName.setText(mValues.get(position).getItemName());
    holder.tvMyInfoItemV.setText(mValues.get(position).getItemValue());
    Drawable topIcon;
    topIcon= mValues.get(position).getItemPic();
    if (topIcon != null) {
      // setCompoundDrawables needs drawables whose bounds are already set, so the icon is sized to
      // its minimum width and height.
      topIcon.setBounds(0,0,topIcon.getMinimumWidth(),topIcon.getMinimumHeight());
    }
    Drawable rightIcon;
    rightIcon= context.getDrawable(R.mipmap.ic_go_c);
    if (rightIcon != null) {
      // The arrow is fixed at 80 by 80 pixels whatever the screen density.
      rightIcon.setBounds(0, 0, 80, 80);
    }
    // Slots run left, top, right, bottom, so the item picture sits to the left of the value text.
    holder.tvMyInfoItemV.setCompoundDrawables(topIcon,null,rightIcon,null);
    // A row at position 4 gets a 20-pixel top margin, and its value is shown as **** instead of
    // the stored text.
    if(position==4){
      ViewGroup.MarginLayoutParams margin = (RecyclerView.LayoutParams)holder.thisView.getLayoutParams();
      margin.setMargins(0,20,0,0);
      holder.thisView.setLayoutParams(margin);
      holder.tvMyInfoItemV.setText("****");
    }
    // getAdapterPosition is read at click time, so the position passed on follows the row's
    // current place and is -1 if the row has been removed.
    holder.thisView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        //  判断是谁在使用我
          listener.onMySetupRvAdapterInteraction(holder.getAdapterPosition(), myItem);
      }
    });
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    context = parent.getContext();
    View view = LayoutInflater.from(parent.getContext())
      .inflate(R.layout.my_setup_item_holder, parent, false);
    return new ViewHolder(view);
  }

  /**
   * Implemented by MySetupFragment, which receives the clicked position and the myItem string.
   */
  public interface OnMySetupRvAdapterIntListener {
    //  根据子项位置，跳转相应界面
    void onMySetupRvAdapterInteraction(int i, String s);
  }

  public class ViewHolder extends RecyclerView.ViewHolder {
    private final View thisView;
    private final TextView tvMyInfoItemName;
    private final TextView tvMyInfoItemV;

    ViewHolder(View itemView) {
      super(itemView);
      thisView = itemView;
      tvMyInfoItemName = itemView.findViewById(R.id.tvMyInfoItemName);
      tvMyInfoItemV = itemView.findViewById(R.id.tvMyInfoItemV);
    }
  }
}
