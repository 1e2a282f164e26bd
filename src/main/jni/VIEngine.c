/*
 * libVIEngine: the vibration image engine behind VIApp.
 *
 * Each preview frame (NV21: w*h luminance bytes first) updates, per pixel, the vibration
 * amplitude: the frame-to-frame change |Y - Yprev| averaged over the recent frames. Pixels whose
 * amplitude passes VI_THRESHOLD are coloured in the overlay, and their share over the first
 * MEASURE_FRAMES frames is the measurement.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define VI_THRESHOLD   8.0f  /* amplitude above which a pixel is coloured */
#define VI_AMP_RANGE  64.0f  /* amplitude span of the colour ramp above the threshold */
#define AVG_FRAMES     8     /* the amplitude is averaged over about this many frames */
#define FPS_FRAMES    16     /* frames per second are read over this many frames */
#define MEASURE_FRAMES 40    /* frames in a measuring period, about two seconds */

static int g_width = 0, g_height = 0;
static unsigned char *g_luma = NULL;   /* the last frame's luminance */
static float *g_amp = NULL;            /* per pixel vibration amplitude */
static int g_frames = 0;               /* frames since the last reset */
static int g_mode = 0;
static double g_times[FPS_FRAMES];     /* clock at each frame, a ring */
static double g_shareSum = 0;          /* sum of the per-frame shares over threshold, in percent */

static double now_seconds(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec + ts.tv_nsec / 1e9;
}

static void reset(void)
{
	g_frames = 0;
	g_shareSum = 0;
	if (g_amp != NULL)
		memset(g_amp, 0, sizeof(float) * g_width * g_height);
}

JNIEXPORT jint JNICALL Java_com_milemex_VIApp_EngineAddImage(JNIEnv *env, jobject thiz,
		jbyteArray data, jint size, jint w, jint h)
{
	int n = w * h, i, over = 0;
	float alpha;
	unsigned char *luma;

	if (w <= 0 || h <= 0 || data == NULL || size < n || (*env)->GetArrayLength(env, data) < n)
		return 0;

	if (w != g_width || h != g_height) {
		free(g_luma);
		free(g_amp);
		g_luma = malloc(n);
		g_amp = calloc(n, sizeof(float));
		g_width = w;
		g_height = h;
		reset();
	}

	luma = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
	if (g_frames > 0) {
		/* A plain mean over the first frames, then a running mean over about AVG_FRAMES. */
		alpha = g_frames < AVG_FRAMES ? 1.0f / g_frames : 1.0f / AVG_FRAMES;
		for (i = 0; i < n; i++) {
			int d = luma[i] - g_luma[i];
			g_amp[i] += ((d < 0 ? -d : d) - g_amp[i]) * alpha;
			if (g_amp[i] > VI_THRESHOLD)
				over++;
		}
		if (g_frames < MEASURE_FRAMES)
			g_shareSum += 100.0 * over / n;
	}
	memcpy(g_luma, luma, n);
	(*env)->ReleasePrimitiveArrayCritical(env, data, luma, JNI_ABORT);

	g_times[g_frames % FPS_FRAMES] = now_seconds();
	g_frames++;
	return 1;
}

JNIEXPORT jintArray JNICALL Java_com_milemex_VIApp_EngineGetVIData(JNIEnv *env, jobject thiz,
		jint w, jint h, jint y)
{
	jint row[w > 0 ? w : 1];
	jintArray result;
	int x;

	if (g_frames == 0 || w != g_width || h != g_height || y < 0 || y >= h)
		return NULL;

	for (x = 0; x < w; x++) {
		float a = g_amp[y * w + x];
		int v = g_luma[y * w + x];

		if (a > VI_THRESHOLD) {
			/* green for a small amplitude, through yellow, to red for a large one */
			float t = (a - VI_THRESHOLD) / VI_AMP_RANGE;
			int r, g;
			if (t > 1)
				t = 1;
			r = t < 0.5f ? (int)(510 * t) : 255;
			g = t < 0.5f ? 255 : (int)(510 * (1 - t));
			row[x] = 0xFF000000 | (r << 16) | (g << 8);
		} else
			row[x] = g_mode > 0 ? (jint)(0xFF000000 | (v << 16) | (v << 8) | v) : 0;
	}

	result = (*env)->NewIntArray(env, w);
	if (result != NULL)
		(*env)->SetIntArrayRegion(env, result, 0, w, row);
	return result;
}

JNIEXPORT jfloat JNICALL Java_com_milemex_VIApp_EngineMeasurement(JNIEnv *env, jobject thiz)
{
	/* The period's first frame has nothing to compare with: its other frames each add a share. */
	if (g_frames < MEASURE_FRAMES)
		return -1;
	return (jfloat)(g_shareSum / (MEASURE_FRAMES - 1));
}

JNIEXPORT jfloat JNICALL Java_com_milemex_VIApp_EngineGetFPS(JNIEnv *env, jobject thiz)
{
	int count = g_frames < FPS_FRAMES ? g_frames : FPS_FRAMES;
	double newest, oldest;

	if (count < 2)
		return 0;
	newest = g_times[(g_frames - 1) % FPS_FRAMES];
	oldest = g_times[(g_frames - count) % FPS_FRAMES];
	return newest > oldest ? (jfloat)((count - 1) / (newest - oldest)) : 0;
}

JNIEXPORT void JNICALL Java_com_milemex_VIApp_EngineReset(JNIEnv *env, jobject thiz)
{
	reset();
}

JNIEXPORT void JNICALL Java_com_milemex_VIApp_EngineSetMode(JNIEnv *env, jobject thiz, jint mode)
{
	g_mode = mode;
}

JNIEXPORT jint JNICALL Java_com_milemex_VIApp_EngineGetMode(JNIEnv *env, jobject thiz)
{
	return g_mode;
}
