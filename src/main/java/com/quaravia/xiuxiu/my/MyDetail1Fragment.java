/*
 * Shows one item's detail area as four tabs whose pages are nested SubClassifyFragment lists,
 * wrapped in a wave-style pull-to-refresh layout. Construction goes through newInstance, whose
 * bundle values onCreate copies into fields; onCreateView then builds the pager adapter, which
 * reads those same fields when it creates each page. The color mode chooses the wave and tab text
 * colors. A pull waits one second, asks each child list created so far to reload, then stops the
 * spinner.
 */
package com.quaravia.xiuxiu.my;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.classifyActivity.SubClassifyFragment;
import com.quaravia.xiuxiu.classifyActivity.SubClassifyRvHolder;
import com.quaravia.xiuxiu.classifyActivity.VpWaveSwipeRefreshLayout;
import com.quaravia.xiuxiu.common.common;

import java.util.ArrayList;
import java.util.List;

import jp.co.recruit_lifestyle.android.widget.WaveSwipeRefreshLayout;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MyDetail1Fragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MyDetail1Fragment extends Fragment implements SubClassifyFragment.OnListFragmentInteractionListener {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    private static final String ARG_PARAM4 = "param4";

    /**
     * Filled from the arguments in onCreate: param1 goes to myItemID, param2 to accountID, param3
     * to guanZhuFlag and param4 to presentColorMode. They keep their defaults, 0 and false, when
     * no arguments were set.
     */
    private int myItemID;
    private int accountID;
    /**
     * Shared by reference with the pager adapter, so the page count is this list's size.
     */
    private final List<String> titlesList = new ArrayList<>();
    /**
     * Values 2 and 1 select fixed gray palettes in onCreateView; any other value uses the
     * configured background color.
     */
    private int presentColorMode;
    /**
     * Kept as a field so the delayed refresh runnable can stop the spinner.
     */
    private VpWaveSwipeRefreshLayout wsrMyDetail;
    /**
     * Set in onCreateView and passed to each child list's refreshListData.
     */
    private Context context;
    private boolean guanZhuFlag;

    public MyDetail1Fragment() {
        // Required empty public constructor
    }

    /**
     * Stores the four values in the arguments bundle instead of setting fields, so they come back
     * when the framework recreates the fragment through the empty constructor.
     */
    public static MyDetail1Fragment newInstance(int param1, int param2, boolean param3, int param4) {
        MyDetail1Fragment fragment = new MyDetail1Fragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, param1);
        args.putInt(ARG_PARAM2, param2);
        args.putBoolean(ARG_PARAM3, param3);
        args.putInt(ARG_PARAM4, param4);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            myItemID = getArguments().getInt(ARG_PARAM1);
            accountID = getArguments().getInt(ARG_PARAM2);
            guanZhuFlag = getArguments().getBoolean(ARG_PARAM3);
            presentColorMode = getArguments().getInt(ARG_PARAM4);
        }
        // Clearing first keeps exactly four titles, so the pager always has four pages in this
        // order.
        titlesList.clear();
        titlesList.add("短文");
        titlesList.add("图片");
        titlesList.add("音乐");
        titlesList.add("小视频");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.my_detail1_fragment, container, false);
        context = getContext();
        // The child fragment manager owns the pages, which lets onRefreshClassifyPage find them
        // later through getChildFragmentManager; itemManagerFlag is passed as false here.
        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(
                getChildFragmentManager(), titlesList, myItemID, accountID, false, guanZhuFlag);

        // Set up the ViewPager with the sections adapter.
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.containerMy);
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabMyDetail);
        wsrMyDetail = view.findViewById(R.id.wsrMyDetail);
        viewPager.setAdapter(sectionsPagerAdapter);
        // Linking after setAdapter lets the tabs take their labels from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        // Mode 2 uses a dark gray wave with light gray unselected tab text, and mode 1 uses a
        // lighter gray wave with gray unselected text. Both modes use the same selected-tab color.
        if (presentColorMode == 2) {
            wsrMyDetail.setWaveColor(context.getResources().getColor(R.color.colorDarkGray));
            tabLayout.setTabTextColors(Color.LTGRAY, getResources().getColor(R.color.colordiagred));
        } else if (presentColorMode == 1) {
            tabLayout.setTabTextColors(Color.GRAY, getResources().getColor(R.color.colordiagred));
            wsrMyDetail.setWaveColor(context.getResources().getColor(R.color.colorElightGray));
        } else {
            // The configured value is trimmed and passed to Color.parseColor, which accepts forms
            // such as #RRGGBB and throws on a malformed string. With no value, the default center
            // background color is used.
            final String backColor = common.paramMap.get("myAtyBackColor");
            if (backColor != null) {
                wsrMyDetail.setWaveColor(Color.parseColor(backColor.trim()));
            } else {
                wsrMyDetail.setWaveColor(context.getResources().getColor(R.color.colorMyBackCenter));
            }

        }
        wsrMyDetail.setColorSchemeColors(Color.WHITE, context.getResources().getColor(R.color.colorWhiteTrans));

        wsrMyDetail.setOnRefreshListener(new WaveSwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The Handler binds to the looper of the thread running onRefresh. The 1000 ms
                // delay keeps the wave visible before the reload runs and the spinner is stopped.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        onRefreshClassifyPage();
                        if (wsrMyDetail.isRefreshing()) {
                            wsrMyDetail.setRefreshing(false);
                        }
                    }
                }, 1000);

            }
        });
        return view;
    }

    /**
     * These list callbacks take no action here; of the interface methods, only
     * onRefreshClassifyPage does work.
     */
    @Override
    public void onListFragmentInteraction(SubClassifyRvHolder holder, int classifyID, int itemID,
                                          boolean guanZhuFlag, int colorMode,
                                          String backColor, ImageView colorView, int playTime, int publisherID,
                                          SubClassifyFragment.AtyCallBackAdapterInterface adapterAction) {
    }

    @Override
    public void onClassifyItemLongClick() {

    }

    @Override
    public void onItemEdit(int classifyID, int itemID, boolean guanZhuFlag, int colorMode,
                           SubClassifyFragment.AtyCallBackAdapterInterface adapterAction) {

    }

    @Override
    public void onRecycleViewScroll(int activeFunction) {

    }

    @Override
    public void onRefreshClassifyPage() {
        // Holds only the pages the pager has created so far, which can be fewer than four. Each
        // page is cast to SubClassifyFragment and reloaded with true, the item and account IDs, 2
        // and "sort".
        List<Fragment> fragmentList = getChildFragmentManager().getFragments();
        for (int index = 0; index < fragmentList.size(); index++) {
            SubClassifyFragment subClassifyFragment = (SubClassifyFragment) fragmentList.get(index);
            subClassifyFragment.refreshListData(context, true, myItemID, accountID, 2, "sort");
        }
    }

    /**
     * The adapter is an inner, non-static class, so getItem reads myItemID, guanZhuFlag and
     * presentColorMode straight from the enclosing fragment, alongside its own titles, flag and
     * account ID.
     */
    class SectionsPagerAdapter extends FragmentPagerAdapter {
        private final List<String> titleList;
        private final boolean itemManagerFlag;
        private final int accountID;

        SectionsPagerAdapter(FragmentManager fm, List<String> tabTitles, int myItemID, int accountID,
                             boolean itemManagerFlag, boolean guanZhuFlag) {
            super(fm);
            titleList = tabTitles;
            this.itemManagerFlag = itemManagerFlag;
            this.accountID = accountID;
        }

        @Override
        public int getCount() {
            return titleList.size();
        }

        /**
         * FragmentPagerAdapter calls this only when the page at a position does not exist yet.
         * Positions 0 to 3 map to 1 to 4, so the first tab requests 1 and the fourth requests 4.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            return SubClassifyFragment.newInstance(position + 1, 1,
                    true, myItemID, accountID,
                    itemManagerFlag, guanZhuFlag, presentColorMode);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titleList.get(position);
        }
    }
}
