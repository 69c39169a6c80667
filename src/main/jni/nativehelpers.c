/*
 * Native side of org.dalvavo.views.NativeHelpers: GL ES 1 drawing of the wall for
 * MyGlSurfaceView.MyGlRenderer, and the blur behind NativeHelpers.fastblur.
 *
 * onSurfaceCreated has bound the renderer's buffers: the vertex array is a 2 x 2 quad of 6
 * vertices centred on the origin, the texture coordinates show a bitmap upright on it, and the
 * colour array (MIRROR_COLORS) fades the quad from its bottom edge to its top. Vertex and texture
 * coordinate arrays are enabled; the colour array is enabled here only while a mirror is drawn.
 * Tiles sit 2.2 apart: column c, row r is centred on (2.2 c, 2.2 r), row 0 at the bottom.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <GLES/gl.h>

#define JNI(name) Java_org_dalvavo_views_NativeHelpers_##name
#define SPACING 2.2f
#define FADE_IN_MS 500.0f
#define MIRROR_COLOR 0.7f
#define CHANNEL(p, c) ((int) ((p) >> 8 * (c) & 0xff))

static void draw_quad(void)
{
    glDrawArrays(GL_TRIANGLES, 0, 6);
}

/* Camera at (x, y, z) looking down -z at the wall (z = 0); the wall is turned by angle degrees
 * about the vertical line the camera looks at. The projection is set by onSurfaceChanged. */
JNIEXPORT void JNICALL JNI(init)(JNIEnv *env, jclass cls, jfloat angle, jfloat x, jfloat y,
        jfloat z)
{
    glMatrixMode(GL_MODELVIEW);
    glLoadIdentity();
    glTranslatef(0, 0, -z);
    glRotatef(angle, 0, 1, 0);
    glTranslatef(-x, -y, 0);
}

JNIEXPORT void JNICALL JNI(clean)(JNIEnv *env, jclass cls)
{
    glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
}

/* Clears, then draws the background texture over the whole view: with identity matrices the
 * quad covers the viewport exactly. The projection is kept for the wall. */
JNIEXPORT void JNICALL JNI(drawBackground)(JNIEnv *env, jclass cls, jint texture)
{
    glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
    glMatrixMode(GL_PROJECTION);
    glPushMatrix();
    glLoadIdentity();
    glMatrixMode(GL_MODELVIEW);
    glLoadIdentity();
    glColor4f(1, 1, 1, 1);
    glBindTexture(GL_TEXTURE_2D, texture);
    draw_quad();
    glMatrixMode(GL_PROJECTION);
    glPopMatrix();
    glMatrixMode(GL_MODELVIEW);
}

/* The mirror, through the renderer's colour array. GL ES 1 cannot scale a colour array, so
 * while fading in a copy of MIRROR_COLORS with its alpha scaled is given as a client array, and
 * the renderer's array (buffer object or client memory) is put back afterwards. */
static void draw_mirror(float fade)
{
    static const GLfloat mirror[24] = { 1, 1, 1, MIRROR_COLOR, 1, 1, 1, MIRROR_COLOR, 0, 0, 0, 0,
            1, 1, 1, MIRROR_COLOR, 0, 0, 0, 0, 0, 0, 0, 0 };
    GLfloat colors[24];
    GLint buffer;
    void *bound;
    int i;

    glEnableClientState(GL_COLOR_ARRAY);
    if (fade >= 1) {
        draw_quad();
    } else {
        for (i = 0; i < 24; i++) {
            colors[i] = i % 4 == 3 ? mirror[i] * fade : mirror[i];
        }
        glGetIntegerv(GL_COLOR_ARRAY_BUFFER_BINDING, &buffer);
        glGetPointerv(GL_COLOR_ARRAY_POINTER, &bound);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        glColorPointer(4, GL_FLOAT, 0, colors);
        draw_quad();
        glBindBuffer(GL_ARRAY_BUFFER, buffer);
        glColorPointer(4, GL_FLOAT, 0, bound);
    }
    glDisableClientState(GL_COLOR_ARRAY);
}

/* A thumbnail tile at (column, row), its alpha rising over its first 500 ms on screen. Tiles of
 * the bottom row also get their mirror, flipped below them across the same 0.2 gap, fading away
 * from the tile. */
JNIEXPORT void JNICALL JNI(drawTile)(JNIEnv *env, jclass cls, jint texture, jint column, jint row,
        jint showTime)
{
    float fade = showTime / FADE_IN_MS;

    glBindTexture(GL_TEXTURE_2D, texture);
    glColor4f(1, 1, 1, fade);
    glPushMatrix();
    glTranslatef(SPACING * column, SPACING * row, 0);
    draw_quad();
    if (row == 0) {
        glTranslatef(0, -SPACING, 0);
        glScalef(1, -1, 1);
        draw_mirror(fade);
    }
    glPopMatrix();
}

/* The touch highlight, in the form of the renderer's older Java drawSelector: an untextured blue
 * quad at (x, y), xs and ys times the tile quad. */
static void draw_highlight(float x, float y, float alpha, float xs, float ys)
{
    glColor4f(0.3f, 0.6f, 0.8f, alpha);
    glBindTexture(GL_TEXTURE_2D, 0);
    glPushMatrix();
    glTranslatef(x, y, 0);
    glScalef(xs, ys, 1);
    draw_quad();
    glPopMatrix();
}

