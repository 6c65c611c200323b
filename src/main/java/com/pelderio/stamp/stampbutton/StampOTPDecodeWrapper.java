/*
 * JNI bindings for another StampDecode decoder. The handle from initialize(stamperType) is passed
 * to its OTP, sound-sample and touch-interval input calls.
 */
package com.pelderio.stamp.stampbutton;

public class StampOTPDecodeWrapper {

    static {
        System.loadLibrary("StampDecode");
    }

    public native long initialize(int stamperType);
    public native boolean otp_input(long handle, int otp, long collectPoints);
    public native long sound_input(long handle, float[] samplesArray, int length, long[] stampIDArray);
    public native long touch_input(long handle, int touchStart,  int[] touchIntervals, long[] stampIDArray, int length);
}
