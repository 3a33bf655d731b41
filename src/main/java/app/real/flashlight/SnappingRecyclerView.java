/*
 * Horizontal RecyclerView that snaps the fling and the end of each scroll so that a single item
 * sits centred on the display. Both fling and onScrollStateChanged take the first and last visible
 * items and work out how far to scroll to centre either one, using the full display width. When
 * scrolling stops with an item already centred, the optional listener receives the view under the
 * centre and its adapter position. While scrolling, items can shrink as they move away from the
 * centre.
 */
package app.real.flashlight;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SnappingRecyclerView extends RecyclerView {

    public interface OnViewSelectedListener {
        void onSelected(View view, int position);
    }

    private OnViewSelectedListener onViewSelectedListener;
    /**
     * Scaling is on by default; enableViewScaling(false) makes onScrolled skip it.
     */
    private boolean viewScaling = true;

    public SnappingRecyclerView(Context context) {
        this(context, null);
    }

    public SnappingRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SnappingRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Every constructor chains here, so the view always starts with a horizontal, non-reversed
        // LinearLayoutManager.
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
    }

    public void enableViewScaling(boolean enabled) {
        viewScaling = enabled;
    }

    public void setOnViewSelectedListener(OnViewSelectedListener listener) {
        onViewSelectedListener = listener;
    }

    public LinearLayoutManager getLinearLayoutManager() {
        return (LinearLayoutManager) getLayoutManager();
    }

    /**
     * With view scaling on, items shrink down to 70 % as they move away from the centre.
     */
    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (!viewScaling) return;
        final float centre = getWidth() / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            // Distance from the child's horizontal centre to the view's centre. With width 1000
            // and a child centred at 750, 250/500 = 0.5 gives a scale of 0.85.
            final float distance = Math.abs((child.getLeft() + child.getRight()) / 2f - centre);
            final float scale = 1f - 0.3f * Math.min(1f, distance / centre);
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        final LinearLayoutManager lm = (LinearLayoutManager) getLayoutManager();
        // The offsets come from the full display width, not from this view's width.
        final int winWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        final View lastView = lm.findViewByPosition(lm.findLastVisibleItemPosition());
        final View firstView = lm.findViewByPosition(lm.findFirstVisibleItemPosition());
        // lastOffset is the left edge at which the last visible view would be centred, and
        // firstOffset is the right edge at which the first would be. With width 1080 and 600-pixel
        // items they are 240 and 840.
        final int lastOffset = (winWidth - lastView.getWidth()) / 2;
        final int firstOffset = ((winWidth - firstView.getWidth()) / 2) + firstView.getWidth();
        final int lastLeft = lastView.getLeft();
        final int firstRight = firstView.getRight();
        // Scrolling by distToScrollLeft centres the last view, e.g. a left edge at 800 gives 560.
        // Scrolling by -distToScrollRight centres the first view, e.g. a right edge at 300 gives
        // -540. Both lookups require at least one visible child.
        final int distToScrollLeft = lastLeft - lastOffset;
        final int distToScrollRight = firstOffset - firstRight;

        // slow flings snap to the item nearest the center, fast ones move one item in the fling direction
        if (Math.abs(velocityX) < 1000) {
            final int winCentre = (winWidth / 2);
            // If the last view has not reached the centre, the first one is centred. If the first
            // view has already passed it, the last one is. Only when both edges straddle the
            // centre does the direction decide.
            if (lastLeft > winCentre) {
                smoothScrollBy(-distToScrollRight, 0);
            } else if (firstRight < winCentre) {
                smoothScrollBy(distToScrollLeft, 0);
            } else if (velocityX > 0) {
                smoothScrollBy(-distToScrollRight, 0);
            } else {
                smoothScrollBy(distToScrollLeft, 0);
            }
        } else if (velocityX > 0) {
            // A fast positive velocity moves on to the last visible item, and a negative one goes
            // back to the first.
            smoothScrollBy(distToScrollLeft, 0);
        } else {
            smoothScrollBy(-distToScrollRight, 0);
        }
        // super.fling is never called; returning true reports the fling as handled by the smooth
        // scroll above.
        return true;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // Once scrolling stops, an item left off centre is brought back into the middle. If
        // neither edge has crossed the centre it stays put.
        if (state == SCROLL_STATE_IDLE) {
            final LinearLayoutManager lm = (LinearLayoutManager) getLayoutManager();
            // Uses the same offset arithmetic and the same first two rules as fling, but has no
            // velocity to fall back on.
            final int winWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
            final View lastView = lm.findViewByPosition(lm.findLastVisibleItemPosition());
            final View firstView = lm.findViewByPosition(lm.findFirstVisibleItemPosition());
            final int lastOffset = (winWidth - lastView.getWidth()) / 2;
            final int firstOffset = ((winWidth - firstView.getWidth()) / 2) + firstView.getWidth();
            final int lastLeft = lastView.getLeft();
            final int firstRight = firstView.getRight();
            final int distToScrollLeft = lastLeft - lastOffset;
            final int distToScrollRight = firstOffset - firstRight;
            final int winCentre = (winWidth / 2);
            if (lastLeft > winCentre) {
                smoothScrollBy(-distToScrollRight, 0);
            } else if (firstRight < winCentre) {
                smoothScrollBy(distToScrollLeft, 0);
            } else if (onViewSelectedListener != null) {
                // Settled: the item under the centre is the selected one.
                final View centred = findChildViewUnder(winCentre, getHeight() / 2f);
                // If the centre point lies between items, findChildViewUnder returns null and no
                // selection is reported.
                if (centred != null) onViewSelectedListener.onSelected(centred, getChildAdapterPosition(centred));
            }
        }
    }

}
