/*
 * A Processor is filled by its chained setters, and process then runs the job. One loop feeds
 * extractor samples into the decoder, passes the kept frames through scale into the encoder via
 * queueFrame, and drains the encoder via drainEncoder, until the encoder reports end of stream.
 * encoder, muxer, audioFormat and the two mux track indices are fields because those helpers share
 * them with process. drainEncoder starts the muxer once the encoder's output format is known. The
 * audio track is copied by copyAudio only after all the video has been written.
 */
package com.alletia.meemo.plugins.video_processer.compress;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Re-encodes a video with MediaCodec: the video track is decoded to YUV 4:2:0 frames, scaled to
 * the output size, thinned to the output frame rate and encoded as H.264 at the given bitrate;
 * the audio track is copied as it is. Both go into an MP4 file.
 */
public class VideoProcessor {
    private static final String OUTPUT_MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Seconds between key frames in the output.
     */
    private static final int I_FRAME_INTERVAL = 1;
    /**
     * Every dequeue waits at most 10 ms, so the loop keeps cycling between decoder and encoder
     * instead of blocking on one of them.
     */
    private static final long TIMEOUT_US = 10_000;

    public interface ProgressListener {
        /**
         * Receives a fraction from 0 to 1.
         */
        void onProgress(float progress);
    }

    public static Processor processor(Context context) {
        return new Processor(context);
    }

