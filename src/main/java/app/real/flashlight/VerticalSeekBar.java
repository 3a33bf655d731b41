/*
 * Makes a seek bar that is drawn and touched vertically, with the top as the maximum. The base
 * class measures and sizes itself with width and height swapped, and the canvas is rotated and
 * shifted so the horizontal drawing fills the vertical box. Touch handling is replaced, so the
 * class keeps its own reference to the listener to report when a drag ends.
 */
package app.real.flashlight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class VerticalSeekBar extends AppCompatSeekBar {

    private OnSeekBarChangeListener listener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        super.setOnSeekBarChangeListener(l);
        listener = l;
    }

    @Override
    protected void onSizeChanged(int wNew, int hNew, int wOld, int hOld) {
        // Passing the sizes swapped lets the base class lay out its track along the view's height.
        super.onSizeChanged(hNew, wNew, hOld, wOld);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The base class measured as if horizontal, so width and height are swapped back.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating by -90 points the drawing's x axis upward, and translating by minus the height
        // moves it back into view.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    void drawThumb(Canvas canvas) {
        Drawable thumb = getThumb();
        if (thumb != null) {
            canvas.save();
            canvas.rotate(90,thumb.getBounds().exactCenterX(),thumb.getBounds().exactCenterY());
            thumb.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                // The top of the view is the maximum. With max 100, height 400 and a touch at y
                // 100, progress is 100 - 25 = 75.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                // Reruns the swapped size pass so the base class repositions the thumb for the new
                // progress.
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;
        }
        // onTouchEvent is replaced whole, so the listener is told of the release here.
        if (listener != null && event.getAction() == MotionEvent.ACTION_UP) listener.onStopTrackingTouch(this);

        return true;
    }

}
