package com.jieli.jl_dialog.interfaces;

import android.view.View;

import androidx.fragment.app.DialogFragment;

/**
 * <p> 视图点击监听器
 */

public interface OnViewClickListener {

    /**
     * 点击处理
     *
     * @param view     View
     * @param fragment fragment
     */
    void onClick(View view, DialogFragment fragment);

}
