/*
 * STAND-IN for libaidc_uhf_pda, the reader maker's native UHF driver, which is not available.
 * It is no driver: it plays one simulated reader held in memory, so that NLApisModule's own
 * System.loadLibrary("aidc_uhf_pda") and its native methods run without a device.
 *
 * - A session lives in NLApisModule.hdr_dev. Open checks the descriptor for its interface and
 *   opens the simulated reader as the model expected; nothing is sent to a port or a host.
 * - Each Set keeps what it is given (a copy of the Java object) and the matching Get copies it back.
 *   Config sets keep copies of all settings under their name.
 * - The field holds one Gen2 tag (reserved, EPC, TID, USER banks) for tag operations and inventory.
 * - Events reach Java as the driver posts them: raw_buffer / raw_len, then onAsyncMsg(event, ...).
 * - On a BLE serial net session, nlUFCCommonQA goes to the reader through cbBleSerialNetSend and
 *   waits for the reply that nlBleOnDataArrive delivers.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <math.h>
#include <pthread.h>
#include <sched.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define EURM_HANDLER        0xeb02
#define EURM_NODEV          0xeb03
#define EURM_BUSY           0xeb06
#define EURM_IO             0xeb07
#define EURM_TIMEOUT        0xeb09
#define EURM_PARAM          0xeb0c
#define EURM_NOTAG          0xee01
#define EURM_NOT_FOUND      0xee07
#define EURM_NAK            0xee08
#define EURM_OP_FAILED      0xee0a
#define EURM_PARAM_IS_NULL  0xee0c

#define ID_UNKOWN_DEV       1000
#define DTURM_TAGINFO       12
#define DTURM_INV_STOP      13
#define DTURM_INV_SUMMARY   14
#define DTURM_VSWR          17
#define DTURM_INV_START     21

#define IURM_RS232          0
#define IURM_INET_CLIENT    2
#define IURM_BLE_SERIAL_NET 5

#define PKG "aidc/uhf/pda/args_comm/"

/* settings kept as Java objects, in this order */
enum { S_GPIO, S_ANTS, S_FREQS, S_PROTO, S_ADDIT, S_ADDIT_EXT, S_FILTER, S_EXT_READ, S_SELECTS,
       S_EXT_CMDS, S_REG_TIME, S_COUNT };
static const char *SETTING_CLASS[S_COUNT] = {
    PKG "NLUrmExtGpioConfigT", PKG "NLUrmAntsParamT", PKG "NLUrmFreqsT", PKG "NLUrmProtoT",
    PKG "NLUrmTagAddtionalDataT", PKG "NLUrmTagAddtionalDataExtT", PKG "NLUfcFilterT",
    PKG "NLUfcExtReadT", PKG "NLUfcMultiSelectT", PKG "NLUfcExtCmdsT", PKG "NLRegularTimeT" };

typedef struct {
    jobject obj[S_COUNT];
    jint pa, idle, remain_on, scene, band_switch;
    int valid;
} cfg_t;

/* Gen2 tag: reserved = kill pwd (words 0-1) + access pwd (words 2-3); EPC bank = CRC, PC, EPC */
typedef struct {
    unsigned char bank[4][64];
    int bank_len[4];
    int locked[5];              /* lock targets: 0 kill pwd, 1 access pwd, 2 EPC, 3 TID, 4 USER */
    int killed;
} tag_t;

typedef struct {
    int open, model, iface, fd;
    jobject module;             /* global ref, for the inventory thread */
    cfg_t cur, saved[3];        /* saved: user, factory, system */
    tag_t tag;
    int mcu_power_mode, k1_mode, debug_mode;
    int inv_running, inv_stop, inv_timeout_ms;
    pthread_cond_t cond;
    unsigned char rx[4096];     /* BLE serial net bytes from nlBleOnDataArrive */
    int rx_len;
} reader_t;

static const char *MODEL_NAME[] = { "URM500", "URM300V2", "URF520", "URF100", "BLE_SERIAL_NET" };
static const int MODEL_ANT_PORTS[] = { 1, 1, 4, 1, 1 };
static const unsigned char TAG_TID[12] = { 0xE2, 0x80, 0x11, 0x05, 0x20, 0x00, 0x7A, 0x3C, 0x51, 0x09, 0x00, 0x2D };
static const unsigned char TAG_EPC[12] = { 0x30, 0x08, 0x33, 0xB2, 0xDD, 0xD9, 0x01, 0x40, 0x00, 0x00, 0x00, 0x01 };

static JavaVM *g_vm;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;     /* all reader state */
static pthread_mutex_t g_post = PTHREAD_MUTEX_INITIALIZER;     /* raw_buffer / ble_send_buf */
static int g_last_model = 0;                                   /* what answers on a serial port */
static jmethodID m_getDeclaredFields, m_getModifiers, m_isSynthetic, m_getType, m_isPrimitive,
                 m_getComponentType, m_getName;

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    g_vm = vm;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    jclass cc = (*env)->FindClass(env, "java/lang/Class");
    jclass fc = (*env)->FindClass(env, "java/lang/reflect/Field");
    m_getDeclaredFields = (*env)->GetMethodID(env, cc, "getDeclaredFields", "()[Ljava/lang/reflect/Field;");
    m_isPrimitive = (*env)->GetMethodID(env, cc, "isPrimitive", "()Z");
    m_getComponentType = (*env)->GetMethodID(env, cc, "getComponentType", "()Ljava/lang/Class;");
    m_getName = (*env)->GetMethodID(env, cc, "getName", "()Ljava/lang/String;");
    m_getModifiers = (*env)->GetMethodID(env, fc, "getModifiers", "()I");
    m_isSynthetic = (*env)->GetMethodID(env, fc, "isSynthetic", "()Z");
    m_getType = (*env)->GetMethodID(env, fc, "getType", "()Ljava/lang/Class;");
    return JNI_VERSION_1_6;
}

/* ---------- small helpers ---------- */

static long long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void sleep_ms(int ms)
{
    struct timespec ts = { ms / 1000, (long)(ms % 1000) * 1000000L };
    while (nanosleep(&ts, &ts) != 0 && errno == EINTR) {}
}

static void put_le16(unsigned char *p, int v) { p[0] = v & 0xff; p[1] = (v >> 8) & 0xff; }
static void put_le32(unsigned char *p, int v) { put_le16(p, v); put_le16(p + 2, v >> 16); }

