/* Stand-in: no registry serves the org.xiph.libvorbis / org.xiph.libogg Java API; these classes
 * hand on to Debian's libvorbis/libogg through JNI. This is the glue behind org.xiph.libogg.NativeLib.
 * Structs live in malloc'ed memory, their pointers are held by the Java objects as longs; packets
 * and pages are copied into Java byte arrays. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <ogg/ogg.h>
#include <vorbis/codec.h>
#include <vorbis/vorbisenc.h>

#define FN(name) JNICALL Java_org_xiph_libogg_NativeLib_##name
#define P(t, x) ((t *)(intptr_t)(x))

/* copies a libvorbis packet into the Java ogg_packet's fields */
static void put_packet(JNIEnv *env, jobject jp, ogg_packet *op)
{
	jclass c = (*env)->GetObjectClass(env, jp);
	jbyteArray data = (*env)->NewByteArray(env, op->bytes);
	(*env)->SetByteArrayRegion(env, data, 0, op->bytes, (jbyte *)op->packet);
	(*env)->SetObjectField(env, jp, (*env)->GetFieldID(env, c, "packet", "[B"), data);
	(*env)->SetIntField(env, jp, (*env)->GetFieldID(env, c, "b_o_s", "I"), op->b_o_s);
	(*env)->SetIntField(env, jp, (*env)->GetFieldID(env, c, "e_o_s", "I"), op->e_o_s);
	(*env)->SetLongField(env, jp, (*env)->GetFieldID(env, c, "granulepos", "J"), op->granulepos);
	(*env)->SetLongField(env, jp, (*env)->GetFieldID(env, c, "packetno", "J"), op->packetno);
}

JNIEXPORT void FN(free)(JNIEnv *env, jclass cls, jint kind, jlong p)
{
	if (!p)
		return;
	switch (kind) {
	case 0: vorbis_info_clear(P(vorbis_info, p)); break;
	case 1: vorbis_comment_clear(P(vorbis_comment, p)); break;
	case 2: vorbis_dsp_clear(P(vorbis_dsp_state, p)); break;
	case 3: vorbis_block_clear(P(vorbis_block, p)); break;
	case 4: ogg_stream_clear(P(ogg_stream_state, p)); break;
	}
	free(P(void, p));
}

JNIEXPORT jlong FN(infoNew)(JNIEnv *env, jclass cls)
{
	vorbis_info *vi = calloc(1, sizeof(vorbis_info));
	vorbis_info_init(vi);
	return (jlong)(intptr_t)vi;
}

JNIEXPORT jint FN(encodeInitVbr)(JNIEnv *env, jclass cls, jlong vi, jint channels, jint rate, jfloat quality)
{
	return vorbis_encode_init_vbr(P(vorbis_info, vi), channels, rate, quality);
}

JNIEXPORT jlong FN(commentNew)(JNIEnv *env, jclass cls)
{
	vorbis_comment *vc = calloc(1, sizeof(vorbis_comment));
	vorbis_comment_init(vc);
	return (jlong)(intptr_t)vc;
}

JNIEXPORT void FN(commentAddTag)(JNIEnv *env, jclass cls, jlong vc, jstring tag, jstring contents)
{
	const char *t = (*env)->GetStringUTFChars(env, tag, NULL);
	const char *c = (*env)->GetStringUTFChars(env, contents, NULL);
	vorbis_comment_add_tag(P(vorbis_comment, vc), t, c);
	(*env)->ReleaseStringUTFChars(env, tag, t);
	(*env)->ReleaseStringUTFChars(env, contents, c);
}

/* zeroed until vorbis_analysis_init; vorbis_dsp_clear copes with both */
JNIEXPORT jlong FN(dspNew)(JNIEnv *env, jclass cls)
{
	return (jlong)(intptr_t)calloc(1, sizeof(vorbis_dsp_state));
}

/* the channel count on success, 0 on failure */
JNIEXPORT jint FN(analysisInit)(JNIEnv *env, jclass cls, jlong v, jlong vi)
{
	return vorbis_analysis_init(P(vorbis_dsp_state, v), P(vorbis_info, vi)) == 0 ? P(vorbis_info, vi)->channels : 0;
}

JNIEXPORT jint FN(headerout)(JNIEnv *env, jclass cls, jlong v, jlong vc, jobject op, jobject opComm, jobject opCode)
{
	ogg_packet h, hc, hk;
	int r = vorbis_analysis_headerout(P(vorbis_dsp_state, v), P(vorbis_comment, vc), &h, &hc, &hk);
	if (r == 0) {
		put_packet(env, op, &h);
		put_packet(env, opComm, &hc);
		put_packet(env, opCode, &hk);
	}
	return r;
}

JNIEXPORT jint FN(pcmCurrent)(JNIEnv *env, jclass cls, jlong v)
{
	return P(vorbis_dsp_state, v)->pcm_current;
}

