/*
 * The native "speex" library that support/Speex.java loads: its JNI glue over Debian's libspeex
 * (narrow-band codec) and libspeexdsp (echo canceller, preprocessor).
 * Audio is 8 kHz 16-bit mono PCM in little-endian byte arrays (AudioRecord/AudioTrack), one
 * frame being 160 samples, 320 bytes, 20 ms. Calls (IpPhone_v2) send 5 frames per datagram;
 * voice messages (VoicemailRecorder, SpeexPlayer) are a file of chunks of frames.
 * Each Speex object gets its own state between Start (init) and Stop (destroy).
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <speex/speex.h>
#include <speex/speex_echo.h>
#include <speex/speex_preprocess.h>

#define FRAME 160
#define FRAME_BYTES (FRAME * 2)
#define FRAMES_IN_PACKET 5
#define SAMPLE_RATE 8000
#define MAX_STATES 8
/* room for a chunk of a voice message (3100 bytes) or a call's packet */
#define BITS_BYTES 4096

typedef struct {
	jweak owner;
	void *enc, *dec;
	SpeexBits encBits, decBits;
	char encBytes[BITS_BYTES], decBytes[BITS_BYTES];
	SpeexBits *chunk; /* the bits that the chunk pointers report: encoding or decoding */
	SpeexEchoState *echo;
	SpeexPreprocessState *pre;
	int activeProcessing;
	spx_int16_t *delay; /* ring of the frames played, until they reach the microphone */
	int delayFrames, delayPos;
} State;

static State states[MAX_STATES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static State *Find(JNIEnv *env, jobject self)
{
	int i;
	for (i = 0; i < MAX_STATES; i++)
		if (states[i].owner && (*env)->IsSameObject(env, states[i].owner, self))
			return &states[i];
	return NULL;
}

static void Release(JNIEnv *env, State *s)
{
	speex_encoder_destroy(s->enc);
	speex_decoder_destroy(s->dec);
	speex_bits_destroy(&s->encBits);
	speex_bits_destroy(&s->decBits);
	speex_preprocess_state_destroy(s->pre);
	speex_echo_state_destroy(s->echo);
	free(s->delay);
	(*env)->DeleteWeakGlobalRef(env, s->owner);
	memset(s, 0, sizeof(State));
}

static jsize Length(JNIEnv *env, jbyteArray a)
{
	return a ? (*env)->GetArrayLength(env, a) : 0;
}

/* One frame from bytes (little-endian samples); missing bytes read as silence. */
static void GetFrame(JNIEnv *env, jbyteArray a, spx_int16_t *pcm)
{
	unsigned char b[FRAME_BYTES];
	jsize n = Length(env, a);
	int i;
	if (n > FRAME_BYTES)
		n = FRAME_BYTES;
	memset(b, 0, sizeof(b));
	if (n > 0)
		(*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)b);
	for (i = 0; i < FRAME; i++)
		pcm[i] = (spx_int16_t)(b[2 * i] | (b[2 * i + 1] << 8));
}

static void PutFrame(JNIEnv *env, jbyteArray a, jsize offset, const spx_int16_t *pcm)
{
	unsigned char b[FRAME_BYTES];
	int i;
	if (offset < 0 || offset + FRAME_BYTES > Length(env, a))
		return;
	for (i = 0; i < FRAME; i++) {
		b[2 * i] = pcm[i] & 0xff;
		b[2 * i + 1] = (pcm[i] >> 8) & 0xff;
	}
	(*env)->SetByteArrayRegion(env, a, offset, FRAME_BYTES, (jbyte *)b);
}

/* Copies the chunk encoded so far into the array. Closed, its last part byte ends with Speex's
 * terminator (a 0 bit, then 1s): the decoder stops there and the next chunk starts on a byte. */
static void CopyChunk(JNIEnv *env, State *s, jbyteArray a, int closed)
{
	jsize n = s->encBits.charPtr, max = Length(env, a);
	if (n > max)
		n = max;
	if (n > 0)
		(*env)->SetByteArrayRegion(env, a, 0, n, (jbyte *)s->encBits.chars);
	if (s->encBits.bitPtr > 0 && n < max) {
		jbyte last = s->encBits.chars[n];
		if (closed)
			last |= (1 << (7 - s->encBits.bitPtr)) - 1;
		(*env)->SetByteArrayRegion(env, a, n, 1, &last);
	}
}

