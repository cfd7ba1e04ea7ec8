/*
 * Stand-in for the vendor's native temperature algorithm libCTMProcess, written from the callers
 * of com.wellatec.ctm.CTMProcess (its javadoc, RVMBLEPeripheral, RealtimeTemperatureHandler and
 * DataStorageUploader). It is not the vendor's algorithm: its estimate is a moving average of the
 * last samples of T1 (and of T2), and its stages follow how closely those samples agree.
 *
 * An instance is a 16-byte array: "CTMS", the slot number and the slot's generation, so an
 * instance that was destroyed, or zeroed by CTMProcess.clean(), is refused. Each slot keeps the
 * path of its context file, where pwriteContext saves the state and pcreate restores it.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define CTM_SUCCESS 0x00
#define CTM_TEMPERATURE_INVALID 0x01
#define CTM_INVALID_INSTANCE 0x07
#define CTM_RCVED_REPEAT_PACKET 0x0F

#define INSTANCE_LEN 16
#define MAX_SLOTS 64
#define WINDOW 4             /* samples in the moving average and in the stability test */
#define STABLE_BAND 0.1f     /* degrees: the window is stable when it spans no more than this */
#define MIN_BODY_T 25.0f     /* degrees: a body thermometer's range */
#define MAX_BODY_T 45.0f

typedef struct {
    int used;
    unsigned int generation;
    char path[1024];
    int proc;
    long long count;         /* samples taken */
    long long last_time;
    int ever_stable;         /* the window has once been stable */
    int n;                   /* samples in the window, at most WINDOW */
    float t1[WINDOW];
    float t2[WINDOW];
} ctm_state;

static ctm_state slots[MAX_SLOTS];
static int log_enabled = 0;
static char log_path[1024] = "";

static ctm_state *lookup(JNIEnv *env, jbyteArray instance) {
    if (instance == NULL || (*env)->GetArrayLength(env, instance) < INSTANCE_LEN) {
        return NULL;
    }
    unsigned char b[INSTANCE_LEN];
    (*env)->GetByteArrayRegion(env, instance, 0, INSTANCE_LEN, (jbyte *) b);
    if (memcmp(b, "CTMS", 4) != 0) {
        return NULL;
    }
    unsigned int slot, generation;
    memcpy(&slot, b + 4, 4);
    memcpy(&generation, b + 8, 4);
    if (slot >= MAX_SLOTS || !slots[slot].used || slots[slot].generation != generation) {
        return NULL;
    }
    return &slots[slot];
}

static int is_stable(const ctm_state *s) {
    if (s->n < WINDOW) {
        return 0;
    }
    float lo = s->t1[0], hi = s->t1[0];
    for (int i = 1; i < s->n; i++) {
        if (s->t1[i] < lo) lo = s->t1[i];
        if (s->t1[i] > hi) hi = s->t1[i];
    }
    return hi - lo <= STABLE_BAND;
}

static float average(const float *values, int n) {
    float sum = 0;
    for (int i = 0; i < n; i++) {
        sum += values[i];
    }
    return n > 0 ? sum / n : 0;
}

static void load_context(ctm_state *s) {
    FILE *f = fopen(s->path, "r");
    if (f == NULL) {
        return;
    }
    ctm_state r = *s;
    if (fscanf(f, "ctm %lld %lld %d %d", &r.count, &r.last_time, &r.ever_stable, &r.n) == 4
            && r.n >= 0 && r.n <= WINDOW) {
        int ok = 1;
        for (int i = 0; i < r.n && ok; i++) {
            ok = fscanf(f, "%f %f", &r.t1[i], &r.t2[i]) == 2;
        }
        if (ok) {
            *s = r;
        }
    }
    fclose(f);
}

JNIEXPORT void JNICALL Java_com_wellatec_ctm_CTMProcess_psetLogEnable(JNIEnv *env, jclass cls, jint enable) {
    log_enabled = enable != 0;
}

JNIEXPORT void JNICALL Java_com_wellatec_ctm_CTMProcess_psetLogPath(JNIEnv *env, jclass cls, jstring path) {
    log_path[0] = '\0';
    if (path != NULL) {
        const char *p = (*env)->GetStringUTFChars(env, path, NULL);
        snprintf(log_path, sizeof log_path, "%s", p);
        (*env)->ReleaseStringUTFChars(env, path, p);
    }
}

JNIEXPORT jint JNICALL Java_com_wellatec_ctm_CTMProcess_pgetMajorVersion(JNIEnv *env, jclass cls) {
    return 1;
}

