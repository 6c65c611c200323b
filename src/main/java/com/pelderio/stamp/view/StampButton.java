/*
 * Decodes a stamp from the timing of touches on a button. Each down and up adds the millisecond
 * gap since the last event to touchIntervals. A down more than one second after the last event
 * starts a new burst, calls onStampStarted and arms a 1.5 s failure timer. On each up, once
 * initDecoders has set stamp ids, the native decoder picked by stamper version checks the
 * intervals and reports any match to the listener. setListener must be called before any touch.
 */
package com.pelderio.stamp.view;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.pelderio.stamp.stampbutton.StampDecodeWrapper;
import com.pelderio.stamp.stampbutton.StampFastDecodeWrapper;

import app.model.Stamper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import stampsdk.StampError;
import stampsdk.StampListener;
import stampsdk.StampListener.StampMethod;

import org.json.JSONObject;

public class StampButton extends Button {

    private Context context;
    private StampListener listener;
    /**
     * Time of the previous down or up, from elapsedRealtime. reset sets it to 0, so the next down
     * always starts a new burst.
     */
    private long lastEventTime = 0;
    private long stampHandle;
    private long pressStartTime;

    /**
     * Largest points value seen across all initDecoders calls; it is never lowered.
     */
    private int maxPoints = 0;

    /**
     * Millisecond gaps of the current burst, one per down or up, except the first down of the
     * burst.
     */
    private List<Integer> touchIntervals = new ArrayList<>();
    private long[] stampIds;
    private int[] pointValues;
    private boolean stamped = false;
    private StampDecodeWrapper decoder;
    private StampFastDecodeWrapper fastDecoder;
    private Timer timer;
    private boolean old = false;
    private int stamperVersion;

    private Handler handler = new Handler();
    private Object lock = new Object();

