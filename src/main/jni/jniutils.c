/*
 * Native paths of AfskDec (used when AfskActivity.IsNative is set). Each gives the same result as
 * the Java path beside its declaration: float sums in float, added in order, with no fused
 * multiply-add.
 */
#include <jni.h>
#include <stdlib.h>

#pragma GCC optimize ("fp-contract=off")

/* return average of absolute values of buf[0..size) */
JNIEXPORT jint JNICALL
Java_com_welbero_aprs_u2aprs_AfskDec_averageItCC(JNIEnv *env, jobject thiz, jshortArray buf, jint size)
{
	jshort *b;
	float sum = 0;
	int i;

	/* Java's (int) of the NaN that 0 / 0 gives */
	if (size == 0)
		return 0;
	b = (*env)->GetShortArrayElements(env, buf, NULL);
	for (i = 0; i < size; i++) {
		sum += abs(b[i]);
	}
	(*env)->ReleaseShortArrayElements(env, buf, b, JNI_ABORT);
	return (jint)(sum / size);
}

/* multiply-accumulate of data[bias..bias+size) with F_LUT[0..size) */
JNIEXPORT jfloat JNICALL
Java_com_welbero_aprs_u2aprs_AfskDec_macCC(JNIEnv *env, jobject thiz, jfloatArray data, jint bias, jfloatArray F_LUT, jint size)
{
	jfloat *d, *lut;
	float sum = 0;
	int i;

	d = (*env)->GetFloatArrayElements(env, data, NULL);
	lut = (*env)->GetFloatArrayElements(env, F_LUT, NULL);
	for (i = 0; i < size; i++) {
		sum += d[bias + i] * lut[i];
	}
	(*env)->ReleaseFloatArrayElements(env, F_LUT, lut, JNI_ABORT);
	(*env)->ReleaseFloatArrayElements(env, data, d, JNI_ABORT);
	return sum;
}
