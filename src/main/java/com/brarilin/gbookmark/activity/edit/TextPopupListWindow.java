/*
 * Wraps a PopupWindow shown as a dropdown under an anchor view and sized to fill the space below
 * it. show opens it only when hidden but resizes it on every call. A touch inside makes the popup
 * focusable and outside-touchable, an outside touch then dismisses it, and dismissing turns focus
 * off again.
 */
package com.brarilin.gbookmark.activity.edit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

public class TextPopupListWindow implements View.OnTouchListener, PopupWindow.OnDismissListener {
    TextPopupListWindow(Context context, View anchor) {
        mPopup = new PopupWindow(context);
        // With 0 for both, the width and height passed to update set the size.
        mPopup.setWindowLayoutMode(0, 0);
        mPopup.setTouchable(true);
        // Routes touches to onTouch before the content sees them.
        mPopup.setTouchInterceptor(this);
        mPopup.setOnDismissListener(this);
        mAnchor = anchor;
    }

    final PopupWindow mPopup;
    private final View mAnchor;
    private final Rect mViewRect = new Rect();

    /**
     * The popup spans the anchor's width and reaches from the anchor's bottom to its parent's
     * bottom. For example, anchor left 10, right 310, bottom 200 and parent height 1000 give 300
     * by 800.
     */
    private void update() {
        final View parent = (View) mAnchor.getParent();
        final int width = mAnchor.getRight() - mAnchor.getLeft();
        final int height = parent.getHeight() - mAnchor.getBottom();
        mPopup.update(mAnchor, 0, 0, width, height);
    }

    public void dismiss() {
        mPopup.dismiss();
    }

    @Override
    public void onDismiss() {
        mPopup.setFocusable(false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Outside touches arrive only after an inside touch sets outside-touchable, since show
        // clears it.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            dismiss();
            return true;
        } else {
            mPopup.setOutsideTouchable(true);
            mPopup.setFocusable(true);
            mPopup.update();
            // Returning false lets the list handle the touch, such as a row click.
            return false;
        }
    }

    public void setViewRect(int left, int top, int right, int bottom) {
        mViewRect.set(left, top, right, bottom);
    }

    void show() {
        if (!mPopup.isShowing()) {
            mPopup.setOutsideTouchable(false);
            mPopup.showAsDropDown(mAnchor);
        }
        // Runs even when already showing, so the size follows the anchor each time.
        update();
    }
}
