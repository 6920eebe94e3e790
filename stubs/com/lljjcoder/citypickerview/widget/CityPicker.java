/*
 * Stand-in for the city-picker library's CityPicker (com.lljjcoder.citypickerview): a dialog with
 * a title row (取消, title, 确定) and three lists choosing province, city and district, read from
 * city_data.txt beside this file (a Java resource of the build). A tap on a row chooses it; 确定
 * hands the three names to OnCityItemClickListener.onSelected, 取消 or back calls onCancel.
 */
package com.lljjcoder.citypickerview.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each show builds a new dialog. The province list comes from the keys of data, and the city and
 * district lists come from the current choices. A tap on a province or city row refills the
 * columns below it, with their first row chosen. In the library's wheels the row left in the
 * middle is the choice. Here a row is chosen only by tapping it, and scrolling changes nothing.
 */
public class CityPicker {
    private static final String DATA_FILE = "com/lljjcoder/citypickerview/widget/city_data.txt";
    // a cyclic list repeats its rows this many times and starts in the middle
    private static final int CYCLE_REPEAT = 100;

    public interface OnCityItemClickListener {
        void onSelected(String... citySelected);

        void onCancel();
    }

    public static class Builder {
        private final Context context;
        private int textSize = 18;
        private String title = "";
        private int titleTextColor = Color.BLACK;
        private int titleBackgroundColor = Color.WHITE;
        private int confirmTextColor = Color.BLACK;
        private int cancelTextColor = Color.BLACK;
        private String province;
        private String city;
        private String district;
        private int textColor = Color.BLACK;
        private boolean provinceCyclic;
        private boolean cityCyclic;
        private boolean districtCyclic;
        private int visibleItemsCount = 5;
        private int itemPadding = 5;
        private boolean onlyShowProvinceAndCity;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder textSize(int textSize) {
            this.textSize = textSize;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder titleTextColor(String color) {
            this.titleTextColor = Color.parseColor(color);
            return this;
        }

        public Builder titleBackgroundColor(String color) {
            this.titleBackgroundColor = Color.parseColor(color);
            return this;
        }

        public Builder confirTextColor(String color) {
            this.confirmTextColor = Color.parseColor(color);
            return this;
        }

        public Builder cancelTextColor(String color) {
            this.cancelTextColor = Color.parseColor(color);
            return this;
        }

        public Builder province(String province) {
            this.province = province;
            return this;
        }

        public Builder city(String city) {
            this.city = city;
            return this;
        }

        public Builder district(String district) {
            this.district = district;
            return this;
        }

        public Builder textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder provinceCyclic(boolean cyclic) {
            this.provinceCyclic = cyclic;
            return this;
        }

        public Builder cityCyclic(boolean cyclic) {
            this.cityCyclic = cyclic;
            return this;
        }

        public Builder districtCyclic(boolean cyclic) {
            this.districtCyclic = cyclic;
            return this;
        }

        public Builder visibleItemsCount(int count) {
            this.visibleItemsCount = count;
            return this;
        }

        public Builder itemPadding(int padding) {
            this.itemPadding = padding;
            return this;
        }

        public Builder onlyShowProvinceAndCity(boolean only) {
            this.onlyShowProvinceAndCity = only;
            return this;
        }

        public CityPicker build() {
            return new CityPicker(this);
        }
    }

    private final Builder builder;
    // province -> city -> districts, in the order of the data file
    private final Map<String, Map<String, List<String>>> data;
    private OnCityItemClickListener listener;
    private Column provinceColumn;
    private Column cityColumn;
    private Column districtColumn;

    private CityPicker(Builder builder) {
        this.builder = builder;
        this.data = loadData();
    }

    public void setOnCityItemClickListener(OnCityItemClickListener listener) {
        this.listener = listener;
    }