    /** Index of the first track whose mime starts with the prefix, -1 if none. */
    public static int selectTrack(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                return i;
            }
        }
        return -1;
    }

    public static class MediaSource {
        public final String path;

        public MediaSource(String path) {
            this.path = path;
        }

        public void setDataSource(MediaExtractor extractor) throws IOException {
            extractor.setDataSource(path);
        }
    }

    public static class Processor {
        private final Context context;
        private String input;
        private String output;
        /**
         * Boxed so that null means unset. Unset or non-positive values fall back to the input's
         * own width, height, frame rate or bitrate.
         */
        private Integer outWidth;
        private Integer outHeight;
        private Integer bitrate;
        private Integer frameRate;
        /**
         * Trim start; 0 keeps the video from its beginning.
         */
        private int startTimeMs;
        private String taskId;
        private ProgressListener progressListener;
        /**
         * The encoder, muxer, audio format and mux tracks are shared with drainEncoder and
         * queueFrame, which is why they live in fields.
         */
        private MediaCodec encoder;
        private MediaMuxer muxer;
        private MediaFormat audioFormat;
        /**
         * Stays -1 until drainEncoder adds the track. copyAudio runs only if muxAudioTrack was
         * set.
         */
        private int muxVideoTrack = -1;
        private int muxAudioTrack = -1;
        private final MediaCodec.BufferInfo encoderInfo = new MediaCodec.BufferInfo();

        Processor(Context context) {
            this.context = context;
        }

        public Processor input(String input) {
            this.input = input;
            return this;
        }

        public Processor output(String output) {
            this.output = output;
            return this;
        }

        public Processor outWidth(int outWidth) {
            this.outWidth = outWidth;
            return this;
        }

        public Processor outHeight(int outHeight) {
            this.outHeight = outHeight;
            return this;
        }

        public Processor bitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        public Processor frameRate(int frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public Processor startTimeMs(int startTimeMs) {
            this.startTimeMs = startTimeMs;
            return this;
        }

        public Processor taskId(String taskId) {
            this.taskId = taskId;
            return this;
        }

        public Processor progressListener(ProgressListener progressListener) {
            this.progressListener = progressListener;
            return this;
        }

        /**
         * Runs the whole job on the calling thread; throws on any failure (the output may then be
         * partial). Results are reported by the caller, progress through the progress listener.
         */
        public void process(VideoCompresserManager.CompresserListener listener) throws Exception {
            if (input == null || output == null) {
                throw new IllegalArgumentException("input and output are required, task " + taskId);
            }
            MediaExtractor extractor = new MediaExtractor();
            // A second extractor lets the audio track be read later from its own position,
            // untouched by the video pass.
            MediaExtractor audioExtractor = new MediaExtractor();
            MediaCodec decoder = null;
            try {
                extractor.setDataSource(input);
                int videoTrack = selectTrack(extractor, "video/");
                if (videoTrack < 0) {
                    throw new IllegalStateException("no video track in " + input);
                }
                MediaFormat inFormat = extractor.getTrackFormat(videoTrack);
                int inWidth = inFormat.getInteger(MediaFormat.KEY_WIDTH);
                int inHeight = inFormat.getInteger(MediaFormat.KEY_HEIGHT);
                // 0 when the container gives no duration; per-frame progress is then skipped.
                long durationUs = inFormat.containsKey(MediaFormat.KEY_DURATION) ? inFormat.getLong(MediaFormat.KEY_DURATION) : 0;
                // 4:2:0 chroma needs even sizes.
                int width = (outWidth != null && outWidth > 0 ? outWidth : inWidth) & ~1;
                // As with width, & ~1 rounds down to an even number: 853 becomes 852.
                int height = (outHeight != null && outHeight > 0 ? outHeight : inHeight) & ~1;
                // Frame rate comes from the setter, else from the input's KEY_FRAME_RATE, else it
                // is 30.
                int fps = frameRate != null && frameRate > 0 ? frameRate
                        : inFormat.containsKey(MediaFormat.KEY_FRAME_RATE) ? inFormat.getInteger(MediaFormat.KEY_FRAME_RATE) : 30;
                // The last bitrate fallback is a tenth of the pixels per second. For example,
                // 1280×720 at 30 fps gives 2,764,800 bps.
                int bps = bitrate != null && bitrate > 0 ? bitrate
                        : inFormat.containsKey(MediaFormat.KEY_BIT_RATE) ? inFormat.getInteger(MediaFormat.KEY_BIT_RATE) : width * height * fps / 10;
                // A long multiplication, so large start times don't overflow an int.
                long startUs = startTimeMs * 1000L;

                audioExtractor.setDataSource(input);
                int audioTrack = selectTrack(audioExtractor, "audio/");

                MediaFormat outFormat = MediaFormat.createVideoFormat(OUTPUT_MIME, width, height);
                outFormat.setInteger(MediaFormat.KEY_BIT_RATE, bps);
                outFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
                outFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
                // scale writes planar YUV 4:2:0, so the encoder is told to expect that layout.
                outFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                encoder = MediaCodec.createEncoderByType(OUTPUT_MIME);
                encoder.configure(outFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.start();

                decoder = MediaCodec.createDecoderByType(inFormat.getString(MediaFormat.KEY_MIME));
                // No output surface is given, so decoded frames arrive in byte buffers that scale
                // can read.
                decoder.configure(inFormat, null, null, 0);
                decoder.start();

                // The muxer is created here but started in drainEncoder, after its tracks have
                // been added.
                muxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                extractor.selectTrack(videoTrack);
                if (startUs > 0) {
                    // Seeks to the key frame before the start so decoding can begin there. Frames
                    // before the start are decoded but dropped by the nextFrameUs check.
                    extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                }

                // At 30 fps, kept frames are 33,333 us apart.
                long frameIntervalUs = 1_000_000L / fps;
                long nextFrameUs = startUs;
                boolean semiPlanar = false;
                // One I420 output frame is reused for every kept frame; 1280×720 needs 1,382,400
                // bytes.
                byte[] frame = new byte[width * height * 3 / 2];
                boolean inputDone = false;
                boolean decodeDone = false;
                boolean encodeDone = false;
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                // Read before the loop because drainEncoder adds the audio track when the
                // encoder's format arrives, and the muxer needs all its tracks before it starts.
                audioFormat = audioTrack >= 0 ? audioExtractor.getTrackFormat(audioTrack) : null;
                // Each pass feeds the decoder at most once, takes at most one decoder output and
                // drains at most one encoder output, so no codec is waited on longer than one
                // timeout.
                while (!encodeDone) {
                    if (!inputDone) {
                        int in = decoder.dequeueInputBuffer(TIMEOUT_US);
                        if (in >= 0) {
                            ByteBuffer buffer = decoder.getInputBuffer(in);
                            buffer.clear();
                            int size = extractor.readSampleData(buffer, 0);
                            if (size < 0) {
                                // A negative size means the extractor has run out of samples, so
                                // the decoder gets an empty end-of-stream buffer.
                                decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                inputDone = true;
                            } else {
                                // advance comes after queueing, so getSampleTime still refers to
                                // this sample.
                                decoder.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                                extractor.advance();
                            }
                        }
                    }
                    if (!decodeDone) {
                        int out = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                        if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            MediaFormat decoded = decoder.getOutputFormat();
                            // Until this format arrives, frames are read as planar. Only a
                            // reported YUV420SemiPlanar format switches how scale reads chroma.
                            semiPlanar = decoded.containsKey(MediaFormat.KEY_COLOR_FORMAT) && decoded.getInteger(MediaFormat.KEY_COLOR_FORMAT)
                                    == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                        } else if (out >= 0) {
                            boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                            // Frames before the start, frames closer than the output interval and
                            // buffers shorter than a frame are dropped.
                            if (info.size >= inWidth * inHeight * 3 / 2 && info.presentationTimeUs >= nextFrameUs) {
                                ByteBuffer decodedFrame = decoder.getOutputBuffer(out);
                                decodedFrame.position(info.offset);
                                scale(decodedFrame, inWidth, inHeight, semiPlanar, frame, width, height);
                                // Times are shifted by startUs, so a kept frame exactly at the
                                // start lands at 0.
                                queueFrame(frame, info.presentationTimeUs - startUs, false);
                                // The max keeps the next slot after this frame. With next at
                                // 33,333 and a frame arriving at 100,000, next becomes 100,001
                                // rather than 66,666, so the frames right after it are not all let
                                // through.
                                nextFrameUs = Math.max(nextFrameUs + frameIntervalUs, info.presentationTimeUs + 1);
                                if (progressListener != null && durationUs > 0) {
                                    // Progress is measured on absolute time, so a trimmed job
                                    // starts at startUs / duration rather than at 0.
                                    progressListener.onProgress(Math.min(1f, (float) info.presentationTimeUs / durationUs));
                                }
                            }
                            // Released only after scale has copied the frame out of it.
                            decoder.releaseOutputBuffer(out, false);
                            // The end flag can arrive on a buffer that also held a frame; that
                            // frame is handled above first.
                            if (end) {
                                queueFrame(null, 0, true);
                                decodeDone = true;
                            }
                        }
                    }
                    // Called on every pass, including after the decoder is done, until the
                    // encoder's own end of stream comes out.
                    encodeDone = drainEncoder();
                }
                // Audio is added only after all the video is written, and only when an audio track
                // exists and the muxer received it.
                if (muxAudioTrack >= 0) {
                    copyAudio(audioExtractor, audioTrack, muxer, muxAudioTrack, startUs);
                }
                if (progressListener != null) {
                    progressListener.onProgress(1f);
                }
                // Skipped when an exception is thrown; the finally block still releases
                // everything.
                muxer.stop();
            } finally {
                extractor.release();
                audioExtractor.release();
                // Null when creating the decoder failed before it was assigned.
                if (decoder != null) {
                    decoder.release();
                }
                if (encoder != null) {
                    encoder.release();
                }
                if (muxer != null) {
                    muxer.release();
                }
            }
        }

        /** Muxes what the encoder has ready; true once its end of stream is out. */
        private boolean drainEncoder() {
            int out = encoder.dequeueOutputBuffer(encoderInfo, TIMEOUT_US);
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The encoder reports its format once, before its first data, and both tracks must
                // be added before muxer.start.
                muxVideoTrack = muxer.addTrack(encoder.getOutputFormat());
                if (audioFormat != null) {
                    muxAudioTrack = muxer.addTrack(audioFormat);
                }
                muxer.start();
            } else if (out >= 0) {
                boolean end = (encoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                // Codec-config buffers are skipped because the format given to the muxer already
                // carries that data. Empty buffers, such as a bare end of stream, are not written.
                if ((encoderInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && encoderInfo.size > 0) {
                    if (muxVideoTrack < 0) {
                        throw new IllegalStateException("encoder gave data before its format");
                    }
                    muxer.writeSampleData(muxVideoTrack, encoder.getOutputBuffer(out), encoderInfo);
                }
                encoder.releaseOutputBuffer(out, false);
                return end;
            }
            // Try-again and other info codes count as not ended.
            return false;
        }

        private void queueFrame(byte[] frame, long timeUs, boolean end) {
            int in;
            // While the encoder has no free input, draining its output frees some. If its end of
            // stream comes out first, there is nowhere left to queue.
            while ((in = encoder.dequeueInputBuffer(TIMEOUT_US)) < 0) {
                // the encoder frees its input as its output is drained
                if (drainEncoder()) {
                    throw new IllegalStateException("encoder ended early");
                }
            }
            if (end) {
                // End of stream is sent as an empty buffer with time 0.
                encoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return;
            }
            ByteBuffer buffer = encoder.getInputBuffer(in);
            buffer.clear();
            // An input buffer smaller than the frame makes put throw BufferOverflowException,
            // which ends the job.
            buffer.put(frame);
            encoder.queueInputBuffer(in, 0, frame.length, timeUs, 0);
        }

        /**
         * Nearest-neighbour scale of a 4:2:0 frame (planar I420, or NV12 when semiPlanar) into a
         * planar I420 frame of the output size.
         */
        private static void scale(ByteBuffer src, int inW, int inH, boolean semiPlanar, byte[] dst, int outW, int outH) {
            // Reads use absolute indexes from the buffer's position, so the position itself is
            // never moved.
            int base = src.position();
            // Source rows are taken as exactly inW bytes apart, with no padding between them.
            int ySize = inW * inH;
            for (int y = 0; y < outH; y++) {
                // Nearest neighbour by integer division: halving 1280 to 640 reads source column
                // 20 for output column 10.
                int sy = y * inH / outH;
                for (int x = 0; x < outW; x++) {
                    dst[y * outW + x] = src.get(base + sy * inW + x * inW / outW);
                }
            }
            // Example at 640×360: U starts at 230,400, each chroma plane is 57,600 bytes, and V
            // starts at 288,000, ending at 345,600, which is 640×360×3/2.
            int outChroma = outW / 2 * (outH / 2);
            int inCW = inW / 2;
            int inCH = inH / 2;
            for (int y = 0; y < outH / 2; y++) {
                int sy = y * inCH / (outH / 2);
                for (int x = 0; x < outW / 2; x++) {
                    int sx = x * inCW / (outW / 2);
                    int d = outW * outH + y * (outW / 2) + x;
                    if (semiPlanar) {
                        // NV12 interleaves U and V after the luma, each chroma row taking inW
                        // bytes, so U sits at sx*2 and V right after it.
                        int s = base + ySize + sy * inW + sx * 2;
                        dst[d] = src.get(s);
                        dst[d + outChroma] = src.get(s + 1);
                    } else {
                        // I420 stores a full U plane of inCW×inCH bytes, followed by the V plane.
                        int s = base + ySize + sy * inCW + sx;
                        dst[d] = src.get(s);
                        dst[d + outChroma] = src.get(s + inCW * inCH);
                    }
                }
            }
        }

        private static void copyAudio(MediaExtractor extractor, int track, MediaMuxer muxer, int muxTrack, long startUs) {
            extractor.selectTrack(track);
            if (startUs > 0) {
                // Seeks to the closest sync here, unlike the video's previous sync; samples still
                // before startUs are skipped below.
                extractor.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            }
            MediaFormat format = extractor.getTrackFormat(track);
            // The buffer is sized to the track's largest sample, or 256 KiB when the format
            // doesn't say.
            int size = format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 256 * 1024;
            ByteBuffer buffer = ByteBuffer.allocateDirect(size);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                buffer.clear();
                int read = extractor.readSampleData(buffer, 0);
                if (read < 0) {
                    break;
                }
                long time = extractor.getSampleTime();
                if (time >= startUs) {
                    // Times get the same startUs shift as the video frames.
                    info.set(0, read, time - startUs, extractor.getSampleFlags());
                    muxer.writeSampleData(muxTrack, buffer, info);
                }
                // advance returns false after the last sample.
                if (!extractor.advance()) {
                    break;
                }
            }
        }
    }
}
