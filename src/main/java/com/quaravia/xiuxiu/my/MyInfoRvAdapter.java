/*
 * Binds info rows into a list, each showing a name, a value, a left picture and a fixed arrow on
 * the right. Some rows are treated specially by position: row 2 is disabled, row 3 shows its value
 * passed through common.deCodePhoneNum on API 26 and up, and row 4 gets a top margin and the
 * masked value "****". Each holder records its inflated margins and its enabled and clickable
 * state, so rows bound at other positions get these back after recycling. Taps on the value text
 * report the current adapter position and the string given at construction.
 */
package com.quaravia.xiuxiu.my;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.common;

import java.util.List;

public class MyInfoRvAdapter extends RecyclerView.Adapter<MyInfoRvAdapter.ViewHolder> {

    private final List<MyInfoFrgHolder> mValues;
    private final OnMyInfoRvAdapterIntListener listener;
    private final String myItem;
    /**
     * Set in onCreateViewHolder, which RecyclerView runs before any bind of that holder, so it is
     * non-null in onBindViewHolder.
     */
    private Context context;

    MyInfoRvAdapter(List<MyInfoFrgHolder> items, OnMyInfoRvAdapterIntListener listener, String item) {
        mValues = items;
        this.listener = listener;
        myItem = item;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        holder.tvMyInfoItemName.setText(mValues.get(position).getItemName());
        holder.tvMyInfoItemV.setText(mValues.get(position).getItemValue());
        Drawable itemPic = mValues.get(position).getItemPic();
        if (itemPic != null) {
            // setCompoundDrawables draws with the bounds already set, so the picture is sized to
            // headpic_big_size on both sides.
            itemPic.setBounds(
                    0,
                    0,
                    context.getResources().getInteger(R.integer.headpic_big_size),
                    context.getResources().getInteger(R.integer.headpic_big_size));
        }
        Drawable drawableRight = context.getDrawable(R.mipmap.ic_go_c);
        if (drawableRight != null) {
            // The arrow is 80 by 80 pixels.
            drawableRight.setBounds(0, 0, 80, 80);
        }

        holder.tvMyInfoItemV.setCompoundDrawables(itemPic, null, drawableRight, null);

        if (position == 4) {
            ViewGroup.MarginLayoutParams flp = (RecyclerView.LayoutParams) holder.thisView.getLayoutParams();
            flp.setMargins(0, 20, 0, 0);
            holder.thisView.setLayoutParams(flp);
            holder.tvMyInfoItemV.setText("****");
        } else {
            // Resets to the margins captured at creation, undoing the 20-pixel top margin a
            // recycled holder may still carry from row 4.
            ViewGroup.MarginLayoutParams flp = (ViewGroup.MarginLayoutParams) holder.thisView.getLayoutParams();
            flp.setMargins(holder.defaultMargins.leftMargin, holder.defaultMargins.topMargin,
                    holder.defaultMargins.rightMargin, holder.defaultMargins.bottomMargin);
            holder.thisView.setLayoutParams(flp);
        }

        if (position == 2) {
            holder.thisView.setEnabled(false);
            holder.thisView.setClickable(false);
        } else {
            // Restores the state captured at creation, since this holder may earlier have been
            // disabled as row 2.
            holder.thisView.setEnabled(holder.defaultEnabled);
            holder.thisView.setClickable(holder.defaultClickable);
        }

        if (position == 3) {
            // Below API 26, row 3 keeps the unprocessed value set above.
            if (Build.VERSION.SDK_INT >= 26) {
                holder.tvMyInfoItemV.setText(
                    common.deCodePhoneNum(
                        mValues.get(position).getItemValue()
                    )
                );
            }
        }

        holder.tvMyInfoItemV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is read at tap time, so it reflects any move after binding
                // rather than the position passed to this bind.
                listener.OnMyInfoRvAdapterInteraction(holder.getAdapterPosition(), myItem);
            }
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        context = viewGroup.getContext();
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.my_info_frg_holder, viewGroup, false);
        return new ViewHolder(view);
    }

    public interface OnMyInfoRvAdapterIntListener {
        void OnMyInfoRvAdapterInteraction(int clickId, String myItem);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final View thisView;
        private final TextView tvMyInfoItemName;
        private final TextView tvMyInfoItemV;
        private final ViewGroup.MarginLayoutParams defaultMargins;
        private final boolean defaultEnabled;
        private final boolean defaultClickable;

        ViewHolder(View view) {
            super(view);
            thisView = view;
            // Copied so that later setMargins calls on the live params leave these defaults
            // unchanged.
            defaultMargins = new ViewGroup.MarginLayoutParams((ViewGroup.MarginLayoutParams) view.getLayoutParams());
            defaultEnabled = view.isEnabled();
            defaultClickable = view.isClickable();
            tvMyInfoItemName = view.findViewById(R.id.tvMyInfoItemName);
            tvMyInfoItemV = view.findViewById(R.id.tvMyInfoItemV);
        }
    }
}
