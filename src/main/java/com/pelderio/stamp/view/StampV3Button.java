/*
 * Recognizes a stamp pressed on this button from two signals: the timing of its touches and a
 * sound picked up by the microphone. Presses and releases build a list of millisecond intervals
 * that processTouchSequence passes to the native decoder. Meanwhile a capture thread fills a
 * shared sample list, and an analyzer thread feeds that list to the decoder in windows. A sound
 * match sets pendingCode and then waits up to 6 seconds for enough touches to confirm it, while a
 * touch match alone stops audio and reports at once. setListener must run before any touch, since
 * the listener is called without a null check.
 */
package com.pelderio.stamp.view;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.pelderio.stamp.stampbutton.StampOTPDecodeWrapper;

import app.model.Stamper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import stampsdk.StampV3Listener;
import stampsdk.StampError;

public class StampV3Button extends Button {
    private boolean started = false;

    /**
     * Shared by the capture thread, which appends scaled samples, and the analyzer, which copies
     * windows and trims the front; both lock on the list itself. startRecording replaces it with a
     * new list.
     */
    private ArrayList<Float> samples;

    /**
     * startRecording sets this true and the capture thread clears it when it ends; analyzing works
     * the same way for the analyzer thread. The busy-waits in stopRecording and
     * processTouchSequence spin on these flags.
     */
    public boolean recording;
    private boolean analyzing;

    private boolean paused = false;
    private int timeoutMillis = 1500;
    /**
     * Alternates press durations, added on release, with gaps before the next press, added on
     * press, all in milliseconds.
     */
    private List<Integer> intervals = new ArrayList<Integer>();
    /**
     * Time of the last press or release; resetTouchState sets it to 0, so the next press starts a
     * new sequence.
     */
    private long lastTouchTime = 0;
    private boolean touchActive = false;

    private StampOTPDecodeWrapper decoder;
    /**
     * Returned by initialize in setCodes and passed to every decoder call.
     */
    private long decoderHandle;

    private Handler handler = new Handler();
    private PointF touchPoint = new PointF(-1, -1);
    private StampV3Listener listener;
    /**
     * timeoutTimer is a 6-second limit counted from the first press; soundTimer is a 6-second wait
     * for touch confirmation after a sound match; autoStopTimer stops recording after 60 seconds.
     */
    private Timer timeoutTimer;
    private Timer soundTimer;
    private Timer autoStopTimer;
    private double threshold = -1;
    /**
     * The same serials as codes, parsed to long and kept in the same order.
     */
    private long[] codeIds;
    private String[] codes;
    private long touchStartTime;

    private Object lock = new Object();
    private static Context appContext;
    private Thread captureThread;
    private Thread analysisThread;
    /**
     * Each new instance overwrites the static appContext.
     */
    public StampV3Button(Context context, AttributeSet attrs) {
        super(context, attrs);

        appContext = context;
        setupTouchListener();
    }

