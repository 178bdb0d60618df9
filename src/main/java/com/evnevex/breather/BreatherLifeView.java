package com.evnevex.breather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The dashboard's picture of the breather's remaining life: a bar filled from the bottom to
 * percent of its height.
 */
public class BreatherLifeView extends View {
    public int percent;
    private final Paint paint = new Paint();

    public BreatherLifeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth(), height = getHeight();
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(0, 0, width, height, paint);
        paint.setColor(getResources().getColor(R.color.colorEvnevex));
        int level = Math.max(0, Math.min(100, percent));
        canvas.drawRect(0, height - height * level / 100f, width, height, paint);
    }
}
