/*
 * Adapts a list of string maps into rows for an AdapterView, each showing a title, a count and a
 * classify type label. Each map supplies "title", "num" and "type". The type is parsed as an
 * integer that indexes the classifyArray string array.
 */
package com.quaravia.xiuxiu.searchView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaravia.xiuxiu.R;

import java.util.List;
import java.util.Map;
import java.util.Objects;

class Search2ListAdapter extends BaseAdapter {
    private final List<Map<String, String>> list;
    private final Context context;

    Search2ListAdapter(Context context, List<Map<String, String>> list) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is the position, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout linearLayout;
        // Reuses convertView when one is given. Otherwise it inflates a new row, passing a
        // throwaway LinearLayout only so the inflater builds matching layout params without
        // attaching the row.
        if (convertView == null) {
            LinearLayout layout = new LinearLayout(context);
            linearLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.search2_search_list_holder, layout, false);
        } else {
            linearLayout = (LinearLayout) convertView;
        }
        TextView tvSearchListTitle = linearLayout.findViewById(R.id.tvSearchListTitle);
        TextView tvSearchNum = linearLayout.findViewById(R.id.tvSearchNum);
        TextView tvSearchListType = linearLayout.findViewById(R.id.tvSearchListType);

        if (list.size() > 0) {
            tvSearchListTitle.setText(list.get(position).get("title"));
            tvSearchNum.setText(list.get(position).get("num"));
            // A missing "type" throws NullPointerException and a non-numeric one throws
            // NumberFormatException; a type of "3" selects the fourth entry of classifyArray.
            int type = Integer.valueOf(Objects.requireNonNull(list.get(position).get("type")));
            // -1 means no classify type, so the type text is cleared.
            if (type != -1) {
                tvSearchListType.setText(context.getResources().getStringArray(R.array.classifyArray)[type]);
            } else {
                tvSearchListType.setText("");
            }
        }
        return linearLayout;
    }

}