static jfieldID fid(JNIEnv *env, jobject o, const char *name, const char *sig)
{
    jclass c = (*env)->GetObjectClass(env, o);
    jfieldID f = (*env)->GetFieldID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    return f;
}
static jobject oget(JNIEnv *env, jobject o, const char *n, const char *sig) { return (*env)->GetObjectField(env, o, fid(env, o, n, sig)); }
static jint iget(JNIEnv *env, jobject o, const char *n) { return (*env)->GetIntField(env, o, fid(env, o, n, "I")); }
static jint bget(JNIEnv *env, jobject o, const char *n) { return (*env)->GetByteField(env, o, fid(env, o, n, "B")); }
static jint zget(JNIEnv *env, jobject o, const char *n) { return (*env)->GetBooleanField(env, o, fid(env, o, n, "Z")); }
static jint sget(JNIEnv *env, jobject o, const char *n) { return (*env)->GetShortField(env, o, fid(env, o, n, "S")); }
static jlong jget(JNIEnv *env, jobject o, const char *n) { return (*env)->GetLongField(env, o, fid(env, o, n, "J")); }

/* copies up to len bytes of the byte[] field n of o into buf; returns the count */
static int bytes_get(JNIEnv *env, jobject o, const char *n, unsigned char *buf, int len)
{
    jbyteArray a = oget(env, o, n, "[B");
    if (a == NULL) return 0;
    int al = (*env)->GetArrayLength(env, a);
    if (al < len) len = al;
    (*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *)buf);
    (*env)->DeleteLocalRef(env, a);
    return len;
}
static void bytes_set(JNIEnv *env, jobject o, const char *n, const unsigned char *buf, int len)
{
    jbyteArray a = oget(env, o, n, "[B");
    if (a == NULL) return;
    int al = (*env)->GetArrayLength(env, a);
    (*env)->SetByteArrayRegion(env, a, 0, len < al ? len : al, (const jbyte *)buf);
    (*env)->DeleteLocalRef(env, a);
}
static unsigned int pwd32(const unsigned char *p) { return ((unsigned)p[0] << 24) | (p[1] << 16) | (p[2] << 8) | p[3]; }

/* ---------- generic copy of a settings object (its fields, nested objects and arrays) ---------- */

static int class_name_is(JNIEnv *env, jclass c, char *buf, int len)
{
    jstring s = (*env)->CallObjectMethod(env, c, m_getName);
    const char *u = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, len, "%s", u);
    (*env)->ReleaseStringUTFChars(env, s, u);
    (*env)->DeleteLocalRef(env, s);
    return (int)strlen(buf);
}

static jobject copy_value(JNIEnv *env, jobject src, jobject old);

static void copy_fields(JNIEnv *env, jclass cls, jobject src, jobject dst)
{
    char tn[256];
    for (jclass c = (*env)->NewLocalRef(env, cls); c != NULL; ) {
        jobjectArray fields = (*env)->CallObjectMethod(env, c, m_getDeclaredFields);
        int n = (*env)->GetArrayLength(env, fields);
        for (int i = 0; i < n; i++) {
            (*env)->PushLocalFrame(env, 16);
            jobject f = (*env)->GetObjectArrayElement(env, fields, i);
            int mods = (*env)->CallIntMethod(env, f, m_getModifiers);
            if ((mods & 0x0008) == 0 && !(*env)->CallBooleanMethod(env, f, m_isSynthetic)) {
                jclass t = (*env)->CallObjectMethod(env, f, m_getType);
                jfieldID id = (*env)->FromReflectedField(env, f);
                if ((*env)->CallBooleanMethod(env, t, m_isPrimitive)) {
                    class_name_is(env, t, tn, sizeof tn);
                    if (!strcmp(tn, "int")) (*env)->SetIntField(env, dst, id, (*env)->GetIntField(env, src, id));
                    else if (!strcmp(tn, "byte")) (*env)->SetByteField(env, dst, id, (*env)->GetByteField(env, src, id));
                    else if (!strcmp(tn, "boolean")) (*env)->SetBooleanField(env, dst, id, (*env)->GetBooleanField(env, src, id));
                    else if (!strcmp(tn, "short")) (*env)->SetShortField(env, dst, id, (*env)->GetShortField(env, src, id));
                    else if (!strcmp(tn, "long")) (*env)->SetLongField(env, dst, id, (*env)->GetLongField(env, src, id));
                    else if (!strcmp(tn, "char")) (*env)->SetCharField(env, dst, id, (*env)->GetCharField(env, src, id));
                    else if (!strcmp(tn, "float")) (*env)->SetFloatField(env, dst, id, (*env)->GetFloatField(env, src, id));
                    else if (!strcmp(tn, "double")) (*env)->SetDoubleField(env, dst, id, (*env)->GetDoubleField(env, src, id));
                } else {
                    jobject v = copy_value(env, (*env)->GetObjectField(env, src, id), (*env)->GetObjectField(env, dst, id));
                    (*env)->SetObjectField(env, dst, id, v);
                }
            }
            (*env)->PopLocalFrame(env, NULL);
        }
        jclass sup = (*env)->GetSuperclass(env, c);
        (*env)->DeleteLocalRef(env, fields);
        (*env)->DeleteLocalRef(env, c);
        c = sup;
        if (c != NULL && class_name_is(env, c, tn, sizeof tn) && !strcmp(tn, "java.lang.Object")) {
            (*env)->DeleteLocalRef(env, c);
            c = NULL;
        }
    }
}

/* Returns src copied into old where old fits (same class, same length), else into a new object. */
static jobject copy_value(JNIEnv *env, jobject src, jobject old)
{
    char tn[256];
    if (src == NULL) return NULL;
    (*env)->PushLocalFrame(env, 16);
    jclass vc = (*env)->GetObjectClass(env, src);
    class_name_is(env, vc, tn, sizeof tn);
    jobject dst = old;
    if (tn[0] == '[') {
        int n = (*env)->GetArrayLength(env, src);
        int fits = old != NULL && (*env)->IsInstanceOf(env, old, vc) && (*env)->GetArrayLength(env, old) == n;
        if (tn[1] == 'L' || tn[1] == '[') {
            if (!fits)
                dst = (*env)->NewObjectArray(env, n, (*env)->CallObjectMethod(env, vc, m_getComponentType), NULL);
            for (int i = 0; i < n; i++) {
                jobject e = (*env)->GetObjectArrayElement(env, src, i);
                jobject d = fits ? (*env)->GetObjectArrayElement(env, dst, i) : NULL;
                (*env)->SetObjectArrayElement(env, dst, i, copy_value(env, e, d));
            }
        } else {
            int es = strchr("BZ", tn[1]) ? 1 : strchr("SC", tn[1]) ? 2 : strchr("IF", tn[1]) ? 4 : 8;
            if (!fits) {
                switch (tn[1]) {
                case 'B': dst = (*env)->NewByteArray(env, n); break;
                case 'Z': dst = (*env)->NewBooleanArray(env, n); break;
                case 'S': dst = (*env)->NewShortArray(env, n); break;
                case 'C': dst = (*env)->NewCharArray(env, n); break;
                case 'I': dst = (*env)->NewIntArray(env, n); break;
                case 'F': dst = (*env)->NewFloatArray(env, n); break;
                case 'J': dst = (*env)->NewLongArray(env, n); break;
                default: dst = (*env)->NewDoubleArray(env, n); break;
                }
            }
            void *s = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
            void *d = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
            memcpy(d, s, (size_t)n * es);
            (*env)->ReleasePrimitiveArrayCritical(env, dst, d, 0);
            (*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT);
        }
    } else if (!strncmp(tn, "java.", 5)) {
        dst = src;                      /* String and boxed values don't change */
    } else {
        if (old == NULL || !(*env)->IsSameObject(env, (*env)->GetObjectClass(env, old), vc))
            dst = (*env)->AllocObject(env, vc);
        copy_fields(env, vc, src, dst);
    }
    return (*env)->PopLocalFrame(env, dst);
}

