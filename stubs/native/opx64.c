/* Stand-in for the Opus natives (opx64): the JNI glue behind
 * org.jitsi.impl.neomedia.codec.audio.opus.Opus, handing on to Debian's libopus.
 * Handles point at a codec with its channel count, as longs; PCM is 16-bit in native byte order. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <opus/opus.h>

#define FN(name) JNICALL Java_org_jitsi_impl_neomedia_codec_audio_opus_Opus_##name
typedef struct { int channels; void *codec; } handle;
#define H(x) ((handle *)(intptr_t)(x))
#define ENC(x) ((OpusEncoder *)H(x)->codec)
#define DEC(x) ((OpusDecoder *)H(x)->codec)

static jlong wrap(void *codec, int channels)
{
	handle *h;
	if (!codec)
		return 0;
	h = malloc(sizeof(handle));
	h->channels = channels;
	h->codec = codec;
	return (jlong)(intptr_t)h;
}

JNIEXPORT jint FN(encoder_1get_1size)(JNIEnv *env, jclass c, jint channels) { return opus_encoder_get_size(channels); }

JNIEXPORT jlong FN(encoder_1create)(JNIEnv *env, jclass c, jint rate, jint channels)
{
	int err = 0;
	OpusEncoder *e = opus_encoder_create(rate, channels, OPUS_APPLICATION_VOIP, &err);
	return err == OPUS_OK ? wrap(e, channels) : 0;
}

JNIEXPORT void FN(encoder_1destroy)(JNIEnv *env, jclass c, jlong e) { if (e) { opus_encoder_destroy(ENC(e)); free(H(e)); } }

#define SETTER(jname, req) \
	JNIEXPORT jint FN(jname)(JNIEnv *env, jclass c, jlong e, jint v) { return opus_encoder_ctl(ENC(e), req(v)); }
#define GETTER(jname, req) \
	JNIEXPORT jint FN(jname)(JNIEnv *env, jclass c, jlong e) { opus_int32 v = 0; opus_encoder_ctl(ENC(e), req(&v)); return v; }

SETTER(encoder_1set_1bitrate, OPUS_SET_BITRATE)
GETTER(encoder_1get_1bitrate, OPUS_GET_BITRATE)
SETTER(encoder_1set_1bandwidth, OPUS_SET_BANDWIDTH)
GETTER(encoder_1get_1bandwidth, OPUS_GET_BANDWIDTH)
SETTER(encoder_1set_1vbr, OPUS_SET_VBR)
GETTER(encoder_1get_1vbr, OPUS_GET_VBR)
SETTER(encoder_1set_1vbr_1constraint, OPUS_SET_VBR_CONSTRAINT)
GETTER(encoder_1get_1vbr_1constraint, OPUS_GET_VBR_CONSTRAINT)
SETTER(encoder_1set_1complexity, OPUS_SET_COMPLEXITY)
SETTER(encoder_1set_1inband_1fec, OPUS_SET_INBAND_FEC)
SETTER(encoder_1set_1force_1channels, OPUS_SET_FORCE_CHANNELS)
SETTER(encoder_1set_1dtx, OPUS_SET_DTX)
GETTER(encoder_1get_1dtx, OPUS_GET_DTX)
SETTER(encoder_1set_1packet_1loss_1perc, OPUS_SET_PACKET_LOSS_PERC)
SETTER(encoder_1set_1max_1bandwidth, OPUS_SET_MAX_BANDWIDTH)

/* frameSize samples per channel from input[offset]; returns the bytes written or an opus error */
JNIEXPORT jint FN(encode)(JNIEnv *env, jclass c, jlong e, jbyteArray input, jint offset, jint frameSize, jbyteArray output, jint maxLength)
{
	jint outLen = (*env)->GetArrayLength(env, output);
	if (maxLength > outLen)
		maxLength = outLen;
	if (offset < 0 || (offset + frameSize * 2 * H(e)->channels) > (*env)->GetArrayLength(env, input))
		return OPUS_BAD_ARG;
	jbyte *in = (*env)->GetPrimitiveArrayCritical(env, input, 0);
	jbyte *out = (*env)->GetPrimitiveArrayCritical(env, output, 0);
	int n = opus_encode(ENC(e), (const opus_int16 *)(in + offset), frameSize, (unsigned char *)out, maxLength);
	(*env)->ReleasePrimitiveArrayCritical(env, output, out, 0);
	(*env)->ReleasePrimitiveArrayCritical(env, input, in, JNI_ABORT);
	return n;
}