/* scale is 0.2 times the fading alpha: the highlight starts 0.2 larger than the tile and shrinks
 * onto it as it fades out. */
JNIEXPORT void JNICALL JNI(drawSelector)(JNIEnv *env, jclass cls, jfloat x, jfloat y,
        jfloat scale, jfloat xs, jfloat ys)
{
    draw_highlight(x, y, scale / 0.2f, xs + scale, ys + scale);
}

/* From KitKat on: a flat highlight of the tile's size; gone runs from 0 to 1 as it fades out. */
JNIEXPORT void JNICALL JNI(drawSelectorKK)(JNIEnv *env, jclass cls, jfloat x, jfloat y,
        jfloat gone, jfloat xs, jfloat ys)
{
    draw_highlight(x, y, 1 - gone, xs, ys);
}

/* The "more" arrow, half a tile wide, in the column after the last of count items laid out in
 * nrows rows, at the rows' mid height. */
JNIEXPORT void JNICALL JNI(drawArrow)(JNIEnv *env, jclass cls, jint texture, jint count,
        jint nrows)
{
    glColor4f(1, 1, 1, 1);
    glBindTexture(GL_TEXTURE_2D, texture);
    glPushMatrix();
    glTranslatef(SPACING * ((count + nrows - 1) / nrows), SPACING * (nrows - 1) / 2, 0);
    glScalef(0.5f, 0.5f, 1);
    draw_quad();
    glPopMatrix();
}

/* One box-blur pass over n pixels read step apart, each ARGB channel on its own, with a running
 * sum over the 2 radius + 1 neighbours; pixels past the ends repeat the end ones. */
static void blur_line(const uint32_t *src, uint32_t *dst, int n, int step, int radius)
{
    int sum[4] = { 0 }, i, c, in, out;

    for (i = -radius; i <= radius; i++) {
        in = i < 0 ? 0 : i >= n ? n - 1 : i;
        for (c = 0; c < 4; c++) {
            sum[c] += CHANNEL(src[in * step], c);
        }
    }
    for (i = 0; i < n; i++) {
        dst[i * step] = 0;
        in = i + radius + 1 >= n ? n - 1 : i + radius + 1;
        out = i - radius < 0 ? 0 : i - radius;
        for (c = 0; c < 4; c++) {
            dst[i * step] |= (uint32_t) (sum[c] / (2 * radius + 1)) << 8 * c;
            sum[c] += CHANNEL(src[in * step], c) - CHANNEL(src[out * step], c);
        }
    }
}

/* Blurs w x h ARGB pixels in place, rows then columns. radius <= 0 leaves them as they are.
 * Returns nonzero when no scratch memory could be had. */
int blur_argb(uint32_t *pix, int w, int h, int radius)
{
    uint32_t *tmp;
    int i;

    if (radius <= 0) {
        return 0;
    }
    tmp = malloc(sizeof(uint32_t) * w * h);
    if (tmp == NULL) {
        return 1;
    }
    for (i = 0; i < h; i++) {
        blur_line(pix + i * w, tmp + i * w, w, 1, radius);
    }
    for (i = 0; i < w; i++) {
        blur_line(tmp + i, pix + i, h, w, radius);
    }
    free(tmp);
    return 0;
}

/* Reads from's pixels through Bitmap.getPixels (there is no libjnigraphics under Robolectric),
 * blurs them and writes them into to with setPixels. Returns 0 on success, 1 when the sizes
 * differ, 2 when a Java exception is pending (left for the caller), 3 when out of memory. */
JNIEXPORT jint JNICALL JNI(fastBlurImpl)(JNIEnv *env, jclass cls, jobject from, jobject to,
        jint radius)
{
    jclass bitmap = (*env)->GetObjectClass(env, from);
    jmethodID getWidth = (*env)->GetMethodID(env, bitmap, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, bitmap, "getHeight", "()I");
    jmethodID getPixels = (*env)->GetMethodID(env, bitmap, "getPixels", "([IIIIIII)V");
    jmethodID setPixels = (*env)->GetMethodID(env, bitmap, "setPixels", "([IIIIIII)V");
    jint w = (*env)->CallIntMethod(env, from, getWidth);
    jint h = (*env)->CallIntMethod(env, from, getHeight);
    jintArray array;
    jint *pix;
    int failed;

    if (w != (*env)->CallIntMethod(env, to, getWidth)
            || h != (*env)->CallIntMethod(env, to, getHeight)) {
        return 1;
    }
    array = (*env)->NewIntArray(env, w * h);
    if (array == NULL) {
        return 2;
    }
    (*env)->CallVoidMethod(env, from, getPixels, array, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env)
            || (pix = (*env)->GetIntArrayElements(env, array, NULL)) == NULL) {
        return 2;
    }
    failed = blur_argb((uint32_t *) pix, w, h, radius);
    (*env)->ReleaseIntArrayElements(env, array, pix, failed ? JNI_ABORT : 0);
    if (failed) {
        return 3;
    }
    (*env)->CallVoidMethod(env, to, setPixels, array, 0, w, 0, 0, w, h);
    return (*env)->ExceptionCheck(env) ? 2 : 0;
}