static jobject clone_global(JNIEnv *env, jobject src)
{
    jobject l = copy_value(env, src, NULL);
    jobject g = (*env)->NewGlobalRef(env, l);
    (*env)->DeleteLocalRef(env, l);
    return g;
}

static void cfg_free(JNIEnv *env, cfg_t *c)
{
    for (int i = 0; i < S_COUNT; i++) {
        if (c->obj[i] != NULL) (*env)->DeleteGlobalRef(env, c->obj[i]);
        c->obj[i] = NULL;
    }
    c->valid = 0;
}

/* the settings a reader starts with: each class as its constructor builds it */
static void cfg_defaults(JNIEnv *env, cfg_t *c)
{
    cfg_free(env, c);
    for (int i = 0; i < S_COUNT; i++) {
        jclass k = (*env)->FindClass(env, SETTING_CLASS[i]);
        jobject o = (i == S_REG_TIME)
            ? (*env)->NewObject(env, k, (*env)->GetMethodID(env, k, "<init>", "(B)V"), (jbyte)0)
            : (*env)->NewObject(env, k, (*env)->GetMethodID(env, k, "<init>", "()V"));
        c->obj[i] = (*env)->NewGlobalRef(env, o);
        (*env)->DeleteLocalRef(env, o);
        (*env)->DeleteLocalRef(env, k);
    }
    c->pa = c->idle = c->remain_on = c->scene = c->band_switch = 0;
    c->valid = 1;
}

static void cfg_copy(JNIEnv *env, cfg_t *dst, const cfg_t *src)
{
    cfg_free(env, dst);
    for (int i = 0; i < S_COUNT; i++)
        dst->obj[i] = clone_global(env, src->obj[i]);
    dst->pa = src->pa; dst->idle = src->idle; dst->remain_on = src->remain_on;
    dst->scene = src->scene; dst->band_switch = src->band_switch;
    dst->valid = 1;
}

/* ---------- the simulated tag ---------- */

static unsigned short crc16_gen2(const unsigned char *p, int len)
{
    unsigned short crc = 0xFFFF;
    for (int i = 0; i < len; i++) {
        crc ^= (unsigned short)(p[i] << 8);
        for (int b = 0; b < 8; b++)
            crc = (crc & 0x8000) ? (unsigned short)((crc << 1) ^ 0x1021) : (unsigned short)(crc << 1);
    }
    return (unsigned short)~crc;
}

static int epc_bytes(const tag_t *t) { int n = (t->bank[1][2] >> 3) * 2; return n > 60 ? 60 : n; }

static void tag_update_crc(tag_t *t)
{
    unsigned short crc = crc16_gen2(t->bank[1] + 2, 2 + epc_bytes(t));
    t->bank[1][0] = crc >> 8;
    t->bank[1][1] = crc & 0xff;
}

static void tag_init(tag_t *t)
{
    memset(t, 0, sizeof *t);
    t->bank_len[0] = 8; t->bank_len[1] = 64; t->bank_len[2] = 12; t->bank_len[3] = 64;
    t->bank[1][2] = (sizeof TAG_EPC / 2) << 3;              /* PC: EPC length in words */
    memcpy(t->bank[1] + 4, TAG_EPC, sizeof TAG_EPC);
    memcpy(t->bank[2], TAG_TID, sizeof TAG_TID);
    tag_update_crc(t);
}

static int lock_target(int bank, int word) { return bank == 0 ? (word < 2 ? 0 : 1) : bank + 1; }

/* The tag answers an operation when alive and, with the filter on, matching it. */
static int tag_selected(JNIEnv *env, reader_t *r, jobject limit)
{
    if (r->tag.killed) return 0;
    if (!zget(env, limit, "enableFilter")) return 1;
    int bank = bget(env, limit, "memoryBank") & 3, addr = iget(env, limit, "addrBits");
    int len = bget(env, limit, "lenBits") & 0xff;
    unsigned char mask[32];
    int mlen = bytes_get(env, limit, "data", mask, sizeof mask);
    if (len == 0) {                                          /* the whole EPC equals data */
        int n = epc_bytes(&r->tag);
        return n <= mlen && !memcmp(r->tag.bank[1] + 4, mask, n);
    }
    if (len > mlen * 8 || addr + len > r->tag.bank_len[bank] * 8) return 0;
    for (int i = 0; i < len; i++) {
        int tb = (r->tag.bank[bank][(addr + i) / 8] >> (7 - (addr + i) % 8)) & 1;
        int mb = (mask[i / 8] >> (7 - i % 8)) & 1;
        if (tb != mb) return 0;
    }
    return 1;
}

/* ---------- sessions ---------- */

static reader_t *session(JNIEnv *env, jobject thiz)
{
    reader_t *r = (reader_t *)(intptr_t)jget(env, thiz, "hdr_dev");
    return (r != NULL && r->open) ? r : NULL;
}

/* Posts what the driver reports: raw_buffer / raw_len filled, then onAsyncMsg(event, raw_buffer). */
static void post_event(JNIEnv *env, jobject module, int event, const unsigned char *data, int len)
{
    pthread_mutex_lock(&g_post);
    jbyteArray raw = oget(env, module, "raw_buffer", "[B");
    (*env)->SetByteArrayRegion(env, raw, 0, len, (const jbyte *)data);
    (*env)->SetIntField(env, module, fid(env, module, "raw_len", "I"), len);
    jclass c = (*env)->GetObjectClass(env, module);
    (*env)->CallVoidMethod(env, module, (*env)->GetMethodID(env, c, "onAsyncMsg", "(I[B)V"), event, raw);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
    (*env)->DeleteLocalRef(env, c);
    (*env)->DeleteLocalRef(env, raw);
    pthread_mutex_unlock(&g_post);
}

/* stops a running inventory and waits for its thread to post the stop; call with g_lock held */
static void inv_halt(reader_t *r)
{
    if (!r->inv_running) return;
    r->inv_stop = 1;
    pthread_cond_broadcast(&r->cond);
    while (r->inv_running) pthread_cond_wait(&r->cond, &g_lock);
}

