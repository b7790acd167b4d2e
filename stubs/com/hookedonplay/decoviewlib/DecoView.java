/*
 * Stand-in for the DecoView arc chart view (com.hookedonplay.decoviewlib), which is not served
 * here: draws its series (garteto.DecoSeries) as arcs and runs events (garteto.ProgressAnimation)
 * that move a series with an animator. Only the members the app calls.
 */
package com.hookedonplay.decoviewlib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import garteto.DecoSeries;
import garteto.ProgressAnimation;

public class DecoView extends View {

    private final List<DecoSeries> series = new ArrayList<>();
    private final List<ValueAnimator> running = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private int totalAngle = 360;
    private int rotateAngle = 0;

    public DecoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    /** The arcs span totalAngle degrees, starting at rotateAngle (0 = three o'clock, clockwise). */
    public void configureAngles(int totalAngle, int rotateAngle) {
        this.totalAngle = totalAngle;
        this.rotateAngle = rotateAngle;
        invalidate();
    }

    /** Adds a series drawn over the earlier ones and returns its index. */
    public int addSeries(DecoSeries item) {
        series.add(item);
        // Unlike the library, where a series built with initial visibility off stays hidden until
        // a show event, here it is drawn at once and grows from its minimum to its initial value.
        if (!item.getInitialVisibility()) {
            item.position = item.getMinValue();
            move(item, item.getInitialValue(), item.getDuration(), null);
        }
        invalidate();
        return series.size() - 1;
    }

    /** Moves the event's series to the event's position. */
    public void addEvent(ProgressAnimation event) {
        DecoSeries item = getChartSeries(event.getIndex());
        if (item != null) {
            move(item, event.getPosition(), event.getDuration(), event);
        }
    }

    public DecoSeries getChartSeries(int index) {
        return index >= 0 && index < series.size() ? series.get(index) : null;
    }

    /** Stops the running events (their listeners are not told) and puts every series back at its initial position. */
    public void executeReset() {
        for (ValueAnimator animator : new ArrayList<>(running)) {
            animator.removeAllListeners();
            animator.cancel();
        }
        running.clear();
        for (DecoSeries item : series) {
            item.position = item.getInitialValue();
        }
        invalidate();
    }

    private void move(final DecoSeries item, float to, long duration, final ProgressAnimation event) {
        final ValueAnimator animator = ValueAnimator.ofFloat(item.position, to);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                item.position = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (event != null && event.getListener() != null) event.getListener().onStart(event);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                running.remove(animator);
                if (event != null && event.getListener() != null) event.getListener().onEnd(event);
            }
        });
        running.add(animator);
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float widest = 0f;
        for (DecoSeries item : series) widest = Math.max(widest, item.getLineWidth());
        float inset = widest / 2f;
        float size = Math.min(getWidth(), getHeight()) - 2 * inset;
        if (size <= 0) return;
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        arcBounds.set(left, top, left + size, top + size);
        for (DecoSeries item : series) {
            float range = item.getMaxValue() - item.getMinValue();
            float sweep = range == 0 ? 0 : totalAngle * (item.position - item.getMinValue()) / range;
            if (sweep <= 0) continue;
            paint.setColor(item.getColor());
            paint.setStrokeWidth(item.getLineWidth());
            paint.setStrokeCap(item.getRoundedEdges() ? Paint.Cap.ROUND : Paint.Cap.BUTT);
            canvas.drawArc(arcBounds, rotateAngle, sweep, false, paint);
        }
    }
}
