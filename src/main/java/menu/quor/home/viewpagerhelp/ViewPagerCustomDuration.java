package menu.quor.home.viewpagerhelp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;

import java.lang.reflect.Field;

import garteto.DurationScroller;
import garteto.Utilities;
import androidx.viewpager.widget.ViewPager;

/**
 * Pager whose page-change animation length can be scaled and whose swipe handling can be switched
 * off at runtime.
 */
public class ViewPagerCustomDuration extends ViewPager {

    public boolean gesturesEnabled = true;
    public DurationScroller scroller = null;

    public ViewPagerCustomDuration(Context context, AttributeSet attrs) {
        super(context, attrs);
        replaceScroller();
    }

    // swaps the pager's scroller for one whose duration can be scaled
    public final void replaceScroller() {

        try {
            // ViewPager's field mScroller is looked up by reflection, and this instance's value is
            // replaced with the DurationScroller below. Any lookup or access failure is only
            // logged and leaves scroller null.
            final Field scroller_mScroller = ViewPager.class.getDeclaredField("mScroller");
            scroller_mScroller.setAccessible(true);

            final Field scroller_sInterpolator = ViewPager.class.getDeclaredField("sInterpolator");
            scroller_sInterpolator.setAccessible(true);

            // sInterpolator is read with a null target, so it is a static field, and its value becomes the
            // new scroller's Interpolator.
            scroller = new DurationScroller(getContext(), (Interpolator) scroller_sInterpolator.get(null));

            scroller_mScroller.set(this, scroller);

        } catch (Exception e) {
            Utilities.logException(e);
        }

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With gestures off, touches are neither intercepted nor consumed, so swipes never move
        // the pager.
        if (this.gesturesEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.gesturesEnabled) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    public void setGesturesEnabled(boolean enabled) {
        this.gesturesEnabled = enabled;
    }

    /**
     * Works only if replaceScroller succeeded; otherwise scroller is still null here.
     */
    public void setScrollDurationFactor(double scrollFactor) {
        scroller.setDurationFactor(scrollFactor);
    }

}