#define METHOD(type, name) JNIEXPORT type JNICALL Java_com_peltadex_android_horizoncalllibrary_support_Speex_##name
/* Every call holds the lock, so setQuality from another thread never meets a frame half done. */
#define ENTER(fail) State *s; pthread_mutex_lock(&lock); s = Find(env, self); \
	if (!s) { pthread_mutex_unlock(&lock); return fail; }
#define LEAVE pthread_mutex_unlock(&lock)

/* hasLowLatencyAudio would have the library play audio itself; the app always plays through an
 * AudioTrack (IpPhone_v2.determineLowLatencyParameters turns it off), so it changes nothing here.
 * Active processing (calls) adds noise suppression and voice detection with discontinuous
 * transmission, so that silence encodes to a few bytes. */
METHOD(jint, init)(JNIEnv *env, jobject self, jint speexQuality, jint echoTailLength,
		jint echoDelayBufferSize, jboolean hasLowLatencyAudio, jboolean activeProcessing)
{
	int i, rate = SAMPLE_RATE, on = 1;
	State *s;
	pthread_mutex_lock(&lock);
	s = Find(env, self);
	for (i = 0; !s && i < MAX_STATES; i++) {
		/* a slot is free, or its Speex object was collected without Stop */
		if (states[i].owner && (*env)->IsSameObject(env, states[i].owner, NULL))
			Release(env, &states[i]);
		if (!states[i].owner)
			s = &states[i];
	}
	if (!s) {
		pthread_mutex_unlock(&lock);
		return -1;
	}
	if (s->owner)
		Release(env, s);
	s->owner = (*env)->NewWeakGlobalRef(env, self);
	s->enc = speex_encoder_init(&speex_nb_mode);
	s->dec = speex_decoder_init(&speex_nb_mode);
	speex_encoder_ctl(s->enc, SPEEX_SET_QUALITY, &speexQuality);
	speex_encoder_ctl(s->enc, SPEEX_SET_SAMPLING_RATE, &rate);
	speex_decoder_ctl(s->dec, SPEEX_SET_SAMPLING_RATE, &rate);
	speex_decoder_ctl(s->dec, SPEEX_SET_ENH, &on);
	s->activeProcessing = activeProcessing;
	if (activeProcessing) {
		speex_encoder_ctl(s->enc, SPEEX_SET_VAD, &on);
		speex_encoder_ctl(s->enc, SPEEX_SET_DTX, &on);
	}
	speex_bits_init_buffer(&s->encBits, s->encBytes, BITS_BYTES);
	speex_bits_init_buffer(&s->decBits, s->decBytes, BITS_BYTES);
	s->chunk = &s->encBits;
	/* the tail is in samples (800 = 100 ms) */
	s->echo = speex_echo_state_init(FRAME, echoTailLength > FRAME ? echoTailLength : FRAME);
	speex_echo_ctl(s->echo, SPEEX_ECHO_SET_SAMPLING_RATE, &rate);
	s->pre = speex_preprocess_state_init(FRAME, SAMPLE_RATE);
	/* the delay is in frames: those queued between decoding and the loudspeaker */
	s->delayFrames = echoDelayBufferSize > 0 ? echoDelayBufferSize : 0;
	s->delay = calloc(s->delayFrames * FRAME + 1, sizeof(spx_int16_t));
	LEAVE;
	return 0;
}

METHOD(jint, destroy)(JNIEnv *env, jobject self)
{
	ENTER(-1);
	Release(env, s);
	LEAVE;
	return 0;
}

/* Returns the new bit rate in kbit/s. */
METHOD(jfloat, setQuality)(JNIEnv *env, jobject self, jint speexQuality)
{
	spx_int32_t rate = 0;
	ENTER(0);
	speex_encoder_ctl(s->enc, SPEEX_SET_QUALITY, &speexQuality);
	speex_encoder_ctl(s->enc, SPEEX_GET_BITRATE, &rate);
	LEAVE;
	return rate / 1000.0f;
}

