/*
 * The page count is read from the pager at every draw. The current page is taken from the pager
 * only once, in setViewPager. Each setter invalidates, so the change appears on the next draw.
 */
package com.elraro.gszz.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A dot a page of the pager's adapter: the current page's in the fill colour, the rest in the
 * page colour with the stroke. The pager's page-change listener stays its owner's, which passes
 * the selected page to setCurrentItem.
 */
public class CirclePageIndicator extends View {

    private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mViewPager;
    private int mCurrentPage;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the stroke paint is outlined; the page and fill paints keep the default fill style,
        // so they draw solid discs.
        mPaintStroke.setStyle(Paint.Style.STROKE);
    }

    public void setFillColor(int color) {
        mPaintFill.setColor(color);
        invalidate();
    }

    public void setStrokeColor(int color) {
        mPaintStroke.setColor(color);
        invalidate();
    }

    public void setPageColor(int color) {
        mPaintPage.setColor(color);
        invalidate();
    }

    public void setStrokeWidth(float width) {
        mPaintStroke.setStrokeWidth(width);
        invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        mCurrentPage = viewPager.getCurrentItem();
        invalidate();
    }

    public void setCurrentItem(int item) {
        mCurrentPage = item;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before setViewPager is called or before the pager has an adapter.
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return;
        }
        int count = mViewPager.getAdapter().getCount();
        // A 3dp radius: 3 px at density 1, 6 px at density 2.
        float radius = 3 * getResources().getDisplayMetrics().density;
        float cy = getHeight() / 2f;
        // Dots are 4 radii apart, centred as a row.
        float left = (getWidth() - (count - 1) * 4 * radius) / 2;
        for (int i = 0; i < count; i++) {
            float cx = left + i * 4 * radius;
            // A current page outside 0..count-1 leaves every dot unfilled.
            if (i == mCurrentPage) {
                canvas.drawCircle(cx, cy, radius, mPaintFill);
            } else {
                canvas.drawCircle(cx, cy, radius, mPaintPage);
                canvas.drawCircle(cx, cy, radius, mPaintStroke);
            }
        }
    }
}
