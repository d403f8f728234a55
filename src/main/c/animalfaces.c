/*
 * animalfaces: the editor's image logic (ActivityEditor's native methods).
 * Pixels are read and written through android.graphics.Bitmap's own Java methods (getWidth,
 * getHeight, getPixels, setPixels), so the same source builds with gcc and with the NDK.
 * Every function returns 0 on success or a negative code:
 *   -1 a null bitmap, -2 a missing or short coordinate array, -3 a size that does not fit,
 *   -4 out of memory or a failed Bitmap call, -5 face points that do not span an area,
 *   -6 an unknown colour or mask index.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define AF_NULL_BITMAP -1
#define AF_SHORT_COORDS -2
#define AF_BAD_SIZE -3
#define AF_NO_MEMORY -4
#define AF_DEGENERATE -5
#define AF_BAD_INDEX -6

/* The background colours; exactly those of res/raw/bg0..bg3, the colour dialog's swatches. */
static const jint backgrounds[4] = {
    (jint) 0xFF000000, (jint) 0xFFFFFFFF, (jint) 0xFF2060C0, (jint) 0xFF30A050 };

#define MASK_SHAPES 3
#define EDGE 0.15f

typedef struct {
    jobject bitmap;
    int w, h;
    jint *px;
} image;

static int failed(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 1;
    }
    return 0;
}

/*
 * Moves the pixels between img->px and the bitmap through its getPixels or setPixels (store set).
 */
static int transfer(JNIEnv *env, image *img, const char *method, int store) {
    jsize n = img->w * img->h;
    jintArray arr = (*env)->NewIntArray(env, n);
    if (arr == NULL || failed(env))
        return AF_NO_MEMORY;
    int rc = AF_NO_MEMORY;
    if (store)
        (*env)->SetIntArrayRegion(env, arr, 0, n, img->px);
    jclass cls = (*env)->GetObjectClass(env, img->bitmap);
    jmethodID m = (*env)->GetMethodID(env, cls, method, "([IIIIIII)V");
    if (m != NULL && !failed(env)) {
        (*env)->CallVoidMethod(env, img->bitmap, m, arr, 0, img->w, 0, 0, img->w, img->h);
        if (!failed(env)) {
            if (!store)
                (*env)->GetIntArrayRegion(env, arr, 0, n, img->px);
            rc = failed(env) ? AF_NO_MEMORY : 0;
        }
    }
    (*env)->DeleteLocalRef(env, arr);
    return rc;
}

/* Reads the bitmap's size, and its pixels when withPixels is set. */
static int image_open(JNIEnv *env, jobject bitmap, image *img, int withPixels) {
    img->px = NULL;
    img->bitmap = bitmap;
    if (bitmap == NULL)
        return AF_NULL_BITMAP;
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID getWidth = (*env)->GetMethodID(env, cls, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, cls, "getHeight", "()I");
    if (getWidth == NULL || getHeight == NULL || failed(env))
        return AF_NO_MEMORY;
    img->w = (*env)->CallIntMethod(env, bitmap, getWidth);
    img->h = (*env)->CallIntMethod(env, bitmap, getHeight);
    if (failed(env))
        return AF_NO_MEMORY;
    if (img->w <= 0 || img->h <= 0)
        return AF_BAD_SIZE;
    img->px = (jint *) malloc(sizeof(jint) * (size_t) img->w * (size_t) img->h);
    if (img->px == NULL)
        return AF_NO_MEMORY;
    return withPixels ? transfer(env, img, "getPixels", 0) : 0;
}

static int image_store(JNIEnv *env, image *img) {
    return transfer(env, img, "setPixels", 1);
}

/* Opens src with its pixels, then dst for writing. */
static int image_open_pair(JNIEnv *env, jobject src, image *in, jobject dst, image *out) {
    int rc = image_open(env, src, in, 1);
    return rc == 0 ? image_open(env, dst, out, 0) : rc;
}

static void image_close(image *img) {
    free(img->px);
    img->px = NULL;
}

/* Reads count floats of coords; AF_SHORT_COORDS when the array is null or shorter. */
static int read_coords(JNIEnv *env, jfloatArray coords, float *out, int count) {
    if (coords == NULL || (*env)->GetArrayLength(env, coords) < count)
        return AF_SHORT_COORDS;
    (*env)->GetFloatArrayRegion(env, coords, 0, count, out);
    return failed(env) ? AF_NO_MEMORY : 0;
}

static int channel(jint c, int shift) {
    return (c >> shift) & 0xFF;
}

static jint argb(float a, float r, float g, float b) {
    return (jint) (((unsigned) (a + 0.5f) << 24) | ((unsigned) (r + 0.5f) << 16)
                   | ((unsigned) (g + 0.5f) << 8) | (unsigned) (b + 0.5f));
}

