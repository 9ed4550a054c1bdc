/*
 * Stand-in for the app's native library "handler" (ffmpeg built into the app), which
 * com.caldalio.scoutcam.ffmpeg.FfmpegNativeHandler loads. executeFfmpegCommand runs the machine's
 * ffmpeg with the given arguments and returns its exit status (-1 when it cannot be run).
 * Only "-verbose", which today's ffmpeg no longer accepts, is passed on as "-v verbose".
 */
#include <jni.h>
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

JNIEXPORT jint JNICALL
Java_com_caldalio_scoutcam_ffmpeg_FfmpegNativeHandler_executeFfmpegCommand(JNIEnv *env, jobject self,
		jobjectArray args) {
	jsize count = (*env)->GetArrayLength(env, args);
	char **argv = calloc(count * 2 + 2, sizeof(char *));
	int argc = 0, i, status;
	pid_t pid;

	argv[argc++] = strdup("ffmpeg");
	for (i = 0; i < count; i++) {
		jstring arg = (jstring) (*env)->GetObjectArrayElement(env, args, i);
		const char *chars = (*env)->GetStringUTFChars(env, arg, NULL);
		if (strcmp(chars, "-verbose") == 0) {
			argv[argc++] = strdup("-v");
			argv[argc++] = strdup("verbose");
		} else {
			argv[argc++] = strdup(chars);
		}
		(*env)->ReleaseStringUTFChars(env, arg, chars);
		(*env)->DeleteLocalRef(env, arg);
	}

	pid = fork();
	if (pid == 0) {
		int devnull = open("/dev/null", O_RDONLY);
		dup2(devnull, STDIN_FILENO);
		dup2(STDERR_FILENO, STDOUT_FILENO);
		execvp(argv[0], argv);
		_exit(127);
	}
	status = -1;
	if (pid > 0 && waitpid(pid, &status, 0) == pid)
		status = WIFEXITED(status) ? WEXITSTATUS(status) : -1;
	else
		status = -1;

	for (i = 0; i < argc; i++)
		free(argv[i]);
	free(argv);
	return status;
}