static void session_close(JNIEnv *env, reader_t *r)
{
    inv_halt(r);
    r->open = 0;
    pthread_cond_broadcast(&r->cond);
    if (r->fd >= 0) close(r->fd);
    r->fd = -1;
    cfg_free(env, &r->cur);
    for (int i = 0; i < 3; i++) cfg_free(env, &r->saved[i]);
    if (r->module != NULL) (*env)->DeleteGlobalRef(env, r->module);
    r->module = NULL;
}

static int check_desc(JNIEnv *env, jobject desc, int *fd)
{
    int iface = iget(env, desc, "phyIFace");
    *fd = -1;
    if (iface == IURM_RS232) {
        jobject rs = oget(env, desc, "rs232Desc", "L" PKG "NLUrmRs232DescT;");
        jstring path = rs ? oget(env, rs, "devPath", "Ljava/lang/String;") : NULL;
        if (path == NULL || iget(env, rs, "baut") <= 0) return EURM_PARAM;
        const char *p = (*env)->GetStringUTFChars(env, path, NULL);
        *fd = open(p, O_RDWR | O_NOCTTY | O_NONBLOCK);
        (*env)->ReleaseStringUTFChars(env, path, p);
        return *fd >= 0 ? 0 : EURM_NODEV;
    }
    if (iface == IURM_INET_CLIENT) {
        jobject in = oget(env, desc, "inetDesc", "L" PKG "NLUrmInetDescT;");
        jstring ip = in ? oget(env, in, "ipAddr", "Ljava/lang/String;") : NULL;
        if (ip == NULL || sget(env, in, "port") == 0) return EURM_PARAM;
        const char *p = (*env)->GetStringUTFChars(env, ip, NULL);
        unsigned char addr[16];
        int ok = inet_pton(AF_INET, p, addr) == 1 || inet_pton(AF_INET6, p, addr) == 1;
        (*env)->ReleaseStringUTFChars(env, ip, p);
        return ok ? 0 : EURM_PARAM;
    }
    if (iface == IURM_BLE_SERIAL_NET) {
        jobject ble = oget(env, desc, "bleSerialNetDesc", "L" PKG "NLUrmBleSerialNetDescT;");
        jstring mac = ble ? oget(env, ble, "mac_addr", "Ljava/lang/String;") : NULL;
        if (mac == NULL) return EURM_PARAM;
        const char *p = (*env)->GetStringUTFChars(env, mac, NULL);
        unsigned int b[6];
        char end;
        int ok = strlen(p) == 17 && sscanf(p, "%2x:%2x:%2x:%2x:%2x:%2x%c", &b[0], &b[1], &b[2], &b[3], &b[4], &b[5], &end) == 6;
        (*env)->ReleaseStringUTFChars(env, mac, p);
        return ok ? 0 : EURM_PARAM;
    }
    return EURM_PARAM;
}

JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlUrmOpen(JNIEnv *env, jobject thiz, jobject desc)
{
    if (desc == NULL) return EURM_PARAM_IS_NULL;
    int model = iget(env, desc, "devExpect"), fd;
    if (model < 0 || model > 4) return EURM_PARAM;
    int err = check_desc(env, desc, &fd);
    if (err != 0) return err;
    pthread_mutex_lock(&g_lock);
    reader_t *r = (reader_t *)(intptr_t)jget(env, thiz, "hdr_dev");
    if (r == NULL) {
        r = calloc(1, sizeof *r);
        pthread_cond_init(&r->cond, NULL);
        (*env)->SetLongField(env, thiz, fid(env, thiz, "hdr_dev", "J"), (jlong)(intptr_t)r);
    } else if (r->open) {
        session_close(env, r);
    }
    r->model = model;
    r->iface = iget(env, desc, "phyIFace");
    r->fd = fd;
    r->module = (*env)->NewGlobalRef(env, thiz);
    cfg_defaults(env, &r->cur);
    tag_init(&r->tag);
    r->mcu_power_mode = r->k1_mode = r->debug_mode = 0;
    r->rx_len = 0;
    r->open = 1;
    if (r->iface == IURM_RS232) g_last_model = model;
    pthread_mutex_unlock(&g_lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlUrmClose(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&g_lock);
    reader_t *r = session(env, thiz);
    if (r != NULL) session_close(env, r);
    pthread_mutex_unlock(&g_lock);
    return r != NULL ? 0 : EURM_HANDLER;
}

JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlUrmFetchUartModuleID(JNIEnv *env, jclass cls, jstring path)
{
    if (path == NULL) return ID_UNKOWN_DEV;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(p, O_RDWR | O_NOCTTY | O_NONBLOCK);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (fd < 0) return ID_UNKOWN_DEV;
    close(fd);
    return g_last_model;
}

/* the simulated reader needs no SDK-wide setup */
JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlUrmSdkInit(JNIEnv *env, jclass cls, jbyteArray config)
{ return 0; }
JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlUrmSdkFinally(JNIEnv *env, jclass cls)
{ return 0; }

/* Every reader call: the session under g_lock, or its error. */
#define BEGIN(arg)                                                   \
    if ((arg) == NULL) return EURM_PARAM_IS_NULL;                    \
    pthread_mutex_lock(&g_lock);                                     \
    reader_t *r = session(env, thiz);                                \
    if (r == NULL) { pthread_mutex_unlock(&g_lock); return EURM_HANDLER; }
#define END(ret) do { pthread_mutex_unlock(&g_lock); return (ret); } while (0)
#define NOARG ((void *)1)

/* ---------- settings ---------- */

#define SETTING_PAIR(GetName, SetName, idx)                                                          \
JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_##GetName(JNIEnv *env, jobject thiz, jobject o) \
{ BEGIN(o); jobject l = copy_value(env, r->cur.obj[idx], o); (*env)->DeleteLocalRef(env, l); END(0); }  \
JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_##SetName(JNIEnv *env, jobject thiz, jobject o) \
{ BEGIN(o); (*env)->DeleteGlobalRef(env, r->cur.obj[idx]); r->cur.obj[idx] = clone_global(env, o); END(0); }

SETTING_PAIR(nlUFCGetGpioState, nlUFCSetGpioState, S_GPIO)
SETTING_PAIR(nlUFCGetAntsPower, nlUFCSetAntsPower, S_ANTS)
SETTING_PAIR(nlUFCGetFreqList, nlUFCSetFreqList, S_FREQS)
SETTING_PAIR(nlUFCGetTagProtocal, nlUFCSetTagProtocal, S_PROTO)
SETTING_PAIR(nlUFCGetTagAdditionCfg, nlUFCSetTagAdditionCfg, S_ADDIT)
SETTING_PAIR(nlUFCGetTagAdditionCfgExt, nlUFCSetTagAdditionCfgExt, S_ADDIT_EXT)
SETTING_PAIR(nlUFCGetUfcFilter, nlUFCSetUfcFilter, S_FILTER)
SETTING_PAIR(nlUFCGetUfcAdditionalRead, nlUFCSetUfcAdditionalRead, S_EXT_READ)
SETTING_PAIR(nlUFCGetSelects, nlUFCSetSelects, S_SELECTS)
SETTING_PAIR(nlUFCGetExtCmds, nlUFCSetExtCmds, S_EXT_CMDS)
SETTING_PAIR(nlUFCGetInventoryRegularTime, nlUFCSetInventoryRegularTime, S_REG_TIME)

JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlUFCSetInventoryPAPersent(JNIEnv *env, jobject thiz, jbyte v)
{ BEGIN(NOARG); r->cur.pa = v; END(0); }
JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlUFCGetInventoryPAPersent(JNIEnv *env, jobject thiz, jbyteArray a)
{ BEGIN(a); jbyte v = (jbyte)r->cur.pa; (*env)->SetByteArrayRegion(env, a, 0, 1, &v); END(0); }
JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlUFCSetInventoryIdleTime(JNIEnv *env, jobject thiz, jint v)
{ BEGIN(NOARG); r->cur.idle = v; END(0); }
JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlUFCGetInventoryIdleTime(JNIEnv *env, jobject thiz, jintArray a)
{ BEGIN(a); jint v = r->cur.idle; (*env)->SetIntArrayRegion(env, a, 0, 1, &v); END(0); }
JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlUFCSetCarrayWaveRemainOn(JNIEnv *env, jobject thiz, jboolean v)
{ BEGIN(NOARG); r->cur.remain_on = v; END(0); }
JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlUFCGetCarrayWaveRemainOn(JNIEnv *env, jobject thiz, jbooleanArray a)
{ BEGIN(a); jboolean v = (jboolean)r->cur.remain_on; (*env)->SetBooleanArrayRegion(env, a, 0, 1, &v); END(0); }
JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlUFCSetInventoryScene(JNIEnv *env, jobject thiz, jbyte v)
{ BEGIN(NOARG); r->cur.scene = v; END(0); }
JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlUFCGetInventoryScene(JNIEnv *env, jobject thiz, jbyteArray a)
{ BEGIN(a); jbyte v = (jbyte)r->cur.scene; (*env)->SetByteArrayRegion(env, a, 0, 1, &v); END(0); }
JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlUFCEnableBandSwitch(JNIEnv *env, jobject thiz, jboolean v)
{ BEGIN(NOARG); r->cur.band_switch = v; END(0); }

/* ---------- config sets ---------- */

static jint cfg_save(JNIEnv *env, jobject thiz, int k) { BEGIN(NOARG); cfg_copy(env, &r->saved[k], &r->cur); END(0); }
static jint cfg_erase(JNIEnv *env, jobject thiz, int k) { BEGIN(NOARG); cfg_free(env, &r->saved[k]); END(0); }
static jint cfg_load(JNIEnv *env, jobject thiz, int k)
{
    BEGIN(NOARG);
    if (!r->saved[k].valid) END(EURM_NOT_FOUND);
    cfg_copy(env, &r->cur, &r->saved[k]);
    END(0);
}
#define CFG_SET(Name, k)                                                                                   \
JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlUFCSaveAs##Name##Cfg(JNIEnv *env, jobject thiz) { return cfg_save(env, thiz, k); } \
JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlUFCErase##Name##Cfg(JNIEnv *env, jobject thiz) { return cfg_erase(env, thiz, k); } \
JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlUFCLoadCfg##Name(JNIEnv *env, jobject thiz) { return cfg_load(env, thiz, k); }
CFG_SET(User, 0)
CFG_SET(Factory, 1)
CFG_SET(System, 2)

JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlUFCLoadCfgDefault(JNIEnv *env, jobject thiz)
{ BEGIN(NOARG); cfg_defaults(env, &r->cur); END(0); }

/* ---------- reader info ---------- */

static int reader_temperature(reader_t *r) { return 32 + (r->inv_running ? 4 : 0); }

static void set_string(JNIEnv *env, jobject o, const char *n, const char *v)
{
    jstring s = (*env)->NewStringUTF(env, v);
    (*env)->SetObjectField(env, o, fid(env, o, n, "Ljava/lang/String;"), s);
    (*env)->DeleteLocalRef(env, s);
}

JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlUFCGetFactoryInfo(JNIEnv *env, jobject thiz, jobject info)
{
    BEGIN(info);
    char sn[32];
    snprintf(sn, sizeof sn, "SIM%s0001", MODEL_NAME[r->model]);
    set_string(env, info, "sn", sn);
    set_string(env, info, "mid", "SIM");
    set_string(env, info, "date", "20260801");
    set_string(env, info, "sku", MODEL_NAME[r->model]);
    set_string(env, info, "hwVer", "1.0");
    set_string(env, info, "name", MODEL_NAME[r->model]);
    set_string(env, info, "moduleHwDesc", "simulated reader");
    END(0);
}

JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlUFCGetRfchipInfo(JNIEnv *env, jobject thiz, jbyteArray info)
{
    BEGIN(info);
    const char chip[] = "SIM-RF 1.0";
    int n = (*env)->GetArrayLength(env, info);
    (*env)->SetByteArrayRegion(env, info, 0, n < (int)sizeof chip ? n : (int)sizeof chip, (const jbyte *)chip);
    END(0);
}

JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlUFCGetFwv(JNIEnv *env, jobject thiz, jobject fwv)
{
    BEGIN(fwv);
    char v[32];
    snprintf(v, sizeof v, "%s-SIM-1.0.0", MODEL_NAME[r->model]);
    jclass c = (*env)->GetObjectClass(env, fwv);
    jstring s = (*env)->NewStringUTF(env, v);
    jobject ret = (*env)->CallObjectMethod(env, fwv, (*env)->GetMethodID(env, c, "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;"), s);
    (*env)->DeleteLocalRef(env, ret);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, c);
    END(0);
}

JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlUFCGetTemperature(JNIEnv *env, jobject thiz, jintArray t)
{ BEGIN(t); jint v = reader_temperature(r); (*env)->SetIntArrayRegion(env, t, 0, 1, &v); END(0); }

/* antenna port 1 has an antenna; the model's other ports are open */
JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlUFCGetAntennaOnlineState(JNIEnv *env, jobject thiz, jobject ants)
{
    BEGIN(ants);
    (*env)->SetByteField(env, ants, fid(env, ants, "antCount", "B"), (jbyte)MODEL_ANT_PORTS[r->model]);
    jbooleanArray online = oget(env, ants, "online", "[Z");
    int n = (*env)->GetArrayLength(env, online);
    for (int i = 0; i < n; i++) {
        jboolean v = (jboolean)(i == 0);
        (*env)->SetBooleanArrayRegion(env, online, i, 1, &v);
    }
    (*env)->DeleteLocalRef(env, online);
    END(0);
}

JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlUrmSwitchMucPowermodeUrm500(JNIEnv *env, jobject thiz, jboolean en)
{ BEGIN(NOARG); r->mcu_power_mode = en; END(0); }
JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlUrmSwitchK1ModeUrm500(JNIEnv *env, jobject thiz, jboolean en)
{ BEGIN(NOARG); r->k1_mode = en; END(0); }
JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlUrmSetDevDebugModeUrm500(JNIEnv *env, jobject thiz, jbyte mode)
{ BEGIN(NOARG); r->debug_mode = mode; END(0); }

/* ---------- tag operations ---------- */

JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlUFCTagOpRead(JNIEnv *env, jobject thiz, jobject rd)
{
    BEGIN(rd);
    jobject args = oget(env, rd, "readArgs", "L" PKG "NLUfcExtReadT;");
    if (!tag_selected(env, r, oget(env, rd, "limitArgs", "L" PKG "NLUfcTagOpCommonT;"))) END(EURM_NOTAG);
    int bank = bget(env, args, "memoryBank") & 0xff, word = iget(env, args, "wordPointer");
    int count = bget(env, args, "wordCount") & 0xff;
    unsigned char pwd[4];
    bytes_get(env, args, "accessPwd", pwd, 4);
    if (bank > 3 || word < 0 || count * 2 > 64 || (word + count) * 2 > r->tag.bank_len[bank]) END(EURM_OP_FAILED);
    /* a locked password reads only with the access password */
    if (bank == 0 && r->tag.locked[lock_target(0, word)] && pwd32(pwd) != pwd32(r->tag.bank[0] + 4)) END(EURM_OP_FAILED);
    bytes_set(env, rd, "readback", r->tag.bank[bank] + word * 2, count * 2);
    (*env)->SetShortField(env, rd, fid(env, rd, "readbackLen", "S"), (jshort)(count * 2));
    END(0);
}

static jint tag_write(JNIEnv *env, jobject thiz, int bank, jobject wr)
{
    BEGIN(wr);
    jobject args = oget(env, wr, "writeArgs", "L" PKG "NLUrfTagWriteT$NLUfcTagOpWriteArgT;");
    if (!tag_selected(env, r, oget(env, wr, "limitArgs", "L" PKG "NLUfcTagOpCommonT;"))) END(EURM_NOTAG);
    int word = iget(env, args, "wordPointer"), count = bget(env, args, "wordCount") & 0xff;
    unsigned char pwd[4], data[64];
    bytes_get(env, args, "accessPwd", pwd, 4);
    bytes_get(env, args, "data", data, 64);
    if (bank < 0 || bank > 3 || word < 0 || count * 2 > 64 || (word + count) * 2 > r->tag.bank_len[bank]) END(EURM_OP_FAILED);
    if (bank == 2) END(EURM_OP_FAILED);                         /* the TID is read-only */
    for (int w = word; w < word + count; w++)
        if (r->tag.locked[lock_target(bank, w)] && pwd32(pwd) != pwd32(r->tag.bank[0] + 4)) END(EURM_OP_FAILED);
    memcpy(r->tag.bank[bank] + word * 2, data, count * 2);
    if (bank == 1 && word + count > 1) tag_update_crc(&r->tag);
    END(0);
}

JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlUFCTagOpWrite(JNIEnv *env, jobject thiz, jobject wr)
{
    if (wr == NULL) return EURM_PARAM_IS_NULL;
    jobject args = oget(env, wr, "writeArgs", "L" PKG "NLUrfTagWriteT$NLUfcTagOpWriteArgT;");
    return tag_write(env, thiz, bget(env, args, "memoryBank") & 0xff, wr);
}

JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlUFCTagOpWriteEx(JNIEnv *env, jobject thiz, jbyte bank, jobject wr)
{ return tag_write(env, thiz, bank & 0xff, wr); }

JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlUFCTagOpLock(JNIEnv *env, jobject thiz, jobject lk)
{
    BEGIN(lk);
    jobject args = oget(env, lk, "lockArgs", "L" PKG "NLUrfTagLockT$NLUrfTagLockArgT;");
    if (!tag_selected(env, r, oget(env, lk, "limitArgs", "L" PKG "NLUfcTagOpCommonT;"))) END(EURM_NOTAG);
    int target = bget(env, args, "memoryBank") & 0xff, mode = bget(env, args, "lockMode") & 0xff;
    unsigned char pwd[4];
    bytes_get(env, args, "accessPwd", pwd, 4);
    if (target > 4 || mode > 1) END(EURM_PARAM);
    if (pwd32(pwd) != pwd32(r->tag.bank[0] + 4)) END(EURM_OP_FAILED);
    r->tag.locked[target] = mode;                                /* 0 unlock, 1 lock */
    END(0);
}

JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlUFCTagOpKill(JNIEnv *env, jobject thiz, jobject kl)
{
    BEGIN(kl);
    if (!tag_selected(env, r, oget(env, kl, "limitArgs", "L" PKG "NLUfcTagOpCommonT;"))) END(EURM_NOTAG);
    unsigned char pwd[4];
    bytes_get(env, kl, "killPwd", pwd, 4);
    /* a tag whose kill password is zero can't be killed */
    if (pwd32(r->tag.bank[0]) == 0 || pwd32(pwd) != pwd32(r->tag.bank[0])) END(EURM_OP_FAILED);
    r->tag.killed = 1;
    END(0);
}

/* ---------- inventory ---------- */

/* first enabled antenna of the settings (1 when none is), and its inventory power in dBm */
static void inv_antenna(JNIEnv *env, reader_t *r, int *ant, int *power)
{
    jobjectArray cfgs = oget(env, r->cur.obj[S_ANTS], "antsCfg", "[L" PKG "NLUrmAntsParamT$NLUrmAntCfgT;");
    *ant = 1;
    *power = 30;
    for (int i = 0; cfgs != NULL && i < (*env)->GetArrayLength(env, cfgs); i++) {
        jobject c = (*env)->GetObjectArrayElement(env, cfgs, i);
        int found = c != NULL && zget(env, c, "enable");
        if (found) { *ant = bget(env, c, "antNo"); *power = sget(env, c, "txPowerInv"); }
        (*env)->DeleteLocalRef(env, c);
        if (found) break;
    }
    (*env)->DeleteLocalRef(env, cfgs);
}

static int freq_at(JNIEnv *env, reader_t *r, int i, int *count)
{
    jobject f = r->cur.obj[S_FREQS];
    *count = bget(env, f, "cntFreqs") & 0xff;
    if (*count == 0) return 0;
    jintArray a = oget(env, f, "freqs", "[I");
    jint v = 0;
    if (i % *count < (*env)->GetArrayLength(env, a)) (*env)->GetIntArrayRegion(env, a, i % *count, 1, &v);
    (*env)->DeleteLocalRef(env, a);
    return v;
}