JNIEXPORT jint JNICALL Java_com_wellatec_ctm_CTMProcess_pgetMinorVersion(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_wellatec_ctm_CTMProcess_pgetRebuildVersion(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_wellatec_ctm_CTMProcess_pgetVersionStringChar(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "1.0.0 (stand-in)");
}

JNIEXPORT jbyteArray JNICALL Java_com_wellatec_ctm_CTMProcess_pcreate(JNIEnv *env, jobject self, jstring path) {
    if (path == NULL) {
        return NULL;
    }
    unsigned int slot = 0;
    while (slot < MAX_SLOTS && slots[slot].used) {
        slot++;
    }
    if (slot == MAX_SLOTS) {
        return NULL;
    }
    ctm_state *s = &slots[slot];
    unsigned int generation = s->generation + 1;
    memset(s, 0, sizeof *s);
    s->used = 1;
    s->generation = generation;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(s->path, sizeof s->path, "%s", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    load_context(s);

    unsigned char b[INSTANCE_LEN] = {0};
    memcpy(b, "CTMS", 4);
    memcpy(b + 4, &slot, 4);
    memcpy(b + 8, &generation, 4);
    jbyteArray instance = (*env)->NewByteArray(env, INSTANCE_LEN);
    (*env)->SetByteArrayRegion(env, instance, 0, INSTANCE_LEN, (jbyte *) b);
    return instance;
}

JNIEXPORT void JNICALL Java_com_wellatec_ctm_CTMProcess_pdestroy(JNIEnv *env, jobject self, jbyteArray instance) {
    ctm_state *s = lookup(env, instance);
    if (s != NULL) {
        s->used = 0;
    }
}

JNIEXPORT jint JNICALL Java_com_wellatec_ctm_CTMProcess_pupdate(JNIEnv *env, jobject self, jbyteArray instance,
        jfloat t1, jfloat t2, jlong time) {
    ctm_state *s = lookup(env, instance);
    int result;
    if (s == NULL) {
        result = CTM_INVALID_INSTANCE;
    } else if (t1 < MIN_BODY_T || t1 > MAX_BODY_T) {
        result = CTM_TEMPERATURE_INVALID;
    } else if (s->count > 0 && time <= s->last_time) {
        result = CTM_RCVED_REPEAT_PACKET;
    } else {
        if (s->n == WINDOW) {
            memmove(s->t1, s->t1 + 1, (WINDOW - 1) * sizeof(float));
            memmove(s->t2, s->t2 + 1, (WINDOW - 1) * sizeof(float));
            s->n--;
        }
        s->t1[s->n] = t1;
        s->t2[s->n] = t2;
        s->n++;
        s->count++;
        s->last_time = time;
        if (is_stable(s)) {
            s->ever_stable = 1;
        }
        result = CTM_SUCCESS;
    }
    if (log_enabled && log_path[0] != '\0') {
        FILE *f = fopen(log_path, "a");
        if (f != NULL) {
            fprintf(f, "update time=%lld t1=%.3f t2=%.3f result=%d\n", (long long) time, t1, t2, result);
            fclose(f);
        }
    }
    return result;
}

JNIEXPORT jint JNICALL Java_com_wellatec_ctm_CTMProcess_pwriteContext(JNIEnv *env, jobject self, jbyteArray instance) {
    ctm_state *s = lookup(env, instance);
    if (s == NULL) {
        return CTM_INVALID_INSTANCE;
    }
    FILE *f = fopen(s->path, "w");
    if (f == NULL) {
        return 2;
    }
    fprintf(f, "ctm %lld %lld %d %d\n", s->count, s->last_time, s->ever_stable, s->n);
    for (int i = 0; i < s->n; i++) {
        fprintf(f, "%.6f %.6f\n", s->t1[i], s->t2[i]);
    }
    return fclose(f) == 0 ? CTM_SUCCESS : 2;
}

JNIEXPORT jint JNICALL Java_com_wellatec_ctm_CTMProcess_pgetResult(JNIEnv *env, jobject self, jbyteArray instance) {
    ctm_state *s = lookup(env, instance);
    if (s == NULL) {
        return CTM_INVALID_INSTANCE;
    }
    jclass cls = (*env)->GetObjectClass(env, self);
    (*env)->SetFloatField(env, self, (*env)->GetFieldID(env, cls, "resultT1", "F"), average(s->t1, s->n));
    (*env)->SetFloatField(env, self, (*env)->GetFieldID(env, cls, "resultT2", "F"), average(s->t2, s->n));
    (*env)->SetLongField(env, self, (*env)->GetFieldID(env, cls, "resultTime", "J"), (jlong) s->last_time);
    return CTM_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_wellatec_ctm_CTMProcess_pgetProcessStable(JNIEnv *env, jobject self, jbyteArray instance) {
    ctm_state *s = lookup(env, instance);
    return s != NULL && is_stable(s) ? 0x01 : 0;
}

/* 0 before any sample; 0x01 while measuring; 0x02 once the reading has left a stable phase. */
JNIEXPORT jint JNICALL Java_com_wellatec_ctm_CTMProcess_pgetProcessStage(JNIEnv *env, jobject self, jbyteArray instance) {
    ctm_state *s = lookup(env, instance);
    if (s == NULL || s->count == 0) {
        return 0;
    }
    return s->ever_stable && !is_stable(s) ? 0x02 : 0x01;
}

JNIEXPORT jint JNICALL Java_com_wellatec_ctm_CTMProcess_psetProcessEnable(JNIEnv *env, jobject self, jbyteArray instance, jint proc) {
    ctm_state *s = lookup(env, instance);
    if (s == NULL) {
        return CTM_INVALID_INSTANCE;
    }
    s->proc = proc;
    return CTM_SUCCESS;
}
