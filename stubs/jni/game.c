/*
 * Stand-in for the native game library "game" (the Cocos2d-x game is not held here): the three
 * functions NativeCodeReader reads. The session starts when the library is loaded; the user id
 * and the session's event count are 0, as for a player the game's server has not signed in.
 */
#include <jni.h>
#include <sys/time.h>

static double launch_time;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    struct timeval now;
    gettimeofday(&now, NULL);
    launch_time = now.tv_sec + now.tv_usec / 1e6;
    return JNI_VERSION_1_6;
}

JNIEXPORT jlong JNICALL Java_com_raldatix_omgfortune_helper_NativeCodeReader_getUserID(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_raldatix_omgfortune_helper_NativeCodeReader_getSessionCoolaEventNumber(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT jdouble JNICALL Java_com_raldatix_omgfortune_helper_NativeCodeReader_getClientLaunchTimeStamp(JNIEnv *env, jclass cls) {
    return launch_time;
}