    public StampButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setupTouchListener();
    }

    private void addInterval(int interval) {
        touchIntervals.add(interval);
    }

    private void onPressDown() {
        long currentTime = SystemClock.elapsedRealtime();
        // Compared as a long: the gap from lastEventTime 0 passes the int range after about 24.8
        // days of uptime.
        long interval = currentTime - lastEventTime;
        // Example: a down 300 ms after the last up appends 300; a down 1200 ms after it starts a
        // new burst.
        if (interval <= 1000) {
            addInterval((int) interval);
        } else {
            // Start of the burst, which the version 3 path uses to ignore bursts longer than 1500
            // ms.
            pressStartTime = SystemClock.elapsedRealtime();
            reset();
            listener.onStampStarted(this);

            timer = new Timer();
            // Runs once on the timer thread, so onStampFailed arrives off the main thread. It
            // fires only if no match or cleanup has emptied the intervals.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (touchIntervals.size() != 0) {
                        listener.onStampFailed(new StampError(102, "StampAuthenticationSDKErrorDomain", "Stamper communication is time out"), StampMethod.StampMethodStamper);
                        timer.cancel();
                        timer.purge();
                    }
                }
            }, 1500); // 1500 miliseconds
        }

        // Set after reset has zeroed it in the new-burst branch, so the next up measures from this
        // down.
        lastEventTime = currentTime;
    }

    private void onPressUp() {
        long currentTime = SystemClock.elapsedRealtime();
        // The first up of a burst stores the press length: a down at 10000 and an up at 10080 give
        // 80.
        addInterval((int) (currentTime - lastEventTime));

        if (stampIds != null) {
            validateStamp();
        } else {
            // Without stamp ids, every up reports id 0 and stops the timeout.
            listener.onStampDetected(this, 0, StampMethod.StampMethodStamper);
            timer.cancel();
            timer.purge();
        }

        lastEventTime = currentTime;
    }

    private void reset() {
        if (stamperVersion == 3) {
            // Also rewinds the native start bit location; this needs fastDecoder, which
            // initDecoders creates for version 3.
            fastDecoder.resetStartBitLocation(stampHandle);
        }
        lastEventTime = 0;
        touchIntervals.clear();
    }

    private int[] toIntArray(List<Integer> list) {
        int size = list.size();
        int[] array = new int[size];
        Iterator<Integer> iterator = list.iterator();
        for (int i = 0; i < size; ++i) {
            array[i] = iterator.next();
        }
        return array;
    }

    private void setupTouchListener() {
        this.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                onPressDown();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                onPressUp();
            }
            // Returning false leaves the event to Button's own handling, so clicks still work.
            return false;
        });
    }

    private boolean isValidSum(List<Integer> intervals) {
        int sum = 0;
        for (int i = 0; i < intervals.size(); i++) {
            sum += intervals.get(i);
        }
        // Example: gaps of 80, 300, 90 and 500 sum to 970 and pass; a sum of 940 or 1060 would
        // not.
        return sum >= 950 && sum <= 1050;
    }

    private void validateStamp() {
        synchronized (lock) {
            if (stamperVersion == 3) {
                // prevent too long tap users
                long pressDuration = SystemClock.elapsedRealtime() - pressStartTime;
                if (pressDuration <= 1500) {
                    long stampID = fastDecoder.validate(stampHandle, toIntArray(touchIntervals), touchIntervals.size());
                    if (stampID != 0) {
                        // A nonzero id counts as a match. reset empties the intervals first, so
                        // the shouldCleanUp call below then receives an empty array.
                        reset();
                        listener.onStampDetected(this, stampID, StampMethod.StampMethodStamper);
                        timer.cancel();
                        timer.purge();
                    }
                }
                // call shouldCleanUp anyway to reset touch counter
                int shouldClean=fastDecoder.shouldCleanUp(stampHandle, toIntArray(touchIntervals), touchIntervals.size());
                if (shouldClean == 1) {
                    reset();
                }
            } else {

                if (isValidSum(touchIntervals)) {
                    // Tries each configured id in order and stops at the first one for which
                    // validate returns 1.
                    for (int i = 0; i < stampIds.length; i++) {
                        int result = decoder.validate(stampHandle, toIntArray(touchIntervals), touchIntervals.size(), stampIds[i]);
                        if (result == 1) {
                            reset();
                            listener.onStampDetected(this, stampIds[i], StampMethod.StampMethodStamper);
                            timer.cancel();
                            timer.purge();
                            break;
                        }
                    }
                }
                // call shouldCleanUp anyway to reset touch counter
                int shouldClean=decoder.shouldCleanUp(stampHandle, toIntArray(touchIntervals), touchIntervals.size());
                if (shouldClean == 1) {
                    reset();
                }
            }
        }
    }

    public int parseCollectPoints(String jsonSource) {
        // Defaults to 20. Only an active version 3 payload whose security_bit string holds
        // collect_points changes it, and any parse error keeps 20.
        int result=20;
        try {
            JSONObject json = new JSONObject(jsonSource);
            String status = json.getString("status");
            int stamperVersion;
            if (status.equals("active")) {
                stamperVersion = json.getInt("stamper_version");
                if (stamperVersion ==3) {
                    json = new JSONObject(json.getString("security_bit"));
                    result=json.getInt("collect_points");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public int parseStamperVersion(String jsonSource) {
        // Defaults to 2 when status is not active or when a field is missing or malformed.
        int stamperVersion=2;
        try {
            JSONObject json = new JSONObject(jsonSource);
            String status = json.getString("status");
            if (status.equals("active")) {
                stamperVersion = json.getInt("stamper_version");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stamperVersion;
    }

    public void initDecoders(List<Stamper> stampers, int stampButtonId, 
            int stamperVersion, long stampTime) {

        // With null stampers nothing is set, so later ups report id 0.
        if (stampers == null) {
            return;
        }

        this.stamperVersion = stamperVersion;
        for (Stamper stamper : stampers) {
            if (maxPoints < stamper.points) {
                maxPoints = stamper.points;
            }
        }

        // Each serial must be a decimal long; otherwise parseLong throws before any decoder is
        // created.
        stampIds = new long[stampers.size()];
        pointValues = new int[stampers.size()];
        for (int i = 0; i < stampers.size(); i++) {
            stampIds[i] = Long.parseLong(stampers.get(i).serial);
            pointValues[i] = stampers.get(i).points;
        }

        if (stamperVersion == 3) {
            fastDecoder = new StampFastDecodeWrapper();
            // Time is in seconds: 5,000,000 ms of wall clock plus a stampTime of 30 gives 5030.
            stampHandle = fastDecoder.initialize(stampButtonId, System.currentTimeMillis()/1000+stampTime);
            // The fast decoder receives all ids at once here, while the other decoder gets one id
            // per validate call.
            fastDecoder.generatePattern(stampHandle, stampIds, stampIds.length);
        } else {
            decoder = new StampDecodeWrapper();
            stampHandle = decoder.initialize(System.currentTimeMillis()/1000+stampTime);
        }
    }

    public void setIsOld(boolean old) {
        this.old = old;
    }

    public void setIsStamped(boolean stamped) {
        this.stamped = stamped;
    }

    public void setListener(StampListener listener) {
        this.listener = listener;
    }

}