/* copies vals samples per channel from pcm[ch][from..] into libvorbis; vals 0 marks the end */
JNIEXPORT jint FN(wrote)(JNIEnv *env, jclass cls, jlong v, jobjectArray pcm, jint from, jint vals)
{
	vorbis_dsp_state *vd = P(vorbis_dsp_state, v);
	if (vals > 0) {
		float **buf = vorbis_analysis_buffer(vd, vals);
		int ch;
		for (ch = 0; ch < vd->vi->channels; ch++) {
			jfloatArray a = (*env)->GetObjectArrayElement(env, pcm, ch);
			(*env)->GetFloatArrayRegion(env, a, from, vals, buf[ch]);
			(*env)->DeleteLocalRef(env, a);
			if ((*env)->ExceptionCheck(env))
				return -1;
		}
	}
	return vorbis_analysis_wrote(vd, vals);
}

JNIEXPORT jlong FN(blockNew)(JNIEnv *env, jclass cls, jlong v)
{
	vorbis_block *vb = calloc(1, sizeof(vorbis_block));
	vorbis_block_init(P(vorbis_dsp_state, v), vb);
	return (jlong)(intptr_t)vb;
}

JNIEXPORT jint FN(blockout)(JNIEnv *env, jclass cls, jlong v, jlong vb)
{
	return vorbis_analysis_blockout(P(vorbis_dsp_state, v), P(vorbis_block, vb));
}

JNIEXPORT jint FN(analysis)(JNIEnv *env, jclass cls, jlong vb, jobject op)
{
	ogg_packet p;
	int r = vorbis_analysis(P(vorbis_block, vb), op ? &p : NULL);
	if (r == 0 && op)
		put_packet(env, op, &p);
	return r;
}

JNIEXPORT jint FN(addblock)(JNIEnv *env, jclass cls, jlong vb)
{
	return vorbis_bitrate_addblock(P(vorbis_block, vb));
}

JNIEXPORT jint FN(flushpacket)(JNIEnv *env, jclass cls, jlong v, jobject op)
{
	ogg_packet p;
	int r = vorbis_bitrate_flushpacket(P(vorbis_dsp_state, v), &p);
	if (r > 0)
		put_packet(env, op, &p);
	return r;
}

JNIEXPORT jlong FN(streamNew)(JNIEnv *env, jclass cls, jint serialno)
{
	ogg_stream_state *os = calloc(1, sizeof(ogg_stream_state));
	ogg_stream_init(os, serialno);
	return (jlong)(intptr_t)os;
}

/* libogg copies the packet data, so the Java array is released right after */
JNIEXPORT jint FN(packetin)(JNIEnv *env, jclass cls, jlong os, jobject jp)
{
	jclass c = (*env)->GetObjectClass(env, jp);
	jbyteArray data = (*env)->GetObjectField(env, jp, (*env)->GetFieldID(env, c, "packet", "[B"));
	ogg_packet op;
	int r;
	op.bytes = (*env)->GetArrayLength(env, data);
	op.packet = (unsigned char *)(*env)->GetByteArrayElements(env, data, NULL);
	op.b_o_s = (*env)->GetIntField(env, jp, (*env)->GetFieldID(env, c, "b_o_s", "I"));
	op.e_o_s = (*env)->GetIntField(env, jp, (*env)->GetFieldID(env, c, "e_o_s", "I"));
	op.granulepos = (*env)->GetLongField(env, jp, (*env)->GetFieldID(env, c, "granulepos", "J"));
	op.packetno = (*env)->GetLongField(env, jp, (*env)->GetFieldID(env, c, "packetno", "J"));
	r = ogg_stream_packetin(P(ogg_stream_state, os), &op);
	(*env)->ReleaseByteArrayElements(env, data, (jbyte *)op.packet, JNI_ABORT);
	return r;
}

/* the next page as {header, body}, or null when libogg has none ready */
JNIEXPORT jobjectArray FN(page)(JNIEnv *env, jclass cls, jlong os, jboolean flush)
{
	ogg_page og;
	jobjectArray hb;
	jbyteArray h, b;
	if (!(flush ? ogg_stream_flush(P(ogg_stream_state, os), &og) : ogg_stream_pageout(P(ogg_stream_state, os), &og)))
		return NULL;
	h = (*env)->NewByteArray(env, og.header_len);
	(*env)->SetByteArrayRegion(env, h, 0, og.header_len, (jbyte *)og.header);
	b = (*env)->NewByteArray(env, og.body_len);
	(*env)->SetByteArrayRegion(env, b, 0, og.body_len, (jbyte *)og.body);
	hb = (*env)->NewObjectArray(env, 2, (*env)->GetObjectClass(env, h), NULL);
	(*env)->SetObjectArrayElement(env, hb, 0, h);
	(*env)->SetObjectArrayElement(env, hb, 1, b);
	return hb;
}
