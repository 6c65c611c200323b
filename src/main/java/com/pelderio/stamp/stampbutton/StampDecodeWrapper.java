/*
 * JNI bindings into the StampDecode native library; initialize returns a handle that the other
 * calls take.
 */
package com.pelderio.stamp.stampbutton;

public class StampDecodeWrapper {

    static {
        System.loadLibrary("StampDecode");
    }

    public native long initialize(long timeStamp);
    public native int validate(long handle, int[] array, int length, long stampID);
    public native int shouldCleanUp(long handle, int[] array, int length);
}
