/*
 * Stand-in for the native face recognition library libVDFaceRecognition.so, which
 * dalbefen.Lib.RecognitionAPI loads and which cannot be had. A plain device stand-in: it
 * initializes, takes options and frames, but it has no face detector, so every frame holds no
 * faces and no measurements are made up. Only the natives the player reaches are here:
 * initialize (a), release (b, bb), analyzeFaces on a byte[] frame (d), getFaceInfo (g, i),
 * setFaceRecognitionAPIOptions (j) and getVersion (u).
 * pom.xml builds it into target/native with gcc and the JDK's JNI headers; the tests' (and the
 * start's) java.library.path points there.
 */
#include <jni.h>

/* Option ids run from SEARCH_WIDTH (0) to MIN_FACE_CONFIDENCE (14). */
#define OPTION_COUNT 15

/* initialize: returns InitState's ordinal, 0 OK or 1 FAILED. */
JNIEXPORT jint JNICALL Java_dalbefen_Lib_RecognitionAPI_a(JNIEnv *env, jclass cls, jint width,
        jint height, jstring dbLocation, jint mode, jint format, jstring classifier, jobject context) {
    return width > 0 && height > 0 ? 0 : 1;
}

/* release: returns ReleaseState's ordinal, 0 OK. */
JNIEXPORT jint JNICALL Java_dalbefen_Lib_RecognitionAPI_b(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT jint JNICALL Java_dalbefen_Lib_RecognitionAPI_bb(JNIEnv *env, jclass cls) {
    return 0;
}

/* analyzeFaces: the number of faces found in the frame; without a detector, none. */
JNIEXPORT jint JNICALL Java_dalbefen_Lib_RecognitionAPI_d(JNIEnv *env, jclass cls,
        jbyteArray imgData, jint rotation, jint detectionOptions) {
    return 0;
}

/* getFaceInfo: the measurements and name of a face of the last analysis; there is none. */
JNIEXPORT jintArray JNICALL Java_dalbefen_Lib_RecognitionAPI_g(JNIEnv *env, jclass cls, jint index) {
    return NULL;
}

JNIEXPORT jstring JNICALL Java_dalbefen_Lib_RecognitionAPI_i(JNIEnv *env, jclass cls, jint index) {
    return NULL;
}

/* setFaceRecognitionAPIOptions: every caller passes (value, option id). */
JNIEXPORT jint JNICALL Java_dalbefen_Lib_RecognitionAPI_j(JNIEnv *env, jclass cls, jint value,
        jint option) {
    return option >= 0 && option < OPTION_COUNT ? 0 : -1;
}

JNIEXPORT jstring JNICALL Java_dalbefen_Lib_RecognitionAPI_u(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "VDFaceRecognition stand-in (no face detector)");
}
