/* Stand-in for the board's libgpio (NativeGpio's GPIO-interrupt library).
 * readGpio(path, cb) moves a /sys/ path under the board folder $ACC_BOARD, waits until the file's content
 * differs from what it held when called (checking a few times a second), calls cb.onNewValue(new value)
 * and returns. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static void readValue(const char *path, char *value, size_t size)
{
	FILE *file = fopen(path, "r");
	size_t length = file ? fread(value, 1, size - 1, file) : 0;
	value[length] = 0;
	if (file)
		fclose(file);
}

JNIEXPORT void JNICALL Java_com_brabevel_accgpiodemo_NativeGpio_readGpio(JNIEnv *env, jclass cls, jstring jpath, jobject cb)
{
	const char *name = (*env)->GetStringUTFChars(env, jpath, NULL);
	const char *board = getenv("ACC_BOARD");
	char path[4096], held[64], value[64];

	snprintf(path, sizeof path, "%s%s", strncmp(name, "/sys/", 5) || !board ? "" : board, name);
	(*env)->ReleaseStringUTFChars(env, jpath, name);
	readValue(path, held, sizeof held);
	do {
		usleep(200000);
		readValue(path, value, sizeof value);
	} while (!value[0] || !strcmp(value, held));
	jmethodID onNewValue = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cb), "onNewValue", "(I)V");
	(*env)->CallVoidMethod(env, cb, onNewValue, atoi(value));
}
