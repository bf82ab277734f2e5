/*
 * Stand-in for the game's native engine (ft2, theora, lua, DigitalSharkEngine, GameInstanceJNI).
 * It is not the engine: each native method of GameInstanceJNI prints one line to standard error
 * with its name and arguments, and does nothing else. The build compiles it under all five names.
 */
#include <jni.h>
#include <stdio.h>

#define JNI(name) JNIEXPORT void JNICALL Java_com_elsano_hlqst_GameInstanceJNI_##name

/* Prints a Java string as text, or "null". */
static void text(JNIEnv *env, jstring s)
{
	const char *chars;
	if (s == NULL) {
		fputs(" null", stderr);
		return;
	}
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	fprintf(stderr, " %s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
}

static void end(void)
{
	fputc('\n', stderr);
	fflush(stderr);
}

JNI(init)(JNIEnv *env, jobject self, jint screenWidth, jint screenHeight, jboolean isOnResume, jobject assetManager,
	jstring urlPath, jstring filesPath, jstring saveFilesPath, jstring packageName, jstring externalStorage, jstring cacheExternalStorage)
{
	fprintf(stderr, "engine: init %d %d %s %s", screenWidth, screenHeight, isOnResume ? "true" : "false", assetManager ? "assets" : "null");
	text(env, urlPath);
	text(env, filesPath);
	text(env, saveFilesPath);
	text(env, packageName);
	text(env, externalStorage);
	text(env, cacheExternalStorage);
	end();
}

JNI(update)(JNIEnv *env, jobject self, jlong deltaTime)
{
	fprintf(stderr, "engine: update %lld", (long long)deltaTime);
	end();
}

#define TOUCH(name) JNI(name)(JNIEnv *env, jobject self, jfloat x, jfloat y, jint i) \
{ \
	fprintf(stderr, "engine: " #name " %g %g %d", x, y, i); \
	end(); \
}
TOUCH(touchdown)
TOUCH(touchup)
TOUCH(touchmove)
TOUCH(touchcancle)

#define PLAIN(name) JNI(name)(JNIEnv *env, jobject self) \
{ \
	fputs("engine: " #name, stderr); \
	end(); \
}
PLAIN(pause)
PLAIN(lowmemory)
PLAIN(resume)

#define KEY(name) JNI(name)(JNIEnv *env, jobject self, jint keyCode) \
{ \
	fprintf(stderr, "engine: " #name " %d", keyCode); \
	end(); \
}
KEY(onKeyDown)
KEY(onKeyUp)

JNI(WriteLog)(JNIEnv *env, jobject self, jstring append, jstring str)
{
	fputs("engine: WriteLog", stderr);
	text(env, append);
	text(env, str);
	end();
}

#define ONE_STRING(name) JNI(name)(JNIEnv *env, jobject self, jstring s) \
{ \
	fputs("engine: " #name, stderr); \
	text(env, s); \
	end(); \
}
ONE_STRING(CallScriptFunction)
ONE_STRING(onBackPressed)

JNI(editTextChange)(JNIEnv *env, jobject self, jstring ori_string, jboolean update)
{
	fputs("engine: editTextChange", stderr);
	text(env, ori_string);
	fputs(update ? " true" : " false", stderr);
	end();
}