METHOD(void, preprocess_1estimate_1update)(JNIEnv *env, jobject self, jbyteArray recordResult)
{
	spx_int16_t pcm[FRAME];
	ENTER();
	GetFrame(env, recordResult, pcm);
	speex_preprocess_estimate_update(s->pre, pcm);
	LEAVE;
}

/* Cleans the frame in place (noise suppression, and echo when a call cancels it); returns the
 * preprocessor's result. */
METHOD(jint, preprocess)(JNIEnv *env, jobject self, jbyteArray inputDataBuffer)
{
	spx_int16_t pcm[FRAME];
	int speech;
	ENTER(-1);
	GetFrame(env, inputDataBuffer, pcm);
	speech = speex_preprocess_run(s->pre, pcm);
	PutFrame(env, inputDataBuffer, 0, pcm);
	LEAVE;
	return speech;
}

/* Voice messages: frames are encoded into a chunk; chunkCharPtr and chunkBitPtr tell how far it has
 * grown, getChunk copies it out as it stands and finishChunk copies it out closed. */
METHOD(void, startChunk)(JNIEnv *env, jobject self, jbyteArray chunkBuffer)
{
	ENTER();
	speex_bits_reset(&s->encBits);
	s->chunk = &s->encBits;
	LEAVE;
}

METHOD(void, encodeChunkPacket)(JNIEnv *env, jobject self, jbyteArray packetBuffer)
{
	spx_int16_t pcm[FRAME];
	ENTER();
	GetFrame(env, packetBuffer, pcm);
	speex_encode_int(s->enc, pcm, &s->encBits);
	LEAVE;
}

METHOD(void, getChunk)(JNIEnv *env, jobject self, jbyteArray chunkBuffer)
{
	ENTER();
	CopyChunk(env, s, chunkBuffer, 0);
	LEAVE;
}

METHOD(void, finishChunk)(JNIEnv *env, jobject self, jbyteArray chunkBuffer)
{
	ENTER();
	CopyChunk(env, s, chunkBuffer, 1);
	LEAVE;
}

METHOD(jint, chunkCharPtr)(JNIEnv *env, jobject self)
{
	int n;
	ENTER(0);
	n = s->chunk->charPtr;
	LEAVE;
	return n;
}

METHOD(jint, chunkBitPtr)(JNIEnv *env, jobject self)
{
	int n;
	ENTER(0);
	n = s->chunk->bitPtr;
	LEAVE;
	return n;
}

METHOD(jint, bitsRemaining)(JNIEnv *env, jobject self)
{
	int n;
	ENTER(0);
	n = speex_bits_remaining(s->chunk);
	LEAVE;
	return n;
}

/* Playing: the first bytesInChunkRemaining bytes are copied in to be decoded frame by frame, so
 * the array is free again at once; returns the bytes taken. */
METHOD(jint, setDecodeBuffer)(JNIEnv *env, jobject self, jbyteArray decodedBuffer, jint bytesInChunkRemaining)
{
	jsize n = Length(env, decodedBuffer);
	jbyte *bytes;
	ENTER(0);
	if (bytesInChunkRemaining < n)
		n = bytesInChunkRemaining > 0 ? bytesInChunkRemaining : 0;
	bytes = (*env)->GetByteArrayElements(env, decodedBuffer, NULL);
	speex_bits_read_from(&s->decBits, (char *)bytes, n);
	(*env)->ReleaseByteArrayElements(env, decodedBuffer, bytes, JNI_ABORT);
	s->chunk = &s->decBits;
	LEAVE;
	return n;
}

METHOD(void, releaseDecodeBuffer)(JNIEnv *env, jobject self, jbyteArray decodedBuffer)
{
	/* setDecodeBuffer keeps a copy, not the array: nothing is held. */
}

/* Decodes the next frame into 320 bytes; 0 when done, -1 at the end of the stream, -2 if corrupt. */
METHOD(jint, decodeChunk)(JNIEnv *env, jobject self, jbyteArray decodedBuffer)
{
	spx_int16_t pcm[FRAME];
	int result;
	ENTER(-1);
	result = speex_decode_int(s->dec, &s->decBits, pcm);
	if (result == 0)
		PutFrame(env, decodedBuffer, 0, pcm);
	LEAVE;
	return result;
}

