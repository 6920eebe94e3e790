/*
 * Binds history rows from the list it shares with Search2Fragment and sends the delete for a
 * single entry to the server. It holds the fragment only to set its delete flag, and it holds the
 * host listener to report taps. The click on an item's text finds its row through the holder's
 * adapter position. The delete uses the searchId cached on the holder at bind time.
 */
package com.quaravia.xiuxiu.searchView;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.UpdateAccountId;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * History grid. Tapping an item hands its text to the listener. A long-press shows an item's delete
 * icon and flags the fragment. Tapping the icon removes the item locally and then on the server.
 */
class Search2HisRvAdapter extends RecyclerView.Adapter<Search2HisRvAdapter.ViewHolder> {
    private final List<Search2RvHolder> mItemsList;
    private final Search2Fragment search2Fragment;
    private final Context context;
    private final Search2Fragment.OnS2FragInterListener listener;

    Search2HisRvAdapter(Context context, List<Search2RvHolder> mItemsList,
                        Search2Fragment.OnS2FragInterListener listener, Search2Fragment fragment) {
        this.mItemsList = mItemsList;
        this.context = context;
        this.search2Fragment = fragment;
        this.listener = listener;
    }

    /**
     * Posts one entry's id to the delete endpoint with the saved token. Only a timeout is acted
     * on, with a toast posted to the main looper; any other reply is ignored.
     */
    private void deleteHisSearchData(int searchId) {
        Map<String, Object> map = new HashMap<>();
        map.put("searchId", searchId);

        HttpURLConnectionUtil.post(context, "/search/deleteHis", map,
                UpdateAccountId.getToken(context), null, new HttpURLConnectionUtil.CallBack() {
                    @Override
                    public void onRequestComplete(Object result) {
                        if (result.equals("timeOut")) {
                            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "连接超时！", Toast.LENGTH_SHORT).show());
                        }
                    }
                });

    }

    @Override
    public int getItemCount() {
        return mItemsList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.tvItemName.setText(mItemsList.get(position).getName());
        // The server id is cached on the holder so the delete click can send it after the row has
        // already been removed from the list.
        holder.searchId = mItemsList.get(position).getSearchId();
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search2_his_rv_holder, parent, false);

        //内部类写法必须把holder设置成final型
        final ViewHolder holder = new ViewHolder(rootView);

        holder.tvItemName.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only this row's icon becomes visible. Returning true consumes the long-press, so
                // the normal click does not also fire.
                holder.ivItemPic.setVisibility(View.VISIBLE);
                search2Fragment.setDelTag(true);
                return true;
            }
        });
        //点击历史记录：把它的文字交给监听器
        holder.tvItemName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so rows that shifted after a deletion still
                // map to the item now shown.
                listener.onS2FragHisListener(mItemsList.get(holder.getAdapterPosition()).getName());
            }
        });
        holder.ivItemPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // A holder that is being removed or is not laid out reports NO_POSITION, for
                // example on a second tap during the removal animation; such a tap is ignored.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // Hidden before the holder can be reused, because onBindViewHolder never resets
                // the icon's visibility.
                holder.ivItemPic.setVisibility(View.INVISIBLE);
                // The shared list and the adapter are updated before the request, so the row
                // disappears even when the server call times out.
                mItemsList.remove(position);
                notifyItemRemoved(position);
                deleteHisSearchData(holder.searchId);
            }
        });
        return holder;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvItemName;
        private final ImageView ivItemPic;
        /**
         * Server id of the bound entry, written in onBindViewHolder.
         */
        private int searchId;

        ViewHolder(View rootView) {
            super(rootView);
            ivItemPic = rootView.findViewById(R.id.ivItemPic);
            tvItemName = rootView.findViewById(R.id.tvItemName);
        }
    }

}
