/*
 * Stand-in for the native SIP library kh_sua, which no registry serves. It holds only the natives
 * that KhSuaWrap calls, prints what the app passes (to the file named by the system property
 * kh_sua.log, else to standard output; the PIN masked) and plays the far end from a thread of its
 * own, calling back the KhSuaWrap that setCallbackInstance registered. The system property
 * kh_sua.answer, read at each call, says what the far end answers: 200 (connected, the default),
 * another SIP code that ends the call, or "none" for no answer at all.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

#define LEVEL_INTERVAL_US 100000

static JavaVM *vm;
static jobject callback;
static FILE *out;
static pthread_t call_thread;
static int call_running, answer;
static volatile int send_audio, level_timer, hangup_requested, call_up, refreshes;

static void say(const char *fmt, ...)
{
	va_list args;
	va_start(args, fmt);
	fputs("kh_sua: ", out ? out : stdout);
	vfprintf(out ? out : stdout, fmt, args);
	fputc('\n', out ? out : stdout);
	fflush(out ? out : stdout);
	va_end(args);
}

/* Copies the system property key into buf; returns 0 where it is not set. */
static int property(JNIEnv *env, const char *key, char *buf, size_t len)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring value = (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, key));
	if (value == NULL)
		return 0;
	const char *s = (*env)->GetStringUTFChars(env, value, NULL);
	snprintf(buf, len, "%s", s);
	(*env)->ReleaseStringUTFChars(env, value, s);
	return 1;
}

static void call_back(JNIEnv *env, const char *name, const char *signature, ...)
{
	va_list args;
	va_start(args, signature);
	jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callback), name, signature);
	(*env)->CallVoidMethodV(env, callback, method, args);
	va_end(args);
}

/* The far end: answers, reports levels while the call is up, and reports the call's end once. */
static void *far_end(void *unused)
{
	JNIEnv *env;
	int tick = 0, ended = answer != 0 && answer != 200;
	(*vm)->AttachCurrentThread(vm, (void **)&env, NULL);
	call_back(env, "oncreatesnd", "(Z)V", (jboolean)send_audio);
	if (answer != 0) {
		say("far end answers %d", answer);
		call_up = answer == 200;
		call_back(env, "onconnection", "(ZI)V", (jboolean)call_up, answer);
	}
	while (!hangup_requested) {
		if (call_up && level_timer) {
			tick++;
			call_back(env, "onlevel", "(II)V", 40 + tick * 7 % 60, send_audio ? 20 + tick * 13 % 100 : 0);
		}
		usleep(LEVEL_INTERVAL_US);
	}
	if (!ended) {
		say("call ended");
		call_back(env, "onconnection", "(ZI)V", JNI_FALSE, call_up ? 200 : 487);
	}
	call_up = 0;
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

static void say_string(JNIEnv *env, const char *name, jstring value)
{
	const char *s = (*env)->GetStringUTFChars(env, value, NULL);
	say("%s %s", name, s);
	(*env)->ReleaseStringUTFChars(env, value, s);
}

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_ixrinix_KhSuaWrap_##name
#define STRING_SETTER(name) \
	NATIVE(void, name)(JNIEnv *env, jobject self, jstring value) { say_string(env, #name, value); }
#define VALUE_SETTER(name, type, format) \
	NATIVE(void, name)(JNIEnv *env, jobject self, type value) { say(#name " " format, value); }

STRING_SETTER(setDisplayName)
STRING_SETTER(setCallerid)
STRING_SETTER(setId)
STRING_SETTER(setNumber)
STRING_SETTER(setUserAgent)
VALUE_SETTER(setCount, jint, "%d")
VALUE_SETTER(setClockRate, jint, "%d")
VALUE_SETTER(setTcp, jboolean, "%d")
VALUE_SETTER(setDebug, jboolean, "%d")
VALUE_SETTER(setSPEEX, jboolean, "%d")
VALUE_SETTER(setIPv6, jboolean, "%d")
VALUE_SETTER(setUseCustomSnd, jboolean, "%d")
VALUE_SETTER(setSendLevel__I, jint, "%d")
VALUE_SETTER(setSendLevel__F, jfloat, "%g")
VALUE_SETTER(setRecvLevel__I, jint, "%d")

NATIVE(void, setPin)(JNIEnv *env, jobject self, jstring pin)
{
	say("setPin %s", (*env)->GetStringUTFLength(env, pin) > 0 ? "****" : "");
}

NATIVE(void, setDoLevelTimer)(JNIEnv *env, jobject self, jboolean on)
{
	level_timer = on;
	say("setDoLevelTimer %d", on);
}

NATIVE(void, sendAudio)(JNIEnv *env, jobject self, jboolean send)
{
	send_audio = send;
	say("sendAudio %d", send);
}

NATIVE(void, setCallbackInstance)(JNIEnv *env, jobject self)
{
	(*env)->GetJavaVM(env, &vm);
	if (callback != NULL)
		(*env)->DeleteGlobalRef(env, callback);
	callback = (*env)->NewGlobalRef(env, self);
}

NATIVE(void, suaCreate)(JNIEnv *env, jobject self)
{
	char path[4096];
	out = property(env, "kh_sua.log", path, sizeof path) ? fopen(path, "a") : NULL;
	send_audio = level_timer = 0;
	say("suaCreate");
}

NATIVE(void, setDefault)(JNIEnv *env, jobject self)
{
	say("setDefault");
}

NATIVE(jboolean, suaInit)(JNIEnv *env, jobject self)
{
	say("suaInit");
	return JNI_TRUE;
}

NATIVE(jboolean, suaCall)(JNIEnv *env, jobject self)
{
	char value[32];
	answer = property(env, "kh_sua.answer", value, sizeof value) ? atoi(value) : 200;
	hangup_requested = refreshes = 0;
	say("suaCall");
	call_running = pthread_create(&call_thread, NULL, far_end, NULL) == 0;
	return call_running;
}

NATIVE(void, suaUpdateCall)(JNIEnv *env, jobject self)
{
	say("suaUpdateCall refresh %d", ++refreshes);
}

NATIVE(jboolean, sendStarSix)(JNIEnv *env, jobject self)
{
	say("DTMF *6");
	return call_up;
}

NATIVE(jboolean, sendStarNine)(JNIEnv *env, jobject self)
{
	say("DTMF *9");
	return call_up;
}

NATIVE(jboolean, suaHangup)(JNIEnv *env, jobject self)
{
	say("suaHangup");
	if (!call_running)
		return JNI_FALSE;
	hangup_requested = 1;
	pthread_join(call_thread, NULL);
	call_running = 0;
	return JNI_TRUE;
}

NATIVE(void, suaDestroy)(JNIEnv *env, jobject self)
{
	say("suaDestroy");
	if (out != NULL)
		fclose(out);
	out = NULL;
}
