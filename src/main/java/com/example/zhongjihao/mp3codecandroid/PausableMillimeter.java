/*
 * Wall-clock stopwatch: elapsed time is the current time, or the pause instant, minus the start
 * and the finished pauses. getElapsedTime returns 0 until startUpdating runs and after release.
 * The display task posts itself again on the view's thread until release removes it.
 */
package com.example.zhongjihao.mp3codecandroid;

import android.widget.TextView;

/**
 * 可暂停的计时器：经过的毫秒数不含暂停的时间段。给了 display 时，计时期间每 100 ms 显示经过的秒数。
 */
public class PausableMillimeter {
    private final TextView display;
    private long startTime;
    private long pausedAt;
    private long pausedTotal;
    private boolean running;
    private boolean paused;
    private final Runnable update = new Runnable() {
        @Override
        public void run() {
            // Shows one decimal of seconds; 1234 ms shows as 1.2.
            display.setText(String.format("%.1f", getElapsedTime() / 1000.0));
            display.postDelayed(this, 100);
        }
    };

    public PausableMillimeter(TextView display) {
        this.display = display;
    }

    /** 从 0 开始计时 */
    public synchronized void startUpdating() {
        running = true;
        // reset keeps the paused flag, so starting while paused shows 0 until resume.
        reset();
        if (display != null) {
            display.removeCallbacks(update);
            display.post(update);
        }
    }

    public synchronized void pause() {
        if (running && !paused) {
            pausedAt = System.currentTimeMillis();
            paused = true;
        }
    }

    public synchronized void resume() {
        if (paused) {
            // Paused at 2000 ms and resumed at 5000 ms adds 3000, so elapsed time leaves that span
            // out.
            pausedTotal += System.currentTimeMillis() - pausedAt;
            paused = false;
        }
    }

    /** 回到 0，暂停状态不变 */
    public synchronized void reset() {
        startTime = System.currentTimeMillis();
        pausedAt = startTime;
        pausedTotal = 0;
    }

    public synchronized void release() {
        running = false;
        paused = false;
        if (display != null) {
            display.removeCallbacks(update);
        }
    }

    public synchronized long getElapsedTime() {
        if (!running) {
            return 0;
        }
        // While paused, time stops at pausedAt: started at 0, with 1000 of earlier pause and
        // paused at 4000, it reads 3000.
        return (paused ? pausedAt : System.currentTimeMillis()) - startTime - pausedTotal;
    }
}