JNIEXPORT jint FN(decoder_1get_1size)(JNIEnv *env, jclass c, jint channels) { return opus_decoder_get_size(channels); }

JNIEXPORT jlong FN(decoder_1create)(JNIEnv *env, jclass c, jint rate, jint channels)
{
	int err = 0;
	OpusDecoder *d = opus_decoder_create(rate, channels, &err);
	return err == OPUS_OK ? wrap(d, channels) : 0;
}

JNIEXPORT void FN(decoder_1destroy)(JNIEnv *env, jclass c, jlong d) { if (d) { opus_decoder_destroy(DEC(d)); free(H(d)); } }

/* decodes one packet (or conceals one when inputLength is 0) into at most frameSize samples per
 * channel, bounded by the output array; returns the samples per channel or an opus error */
JNIEXPORT jint FN(decode)(JNIEnv *env, jclass c, jlong d, jbyteArray input, jint offset, jint inputLength, jbyteArray output, jint frameSize, jint decodeFec)
{
	int channels = H(d)->channels;
	jint cap = (*env)->GetArrayLength(env, output) / (2 * channels);
	if (frameSize > cap)
		frameSize = cap;
	jbyte *in = input && inputLength > 0 ? (*env)->GetPrimitiveArrayCritical(env, input, 0) : 0;
	jbyte *out = (*env)->GetPrimitiveArrayCritical(env, output, 0);
	int n = opus_decode(DEC(d), in ? (const unsigned char *)(in + offset) : 0, in ? inputLength : 0, (opus_int16 *)out, frameSize, decodeFec);
	(*env)->ReleasePrimitiveArrayCritical(env, output, out, 0);
	if (in)
		(*env)->ReleasePrimitiveArrayCritical(env, input, in, JNI_ABORT);
	return n;
}

JNIEXPORT jint FN(packet_1get_1bandwidth)(JNIEnv *env, jclass c, jbyteArray data, jint offset)
{
	jbyte b = 0;
	(*env)->GetByteArrayRegion(env, data, offset, 1, &b);
	return opus_packet_get_bandwidth((const unsigned char *)&b);
}

JNIEXPORT jint FN(packet_1get_1nb_1channels)(JNIEnv *env, jclass c, jbyteArray data, jint offset)
{
	jbyte b = 0;
	(*env)->GetByteArrayRegion(env, data, offset, 1, &b);
	return opus_packet_get_nb_channels((const unsigned char *)&b);
}

JNIEXPORT jint FN(packet_1get_1nb_1frames)(JNIEnv *env, jclass c, jbyteArray data, jint offset, jint length)
{
	jbyte *p = (*env)->GetByteArrayElements(env, data, 0);
	int n = opus_packet_get_nb_frames((const unsigned char *)(p + offset), length);
	(*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
	return n;
}

JNIEXPORT jint FN(decoder_1get_1nb_1samples)(JNIEnv *env, jclass c, jlong d, jbyteArray data, jint offset, jint length)
{
	jbyte *p = (*env)->GetByteArrayElements(env, data, 0);
	int n = opus_decoder_get_nb_samples(DEC(d), (const unsigned char *)(p + offset), length);
	(*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
	return n;
}

JNIEXPORT jint FN(get_1version)(JNIEnv *env, jclass c)
{
	/* "libopus 1.3.1" gives 10301 */
	const char *s = opus_get_version_string();
	int v[3] = { 0, 0, 0 }, i = 0;
	for (; *s && i < 3; s++) {
		if (*s >= '0' && *s <= '9')
			v[i] = v[i] * 10 + (*s - '0');
		else if (*s == '.' && v[i] > 0)
			i++;
	}
	return v[0] * 10000 + v[1] * 100 + v[2];
}
