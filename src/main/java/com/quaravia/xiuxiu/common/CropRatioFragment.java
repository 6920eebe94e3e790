/*
 * Shows a radio group of crop-ratio buttons and reports the checked button's position to the host
 * activity, which must implement the listener interface. The listener is bound in onAttach and
 * dropped in onDetach, so changes after detaching are ignored.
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
 * 裁剪比例工具：按钮依次为 op 1 正方形、2 宽高3:4、3 全图、4 宽高3:2、5 宽高16:9。
 */
public class CropRatioFragment extends Fragment {
    private OnCropRatioFragListener mListener;

    public interface OnCropRatioFragListener {
        void onCropRatioClick(int op);
    }

    public static CropRatioFragment newInstance() {
        return new CropRatioFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crop_ratio_fragment, container, false);
        RadioGroup rbgCropRatioTool = view.findViewById(R.id.rbgCropRatioTool);
        rbgCropRatioTool.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // 拖动裁剪框时宿主 clearCheck，此时 checkedId 为 -1，不处理
                if (checkedId != -1 && mListener != null) {
                    // op is the checked button's index among the group's children plus one, so it
                    // follows the button order in the layout: the third child gives op 3.
                    mListener.onCropRatioClick(group.indexOfChild(group.findViewById(checkedId)) + 1);
                }
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that doesn't implement the listener fails at once with a
        // RuntimeException.
        if (context instanceof OnCropRatioFragListener) {
            mListener = (OnCropRatioFragListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnCropRatioFragListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
