/*
 * Shows zoom-level radio buttons and forwards the checked button's position to the host activity
 * through its listener, which is bound in onAttach and cleared in onDetach.
 */
package com.quaravia.xiuxiu.common;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.quaravia.xiuxiu.R;

/**
 * 裁剪缩放工具：按钮依次为 op 1、2、3，即刚好铺满裁剪框的 1、2、3 倍。
 */
public class CropZoomFragment extends Fragment {
    private OnCropZoomFragListener mListener;

    public interface OnCropZoomFragListener {
        void onCropZoomSelect(int op);
    }

    /**
     * 两个参数沿用碎片模板的写法，宿主传 null，目前不用。
     */
    public static CropZoomFragment newInstance(String param1, String param2) {
        return new CropZoomFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crop_zoom_fragment, container, false);
        RadioGroup rbgCropZoomTool = view.findViewById(R.id.rbgCropZoomTool);
        rbgCropZoomTool.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // 手势缩放时宿主 clearCheck，此时 checkedId 为 -1，不处理
                if (checkedId != -1 && mListener != null) {
                    // op is the index of the checked child plus one, so the second radio button
                    // sends 2; any other child view placed before the buttons would shift the
                    // numbers.
                    mListener.onCropZoomSelect(group.indexOfChild(group.findViewById(checkedId)) + 1);
                }
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that doesn't implement the listener makes attaching throw a RuntimeException.
        if (context instanceof OnCropZoomFragListener) {
            mListener = (OnCropZoomFragListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnCropZoomFragListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, checked changes are dropped by the null check.
        mListener = null;
    }
}
