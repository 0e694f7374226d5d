/* Stand-in for libnative3, the root check of com.torrovik.emulator.hal.NativeMagiskDetector:
 * looks for su binaries and Magisk files at the usual Android places and for Magisk mounts in
 * /proc/self/mounts. initialize() (c) takes a first look that detectMagisk() (b) keeps. */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static const char *paths[] = {
    "/system/bin/su", "/system/xbin/su", "/system/sbin/su", "/su/bin/su", "/data/local/su",
    "/data/local/xbin/su", "/data/local/bin/su", "/system/app/Superuser.apk", "/data/adb/magisk",
    "/data/adb/modules", "/sbin/.magisk", "/debug_ramdisk/.magisk", "/cache/.disable_magisk",
};
static int seen;

static int scan(void) {
    for (size_t i = 0; i < sizeof paths / sizeof *paths; i++) if (access(paths[i], F_OK) == 0) return 1;
    FILE *f = fopen("/proc/self/mounts", "r");
    char line[1024];
    int hit = 0;
    while (f && !hit && fgets(line, sizeof line, f)) hit = strstr(line, "magisk") != NULL;
    if (f) fclose(f);
    return hit;
}

JNIEXPORT void JNICALL Java_com_torrovik_emulator_hal_NativeMagiskDetector_c(JNIEnv *env, jobject self) {
    seen |= scan();
}

JNIEXPORT jboolean JNICALL Java_com_torrovik_emulator_hal_NativeMagiskDetector_b(JNIEnv *env, jobject self) {
    seen |= scan();
    return seen ? JNI_TRUE : JNI_FALSE;
}