    private void setupTouchListener() {
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    onTouchDown();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    onTouchUp();
                }
                // Returning false leaves the event unconsumed, so the Button's own press and click
                // handling still runs.
                return false;
            }
        });
    }

    /**
     * Code heard by the analyzer that is still waiting for touch confirmation; -1 means none. The
     * analyzer thread and soundTimer write it, while processTouchSequence reads it on a release.
     */
    long pendingCode = -1;
    /**
     * Runs after every release. If a sound match is pending, it only waits for enough touches to
     * confirm it. Otherwise it offers the interval list to touch_input as a candidate pattern, and
     * on failure slides the window forward by one press/gap pair.
     */
    private void processTouchSequence() {

        synchronized (lock) {
            // The native decoder takes a plain int array.
            int[] actuals = new int[this.intervals.size()];
            int i = 0;
            for (Integer v : this.intervals) {
                actuals[i++] = v;
            }

            String pendingOrigCode = "";
            boolean stampIsValid = false;

            if (pendingCode > -1) {
                if (hasEnoughInput(intervals)) {
                    // Maps the number back to its exact serial string; for example, a pending 123
                    // returns the serial "0123", because Long.parseLong drops the leading zero.
                    for (i = 0; i < this.codes.length; i++) {
                        if (pendingCode == Long.parseLong(this.codes[i])) {
                            pendingOrigCode = this.codes[i];
                            break;
                        }
                    }

                    pendingCode = -1;
                    if (soundTimer != null) {
                        soundTimer.cancel();
                        soundTimer.purge();
                    }
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                        timeoutTimer.purge();
                    }

                    if (autoStopTimer != null) {
                        autoStopTimer.cancel();
                        autoStopTimer.purge();
                        autoStopTimer = null;
                    }

                    listener.onStampRecognized(this, pendingOrigCode, StampV3Listener.StampV3Method.StampV3MethodNormal);
                    resetTouchState();
                    touchPoint.set(-1, -1);
                }
                // Returns with the intervals untouched when the input is still too short, so later
                // releases keep adding to the same list.
                return;
            }
            // Only a sequence lasting 1150 to 2000 ms in total reaches the decoder; for example,
            // [100, 400, 120, 380, 110, 390] sums to 1500 and is decoded.
            if (isValidIntervals(intervals)) {
                long[] allStampCodes = new long[this.codes.length];
                for (i = 0; i < this.codes.length; i++) {
                    allStampCodes[i] = Long.parseLong(this.codes[i]);
                }

                long detectedId = decoder.touch_input(decoderHandle, intervals.size(), actuals, allStampCodes, allStampCodes.length);
                if (detectedId != -1) {
                    resetTouchState();
                    stampIsValid = true;
                    for (i = 0; i < this.codes.length; i++) {
                        if (detectedId == Long.parseLong(this.codes[i])) {
                            pendingOrigCode = this.codes[i];
                            break;
                        }
                    }


                    // Spins until each thread has ended and cleared its flag, which blocks the
                    // caller meanwhile. The analyzer stops first, so it no longer reads samples
                    // when the capture thread clears them.
                    if (this.analysisThread != null) {
                        this.analysisThread.interrupt();
                        while (analysisThread.isAlive() || analyzing);
                        this.analysisThread = null;
                    }

                    if (this.captureThread != null) {
                        this.captureThread.interrupt();
                        while (captureThread.isAlive() || recording);

                        this.captureThread = null;
                    }
                    if (autoStopTimer != null) {
                        autoStopTimer.cancel();
                        autoStopTimer.purge();
                        autoStopTimer = null;
                    }

                    listener.onStampRecognized(this, pendingOrigCode, StampV3Listener.StampV3Method.StampV3MethodNormal);
                }

                // Drops the oldest press/gap pair, so [a, b, c, d] becomes [c, d] and the next
                // release tries a window that starts one press later.
                if (!stampIsValid) {
                    intervals.remove(0);
                    if (intervals.size() > 0)
                        intervals.remove(0);
                }
            }
        }
    }


    /**
     * Sums the intervals and accepts totals from 1150 to 2000 ms, both limits included.
     */
    private boolean isValidIntervals(List<Integer> intervals) {
        int totalInterval = 0;
        for (int i = 0; i < intervals.size(); i++) {
            totalInterval += intervals.get(i);
        }

        if (totalInterval < 1150)
            return false;

        if (totalInterval > 2000) {
            return false;
        }

        return true;
    }

    // An 8-character value is read as an OTP with its digits reversed; any other value must equal one of the codes.
    public static String findMatchingCode(String value, String[] allCodes, long key) {
        StampOTPDecodeWrapper decoder;
        if (TextUtils.isEmpty(value)) {
            return "";
        }

        // For example, "12345678" is checked as 87654321; Integer.parseInt throws if the value
        // holds anything but digits.
        if (value.length() == 8) {
            String reversed = "";
            for (int i = value.length() - 1; i >= 0; i--) {
                reversed += value.charAt(i);
            }

            decoder = new StampOTPDecodeWrapper();

            // The cast keeps only the low 32 bits of key, as setCodes does with its seed.
            long handle = decoder.initialize((int) key);
            for (String code : allCodes) {
                // The first code the decoder accepts is returned; if none matches, the method
                // falls through to "".
                if (decoder.otp_input(handle, Integer.parseInt(reversed), Long.parseLong(code))) {
                    return code;
                }
            }
        } else {
            for (String code : allCodes) {
                if (code.equals(value))
                    return code;
            }
        }

        return "";
    }

    private void addInterval(int interval) {
        intervals.add(interval);
    }

    /**
     * A press more than 1000 ms after the last press or release starts a new sequence, as does the
     * first press after a reset, and schedules the 6-second timeout. A closer press records the
     * gap instead; for example, a release at 1100 and a press at 1500 add 400.
     */
    private void onTouchDown() {
        long currentTouchTime = System.currentTimeMillis();
        int distanceToLastTouch = (int)(currentTouchTime - lastTouchTime);

        // After a reset lastTouchTime is 0, so the difference is the clock value cut to 32 bits by
        // the cast, and that can be negative; the < 1 test treats such a value as a new sequence
        // too.
        if ((distanceToLastTouch > 1000) || (distanceToLastTouch < 1)) {
            touchStartTime = System.currentTimeMillis();

            resetTouchState();

            listener.onStampStarted(this);

            timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer's thread. A recognized sequence has already emptied
                    // intervals, so the timer then does nothing; otherwise error 102 is reported.
                    if (intervals.size() != 0) {
                        listener.onStampFailed(new StampError(102, "StampAuthenticationSDKErrorDomain", "Stamper communication is time out"), StampV3Listener.StampV3Method.StampV3MethodNormal);

                        timeoutTimer.cancel();
                        timeoutTimer.purge();
                    }
                }
            }, 6000);
        } else {
            addInterval(distanceToLastTouch);
        }

        lastTouchTime = currentTouchTime;
    }

    /**
     * Records the press duration; for example, a press at 1000 and a release at 1100 add 100.
     */
    private void onTouchUp() {
        long currentTouchTime = System.currentTimeMillis();
        int intervalTime = (int)(currentTouchTime - lastTouchTime);

        addInterval(intervalTime);

        // Only setCodes sets codeIds; until it runs, every release is reported as code "0".
        if (this.codeIds != null)
            processTouchSequence();
        else {
            listener.onStampRecognized(this, "0", StampV3Listener.StampV3Method.StampV3MethodNormal);
            timeoutTimer.cancel();
            timeoutTimer.purge();
        }

        lastTouchTime = currentTouchTime;
    }

    /**
     * Needs more than 5 intervals and over 300 ms in total; six intervals of 60 ms (360 ms) pass,
     * while six of 50 ms (300 ms) do not.
     */
    private boolean hasEnoughInput(List<Integer> intervals) {
        int totalTouchTime = 0;
        for (int i = 0; i < intervals.size(); i++) {
            int dur = intervals.get(i);

            totalTouchTime += dur;
        }
        if ((totalTouchTime > 300 && intervals.size() > 5)) {

            return true;
        }

        return false;
    }


    /**
     * Also called from the analyzer thread after a sound match.
     */
    public void resetTouchState() {
        this.lastTouchTime = 0;
        intervals.clear();
    }

    /**
     * A null list leaves the previous codes in place. Stampers with a null or empty serial are
     * skipped, and every other serial must parse as a long. Each call creates a new decoder, and
     * the cast keeps only the low 32 bits of seed.
     */
    public void setCodes(List<Stamper> stampers, long seed) {

        if (stampers == null)
            return;

        ArrayList<String> serials = new ArrayList<String>();
        for (int i = 0; i < stampers.size(); i++) {
            if (stampers.get(i).serial != null && !stampers.get(i).serial.equals(""))
                serials.add(stampers.get(i).serial);
        }

        codes = new String[serials.size()];
        codes = serials.toArray(codes);

        codeIds = new long[codes.length];
        for (int i = 0; i < codes.length; i++) {
            codeIds[i] = Long.parseLong(codes[i]);
        }

        decoder = new StampOTPDecodeWrapper();
        decoderHandle = decoder.initialize((int) seed);
    }

    /**
     * Records 44.1 kHz mono 16-bit PCM from the microphone. It starts itself in its constructor,
     * so startRecording only constructs it.
     */
    private class AudioCaptureThread extends Thread {
        public boolean stopped = false;
        private AudioRecord recorder;
        private StampV3Button owner;
        private int bufferSize;

        private AudioCaptureThread(StampV3Button owner) {
            this.owner = owner;

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);


            // getMinBufferSize returns bytes; with 2-byte samples, each read takes bufferSize / 2
            // shorts.
            bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT, bufferSize);

            this.start();
        }

        public void run() {
            // The failure is posted to the UI thread through the owning view.
            if (this.recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                owner.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStampFailed(new StampError(107, "StampAuthenticationSDKErrorDomain", "Microphone is not accessible"), StampV3Listener.StampV3Method.StampV3MethodNormal);
                    }
                });
                // Nothing is recording, so the busy-waits in stopRecording and
                // processTouchSequence must not wait for it.
                recording = false;
                return;
            }

            this.recorder.startRecording();
            // Runs until interrupted, appending every sample of each read to the shared list one
            // at a time under its lock.
            while (true) {
                if (isInterrupted()) {
                    break;
                }

                short[] inBuffer = new short[bufferSize / 2];
                recorder.read(inBuffer, 0, bufferSize / 2);
                for (int i = 0; i < bufferSize / 2; i++)
                {
                    // 16-bit PCM scaled to [-1, 1)
                    synchronized (samples) {
                        samples.add(inBuffer[i] / 32768.0f);
                    }
                }
            }

            // Releases the microphone and empties the list before clearing recording, so the waits
            // on that flag end only after the release.
            recorder.stop();
            recorder.release();
            recorder = null;
            synchronized (samples) {
                samples.clear();
            }
            recording = false;
        }
    }

    /**
     * Polls the shared list without sleeping. Once 32768 samples (about 0.74 s at 44100 Hz) are
     * buffered, it decodes the oldest 32768 from a snapshot. It ends on interrupt or once
     * sound_input returns anything other than -1.
     */
    private class AudioAnalyzerThread extends Thread {
        private StampV3Button owner;

        public AudioAnalyzerThread(StampV3Button owner) {
            this.owner = owner;
        }

        public void run() {
            long detectedCode = -1;

            while (true) {
                if (detectedCode != -1 || isInterrupted())
                    break;
                if (samples.size() >= 32768) {

                    ArrayList<Float> snapshot;
                    synchronized (samples) {
                        // Cloning under the lock lets the capture thread keep appending while the
                        // window is copied out.
                        snapshot = (ArrayList<Float>)samples.clone();
                    }
                    float[] windows = new float[32768];
                    int j = 0;

                    for (Iterator<Float> i = snapshot.iterator(); i.hasNext() && j < 32768;) {

                        Float item = i.next();
                        if (item != null)
                            windows[j++] = item;
                        else
                            windows[j++] = 0;
                    }
                    // Uses decoder and codeIds, which exist only after setCodes.
                    detectedCode = decoder.sound_input(decoderHandle, windows, codeIds.length, codeIds);

                    if (detectedCode > -1) {
                        String originalCode = "";
                        for (int i = 0; i < codes.length; i++) {
                            if (detectedCode == Long.parseLong(codes[i])) {
                                originalCode = codes[i];
                                break;
                            }
                        }

                        // After a sound match the user has 6 seconds to press. If pendingCode is
                        // still set when the time is up, error 101 is reported, and with
                        // microphone permission recording restarts to listen again.
                        soundTimer = new Timer();
                        soundTimer.schedule(new TimerTask() {
                            public void run() {
                            if (pendingCode > -1) {
                                if (timeoutTimer != null) {
                                    timeoutTimer.cancel();
                                    timeoutTimer.purge();
                                }

                                pendingCode = -1;
                                listener.onStampFailed(new StampError(101, "StampAuthenticationSDKErrorDomain", "Stamper communication is time out"), StampV3Listener.StampV3Method.StampV3MethodNormal);
                                if (soundTimer != null) {
                                    soundTimer.cancel();
                                    soundTimer.purge();
                                }

                                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                                    startRecording();
                                }
                            }
                            }
                        }, 6000);

                        // Stops the microphone once a code is heard; resetTouchState then empties
                        // the intervals, so only presses after the match count toward
                        // confirmation.
                        if (captureThread != null) {
                            if (captureThread.isAlive()) {
                                captureThread.interrupt();
                            }
                        }

                        pendingCode = detectedCode;
                        resetTouchState();
                    } else {
                        synchronized (samples) {
                            // On no match, drops the oldest 10240 samples, so the next window
                            // overlaps the last one by 32768 - 10240 = 22528 samples.
                            if (samples.size() > 10240)
                                samples.subList(0, 10240).clear();
                        }
                    }
                }
            }
            synchronized (samples) {
                samples.clear();
            }

            // Cleared only after the list is emptied, so the waits on this flag end after that.
            analyzing = false;
        }
    }

    /**
     * Each call makes a new sample list and new threads, and replaces any earlier auto-stop timer
     * with one that calls stopRecording after 60 seconds.
     */
    public void startRecording() {
        samples = new ArrayList<Float>();
        // Set before the threads start, since each thread clears its flag when it ends.
        recording = true;
        analyzing = true;

        captureThread = new AudioCaptureThread(this);
        analysisThread = new AudioAnalyzerThread(this);
        // Only the analyzer needs start here; the capture thread started itself in its
        // constructor.
        analysisThread.start();

        if (autoStopTimer != null) {
            autoStopTimer.cancel();
            autoStopTimer.purge();
            autoStopTimer = null;
        }

        autoStopTimer = new Timer();
        autoStopTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                stopRecording();
                if (autoStopTimer != null) {
                    autoStopTimer.cancel();
                    autoStopTimer.purge();
                }
            }
        }, 60000);
    }


    /**
     * Stops recording on a new thread so the busy-waits don't hold the caller; the method returns
     * before recording has actually ended.
     */
    public void stopRecording() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The analyzer stops before the capture thread, the same order
                // processTouchSequence uses.
                if (analysisThread != null) {
                    analysisThread.interrupt();
                    while (analysisThread.isAlive() || analyzing);
                    analysisThread = null;
                }

                if (captureThread != null) {
                    captureThread.interrupt();
                    while (captureThread.isAlive() || recording);
                    captureThread = null;
                }

                if (autoStopTimer != null) {
                    autoStopTimer.cancel();
                    autoStopTimer.purge();
                    autoStopTimer = null;
                }

                if (samples != null)
                    samples.clear();
                recording = false;
                analyzing = false;
            }
        }).start();
    }

    public void setListener(StampV3Listener callback) {
        this.listener = callback;
    }
}
