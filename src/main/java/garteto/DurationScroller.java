/*
 * Stretches or shortens every scroll the pager starts by a shared factor.
 */
package garteto;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller that ViewPagerCustomDuration puts in place of the pager's own one, so that a page change
 * takes the pager's duration times the factor.
 */
public class DurationScroller extends Scroller {

    public double durationFactor = 1;

    public DurationScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setDurationFactor(double durationFactor) {
        this.durationFactor = durationFactor;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // For example, a 250 ms page change with factor 2 takes 500 ms. The cast truncates, so 251
        // ms with factor 0.5 gives 125 ms.
        super.startScroll(startX, startY, dx, dy, (int) (duration * durationFactor));
    }
}