/* one tag record in the layout NLInvTagT.parser reads (108 bytes, no replies); 0 when no tag */
static int inv_record(JNIEnv *env, reader_t *r, int round, unsigned char *rec)
{
    tag_t *t = &r->tag;
    int ant, power, n, epc = epc_bytes(t);
    if (t->killed) return 0;
    memset(rec, 0, 108);
    inv_antenna(env, r, &ant, &power);
    rec[0] = 1;
    put_le32(rec + 1, (int)now_ms());
    put_le32(rec + 5, freq_at(env, r, round, &n));
    rec[9] = (unsigned char)ant;
    put_le16(rec + 11, power - 80);                           /* RSSI in dBm, nearer with more power */
    rec[17] = (unsigned char)bget(env, r->cur.obj[S_PROTO], "initialQ");
    memcpy(rec + 18, t->bank[1] + 2, 2);
    rec[20] = (unsigned char)epc;
    memcpy(rec + 21, t->bank[1] + 4, epc);
    rec[85] = 1;
    if (zget(env, r->cur.obj[S_ADDIT_EXT], "enWithTid")) {
        rec[87] = 1;
        rec[94] = 12;
        memcpy(rec + 95, t->bank[2], 12);
    }
    put_le16(rec + 88, (t->bank[1][0] << 8) | t->bank[1][1]);  /* stored CRC */
    return 108;
}

static void *inv_thread(void *arg)
{
    reader_t *r = arg;
    JNIEnv *env;
    unsigned char rec[108];
    (*g_vm)->AttachCurrentThread(g_vm, (void **)&env, NULL);
    long long start = now_ms();
    for (int round = 0;; round++) {
        pthread_mutex_lock(&g_lock);
        int stop = r->inv_stop || (r->inv_timeout_ms > 0 && now_ms() - start >= r->inv_timeout_ms);
        int len = stop ? 0 : inv_record(env, r, round, rec);
        int pause = 50 + r->cur.idle;
        pthread_mutex_unlock(&g_lock);
        if (stop) break;
        if (len > 0) post_event(env, r->module, DTURM_TAGINFO, rec, len);
        pthread_mutex_lock(&g_lock);
        struct timespec until;
        clock_gettime(CLOCK_REALTIME, &until);
        until.tv_nsec += (long)pause * 1000000L;
        until.tv_sec += until.tv_nsec / 1000000000L;
        until.tv_nsec %= 1000000000L;
        if (!r->inv_stop) pthread_cond_timedwait(&r->cond, &g_lock, &until);
        pthread_mutex_unlock(&g_lock);
    }
    unsigned char summary[6], reason[2] = { 0, 0 };
    put_le16(summary, reader_temperature(r));
    put_le32(summary + 2, (int)(now_ms() - start));
    post_event(env, r->module, DTURM_INV_SUMMARY, summary, 6);
    post_event(env, r->module, DTURM_INV_STOP, reason, 2);
    pthread_mutex_lock(&g_lock);
    r->inv_running = 0;
    pthread_cond_broadcast(&r->cond);
    pthread_mutex_unlock(&g_lock);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

static jint inv_start(JNIEnv *env, jobject thiz, int mode, int timeout_ms)
{
    BEGIN(NOARG);
    if (r->inv_running) END(EURM_BUSY);
    r->inv_running = 1;
    r->inv_stop = 0;
    r->inv_timeout_ms = timeout_ms;
    unsigned char m = (unsigned char)mode;
    post_event(env, thiz, DTURM_INV_START, &m, 1);
    pthread_t th;
    pthread_attr_t attr;
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    if (pthread_create(&th, &attr, inv_thread, r) != 0) r->inv_running = 0;
    pthread_attr_destroy(&attr);
    END(r->inv_running ? 0 : EURM_BUSY);
}

JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlUFCInvStart(JNIEnv *env, jobject thiz)
{ return inv_start(env, thiz, 0, 0); }
JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlUFCInvStartEx(JNIEnv *env, jobject thiz, jint mode, jint timeout_ms)
{ return inv_start(env, thiz, mode, timeout_ms); }
JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlUFCInvStop(JNIEnv *env, jobject thiz)
{ BEGIN(NOARG); inv_halt(r); END(0); }
JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlUFCCheckInventoryState(JNIEnv *env, jobject thiz, jbooleanArray state)
{ BEGIN(state); jboolean v = (jboolean)r->inv_running; (*env)->SetBooleanArrayRegion(env, state, 0, 1, &v); END(0); }

/* ---------- VSWR and text queries ---------- */

/* the simulated antenna on port 1 is tuned to 915 MHz; an open port reflects nearly all */
static double swr_at(int ant, int khz) { return ant == 1 ? 1.15 + fabs(khz - 915000) / 20000.0 : 10.0; }

JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlUFCVswr(JNIEnv *env, jobject thiz, jobject swr)
{
    BEGIN(swr);
    int ant = bget(env, swr, "antenna"), power = iget(env, swr, "txPower"), count;
    freq_at(env, r, 0, &count);
    for (int i = 0; i < count; i++) {
        unsigned char rec[11];
        int khz = freq_at(env, r, i, &count);
        put_le32(rec, khz);
        put_le16(rec + 4, power * 100);
        rec[6] = (unsigned char)ant;
        put_le32(rec + 7, (int)lround(swr_at(ant, khz) * 100));
        post_event(env, thiz, DTURM_VSWR, rec, sizeof rec);
    }
    END(0);
}

/* the reply of the simulated reader to a UFC text query, or -1 when it doesn't know it */
static int local_answer(JNIEnv *env, reader_t *r, const char *cmd, char *out, int size)
{
    int ant, count;
    if (!strcmp(cmd, "QRYPDN"))
        return snprintf(out, size, "%s", MODEL_NAME[r->model]);
    if (sscanf(cmd, "URFAED%dA", &ant) == 1) {
        int n = snprintf(out, size, "%dA0R", ant % 10);
        freq_at(env, r, 0, &count);
        for (int i = 0; i < count && n + 10 < size; i++) {
            int khz = freq_at(env, r, i, &count);
            double s = swr_at(ant, khz), gamma = (s - 1) / (s + 1);
            long vl = lround(-200.0 * log10(gamma));               /* return loss, 0.1 dB */
            n += snprintf(out + n, size - n, "%06d%03ld", khz % 1000000, vl > 999 ? 999 : vl);
        }
        return n + snprintf(out + n, size - n, "D");
    }
    return -1;
}

/* BLE serial net: request out through cbBleSerialNetSend, reply from nlBleOnDataArrive */
static int ble_answer(JNIEnv *env, jobject thiz, reader_t *r, const char *cmd, char *out, int size, int timeout_ms)
{
    unsigned char req[1024];
    int n = 6, len = (int)strlen(cmd);
    if (len + 10 > (int)sizeof req) return EURM_PARAM;
    memcpy(req, "\x7E\x01" "0000", 6);
    if (cmd[0] != '@' && cmd[0] != '#') req[n++] = '#';
    memcpy(req + n, cmd, len);
    n += len;
    if (cmd[len - 1] != ';') req[n++] = ';';
    req[n++] = 0x03;
    const char *q = (cmd[0] == '@' || cmd[0] == '#') ? cmd + 1 : cmd;
    r->rx_len = 0;
    pthread_mutex_unlock(&g_lock);

    pthread_mutex_lock(&g_post);
    jbyteArray buf = oget(env, thiz, "ble_send_buf", "[B");
    (*env)->SetByteArrayRegion(env, buf, 0, n, (const jbyte *)req);
    (*env)->SetIntField(env, thiz, fid(env, thiz, "ble_send_len", "I"), n);
    jclass c = (*env)->GetObjectClass(env, thiz);
    int sent = (*env)->CallIntMethod(env, thiz, (*env)->GetMethodID(env, c, "cbBleSerialNetSend", "()I"));
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); sent = -1; }
    (*env)->DeleteLocalRef(env, c);
    (*env)->DeleteLocalRef(env, buf);
    pthread_mutex_unlock(&g_post);

    pthread_mutex_lock(&g_lock);
    if (sent != n) return EURM_IO;
    long long deadline = now_ms() + timeout_ms;
    while (r->open) {
        /* a reply: 02 01 30 30 30 30, storage byte, tag and sub tag, value, ack, ";" 03 */
        for (int s = 0; s + 8 < r->rx_len; s++) {
            if (memcmp(r->rx + s, "\x02\x01" "0000", 6)) continue;
            for (int e = s + 7; e + 1 < r->rx_len; e++) {
                if (r->rx[e] != ';' || r->rx[e + 1] != 0x03) continue;
                const char *body = (const char *)r->rx + s + 7;
                int blen = (int)((const char *)r->rx + e - body);
                int ack = blen > 0 ? body[blen - 1] : 0;
                int match = blen >= 6 && !strncmp(body, q, 6);
                if (match) {
                    int vlen = blen - 6 - ((ack == 0x06 || ack == 0x15 || ack == 0x05) ? 1 : 0);
                    if (vlen > size - 1) vlen = size - 1;
                    memcpy(out, body + 6, vlen);
                    out[vlen] = 0;
                }
                memmove(r->rx, r->rx + e + 2, r->rx_len - e - 2);
                r->rx_len -= e + 2;
                if (match) return ack == 0x15 ? EURM_NAK : (int)strlen(out);
                s = -1;
                break;
            }
        }
        long long left = deadline - now_ms();
        if (left <= 0) return EURM_TIMEOUT;
        struct timespec until;
        clock_gettime(CLOCK_REALTIME, &until);
        until.tv_sec += left / 1000;
        until.tv_nsec += (left % 1000) * 1000000L;
        until.tv_sec += until.tv_nsec / 1000000000L;
        until.tv_nsec %= 1000000000L;
        pthread_cond_timedwait(&r->cond, &g_lock, &until);
    }
    return EURM_HANDLER;
}

JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlUFCCommonQA(JNIEnv *env, jobject thiz, jstring cmd, jbyteArray info, jint timeout_ms)
{
    if (info == NULL) return EURM_PARAM_IS_NULL;
    BEGIN(cmd);
    char q[1024], out[2048];
    const char *u = (*env)->GetStringUTFChars(env, cmd, NULL);
    snprintf(q, sizeof q, "%s", u);
    (*env)->ReleaseStringUTFChars(env, cmd, u);
    if (strlen(q) < 6) END(EURM_PARAM);
    int n = r->iface == IURM_BLE_SERIAL_NET ? ble_answer(env, thiz, r, q, out, sizeof out, timeout_ms)
                                            : local_answer(env, r, q, out, sizeof out);
    if (n == -1) END(EURM_NAK);
    if (n < 0 || n >= 0xeb00) END(n);
    int cap = (*env)->GetArrayLength(env, info);
    if (n + 1 > cap) n = cap - 1;
    (*env)->SetByteArrayRegion(env, info, 0, n + 1, (const jbyte *)out);
    END(0);
}

JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlBleOnDataArrive(JNIEnv *env, jobject thiz, jbyteArray data, jint index, jint len)
{
    BEGIN(data);
    if (len > (int)sizeof r->rx - r->rx_len) len = (int)sizeof r->rx - r->rx_len;
    (*env)->GetByteArrayRegion(env, data, index, len, (jbyte *)r->rx + r->rx_len);
    r->rx_len += len;
    pthread_cond_broadcast(&r->cond);
    END(len);
}

/* ---------- utilities ---------- */

JNIEXPORT jshort JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlCalcCrc16OfEpc(JNIEnv *env, jclass cls, jbyteArray epc)
{
    if (epc == NULL) return 0;
    int n = (*env)->GetArrayLength(env, epc);
    unsigned char *p = malloc(n > 0 ? n : 1);
    (*env)->GetByteArrayRegion(env, epc, 0, n, (jbyte *)p);
    unsigned short crc = crc16_gen2(p, n);
    free(p);
    return (jshort)crc;
}

JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlGetMsTick(JNIEnv *env, jclass cls)
{ return (jint)now_ms(); }
JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlGetSpanMs(JNIEnv *env, jclass cls, jint start)
{ return (jint)((jint)now_ms() - start); }
JNIEXPORT void JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlDelayMs(JNIEnv *env, jclass cls, jint ms)
{ if (ms > 0) sleep_ms(ms); }
JNIEXPORT jint JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlGetCpuCount(JNIEnv *env, jclass cls)
{ return (jint)sysconf(_SC_NPROCESSORS_ONLN); }

JNIEXPORT jboolean JNICALL Java_aidc_uhf_pda_args_1comm_NLApisModule_nlBindCpus(JNIEnv *env, jclass cls, jbyteArray ids)
{
    if (ids == NULL) return JNI_FALSE;
    int n = (*env)->GetArrayLength(env, ids);
    jbyte cpu[CPU_SETSIZE];
    if (n == 0 || n > CPU_SETSIZE) return JNI_FALSE;
    (*env)->GetByteArrayRegion(env, ids, 0, n, cpu);
    cpu_set_t set;
    CPU_ZERO(&set);
    for (int i = 0; i < n; i++) CPU_SET(cpu[i] & 0xff, &set);
    return sched_setaffinity(0, sizeof set, &set) == 0 ? JNI_TRUE : JNI_FALSE;
}
