/*
 * Stand-in for the device file system part of the Android host: the device paths this machine lacks.
 * Loaded with LD_PRELOAD into the test JVMs (and inherited by the processes they start), it answers
 * only where the real path is missing here:
 * - exec of /system/bin/X runs this machine's /bin/X;
 * - /sys/devices/system/cpu/cpuN/cpufreq/{cpuinfo_max_freq,cpuinfo_min_freq,scaling_cur_freq} of an
 *   existing cpuN read the values of this machine in kHz, as on a device: the largest, the smallest and
 *   cpuN's "cpu MHz" of /proc/cpuinfo, or else a short measurement (a chain of dependent adds);
 * - /proc/0/... (the host's process id is 0, which has no /proc entry here) is this process's
 *   /proc/self/..., read only, and a folder of it can be listed.
 * Every other call goes on to the real function untouched.
 */
#define _GNU_SOURCE
#include <dirent.h>
#include <dlfcn.h>
#include <errno.h>
#include <fcntl.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <sys/mman.h>
#include <time.h>
#include <unistd.h>

#define SYSTEM_BIN "/system/bin/"
#define CPU_DIR "/sys/devices/system/cpu/cpu"
#define HOST_PROC "/proc/0/"

/* Clock rate in kHz from timing a chain of dependent adds, one cycle each; the best of a few rounds. */
static long measured_khz(void) {
    long best = 0;
    for (int round = 0; round < 5; round++) {
        struct timespec a, b;
        unsigned long x = 0;
        clock_gettime(CLOCK_MONOTONIC, &a);
        for (long i = 0; i < 250000; i++) {
#define ADD x += 1; __asm__ volatile("" : "+r"(x));
            ADD ADD ADD ADD ADD ADD ADD ADD
        }
        clock_gettime(CLOCK_MONOTONIC, &b);
        double ns = (b.tv_sec - a.tv_sec) * 1e9 + (b.tv_nsec - a.tv_nsec);
        if (x / ns * 1e6 > best) best = (long) (x / ns * 1e6);
    }
    return best;
}

/* The cpufreq value named by file for cpu, or -1 when the path is not one this stand-in provides. */
static long cpufreq_khz(const char *path) {
    int cpu, end = 0;
    char file[32], dir[64];
    if (strncmp(path, CPU_DIR, strlen(CPU_DIR)) != 0
            || sscanf(path + strlen(CPU_DIR), "%d/cpufreq/%31[a-z_]%n", &cpu, file, &end) != 2
            || path[strlen(CPU_DIR) + end] != '\0') return -1;
    snprintf(dir, sizeof dir, CPU_DIR "%d", cpu);
    if (access(dir, F_OK) != 0) return -1;
    int which = !strcmp(file, "cpuinfo_max_freq") ? 0 : !strcmp(file, "cpuinfo_min_freq") ? 1
            : !strcmp(file, "scaling_cur_freq") ? 2 : -1;
    if (which < 0) return -1;

    double mhz, max = 0, min = 0, cur = 0;
    int processor = -1;
    char line[256];
    FILE *f = fopen("/proc/cpuinfo", "r");
    while (f && fgets(line, sizeof line, f)) {
        if (sscanf(line, "processor : %d", &processor) == 1) continue;
        if (sscanf(line, "cpu MHz : %lf", &mhz) != 1) continue;
        if (mhz > max) max = mhz;
        if (min == 0 || mhz < min) min = mhz;
        if (processor == cpu) cur = mhz;
    }
    if (f) fclose(f);
    double value = which == 0 ? max : which == 1 ? min : cur;
    return value > 0 ? (long) (value * 1000) : measured_khz();
}

/* This process's /proc/self/X for the host's /proc/0/X, else NULL. */
static const char *self_path(const char *path, char *buf, size_t size) {
    if (strncmp(path, HOST_PROC, strlen(HOST_PROC)) != 0) return NULL;
    snprintf(buf, size, "/proc/self/%s", path + strlen(HOST_PROC));
    return buf;
}

/* A file holding the value's line, read from its start (or the /proc/self file for /proc/0), or -1 when path
 * is not provided here. */
static int provide(const char *path) {
    char buf[4096];
    if (self_path(path, buf, sizeof buf)) return open(buf, O_RDONLY | O_CLOEXEC);
    long khz = cpufreq_khz(path);
    if (khz < 0) return -1;
    char text[32];
    int len = snprintf(text, sizeof text, "%ld\n", khz);
    int fd = memfd_create("cpufreq", MFD_CLOEXEC);
    if (fd >= 0 && (write(fd, text, len) != len || lseek(fd, 0, SEEK_SET) != 0)) {
        close(fd);
        fd = -1;
    }
    return fd;
}

/* The real open's answer, or the provided file where the real path is missing. */
static int answer(int fd, const char *path) {
    if (fd >= 0 || errno != ENOENT) return fd;
    int provided = provide(path);
    if (provided >= 0) return provided;
    errno = ENOENT;
    return fd;
}

static int mode_of(int flags, va_list ap) {
    return (flags & O_CREAT) || (flags & O_TMPFILE) == O_TMPFILE ? va_arg(ap, int) : 0;
}

#define REAL(name, ...) \
    static int (*real)(__VA_ARGS__); \
    if (!real) real = dlsym(RTLD_NEXT, name);

int open(const char *path, int flags, ...) {
    va_list ap; va_start(ap, flags); int mode = mode_of(flags, ap); va_end(ap);
    REAL("open", const char *, int, ...)
    return answer(real(path, flags, mode), path);
}

int open64(const char *path, int flags, ...) {
    va_list ap; va_start(ap, flags); int mode = mode_of(flags, ap); va_end(ap);
    REAL("open64", const char *, int, ...)
    return answer(real(path, flags, mode), path);
}

int openat(int dirfd, const char *path, int flags, ...) {
    va_list ap; va_start(ap, flags); int mode = mode_of(flags, ap); va_end(ap);
    REAL("openat", int, const char *, int, ...)
    return answer(real(dirfd, path, flags, mode), path);
}

int openat64(int dirfd, const char *path, int flags, ...) {
    va_list ap; va_start(ap, flags); int mode = mode_of(flags, ap); va_end(ap);
    REAL("openat64", int, const char *, int, ...)
    return answer(real(dirfd, path, flags, mode), path);
}

/* This machine's /bin/X for a /system/bin/X that is missing here, else path itself. */
static const char *host_path(const char *path, char *buf, size_t size) {
    if (strncmp(path, SYSTEM_BIN, strlen(SYSTEM_BIN)) != 0 || access(path, F_OK) == 0) return path;
    snprintf(buf, size, "/bin/%s", path + strlen(SYSTEM_BIN));
    return buf;
}

int execve(const char *path, char *const argv[], char *const envp[]) {
    char buf[4096];
    REAL("execve", const char *, char *const[], char *const[])
    return real(host_path(path, buf, sizeof buf), argv, envp);
}

int execvp(const char *file, char *const argv[]) {
    char buf[4096];
    REAL("execvp", const char *, char *const[])
    return real(host_path(file, buf, sizeof buf), argv);
}

DIR *opendir(const char *path) {
    char buf[4096];
    static DIR *(*real)(const char *);
    if (!real) real = dlsym(RTLD_NEXT, "opendir");
    DIR *dir = real(path);
    if (dir || errno != ENOENT || !self_path(path, buf, sizeof buf)) return dir;
    return real(buf);
}
