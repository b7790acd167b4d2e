/*
 * Stand-in for the arc chart library's event class (the library is not served here), run by the
 * DecoView stand-in in stubs/com/hookedonplay/decoviewlib/: moves one series to a position over a
 * duration and tells a listener when it starts and ends. Only the members the app calls, and what
 * DecoView reads.
 */
package garteto;

public class ProgressAnimation {

    public interface Listener {
        void onStart(ProgressAnimation progressAnimation);

        void onEnd(ProgressAnimation progressAnimation);
    }

    private final float position;
    private int index = 0;
    private long duration = 1000;
    private Listener listener;

    private ProgressAnimation(float position) {
        this.position = position;
    }

    public float getPosition() {
        return position;
    }

    public int getIndex() {
        return index;
    }

    public long getDuration() {
        return duration;
    }

    public Listener getListener() {
        return listener;
    }

    public static class Builder {
        private final ProgressAnimation event;

        public Builder(float position) {
            event = new ProgressAnimation(position);
        }

        public Builder setIndex(int index) {
            event.index = index;
            return this;
        }

        public Builder setDuration(long duration) {
            event.duration = duration;
            return this;
        }

        public Builder setListener(Listener listener) {
            event.listener = listener;
            return this;
        }

        public ProgressAnimation build() {
            return event;
        }
    }
}
