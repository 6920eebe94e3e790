package com.quaravia.xiuxiu.my;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaravia.xiuxiu.R;

import java.util.List;

//加入到 RecycleView list 调用的 Adapter
class MyListFragRvAdapter extends RecyclerView.Adapter<MyListFragRvAdapter.ViewHolder> {

    private final List<MyListFragHolder> mValues;
    private final MyListFragment.OnMyListRvAdapterHolderClickListener listener;
    /**
     * This holds the row most recently inflated. The ViewHolder constructor looks up its child
     * views through this field, so a holder must be built right after its inflation.
     */
    private View view;

    /**
     * linkMode is accepted but not stored.
     */
    MyListFragRvAdapter(List<MyListFragHolder> items, int linkMode, MyListFragment.OnMyListRvAdapterHolderClickListener listener) {
        mValues = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {

        holder.ivMyItemPic.setImageResource(mValues.get(position).getMyItemPic());
        holder.tvMyItemName.setText(mValues.get(position).getMyItemName());
        String msgNum = mValues.get(position).getMyItemMsgNum();

        // The badge is shown only when the text is non-null, not the word "null", not empty, and
        // parses to a value above 0. Integer.valueOf throws NumberFormatException for any other
        // text. For "0" or a negative value this method leaves the badge as it is.
        if(msgNum!= null && !msgNum.equals("null") && !msgNum.equals("")) {
            if(Integer.valueOf(msgNum) > 0){
                holder.tvMyItemMsgNum.setText(mValues.get(position).getMyItemMsgNum());
                holder.tvMyItemMsgNum.setVisibility(View.VISIBLE);
            }
        }

        holder.thisView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time and can be NO_POSITION (-1) while a removal
                // is pending.
                listener.OnClick(holder.getAdapterPosition());
            }
        });

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.my_list_items_holder, viewGroup, false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView ivMyItemPic;
        private final TextView tvMyItemName;
        private final TextView tvMyItemMsgNum;
        private final View thisView;

        ViewHolder(View view) {

            super(view);
            thisView = view;
            ivMyItemPic = MyListFragRvAdapter.this.view.findViewById(R.id.ivMyItemPic);
            tvMyItemName = MyListFragRvAdapter.this.view.findViewById(R.id.tvMyItemName);
            tvMyItemMsgNum = MyListFragRvAdapter.this.view.findViewById(R.id.tvMyItemMsgNum);
        }

    }
}
