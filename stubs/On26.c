/*
 * Stand-in for the native video codec library (libOn26) that ON26Codec wraps; the real codec
 * cannot be had. It codes frames losslessly: a key frame is the frame itself, a delta frame the
 * frame XOR the previous one, both run-length coded as (count 1..255, value) byte pairs.
 *
 * encodeVideo returns: marker byte (1 key, 0 delta), then the payload. The payload is the frame
 * type byte (1 key, 0 delta), then the pairs; it is what decodeVideo takes.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    size_t size;            /* frame size in bytes for the format */
    int kfi;                /* key frame interval, under 1 for no periodic key frames */
    int count;              /* frames encoded since the last key frame, that one included */
    int hasEncRef;
    int hasDecRef;
    unsigned char *work;    /* the frame being encoded or decoded */
    unsigned char *encRef;
    unsigned char *decRef;
} Codec;

/* bits a pixel, indexed by ON26CodecFormat's values */
static const int BITS[] = { 24, 32, 12, 12, 9, 16, 16, 12 };

static void fail(JNIEnv *env, const char *message) {
    jclass cls = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, message);
    }
}

JNIEXPORT jlong JNICALL Java_os_coders_video_ON26Codec_createCodec(JNIEnv *env, jobject self,
        jbyte videoFormatIdx, jint width, jint height, jint FPS, jint KFI, jint bitRate) {
    if (videoFormatIdx < 0 || videoFormatIdx > 7 || width < 1 || height < 1) {
        return 0;
    }
    size_t size = ((size_t) width * (size_t) height * BITS[videoFormatIdx] + 7) / 8;
    Codec *c = calloc(1, sizeof(Codec) + 3 * size);
    if (c == NULL) {
        return 0;
    }
    c->size = size;
    c->kfi = KFI;
    c->work = (unsigned char *) (c + 1);
    c->encRef = c->work + size;
    c->decRef = c->encRef + size;
    return (jlong) (intptr_t) c;
}

JNIEXPORT void JNICALL Java_os_coders_video_ON26Codec_destroyCodec(JNIEnv *env, jobject self,
        jlong handleContext) {
    free((Codec *) (intptr_t) handleContext);
}

JNIEXPORT void JNICALL Java_os_coders_video_ON26Codec_resetCodec(JNIEnv *env, jobject self,
        jlong codecHandle, jbyte mode) {
    Codec *c = (Codec *) (intptr_t) codecHandle;
    if (mode == 0 || mode == 1) {
        c->hasEncRef = 0;
        c->count = 0;
    }
    if (mode == 0 || mode == 2) {
        c->hasDecRef = 0;
    }
}

/* the byte to code at i: the frame's for a key frame, its change from the reference otherwise */
static unsigned char coded(const Codec *c, int key, size_t i) {
    return key ? c->work[i] : c->work[i] ^ c->encRef[i];
}

/* encodes c->work, which holds the frame */
static jbyteArray encode(JNIEnv *env, Codec *c, jbyte forceKeyFrame) {
    int key = forceKeyFrame != 0 || !c->hasEncRef || (c->kfi > 0 && c->count >= c->kfi);
    unsigned char *out = malloc(2 + 2 * c->size);
    if (out == NULL) {
        fail(env, "out of memory");
        return NULL;
    }
    size_t n = 0;
    out[n++] = key;
    out[n++] = key;
    for (size_t i = 0; i < c->size;) {
        unsigned char value = coded(c, key, i);
        size_t run = 1;
        while (run < 255 && i + run < c->size && coded(c, key, i + run) == value) {
            run++;
        }
        out[n++] = (unsigned char) run;
        out[n++] = value;
        i += run;
    }
    memcpy(c->encRef, c->work, c->size);
    c->hasEncRef = 1;
    c->count = key ? 1 : c->count + 1;
    jbyteArray result = (*env)->NewByteArray(env, (jsize) n);
    if (result != NULL) {
        (*env)->SetByteArrayRegion(env, result, 0, (jsize) n, (jbyte *) out);
    }
    free(out);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_os_coders_video_ON26Codec_encodeVideo(JNIEnv *env,
        jobject self, jlong handleContext, jbyteArray data, jbyte forceKeyFrame) {
    Codec *c = (Codec *) (intptr_t) handleContext;
    jsize length = (*env)->GetArrayLength(env, data);
    if ((size_t) length != c->size) {
        fail(env, "frame length is not the frame size");
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *) c->work);
    return encode(env, c, forceKeyFrame);
}

JNIEXPORT jbyteArray JNICALL Java_os_coders_video_ON26Codec_encodeVideoInt(JNIEnv *env,
        jobject self, jlong handleContext, jintArray data, jbyte forceKeyFrame) {
    Codec *c = (Codec *) (intptr_t) handleContext;
    jsize length = (*env)->GetArrayLength(env, data);
    if ((size_t) length * 4 != c->size) {
        fail(env, "frame length is not the frame size");
        return NULL;
    }
    (*env)->GetIntArrayRegion(env, data, 0, length, (jint *) c->work);
    return encode(env, c, forceKeyFrame);
}

/* decodes a payload into c->decRef; returns 0 with a Java exception raised when it can't */
static int decode(JNIEnv *env, Codec *c, jbyteArray data) {
    jsize length = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    if (bytes == NULL) {
        return 0;
    }
    const unsigned char *in = (const unsigned char *) bytes;
    const char *error = NULL;
    int key = length > 0 && in[0] == 1;
    if (length < 1 || length % 2 == 0 || in[0] > 1) {
        error = "not an encoded frame";
    } else if (!key && !c->hasDecRef) {
        error = "delta frame without a reference frame";
    }
    size_t n = 0;
    for (jsize i = 1; error == NULL && i < length; i += 2) {
        if (in[i] == 0 || n + in[i] > c->size) {
            error = "payload does not expand to the frame size";
        } else {
            memset(c->work + n, in[i + 1], in[i]);
            n += in[i];
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    if (error == NULL && n != c->size) {
        error = "payload does not expand to the frame size";
    }
    if (error != NULL) {
        fail(env, error);
        return 0;
    }
    for (size_t i = 0; i < c->size; i++) {
        c->decRef[i] = key ? c->work[i] : c->decRef[i] ^ c->work[i];
    }
    c->hasDecRef = 1;
    return 1;
}

JNIEXPORT jbyteArray JNICALL Java_os_coders_video_ON26Codec_decodeVideo(JNIEnv *env,
        jobject self, jlong handleContext, jbyteArray data) {
    Codec *c = (Codec *) (intptr_t) handleContext;
    if (!decode(env, c, data)) {
        return NULL;
    }
    jbyteArray result = (*env)->NewByteArray(env, (jsize) c->size);
    if (result != NULL) {
        (*env)->SetByteArrayRegion(env, result, 0, (jsize) c->size, (jbyte *) c->decRef);
    }
    return result;
}

JNIEXPORT jintArray JNICALL Java_os_coders_video_ON26Codec_decodeVideoInt(JNIEnv *env,
        jobject self, jlong handleContext, jbyteArray data) {
    Codec *c = (Codec *) (intptr_t) handleContext;
    if (c->size % 4 != 0) {
        fail(env, "frame size is not a whole number of ints");
        return NULL;
    }
    if (!decode(env, c, data)) {
        return NULL;
    }
    jintArray result = (*env)->NewIntArray(env, (jsize) (c->size / 4));
    if (result != NULL) {
        (*env)->SetIntArrayRegion(env, result, 0, (jsize) (c->size / 4), (jint *) c->decRef);
    }
    return result;
}
