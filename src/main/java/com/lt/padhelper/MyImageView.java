/*
 * An ImageView whose measured width is the offered size capped at 500 px, with a height that
 * follows the drawable's aspect ratio.
 */
package com.lt.padhelper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MyImageView extends ImageView {
    public MyImageView(Context context) {
        super(context);
    }
    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public MyImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Cap the width at 500 px and keep the drawable's aspect ratio
        if (width > 500) {
            width = 500;
        }
        // Integer math, e.g. width 500 with a 200×100 drawable gives 500*100/200 = 250; a drawable
        // must be set and have a nonzero intrinsic width.
        int height = width * getDrawable().getIntrinsicHeight() / getDrawable().getIntrinsicWidth();
        setMeasuredDimension(width, height);
    }
}
