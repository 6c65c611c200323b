/*
 * JNI bindings for a second decoder in StampDecode. The handle from initialize needs
 * generatePattern with the stamp ids before validate, which StampButton reads as a matched id.
 */
package com.pelderio.stamp.stampbutton;

public class StampFastDecodeWrapper {

    static {
        System.loadLibrary("StampDecode");
    }

    public native long initialize(int stampButtonID, long timeStamp);
    public native int generatePattern(long handle, long[] stampIDArray, int length);
    public native long validate(long handle, int[] array, int length);
    public native int shouldCleanUp(long handle, int[] array, int length);
    public native void resetStartBitLocation(long handle);
}