/* Fills inputBuffer with a silent frame and encodes it into silence; returns the encoded bytes. */
METHOD(jint, getSilencePacket)(JNIEnv *env, jobject self, jbyteArray inputBuffer, jbyteArray silence)
{
	spx_int16_t pcm[FRAME];
	SpeexBits bits;
	char out[256];
	int n;
	ENTER(0);
	memset(pcm, 0, sizeof(pcm));
	PutFrame(env, inputBuffer, 0, pcm);
	speex_bits_init(&bits);
	speex_encode_int(s->enc, pcm, &bits);
	n = speex_bits_write(&bits, out, Length(env, silence) < (jsize)sizeof(out) ? Length(env, silence) : (jsize)sizeof(out));
	speex_bits_destroy(&bits);
	(*env)->SetByteArrayRegion(env, silence, 0, n, (jbyte *)out);
	LEAVE;
	return n;
}

/*
 * One 20 ms step of a call (IpPhone_v2.JNI): decodes frame decodedFrameIndex of the received packet
 * into decodedBuffer at decodedFrameIndex * 320 (unless noPlayback), takes the echo of what was
 * played out of the microphone frame (if echoCancel), cleans it, leaves it in echoCancelledBuffer
 * and encodes it as frame encodedFrameCount of the outgoing packet; a muted microphone sends
 * silence. Returns the bytes of the packet so far; after its 5th frame they are in encodedBuffer,
 * fewer than 9 when it was silence. 229 bytes is a meta packet, so a packet keeps under that.
 */
METHOD(jint, appJNI)(JNIEnv *env, jobject self, jbyteArray recordingBuffer, jbyteArray receivedPacket,
		jbyteArray encodedBuffer, jbyteArray decodedBuffer, jint encodedFrameCount, jint decodedFrameIndex,
		jbyteArray echoCancelledBuffer, jboolean echoCancel, jboolean noPlayback, jboolean micMuted)
{
	spx_int16_t played[FRAME], reference[FRAME], mic[FRAME], clean[FRAME];
	char packet[256];
	int n;
	ENTER(0);
	memset(played, 0, sizeof(played));
	if (!noPlayback && receivedPacket) {
		if (decodedFrameIndex == 0) {
			n = Length(env, receivedPacket) < (jsize)sizeof(packet) ? Length(env, receivedPacket) : (jsize)sizeof(packet);
			(*env)->GetByteArrayRegion(env, receivedPacket, 0, n, (jbyte *)packet);
			speex_bits_read_from(&s->decBits, packet, n);
		}
		/* a frame missing from the packet is concealed from the ones before */
		if (speex_decode_int(s->dec, &s->decBits, played) != 0)
			speex_decode_int(s->dec, NULL, played);
		PutFrame(env, decodedBuffer, decodedFrameIndex * FRAME_BYTES, played);
	}
	if (s->delayFrames > 0) {
		spx_int16_t *slot = s->delay + s->delayPos * FRAME;
		memcpy(reference, slot, sizeof(reference));
		memcpy(slot, played, sizeof(played));
		s->delayPos = (s->delayPos + 1) % s->delayFrames;
	} else
		memcpy(reference, played, sizeof(played));

	if (micMuted)
		memset(mic, 0, sizeof(mic));
	else
		GetFrame(env, recordingBuffer, mic);
	if (echoCancel)
		speex_echo_cancellation(s->echo, mic, reference, clean);
	else
		memcpy(clean, mic, sizeof(mic));
	if (s->activeProcessing) {
		speex_preprocess_ctl(s->pre, SPEEX_PREPROCESS_SET_ECHO_STATE, echoCancel ? s->echo : NULL);
		speex_preprocess_run(s->pre, clean);
	}
	PutFrame(env, echoCancelledBuffer, 0, clean);

	if (encodedFrameCount == 0)
		speex_bits_reset(&s->encBits);
	speex_encode_int(s->enc, clean, &s->encBits);
	if (encodedFrameCount < FRAMES_IN_PACKET - 1) {
		n = speex_bits_nbytes(&s->encBits);
	} else {
		n = Length(env, encodedBuffer) - 1;
		n = speex_bits_write(&s->encBits, packet, n < (int)sizeof(packet) ? n : (int)sizeof(packet));
		(*env)->SetByteArrayRegion(env, encodedBuffer, 0, n, (jbyte *)packet);
	}
	LEAVE;
	return n;
}
