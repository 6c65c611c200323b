/*
 * Stand-in for the stamper device's native library "StampDecode" (libStampDecode.so), which belongs to
 * the stamper maker and can't be had. Only the native functions of the three wrappers in
 * com.pelderio.stamp.stampbutton are here. It is built by the Maven build with gcc (pom.xml, phase
 * process-classes, into target/native) and is not the real decoding.
 *
 * Its own rule: a stamper with id S touches the screen three times; the app records the intervals
 * hold, gap1, hold, gap2, hold (milliseconds). Each hold is HOLD ms and gap1 = BASE + 10 * (S % STEPS),
 * gap2 = GAPS - gap1; every interval may be off by up to 4 ms.
 *   StampDecodeWrapper, StampFastDecodeWrapper (stamper 2/3 on StampButton): HOLD 100, GAPS 700,
 *     BASE 150, STEPS 41 (all five total 1000 ms).
 *   StampOTPDecodeWrapper.touch_input (StampV3Button): HOLD 100, GAPS 1200, BASE 300, STEPS 61 (1500 ms).
 * A typed OTP for stamper code C with seed K (initialize's stamperType) is (C * 31 + K) mod 100000000.
 * A sound window matches code C when its square wave has a period of 20 + C % 80 samples (counted by
 * rising zero crossings, within one sample).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct { jlong seed; jlong ids[256]; jint count; } Decoder;

static int near(jint v, long want) { return v >= want - 4 && v <= want + 4; }

/* 1 when the five intervals are the touches of stamper id with the given constants */
static int matches(const jint *a, jint n, jlong id, long hold, long gaps, long base, long steps) {
    if (n != 5 || id < 0) return 0;
    long g1 = base + 10 * (id % steps);
    return near(a[0], hold) && near(a[1], g1) && near(a[2], hold) && near(a[3], gaps - g1) && near(a[4], hold);
}

static Decoder *newDecoder(jlong seed) {
    Decoder *d = calloc(1, sizeof(Decoder));
    d->seed = seed;
    return d;
}

/* ---- com.pelderio.stamp.stampbutton.StampDecodeWrapper ---- */
JNIEXPORT jlong JNICALL Java_com_pelderio_stamp_stampbutton_StampDecodeWrapper_initialize(JNIEnv *env, jobject o, jlong t) {
    return (jlong)(intptr_t) newDecoder(t);
}

JNIEXPORT jint JNICALL Java_com_pelderio_stamp_stampbutton_StampDecodeWrapper_validate(JNIEnv *env, jobject o, jlong h, jintArray arr, jint len, jlong id) {
    jint *a = (*env)->GetIntArrayElements(env, arr, NULL);
    int r = matches(a, len, id, 100, 700, 150, 41);
    (*env)->ReleaseIntArrayElements(env, arr, a, JNI_ABORT);
    return r;
}

JNIEXPORT jint JNICALL Java_com_pelderio_stamp_stampbutton_StampDecodeWrapper_shouldCleanUp(JNIEnv *env, jobject o, jlong h, jintArray arr, jint len) {
    return len >= 5 ? 1 : 0;
}

/* ---- com.pelderio.stamp.stampbutton.StampFastDecodeWrapper ---- */
JNIEXPORT jlong JNICALL Java_com_pelderio_stamp_stampbutton_StampFastDecodeWrapper_initialize(JNIEnv *env, jobject o, jint button, jlong t) {
    return (jlong)(intptr_t) newDecoder(t);
}

JNIEXPORT jint JNICALL Java_com_pelderio_stamp_stampbutton_StampFastDecodeWrapper_generatePattern(JNIEnv *env, jobject o, jlong h, jlongArray ids, jint len) {
    Decoder *d = (Decoder *)(intptr_t) h;
    d->count = len > 256 ? 256 : len;
    (*env)->GetLongArrayRegion(env, ids, 0, d->count, d->ids);
    return d->count;
}

JNIEXPORT jlong JNICALL Java_com_pelderio_stamp_stampbutton_StampFastDecodeWrapper_validate(JNIEnv *env, jobject o, jlong h, jintArray arr, jint len) {
    Decoder *d = (Decoder *)(intptr_t) h;
    jlong found = 0;
    jint *a = (*env)->GetIntArrayElements(env, arr, NULL);
    for (int i = 0; i < d->count && !found; i++)
        if (matches(a, len, d->ids[i], 100, 700, 150, 41)) found = d->ids[i];
    (*env)->ReleaseIntArrayElements(env, arr, a, JNI_ABORT);
    return found;
}

JNIEXPORT jint JNICALL Java_com_pelderio_stamp_stampbutton_StampFastDecodeWrapper_shouldCleanUp(JNIEnv *env, jobject o, jlong h, jintArray arr, jint len) {
    return len >= 5 ? 1 : 0;
}

JNIEXPORT void JNICALL Java_com_pelderio_stamp_stampbutton_StampFastDecodeWrapper_resetStartBitLocation(JNIEnv *env, jobject o, jlong h) {
}

/* ---- com.pelderio.stamp.stampbutton.StampOTPDecodeWrapper ---- */
JNIEXPORT jlong JNICALL Java_com_pelderio_stamp_stampbutton_StampOTPDecodeWrapper_initialize(JNIEnv *env, jobject o, jint type) {
    return (jlong)(intptr_t) newDecoder(type);
}

JNIEXPORT jboolean JNICALL Java_com_pelderio_stamp_stampbutton_StampOTPDecodeWrapper_otp_1input(JNIEnv *env, jobject o, jlong h, jint otp, jlong code) {
    Decoder *d = (Decoder *)(intptr_t) h;
    long long want = ((long long) code * 31 + d->seed) % 100000000LL;
    if (want < 0) want += 100000000LL;
    return otp == want ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_com_pelderio_stamp_stampbutton_StampOTPDecodeWrapper_sound_1input(JNIEnv *env, jobject o, jlong h, jfloatArray arr, jint len, jlongArray ids) {
    jsize n = (*env)->GetArrayLength(env, arr);
    jfloat *s = (*env)->GetFloatArrayElements(env, arr, NULL);
    int rises = 0;
    for (jsize i = 1; i < n; i++) if (s[i - 1] < 0 && s[i] >= 0) rises++;
    (*env)->ReleaseFloatArrayElements(env, arr, s, JNI_ABORT);
    jlong found = -1;
    if (rises > 0) {
        double period = (double) n / rises;
        jlong *c = (*env)->GetLongArrayElements(env, ids, NULL);
        for (jint i = 0; i < len && found < 0; i++) {
            double want = 20 + c[i] % 80;
            if (c[i] >= 0 && period > want - 1 && period < want + 1) found = c[i];
        }
        (*env)->ReleaseLongArrayElements(env, ids, c, JNI_ABORT);
    }
    return found;
}

JNIEXPORT jlong JNICALL Java_com_pelderio_stamp_stampbutton_StampOTPDecodeWrapper_touch_1input(JNIEnv *env, jobject o, jlong h, jint start, jintArray arr, jlongArray ids, jint len) {
    jsize n = (*env)->GetArrayLength(env, arr);
    jint *a = (*env)->GetIntArrayElements(env, arr, NULL);
    jlong *c = (*env)->GetLongArrayElements(env, ids, NULL);
    jlong found = -1;
    for (jint i = 0; i < len && found < 0; i++)
        if (matches(a, n, c[i], 100, 1200, 300, 61)) found = c[i];
    (*env)->ReleaseLongArrayElements(env, ids, c, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, arr, a, JNI_ABORT);
    return found;
}
