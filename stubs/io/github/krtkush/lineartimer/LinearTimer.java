/*
 * Stand-in for the LinearTimer library (not served by a registry): a real countdown on the main
 * looper. It ticks timerTick with the time left at the given interval, fills the view's ring from
 * the pre-fill angle to the full circle, and calls animationComplete at the end. This stand-in
 * always counts down, whatever count type it is given.
 */
package io.github.krtkush.lineartimer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class LinearTimer {

    public interface TimerListener {
        void animationComplete();

        void timerTick(long tickUpdateInMillis);

        void onTimerReset();
    }

    private final LinearTimerView view;
    private final TimerListener listener;
    private final long duration, interval;
    private final float preFillAngle;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LinearTimerStates state = LinearTimerStates.INITIALIZED;
    private long startedAt;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long passed = Math.min(duration, SystemClock.uptimeMillis() - startedAt);
            view.setSweepAngle(preFillAngle + (360 - preFillAngle) * passed / duration);
            listener.timerTick(duration - passed);
            if (passed < duration) {
                handler.postDelayed(this, Math.min(interval, duration - passed));
            } else {
                state = LinearTimerStates.FINISHED;
                listener.animationComplete();
            }
        }
    };

    private LinearTimer(Builder builder) {
        view = builder.view;
        listener = builder.listener;
        duration = builder.duration;
        interval = builder.interval;
        preFillAngle = builder.preFillAngle;
        view.setSweepAngle(preFillAngle);
    }

    public LinearTimerStates getState() {
        return state;
    }

    public void startTimer() {
        if (state != LinearTimerStates.INITIALIZED) throw new IllegalStateException("Timer already started");
        state = LinearTimerStates.ACTIVE;
        startedAt = SystemClock.uptimeMillis();
        tick.run();
    }

    /**
     * This stub has no resumeTimer, so a paused timer can only be reset, unlike the library, which
     * can resume it.
     */
    public void pauseTimer() {
        if (state != LinearTimerStates.ACTIVE) throw new IllegalStateException("Timer is not running");
        handler.removeCallbacks(tick);
        state = LinearTimerStates.PAUSED;
    }

    public void resetTimer() {
        handler.removeCallbacks(tick);
        state = LinearTimerStates.INITIALIZED;
        view.setSweepAngle(preFillAngle);
        listener.onTimerReset();
    }

    public static class Builder {
        private LinearTimerView view;
        private TimerListener listener;
        private long duration, interval = 1000;
        private float preFillAngle;

        public Builder linearTimerView(LinearTimerView view) {
            this.view = view;
            return this;
        }

        public Builder duration(long duration) {
            this.duration = duration;
            return this;
        }

        public Builder preFillAngle(float preFillAngle) {
            this.preFillAngle = preFillAngle;
            return this;
        }

        public Builder timerListener(TimerListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder getCountUpdate(int countType, long interval) {
            this.interval = interval;
            return this;
        }

        public LinearTimer build() {
            return new LinearTimer(this);
        }
    }
}
