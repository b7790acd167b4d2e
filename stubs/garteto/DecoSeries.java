/*
 * Stand-in for the arc chart library's series class (the library is not served here), drawn by the
 * DecoView stand-in in stubs/com/hookedonplay/decoviewlib/: one arc with its colour, line width,
 * range and current position. Only the members the app calls, and what DecoView reads.
 */
package garteto;

public class DecoSeries {

    private int color;
    private float lineWidth;
    private float minValue = 0f;
    private float maxValue = 100f;
    private float initialValue = 0f;
    private long duration = 1000;
    private boolean initialVisibility = true;
    private boolean roundedEdges = true;

    /** Where the arc ends now, between minValue and maxValue. DecoView moves it. */
    public float position = 0f;

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public float getMinValue() {
        return minValue;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public float getInitialValue() {
        return initialValue;
    }

    public long getDuration() {
        return duration;
    }

    /** false: the arc is revealed by growing from minValue to its initial value when added. */
    public boolean getInitialVisibility() {
        return initialVisibility;
    }

    public boolean getRoundedEdges() {
        return roundedEdges;
    }

    public static class Builder {
        private final DecoSeries series = new DecoSeries();

        public Builder(int color) {
            series.color = color;
        }

        public Builder setRange(float minValue, float maxValue, float initialValue) {
            series.minValue = minValue;
            series.maxValue = maxValue;
            series.initialValue = initialValue;
            return this;
        }

        public Builder setLineWidth(float lineWidth) {
            series.lineWidth = lineWidth;
            return this;
        }

        public Builder setDuration(long duration) {
            series.duration = duration;
            return this;
        }

        public Builder setInitialVisibility(boolean visible) {
            series.initialVisibility = visible;
            return this;
        }

        public Builder setRoundedEdges(boolean rounded) {
            series.roundedEdges = rounded;
            return this;
        }

        public DecoSeries build() {
            series.position = series.initialValue;
            return series;
        }
    }
}
