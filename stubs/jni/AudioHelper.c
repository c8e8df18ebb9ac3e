/*
 * Stand-in for libAudioHelper, the missing native part of
 * com.priderio.app.smartheadset.android.pwm.pcm.AudioHelper. The tree holds no description of the
 * signal that library decodes, so this one decodes nothing: open() keeps the stream's format in a
 * handle (the field _audioHelperHandle), process() takes the audio and reports no decoded data
 * (it never calls AudioHelper.callback), close() frees the handle.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

struct audio_helper {
	jint sample_rate;
	jint channel_count;
	jint bits;
	jlong bytes_taken;
};

static jfieldID handle_field(JNIEnv *env, jobject self)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "_audioHelperHandle", "J");
}

static struct audio_helper *get_handle(JNIEnv *env, jobject self)
{
	return (struct audio_helper *) (intptr_t) (*env)->GetLongField(env, self, handle_field(env, self));
}

JNIEXPORT jboolean JNICALL Java_com_priderio_app_smartheadset_android_pwm_pcm_AudioHelper_open(
		JNIEnv *env, jobject self, jint sample_rate, jint channel_count, jint bits)
{
	struct audio_helper *helper = get_handle(env, self);
	if (helper == NULL) {
		helper = calloc(1, sizeof *helper);
		if (helper == NULL)
			return JNI_FALSE;
		(*env)->SetLongField(env, self, handle_field(env, self), (jlong) (intptr_t) helper);
	}
	helper->sample_rate = sample_rate;
	helper->channel_count = channel_count;
	helper->bits = bits;
	helper->bytes_taken = 0;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_priderio_app_smartheadset_android_pwm_pcm_AudioHelper_process(
		JNIEnv *env, jobject self, jbyteArray data, jint length)
{
	struct audio_helper *helper = get_handle(env, self);
	if (helper == NULL || data == NULL || length < 0 || length > (*env)->GetArrayLength(env, data))
		return JNI_FALSE;
	helper->bytes_taken += length;
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_priderio_app_smartheadset_android_pwm_pcm_AudioHelper_close(
		JNIEnv *env, jobject self)
{
	free(get_handle(env, self));
	(*env)->SetLongField(env, self, handle_field(env, self), 0);
}
