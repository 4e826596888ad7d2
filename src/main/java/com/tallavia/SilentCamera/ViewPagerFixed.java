/*
 * ViewPager whose touch handlers catch any Throwable from the superclass and report the event as
 * not handled, so an exception during a gesture does not escape the view. Both constructors only
 * delegate, which allows creation from code and from XML layouts.
 */
package com.tallavia.SilentCamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPagerFixed extends androidx.viewpager.widget.ViewPager {

    public ViewPagerFixed(Context context) {
        super(context);
    }

    public ViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (Throwable e) {
            // 原因不明のエラーを無視する
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (Throwable e) {
            // 原因不明のエラーを無視する
            return false;
        }
    }
}