/* Mixes two colours channel by channel: t = 0 gives a, t = 1 gives b. */
static jint mix(jint a, jint b, float t) {
    float s = 1.0f - t;
    return argb(channel(a, 24) * s + channel(b, 24) * t, channel(a, 16) * s + channel(b, 16) * t,
                channel(a, 8) * s + channel(b, 8) * t, channel(a, 0) * s + channel(b, 0) * t);
}

/* Bilinear sample at (x, y); the caller keeps (x, y) inside [0, w-1] x [0, h-1]. */
static jint sample(const image *img, float x, float y) {
    int x0 = (int) x, y0 = (int) y;
    int x1 = x0 + 1 < img->w ? x0 + 1 : x0, y1 = y0 + 1 < img->h ? y0 + 1 : y0;
    float fx = x - x0, fy = y - y0;
    jint top = mix(img->px[y0 * img->w + x0], img->px[y0 * img->w + x1], fx);
    jint bottom = mix(img->px[y1 * img->w + x0], img->px[y1 * img->w + x1], fx);
    return mix(top, bottom, fy);
}

static float clampf(float v, float lo, float hi) {
    return v < lo ? lo : (v > hi ? hi : v);
}

/* Resamples the face crop src to dst's size and moves the 8 point coordinates into dst pixels. */
JNIEXPORT jint JNICALL Java_com_brirato_animalfaces_ActivityEditor_normalise(
        JNIEnv *env, jclass cls, jobject src, jobject dst, jfloatArray coords, jint category) {
    float pts[8];
    image in = {0}, out = {0};
    int rc = image_open_pair(env, src, &in, dst, &out);
    if (rc == 0)
        rc = read_coords(env, coords, pts, 8);
    if (rc == 0) {
        float sx = (float) in.w / out.w, sy = (float) in.h / out.h;
        for (int y = 0; y < out.h; y++)
            for (int x = 0; x < out.w; x++)
                out.px[y * out.w + x] = sample(&in, clampf((x + 0.5f) * sx - 0.5f, 0, in.w - 1),
                                               clampf((y + 0.5f) * sy - 0.5f, 0, in.h - 1));
        for (int i = 0; i < 8; i += 2) {
            pts[i] /= sx;
            pts[i + 1] /= sy;
        }
        (*env)->SetFloatArrayRegion(env, coords, 0, 8, pts);
        rc = failed(env) ? AF_NO_MEMORY : image_store(env, &out);
    }
    image_close(&in);
    image_close(&out);
    return rc;
}

/*
 * Solves the affine map that carries the three points p (eyes and mouth) onto q:
 * q = (m[0] x + m[1] y + m[2], m[3] x + m[4] y + m[5]).
 */
static int solve_affine(const float *p, const float *q, double *m) {
    double det = (double) p[0] * (p[3] - p[5]) - (double) p[2] * (p[1] - p[5]) + (double) p[4] * (p[1] - p[3]);
    if (fabs(det) < 1e-6)
        return AF_DEGENERATE;
    for (int k = 0; k < 2; k++) {
        double v0 = q[k], v1 = q[2 + k], v2 = q[4 + k];
        m[3 * k] = (v0 * (p[3] - p[5]) - v1 * (p[1] - p[5]) + v2 * (p[1] - p[3])) / det;
        m[3 * k + 1] = ((double) p[0] * (v1 - v2) - (double) p[2] * (v0 - v2) + (double) p[4] * (v0 - v1)) / det;
        m[3 * k + 2] = ((double) p[0] * ((double) p[3] * v2 - (double) p[5] * v1)
                        - (double) p[2] * ((double) p[1] * v2 - (double) p[5] * v0)
                        + (double) p[4] * ((double) p[1] * v1 - (double) p[3] * v0)) / det;
    }
    return 0;
}

/*
 * Fills dst with the animal crop src warped so that its eyes and mouth land on the human's
 * (dstCoords, in dst pixels); transparent where the warp falls outside src.
 */
JNIEXPORT jint JNICALL Java_com_brirato_animalfaces_ActivityEditor_align(
        JNIEnv *env, jclass cls, jobject src, jobject dst, jfloatArray srcCoords,
        jfloatArray dstCoords, jint category) {
    float animal[10], human[8];
    double m[6];
    image in = {0}, out = {0};
    int rc = image_open_pair(env, src, &in, dst, &out);
    if (rc == 0)
        rc = read_coords(env, srcCoords, animal, 10);
    if (rc == 0)
        rc = read_coords(env, dstCoords, human, 8);
    /* each dst pixel looks up its source: the map from the human's points to the animal's */
    if (rc == 0)
        rc = solve_affine(human, animal, m);
    if (rc == 0) {
        for (int y = 0; y < out.h; y++)
            for (int x = 0; x < out.w; x++) {
                double sx = m[0] * x + m[1] * y + m[2], sy = m[3] * x + m[4] * y + m[5];
                out.px[y * out.w + x] = (sx < 0 || sy < 0 || sx > in.w - 1 || sy > in.h - 1)
                        ? 0 : sample(&in, (float) sx, (float) sy);
            }
        rc = image_store(env, &out);
    }
    image_close(&in);
    image_close(&out);
    return rc;
}

