/* Stand-in for the Spark native engine (libspark.so): implements the native methods that Kernel and
 * GooglePlay declare, and logs each call with its arguments through android.util.Log under the tag
 * SparkEngine, e.g. "nativeCommitText(abc, 3)". */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static void logCall(JNIEnv *env, const char *message) {
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "SparkEngine"), (*env)->NewStringUTF(env, message));
}

static void appendString(JNIEnv *env, char *buffer, size_t size, jstring text) {
	if (text == NULL) {
		strncat(buffer, "null", size - strlen(buffer) - 1);
		return;
	}
	const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
	strncat(buffer, chars, size - strlen(buffer) - 1);
	(*env)->ReleaseStringUTFChars(env, text, chars);
}

static void logText(JNIEnv *env, const char *name, jstring text, jint cursorPosition) {
	char buffer[1024];
	snprintf(buffer, sizeof(buffer), "%s(", name);
	appendString(env, buffer, sizeof(buffer), text);
	snprintf(buffer + strlen(buffer), sizeof(buffer) - strlen(buffer), ", %d)", (int)cursorPosition);
	logCall(env, buffer);
}

static void logRect(JNIEnv *env, const char *name, jint left, jint top, jint right, jint bottom) {
	char buffer[128];
	snprintf(buffer, sizeof(buffer), "%s(%d, %d, %d, %d)", name, (int)left, (int)top, (int)right, (int)bottom);
	logCall(env, buffer);
}

static void logInt(JNIEnv *env, const char *name, jlong value) {
	char buffer[128];
	snprintf(buffer, sizeof(buffer), "%s(%lld)", name, (long long)value);
	logCall(env, buffer);
}

JNIEXPORT void JNICALL Java_com_dravaren_spark_kernel_Kernel_onNativeKeyDown(JNIEnv *env, jclass cls, jint keycode) {
	logInt(env, "onNativeKeyDown", keycode);
}

JNIEXPORT void JNICALL Java_com_dravaren_spark_kernel_Kernel_onNativeKeyUp(JNIEnv *env, jclass cls, jint keycode) {
	logInt(env, "onNativeKeyUp", keycode);
}

JNIEXPORT void JNICALL Java_com_dravaren_spark_kernel_Kernel_onNativeKeyboardFocusLost(JNIEnv *env, jclass cls) {
	logCall(env, "onNativeKeyboardFocusLost()");
}

JNIEXPORT void JNICALL Java_com_dravaren_spark_kernel_Kernel_nativeSetComposingText(JNIEnv *env, jclass cls, jstring text, jint cursorPosition) {
	logText(env, "nativeSetComposingText", text, cursorPosition);
}

JNIEXPORT void JNICALL Java_com_dravaren_spark_kernel_Kernel_nativeCommitText(JNIEnv *env, jclass cls, jstring text, jint cursorPosition) {
	logText(env, "nativeCommitText", text, cursorPosition);
}

JNIEXPORT void JNICALL Java_com_dravaren_spark_kernel_Kernel_nativeOnPermissionsRequestResult(JNIEnv *env, jclass cls, jint requestCode, jobjectArray permissions, jintArray grantResults) {
	char buffer[2048];
	jsize count = (*env)->GetArrayLength(env, permissions);
	snprintf(buffer, sizeof(buffer), "nativeOnPermissionsRequestResult(%d, [", (int)requestCode);
	for (jsize i = 0; i < count; ++i) {
		if (i > 0)
			strncat(buffer, ", ", sizeof(buffer) - strlen(buffer) - 1);
		appendString(env, buffer, sizeof(buffer), (jstring)(*env)->GetObjectArrayElement(env, permissions, i));
	}
	strncat(buffer, "], [", sizeof(buffer) - strlen(buffer) - 1);
	count = (*env)->GetArrayLength(env, grantResults);
	jint *results = (*env)->GetIntArrayElements(env, grantResults, NULL);
	for (jsize i = 0; i < count; ++i)
		snprintf(buffer + strlen(buffer), sizeof(buffer) - strlen(buffer), i > 0 ? ", %d" : "%d", (int)results[i]);
	(*env)->ReleaseIntArrayElements(env, grantResults, results, JNI_ABORT);
	strncat(buffer, "])", sizeof(buffer) - strlen(buffer) - 1);
	logCall(env, buffer);
}

JNIEXPORT void JNICALL Java_com_dravaren_spark_kernel_Kernel_nativeInvokeOnUIThread(JNIEnv *env, jclass cls, jlong userData) {
	logInt(env, "nativeInvokeOnUIThread", userData);
}

JNIEXPORT void JNICALL Java_com_dravaren_spark_kernel_Kernel_nativeSetWindowInsets(JNIEnv *env, jclass cls, jint left, jint top, jint right, jint bottom) {
	logRect(env, "nativeSetWindowInsets", left, top, right, bottom);
}

JNIEXPORT void JNICALL Java_com_dravaren_spark_kernel_Kernel_nativeSetWindowDisplayCutouts(JNIEnv *env, jclass cls, jint left, jint top, jint right, jint bottom) {
	logRect(env, "nativeSetWindowDisplayCutouts", left, top, right, bottom);
}

JNIEXPORT void JNICALL Java_com_dravaren_featurepack_google_GooglePlay_notifyServiceConnected(JNIEnv *env, jobject self) {
	logCall(env, "notifyServiceConnected()");
}

JNIEXPORT void JNICALL Java_com_dravaren_featurepack_google_GooglePlay_notifyServiceConnectionCancel(JNIEnv *env, jobject self) {
	logCall(env, "notifyServiceConnectionCancel()");
}

JNIEXPORT void JNICALL Java_com_dravaren_featurepack_google_GooglePlay_notifyServiceConnectionFailed(JNIEnv *env, jobject self, jstring message) {
	char buffer[1024] = "notifyServiceConnectionFailed(";
	appendString(env, buffer, sizeof(buffer), message);
	strncat(buffer, ")", sizeof(buffer) - strlen(buffer) - 1);
	logCall(env, buffer);
}
