/* Native side of nl.pelbevik.db.DatabaseTrigger on Linux: each firing of the trigger is a new
 * file /tmp/jdbpipe/<name> that the server writes; a thread watches for it with inotify, removes
 * it so that the next firing can write it again, and calls onDatabaseTrigger(). */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/inotify.h>
#include <sys/stat.h>

#define PIPE_DIR "/tmp/jdbpipe"

typedef struct {
    JavaVM *vm;
    jobject trigger;
    int fd, wd;
    pthread_t thread;
    char path[]; // PIPE_DIR "/" name
} Pipe;

static void *watch(void *arg) {
    Pipe *p = arg;
    JNIEnv *env;
    char buf[4096] __attribute__((aligned(__alignof__(struct inotify_event))));
    const char *name = p->path + sizeof PIPE_DIR;
    (*p->vm)->AttachCurrentThreadAsDaemon(p->vm, (void **)&env, NULL);
    jmethodID onTrigger = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, p->trigger), "onDatabaseTrigger", "()V");
    for (;;) {
        ssize_t len = read(p->fd, buf, sizeof buf);
        if (len < 0 && errno == EINTR) continue;
        if (len <= 0) break;
        for (char *at = buf; at < buf + len; ) {
            struct inotify_event *ev = (struct inotify_event *)at;
            if (ev->mask & IN_IGNORED) goto done; // the watch was ended by closePipe
            if (ev->len && strcmp(ev->name, name) == 0) {
                unlink(p->path);
                (*env)->CallVoidMethod(env, p->trigger, onTrigger);
                if ((*env)->ExceptionCheck(env)) {
                    (*env)->ExceptionDescribe(env);
                    (*env)->ExceptionClear(env);
                }
            }
            at += sizeof(struct inotify_event) + ev->len;
        }
    }
done:
    (*p->vm)->DetachCurrentThread(p->vm);
    return NULL;
}

JNIEXPORT jlong JNICALL Java_nl_pelbevik_db_DatabaseTrigger_createPipe(JNIEnv *env, jobject self, jstring triggerName) {
    // The server runs as another user: the folder must be writable by all.
    if (mkdir(PIPE_DIR, 0777) == 0) chmod(PIPE_DIR, 0777);
    else if (errno != EEXIST) return -1;
    const char *name = (*env)->GetStringUTFChars(env, triggerName, NULL);
    Pipe *p = malloc(sizeof(Pipe) + sizeof PIPE_DIR + strlen(name) + 1);
    sprintf(p->path, PIPE_DIR "/%s", name);
    (*env)->ReleaseStringUTFChars(env, triggerName, name);
    unlink(p->path); // left from an earlier run
    p->fd = inotify_init1(IN_CLOEXEC);
    p->wd = p->fd < 0 ? -1 : inotify_add_watch(p->fd, PIPE_DIR, IN_CLOSE_WRITE);
    if (p->wd < 0) {
        if (p->fd >= 0) close(p->fd);
        free(p);
        return -1;
    }
    (*env)->GetJavaVM(env, &p->vm);
    p->trigger = (*env)->NewGlobalRef(env, self);
    pthread_create(&p->thread, NULL, watch, p);
    return (jlong)(intptr_t)p;
}

JNIEXPORT void JNICALL Java_nl_pelbevik_db_DatabaseTrigger_closePipe(JNIEnv *env, jobject self, jlong hPipe) {
    if (hPipe == -1) return;
    Pipe *p = (Pipe *)(intptr_t)hPipe;
    inotify_rm_watch(p->fd, p->wd); // wakes the thread with IN_IGNORED
    pthread_join(p->thread, NULL);
    close(p->fd);
    (*env)->DeleteGlobalRef(env, p->trigger);
    free(p);
}