/* Distance of (dx, dy) from the mask centre in mask units: 1 on the mask's edge. */
static float mask_distance(int shape, float dx, float dy) {
    switch (shape) {
        case 0: /* oval */
            return sqrtf(dx * dx + dy * dy);
        case 1: /* round: a circle as tall as the oval */
            return sqrtf(dx * dx * 0.5625f + dy * dy);
        default: /* diamond */
            return fabsf(dx) + fabsf(dy);
    }
}

/*
 * Mixes the human and the aligned animal by blend inside a face mask placed by coords (eyes,
 * mouth, chin) whose extent grows with size and whose shape is picked by index; the soft edge
 * fades into the background colour, which fills everything outside.
 */
JNIEXPORT jint JNICALL Java_com_brirato_animalfaces_ActivityEditor_FXmask(
        JNIEnv *env, jclass cls, jobject humanBmp, jobject animalBmp, jobject outBmp,
        jfloatArray coords, jfloat size, jfloat blend, jint color, jint index, jboolean recycleHuman) {
    float pts[8];
    image human = {0}, animal = {0}, out = {0};
    int rc = image_open(env, humanBmp, &human, 1);
    if (rc == 0)
        rc = image_open_pair(env, animalBmp, &animal, outBmp, &out);
    if (rc == 0)
        rc = read_coords(env, coords, pts, 8);
    if (rc == 0 && (animal.w != human.w || animal.h != human.h || out.w != human.w || out.h != human.h))
        rc = AF_BAD_SIZE;
    if (rc == 0 && (color < 0 || color > 3 || index < 0 || index >= MASK_SHAPES))
        rc = AF_BAD_INDEX;
    if (rc == 0) {
        float eyesY = (pts[1] + pts[3]) / 2, chinY = pts[7];
        float cx = (pts[0] + pts[2] + pts[4] + pts[6]) / 4, cy = (eyesY + chinY) / 2;
        float grow = 0.6f + 0.8f * clampf(size, 0, 1);
        float ry = fabsf(chinY - eyesY) * grow, rx = fabsf(pts[2] - pts[0]) * 1.5f * grow;
        if (rx < 1 || ry < 1)
            rc = AF_DEGENERATE;
        float b = clampf(blend, 0, 1);
        jint bg = backgrounds[color];
        for (int y = 0; rc == 0 && y < out.h; y++)
            for (int x = 0; x < out.w; x++) {
                int i = y * out.w + x;
                float d = mask_distance(index, (x - cx) / rx, (y - cy) / ry);
                float inside = clampf((1.0f - d) / EDGE, 0, 1);
                float animalShare = b * channel(animal.px[i], 24) / 255.0f;
                jint face = mix(human.px[i] | (jint) 0xFF000000, animal.px[i] | (jint) 0xFF000000, animalShare);
                out.px[i] = mix(bg, face, inside);
            }
        if (rc == 0)
            rc = image_store(env, &out);
    }
    image_close(&human);
    image_close(&animal);
    image_close(&out);
    return rc;
}

/*
 * Tiles frameCount pictures of the normalised size down (axis 0) or across (axis 1): tile k mixes
 * human and animal by k / (frameCount - 1); where the animal is transparent the background shows.
 */
JNIEXPORT jint JNICALL Java_com_brirato_animalfaces_ActivityEditor_FXmorph(
        JNIEnv *env, jclass cls, jobject humanBmp, jobject animalBmp, jobject outBmp,
        jint frameCount, jint color, jint axis) {
    image human = {0}, animal = {0}, out = {0};
    int rc = image_open(env, humanBmp, &human, 1);
    if (rc == 0)
        rc = image_open_pair(env, animalBmp, &animal, outBmp, &out);
    if (rc == 0 && (frameCount < 2 || (axis != 0 && axis != 1) || animal.w != human.w || animal.h != human.h
                    || out.w != human.w * (axis == 1 ? frameCount : 1)
                    || out.h != human.h * (axis == 0 ? frameCount : 1)))
        rc = AF_BAD_SIZE;
    if (rc == 0 && (color < 0 || color > 3))
        rc = AF_BAD_INDEX;
    if (rc == 0) {
        jint bg = backgrounds[color];
        for (int k = 0; k < frameCount; k++) {
            float t = (float) k / (frameCount - 1);
            int ox = axis == 1 ? k * human.w : 0, oy = axis == 0 ? k * human.h : 0;
            for (int y = 0; y < human.h; y++)
                for (int x = 0; x < human.w; x++) {
                    int i = y * human.w + x;
                    jint face = mix(human.px[i] | (jint) 0xFF000000, animal.px[i] | (jint) 0xFF000000, t);
                    out.px[(oy + y) * out.w + ox + x] = mix(bg, face, channel(animal.px[i], 24) / 255.0f);
                }
        }
        rc = image_store(env, &out);
    }
    image_close(&human);
    image_close(&animal);
    image_close(&out);
    return rc;
}
