/*
 * Stand-in for the native game engine nena_jni, which can't be had here. It is not the game: it
 * implements every native method of PinballLib and NativeLib so the Java side runs. createGame
 * keeps what it is handed and returns a new PinballLib holding a pointer to it,
 * releaseInternals frees that, logMsg prints its text, and every other call is accepted and
 * changes nothing. The build compiles it with gcc into target/native/libnena_jni.so.
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
  jobject resourceReader, audioSystem, callback, descriptor;
  jstring scene, gameType, marketLink;
  jlong offset, size;
} Game;

static jobject keep(JNIEnv *env, jobject obj) {
  return obj ? (*env)->NewGlobalRef(env, obj) : NULL;
}

static void drop(JNIEnv *env, jobject obj) {
  if (obj) (*env)->DeleteGlobalRef(env, obj);
}

JNIEXPORT jobject JNICALL Java_se_valranor_pinball_common_PinballLib_createGame(
    JNIEnv *env, jclass cls, jobject resourceReader, jobject audioSystem, jobject callback,
    jstring scene, jstring gameType, jstring marketLink, jobject descriptor, jlong offset,
    jlong size) {
  Game *game = calloc(1, sizeof(Game));
  if (!game) return NULL;
  game->resourceReader = keep(env, resourceReader);
  game->audioSystem = keep(env, audioSystem);
  game->callback = keep(env, callback);
  game->descriptor = keep(env, descriptor);
  game->scene = keep(env, scene);
  game->gameType = keep(env, gameType);
  game->marketLink = keep(env, marketLink);
  game->offset = offset;
  game->size = size;
  jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(J)V");
  if (!init) return NULL;
  return (*env)->NewObject(env, cls, init, (jlong)(intptr_t)game);
}

JNIEXPORT void JNICALL Java_se_valranor_jni_NativeLib_releaseInternals(
    JNIEnv *env, jobject self, jlong pointer) {
  Game *game = (Game *)(intptr_t)pointer;
  if (!game) return;
  drop(env, game->resourceReader);
  drop(env, game->audioSystem);
  drop(env, game->callback);
  drop(env, game->descriptor);
  drop(env, game->scene);
  drop(env, game->gameType);
  drop(env, game->marketLink);
  free(game);
}

JNIEXPORT void JNICALL Java_se_valranor_pinball_common_PinballLib_logMsg(
    JNIEnv *env, jclass cls, jstring msg) {
  const char *text = msg ? (*env)->GetStringUTFChars(env, msg, NULL) : NULL;
  if (!text) return;
  printf("nena: %s\n", text);
  fflush(stdout);
  (*env)->ReleaseStringUTFChars(env, msg, text);
}

/* Accepted and ignored: the stand-in has no game to change. */
JNIEXPORT void JNICALL Java_se_valranor_jni_NativeLib_resize(
    JNIEnv *env, jobject self, jlong pointer, jint width, jint height) {}
JNIEXPORT void JNICALL Java_se_valranor_jni_NativeLib_render(
    JNIEnv *env, jobject self, jlong pointer, jlong deltaMillis) {}
JNIEXPORT void JNICALL Java_se_valranor_pinball_common_PinballLib_writeMessageLongs(
    JNIEnv *env, jobject self, jlong pointer, jstring tag, jlongArray longs) {}
JNIEXPORT void JNICALL Java_se_valranor_pinball_common_PinballLib_writeMessageInts(
    JNIEnv *env, jobject self, jlong pointer, jstring tag, jintArray ints) {}
JNIEXPORT void JNICALL Java_se_valranor_pinball_common_PinballLib_observeMessage(
    JNIEnv *env, jobject self, jlong pointer, jstring tag) {}
JNIEXPORT void JNICALL Java_se_valranor_pinball_common_PinballLib_updateOrientationTarget(
    JNIEnv *env, jobject self, jlong pointer, jfloat target) {}
JNIEXPORT void JNICALL Java_se_valranor_pinball_common_PinballLib_updateOrientationVector(
    JNIEnv *env, jobject self, jlong pointer, jfloat x, jfloat y, jfloat z) {}
JNIEXPORT void JNICALL Java_se_valranor_pinball_common_PinballLib_suspend(
    JNIEnv *env, jobject self, jlong pointer) {}
JNIEXPORT void JNICALL Java_se_valranor_pinball_common_PinballLib_resume(
    JNIEnv *env, jobject self, jlong pointer) {}
JNIEXPORT void JNICALL Java_se_valranor_pinball_common_PinballLib_nudge(
    JNIEnv *env, jobject self, jlong pointer, jfloat x, jfloat y) {}
