/*
 * Builds a horizontal bar in code from a back label, a weighted spacer and a right label, and
 * routes both labels' clicks to one TitleCallback. A back click first asks onInterceptBack and
 * calls onBackClick only when it returns false; the right label passes its own view to
 * onRightClick. With no callback set, both clicks do nothing.
 */
package com.torrorix.pkekey.weidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrorix.pkekey.R;

/** A title bar: back on the left (unless the callback intercepts it), a button on the right. */
public class ECTitleBar extends LinearLayout {
    private TitleCallback callBack;

    public ECTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        TextView backView = new TextView(context);
        backView.setText(R.string.back);
        // Padding is in pixels, so the touch area changes with screen density.
        backView.setPadding(32, 32, 32, 32);
        addView(backView);
        View space = new View(context);
        // Zero width with weight 1 makes the spacer take all free width, pushing the right label
        // to the far end.
        addView(space, new LayoutParams(0, 1, 1f));
        TextView rightView = new TextView(context);
        rightView.setText(R.string.title_more);
        rightView.setPadding(32, 32, 32, 32);
        addView(rightView);
        backView.setOnClickListener(v -> {
            if (callBack != null && !callBack.onInterceptBack()) {
                callBack.onBackClick();
            }
        });
        rightView.setOnClickListener(v -> {
            if (callBack != null) {
                callBack.onRightClick(v);
            }
        });
    }

    public void setCallBack(TitleCallback callBack) {
        this.callBack = callBack;
    }

    public interface TitleCallback {
        boolean onInterceptBack();

        void onBackClick();

        void onRightClick(View view);
    }
}
