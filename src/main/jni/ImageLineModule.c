/*
 * ImageLineModule: the native part of DeviceDriver (thread id and the library's own log).
 * The image functions are in ImageProcess.c.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <sys/stat.h>
#include <sys/syscall.h>
#include <time.h>
#include <unistd.h>

#include "ImageLineModule.h"

/* Beside the Java log (ComFnc.LOG_NAME); DriverService trims both past 2 MB. */
#define LOG_DIR  "/mnt/sdcard/Pictures/ScanSnapLog"
#define LOG_FILE LOG_DIR "/SSMA_C_Log.log"

/* Same rule as ComFnc.DLog: a line is written when its level is at most this; -1 writes none. */
static volatile int g_debug_level = -1;
static pthread_mutex_t g_log_lock = PTHREAD_MUTEX_INITIALIZER;

static void write_log(int level, const char *tag, const char *fmt, va_list ap)
{
    if (level > g_debug_level)
        return;
    pthread_mutex_lock(&g_log_lock);
    mkdir(LOG_DIR, 0777);
    FILE *fp = fopen(LOG_FILE, "a");
    if (fp != NULL) {
        char stamp[32];
        time_t now = time(NULL);
        struct tm tmv;
        strftime(stamp, sizeof(stamp), "%Y-%m-%d %H:%M:%S", localtime_r(&now, &tmv));
        fprintf(fp, "%s\t%ld\t%s\t", stamp, (long)syscall(SYS_gettid), tag);
        vfprintf(fp, fmt, ap);
        fputs("\r\n", fp);
        fclose(fp);
    }
    pthread_mutex_unlock(&g_log_lock);
}

void CLog(int level, const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    write_log(level, "[DBG]", fmt, ap);
    va_end(ap);
}

void CELog(int level, const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    write_log(level, "[ERR]", fmt, ap);
    va_end(ap);
}

JNIEXPORT jint JNICALL Java_com_belnonex_pfu_ScanSnapManager_DeviceDriver_getTid(JNIEnv *env, jclass cls)
{
    return (jint)syscall(SYS_gettid);
}

JNIEXPORT void JNICALL Java_com_belnonex_pfu_ScanSnapManager_DeviceDriver_SetDebug(JNIEnv *env, jclass cls, jint level)
{
    g_debug_level = level;
    CLog(3, "SetDebug(%d)", level);
}
