/*
 * Encodes 16-bit PCM from a PcmAudioRecorder into AAC-LC with MediaCodec. Each frame goes to the
 * listener behind a 7-byte ADTS header, and the headerless frames are written to raw_record.aac in
 * app storage. start creates the codec and the file, then calls configure, which starts the codec
 * and then the recorder with encode as its listener. Because of that order, encode runs on the
 * looper of the thread that called start. stop detaches the listener before it stops the recorder,
 * codec and file.
 */
package cast.sender.media.capture;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AacEncoder implements Recorder {

    public PcmAudioRecorder recorder;
    public MediaCodec codec;
    public Recorder.BufferListener listener;
    public Context context;
    public int sampleRate;
    public int channelCount;
    public int bitRate;

    // raw AAC frames without ADTS headers
    public FileOutputStream rawOutput;

    public AacEncoder(Context context) {
        this.context = context;
        recorder = new PcmAudioRecorder(context);
        channelCount = 2;
        // Ties the recorder's channel layout to channelCount, which configure also passes to the
        // codec; 2 gives stereo.
        recorder.channelConfig = channelCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        sampleRate = 44100;
        // The recorder captures at the rate the codec is configured with, and encode's fixed ADTS
        // header assumes this value.
        recorder.sampleRate = sampleRate;
        bitRate = 320000;
    }

    public final void encode(ByteBuffer pcmData) {
        // A timeout of -1 blocks until the codec frees an input buffer, so this call can stall the
        // calling looper.
        int inputIndex = codec.dequeueInputBuffer(-1);
        if (inputIndex >= 0) {
            ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
            if (inputBuffer != null) {
                inputBuffer.put(pcmData);
            }
            codec.queueInputBuffer(inputIndex, 0, pcmData.limit(), 0, 0);
        }

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int outputIndex;
        while (true) {
            // Drains every output the codec has ready, waiting up to 10 ms (the timeout is in
            // microseconds) for each one. Any negative result, including format-change notices,
            // ends the drain, and later output is taken on the next call.
            outputIndex = codec.dequeueOutputBuffer(bufferInfo,10 * 1000);
            if (outputIndex < 0) {
                break;
            }

            ByteBuffer outputBuffer = codec.getOutputBuffer(outputIndex);

            // The codec configuration that comes first is no audio frame and is not passed on.
            if (outputBuffer != null && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                // raw AAC frame without ADTS header
                byte[] chunk = new byte[outputBuffer.remaining()];
                outputBuffer.get(chunk, outputBuffer.position(), outputBuffer.limit());

                // Rewinds the output buffer after the copy so that adtsBuffer.put below reads the
                // frame again.
                outputBuffer.flip();
                try {
                    rawOutput.write(chunk);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // a fixed adts header length 7
                int size = 7 + bufferInfo.size;
                ByteBuffer adtsBuffer = ByteBuffer.allocate(size);
                // header buffer
                byte[] adts = new byte[7];
                int frameLength = adtsBuffer.capacity();
                adts[0] = -1;
                adts[1] = -7;
                // AAC LC at 44.1 kHz (sampling index 4), the rate the recorder captures at.
                adts[2] = 80;
                // The 13-bit ADTS frame length counts the header: bits 12-11 go into the low bits
                // of byte 3, bits 10-3 fill byte 4 and bits 2-0 the top of byte 5. For a 371-byte
                // frame, frameLength is 378, which gives 128, 47 and 95 for bytes 3 to 5.
                adts[3] = (byte) (128 + (frameLength >> 11));
                adts[4] = (byte) ((frameLength & 2047) >> 3);
                adts[5] = (byte) (((frameLength & 7) << 5) + 31);
                adts[6] = -4;
                adtsBuffer.put(adts);

                // aac without the adts header
                adtsBuffer.put(outputBuffer);
                // ready to read from the buffer
                adtsBuffer.flip();

                if (listener != null) {
                    // A new buffer is allocated for every frame, so the listener may keep it after
                    // returning.
                    listener.onBuffer(adtsBuffer);
                }
            }

            // Released only after its bytes were copied into adtsBuffer, because the codec reuses
            // the slot.
            codec.releaseOutputBuffer(outputIndex, false);
        }
    }

    @Override
    public void start() {
        // setListener in configure builds its Handler on this thread, so the thread needs a
        // Looper, and the blocking encode calls run here.
        if (Looper.myLooper() == null || Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Should run in a HandlerThread");
        }

        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        } catch (IOException e) {
            e.printStackTrace();
            codec = null;
            return;
        }
        if (context != null) {
            File rawFile = new File(context.getFilesDir(), "raw_record.aac");
            try {
                rawOutput = new FileOutputStream(rawFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        configure();
    }

    public final void configure() {
        final MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        // Input buffers are sized to the same minimum buffer size that PcmAudioRecorder reads per
        // chunk, so with the stereo setting one chunk fills one input buffer.
        audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, AudioRecord.getMinBufferSize(sampleRate,AudioFormat.CHANNEL_IN_STEREO,AudioFormat.ENCODING_PCM_16BIT));
        codec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();

        recorder.setListener(this::encode).start();
    }

    @Override
    public void stop() {
        // Clearing the listener first turns any PCM buffer the recorder already posted into a
        // no-op in dispatchBuffer, so encode is not called on a stopped codec.
        recorder.setListener(null).stop();
        codec.stop();
        codec.release();

        if (rawOutput != null) {
            try {
                rawOutput.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