    public void show() {
        Context context = builder.context;
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout titleRow = new LinearLayout(context);
        titleRow.setBackgroundColor(builder.titleBackgroundColor);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        int pad = dp(10);
        TextView tvCancel = titleText("取消", builder.cancelTextColor, pad);
        TextView tvTitle = titleText(builder.title, builder.titleTextColor, pad);
        tvTitle.setGravity(Gravity.CENTER);
        TextView tvConfirm = titleText("确定", builder.confirmTextColor, pad);
        titleRow.addView(tvCancel);
        titleRow.addView(tvTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        titleRow.addView(tvConfirm);
        root.addView(titleRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        int rowHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, builder.textSize,
                context.getResources().getDisplayMetrics()) * 1.4f) + 2 * dp(builder.itemPadding);
        LinearLayout lists = new LinearLayout(context);
        provinceColumn = new Column(context, builder.provinceCyclic, rowHeight);
        cityColumn = new Column(context, builder.cityCyclic, rowHeight);
        districtColumn = new Column(context, builder.districtCyclic, rowHeight);
        int listHeight = rowHeight * builder.visibleItemsCount;
        lists.addView(provinceColumn.listView, new LinearLayout.LayoutParams(0, listHeight, 1));
        lists.addView(cityColumn.listView, new LinearLayout.LayoutParams(0, listHeight, 1));
        lists.addView(districtColumn.listView, new LinearLayout.LayoutParams(0, listHeight, 1));
        if (builder.onlyShowProvinceAndCity) {
            districtColumn.listView.setVisibility(View.GONE);
        }
        root.addView(lists, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listHeight));

        provinceColumn.setItems(new ArrayList<>(data.keySet()), builder.province);
        cityColumn.setItems(cities(), builder.city);
        districtColumn.setItems(districts(), builder.district);

        provinceColumn.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                provinceColumn.select(position);
                cityColumn.setItems(cities(), null);
                districtColumn.setItems(districts(), null);
            }
        });
        cityColumn.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                cityColumn.select(position);
                districtColumn.setItems(districts(), null);
            }
        });
        districtColumn.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                districtColumn.select(position);
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onSelected(provinceColumn.selected(), cityColumn.selected(),
                            builder.onlyShowProvinceAndCity ? "" : districtColumn.selected());
                }
            }
        });

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    private List<String> cities() {
        return new ArrayList<>(data.get(provinceColumn.selected()).keySet());
    }

    private List<String> districts() {
        return data.get(provinceColumn.selected()).get(cityColumn.selected());
    }

    private TextView titleText(String text, int color, int pad) {
        TextView tv = new TextView(builder.context);
        tv.setText(text);
        tv.setTextColor(color);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setPadding(pad, pad, pad, pad);
        return tv;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                builder.context.getResources().getDisplayMetrics());
    }

    private Map<String, Map<String, List<String>>> loadData() {
        Map<String, Map<String, List<String>>> provinces = new LinkedHashMap<>();
        InputStream is = getClass().getClassLoader().getResourceAsStream(DATA_FILE);
        if (is == null) {
            throw new IllegalStateException(DATA_FILE + " is not on the class path");
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] names = line.split("\\s+");
                if (names.length < 3) {
                    continue;
                }
                Map<String, List<String>> cities = provinces.get(names[0]);
                if (cities == null) {
                    cities = new LinkedHashMap<>();
                    provinces.put(names[0], cities);
                }
                List<String> districts = new ArrayList<>();
                for (int i = 2; i < names.length; i++) {
                    districts.add(names[i]);
                }
                cities.put(names[1], districts);
            }
            reader.close();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + DATA_FILE, e);
        }
        return provinces;
    }

    // One list of names, the chosen row shown with a grey background.
    private class Column extends BaseAdapter {
        private final ListView listView;
        private final boolean cyclic;
        private final int rowHeight;
        private List<String> items = new ArrayList<>();
        private int selectedIndex;

        Column(Context context, boolean cyclic, int rowHeight) {
            this.cyclic = cyclic;
            this.rowHeight = rowHeight;
            listView = new ListView(context);
            listView.setAdapter(this);
        }

        // Shows items with the one named initial chosen (the first when absent).
        void setItems(List<String> items, String initial) {
            this.items = items;
            selectedIndex = initial != null && items.contains(initial) ? items.indexOf(initial) : 0;
            notifyDataSetChanged();
            int top = Math.max(0, selectedIndex - builder.visibleItemsCount / 2);
            listView.setSelection(cyclic ? items.size() * (CYCLE_REPEAT / 2) + top : top);
        }

        void select(int position) {
            selectedIndex = position % items.size();
            notifyDataSetChanged();
        }

        String selected() {
            return items.get(selectedIndex);
        }

        @Override
        public int getCount() {
            // A cyclic column repeats its names CYCLE_REPEAT times and opens in the middle copy,
            // so scrolling stops after about fifty rounds either way. The library's cyclic wheel
            // wraps without end.
            return cyclic ? items.size() * CYCLE_REPEAT : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position % items.size());
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(builder.context);
            tv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, builder.textSize);
            tv.setTextColor(builder.textColor);
            tv.setText(items.get(position % items.size()));
            tv.setBackgroundColor(position % items.size() == selectedIndex ? 0x22000000 : Color.TRANSPARENT);
            return tv;
        }
    }
}
