/*
 * Stand-in for the LinearTimer library's view (not served by a registry): a grey ring with the
 * part of it that the timer has used drawn over it.
 */
package io.github.krtkush.lineartimer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class LinearTimerView extends View {
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG), used = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float radius, sweepAngle;

    public LinearTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke width and the colours below are fixed, since the stub reads none of the custom
        // XML attributes that the library's view takes them from.
        float stroke = 4 * getResources().getDisplayMetrics().density;
        for (Paint paint : new Paint[]{ring, used}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
        }
        ring.setColor(Color.GRAY);
        used.setColor(Color.GREEN);
    }

    public void setCircleRadiusInDp(int radiusInDp) {
        radius = radiusInDp * getResources().getDisplayMetrics().density;
        invalidate();
    }

    void setSweepAngle(float angle) {
        sweepAngle = angle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = radius > 0 ? radius : Math.min(getWidth(), getHeight()) / 2f;
        r -= ring.getStrokeWidth();
        bounds.set(getWidth() / 2f - r, getHeight() / 2f - r, getWidth() / 2f + r, getHeight() / 2f + r);
        canvas.drawOval(bounds, ring);
        canvas.drawArc(bounds, -90, sweepAngle, false, used);
    }
}
