/*
 * Stand-in for the vendor's native key library that NativeLib.kt loads (the real one can't be had).
 * getKey1..getKey5 hand out the keys given in the environment variables WELBEDEX_KEY1..WELBEDEX_KEY5;
 * a variable that is not set gives "".
 */
#include <jni.h>
#include <stdlib.h>

static jstring key(JNIEnv *env, const char *name) {
    const char *value = getenv(name);
    return (*env)->NewStringUTF(env, value ? value : "");
}

JNIEXPORT jstring JNICALL Java_com_welbedex_sdk_api_NativeLib_getKey1(JNIEnv *env, jobject self) { return key(env, "WELBEDEX_KEY1"); }
JNIEXPORT jstring JNICALL Java_com_welbedex_sdk_api_NativeLib_getKey2(JNIEnv *env, jobject self) { return key(env, "WELBEDEX_KEY2"); }
JNIEXPORT jstring JNICALL Java_com_welbedex_sdk_api_NativeLib_getKey3(JNIEnv *env, jobject self) { return key(env, "WELBEDEX_KEY3"); }
JNIEXPORT jstring JNICALL Java_com_welbedex_sdk_api_NativeLib_getKey4(JNIEnv *env, jobject self) { return key(env, "WELBEDEX_KEY4"); }
JNIEXPORT jstring JNICALL Java_com_welbedex_sdk_api_NativeLib_getKey5(JNIEnv *env, jobject self) { return key(env, "WELBEDEX_KEY5"); }
