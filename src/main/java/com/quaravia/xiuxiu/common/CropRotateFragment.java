/*
 * Turns taps on four rotate and flip buttons into op codes 1 to 4 and sends them to the host
 * activity, which must implement the listener; the host is captured in onAttach and cleared in
 * onDetach.
 */
package com.quaravia.xiuxiu.common;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaravia.xiuxiu.R;

/**
 * 裁剪旋转工具：op 1 顺时针15°、2 逆时针15°、3 水平翻转、4 垂直翻转。
 */
public class CropRotateFragment extends Fragment implements View.OnClickListener {
    /**
     * Null before attach and after detach; onClick checks it, so a late click does nothing.
     */
    private OnCropRotateFragListener mListener;

    public interface OnCropRotateFragListener {
        void onCropRotateFragClick(int op);
    }

    public static CropRotateFragment newInstance() {
        return new CropRotateFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crop_rotate_fragment, container, false);
        view.findViewById(R.id.tvCropRotateRight).setOnClickListener(this);
        view.findViewById(R.id.tvCropRotateLeft).setOnClickListener(this);
        view.findViewById(R.id.tvCropFlipHorizontal).setOnClickListener(this);
        view.findViewById(R.id.tvCropFlipVertical).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (mListener == null) {
            return;
        }
        // Each op number is tied to a view id rather than to a position, so reordering the buttons
        // in the layout keeps the same codes; unknown ids are ignored.
        switch (v.getId()) {
            case R.id.tvCropRotateRight:
                mListener.onCropRotateFragClick(1);
                break;
            case R.id.tvCropRotateLeft:
                mListener.onCropRotateFragClick(2);
                break;
            case R.id.tvCropFlipHorizontal:
                mListener.onCropRotateFragClick(3);
                break;
            case R.id.tvCropFlipVertical:
                mListener.onCropRotateFragClick(4);
                break;
            default:
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the listener interface makes attaching throw, so the fragment never runs
        // unconnected.
        if (context instanceof OnCropRotateFragListener) {
            mListener = (OnCropRotateFragListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnCropRotateFragListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference keeps the detached fragment from holding on to the activity.
        mListener = null;
    }
}
