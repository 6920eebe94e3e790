/*
 * Shows each hot search term as one clickable item in the fragment's horizontal row and reports
 * the tapped term to the host listener. It reads the list it shares with Search2Fragment by
 * reference. The fragment updates that list by clearing and refilling it, then calling
 * notifyDataSetChanged.
 */
package com.quaravia.xiuxiu.searchView;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaravia.xiuxiu.R;

import java.util.List;

class Search2HotRvAdapter extends RecyclerView.Adapter<Search2HotRvAdapter.ViewHolder> {
    private final List<String> mItemsList;
    private final Search2Fragment.OnS2FragInterListener listener;
    private final Context context;

    Search2HotRvAdapter(Context context, List<String> mItemsList, Search2Fragment.OnS2FragInterListener listener) {
        this.mItemsList = mItemsList;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return mItemsList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.tvHotSearchItem.setText(mItemsList.get(position));
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the context passed to the constructor; parent is used only for layout
        // params, without attaching.
        View viewItem = LayoutInflater.from(context).inflate(R.layout.search2_hot_rv_holder, parent, false);

        final ViewHolder holder = new ViewHolder(viewItem);
        // The whole item view is the click target, not only its text.
        holder.thisView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time, so the reported term matches the list as it is now, even
                // after a refresh changed it.
                int position = holder.getAdapterPosition();
                listener.onS2FragHotListener(mItemsList.get(position));
            }
        });
        return holder;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvHotSearchItem;
        private final View thisView;

        ViewHolder(View v) {
            super(v);
            this.thisView = v;
            tvHotSearchItem = v.findViewById(R.id.tvHotSearchItem);
        }
    }

}
