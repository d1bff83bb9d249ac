package com.tencent.tavkit.component;

import com.tencent.tav.asset.Asset;
import com.tencent.tav.asset.MutableComposition;
import com.tencent.tav.asset.MutableCompositionTrack;
import com.tencent.tav.core.AssetExportSession;
import com.tencent.tav.core.ExportConfig;
import com.tencent.tav.core.ExportErrorStatus;
import com.tencent.tav.coremedia.CGSize;
import com.tencent.tav.coremedia.CMTime;
import com.tencent.tav.coremedia.CMTimeRange;
import com.tencent.tav.decoder.logger.Logger;
import com.tencent.tavkit.composition.TAVClip;
import com.tencent.tavkit.composition.TAVComposition;
import com.tencent.tavkit.composition.model.TAVAudio;
import com.tencent.tavkit.composition.resource.TrackInfo;
import com.tencent.tavkit.utils.CompositionUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Stand-in for TAVKit's exporter (vendor SDK, not served; no codec). On its own thread it walks the
 * composition frame by frame at the configured frame rate, renders each frame's description, and
 * writes an MP4 file: an mdat of bit rate x duration bytes (the encoded frames' room, zero-filled)
 * and a moov giving the duration, the output size and a video and/or audio track as the composition
 * has them. It reports start, progress by tenths, completion, error or cancel to its listener.
 */
public class TAVExporter {
    private static final String TAG = "TAVExporter";
    private static final int AUDIO_BIT_RATE = 128000;
    /** Encoding pace: this many milliseconds per frame. */
    private static final int MS_PER_FRAME = 2;

    public interface ExportListener {
        void onExportStart();

        void onExporting(float progress);

        void onExportCompleted(String outputPath);

        void onExportError(AssetExportSession session);

        void onExportCancel();
    }

    private volatile ExportListener listener;
    private volatile boolean exporting;
    private volatile boolean cancelled;

    public void setExportListener(ExportListener listener) {
        this.listener = listener;
    }

    public boolean isExporting() {
        return exporting;
    }

    public void cancelExport() {
        if (exporting) {
            cancelled = true;
        }
    }

    public synchronized void export(final TAVComposition composition, final String outputPath, final ExportConfig config) {
        if (exporting) {
            Logger.w(TAG, "export already running, " + outputPath + " ignored");
            return;
        }
        exporting = true;
        cancelled = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                write(composition, outputPath, config);
            }
        }, TAG).start();
    }

    private void write(TAVComposition composition, String outputPath, ExportConfig config) {
        Logger.i(TAG, "export start: " + outputPath);
        ExportListener l = listener;
        if (l != null) l.onExportStart();
        CMTime duration = composition.getDuration();
        if (duration.getValue() <= 0) {
            error(AssetExportSession.ERR_EMPTY, new IllegalArgumentException("empty composition"));
            return;
        }
        MutableComposition tracks = collectTracks(composition);
        boolean hasVideo = tracks.numberOfTracks(Asset.MEDIA_TYPE_VIDEO) > 0;
        boolean hasAudio = tracks.numberOfTracks(Asset.MEDIA_TYPE_AUDIO) > 0;
        int fps = config.getVideoFrameRate() > 0 ? config.getVideoFrameRate() : 30;
        int frames = (int) Math.ceil(duration.getTimeSeconds() * fps);
        long bitsPerSecond = (hasVideo ? config.getVideoBitRate() : 0) + (hasAudio ? AUDIO_BIT_RATE : 0);
        int frameBytes = (int) (bitsPerSecond / 8 / fps);
        CGSize renderSize = new CGSize(config.getOutputWidth(), config.getOutputHeight());
        File file = new File(outputPath);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(24);
            out.writeBytes("ftypisom");
            out.writeInt(0x200);
            out.writeBytes("isommp41");
            out.writeInt(8 + frames * frameBytes);
            out.writeBytes("mdat");
            byte[] frame = new byte[frameBytes];
            int reported = 0;
            for (int i = 0; i < frames; i++) {
                if (cancelled) {
                    out.close();
                    file.delete();
                    Logger.i(TAG, "export cancelled: " + outputPath);
                    end();
                    l = listener;
                    if (l != null) l.onExportCancel();
                    return;
                }
                composition.imageAtTime(new CMTime((long) i * CMTime.DEFAULT_TIMESCALE / fps), renderSize);
                out.write(frame);
                Thread.sleep(MS_PER_FRAME);
                int tenth = (i + 1) * 10 / frames;
                if (tenth > reported && tenth < 10) {
                    reported = tenth;
                    l = listener;
                    if (l != null) l.onExporting(tenth / 10f);
                }
            }
            out.write(movieBox(duration, config, hasVideo, hasAudio));
        } catch (IOException | InterruptedException | RuntimeException e) {
            error(AssetExportSession.ERR_WRITE, e);
            return;
        }
        Logger.i(TAG, "export completed: " + outputPath + ", " + file.length() + " bytes");
        end();
        l = listener;
        if (l != null) {
            l.onExporting(1f);
            l.onExportCompleted(outputPath);
        }
    }

    /** The exporter is free again before the last callback, so the listener may start the next export. */
    private void end() {
        exporting = false;
    }

    private void error(int code, Throwable throwable) {
        Logger.e(TAG, "export error " + code, throwable);
        end();
        ExportListener l = listener;
        if (l != null) l.onExportError(new AssetExportSession(new ExportErrorStatus(code, throwable)));
    }

    /** The tracks the output gets: the channels' clips back to back, then the extra audio. */
    private static MutableComposition collectTracks(TAVComposition composition) {
        MutableComposition tracks = new MutableComposition();
        addChannels(tracks, composition.getVideoChannels(), Asset.MEDIA_TYPE_VIDEO);
        addChannels(tracks, composition.getAudioChannels(), Asset.MEDIA_TYPE_AUDIO);
        for (TAVAudio audio : composition.getAudios()) {
            for (int i = 0; i < audio.numberOfAudioTracks(); i++) {
                audio.audioCompositionTrackForComposition(tracks, i, true);
            }
        }
        return tracks;
    }

    private static void addChannels(MutableComposition tracks, List<List<TAVClip>> channels, int mediaType) {
        for (List<TAVClip> channel : channels) {
            CMTime start = CMTime.CMTimeZero;
            for (TAVClip clip : channel) {
                CMTimeRange range = new CMTimeRange(start, clip.getDuration());
                for (TrackInfo info : clip.getResource().tracksForType(mediaType)) {
                    MutableCompositionTrack track = CompositionUtils.mutableTrackCompatibleWithTimeRange(tracks, range, mediaType);
                    if (track == null) {
                        track = tracks.addMutableTrackWithMediaType(mediaType, 0);
                    }
                    CompositionUtils.insertTimeRangeToTrack(info, track, range);
                }
                start = range.getEnd();
            }
        }
    }

    private static byte[] movieBox(CMTime duration, ExportConfig config, boolean hasVideo, boolean hasAudio) throws IOException {
        int length = (int) (duration.getValue() * CMTime.DEFAULT_TIMESCALE / duration.getTimeScale());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeInt(108);
        out.writeBytes("mvhd");
        out.writeInt(0);
        out.writeLong(0);
        out.writeInt(CMTime.DEFAULT_TIMESCALE);
        out.writeInt(length);
        out.writeInt(0x10000);
        out.writeShort(0x100);
        out.write(new byte[10]);
        writeMatrix(out);
        out.write(new byte[24]);
        out.writeInt(3);
        int id = 1;
        if (hasVideo) {
            writeTrack(out, id++, length, config.getOutputWidth(), config.getOutputHeight(), "vide");
        }
        if (hasAudio) {
            writeTrack(out, id, length, 0, 0, "soun");
        }
        ByteArrayOutputStream moov = new ByteArrayOutputStream();
        DataOutputStream box = new DataOutputStream(moov);
        box.writeInt(8 + body.size());
        box.writeBytes("moov");
        body.writeTo(box);
        return moov.toByteArray();
    }

    private static void writeTrack(DataOutputStream out, int id, int length, int width, int height, String handler) throws IOException {
        out.writeInt(8 + 92 + 8 + 32 + 33);
        out.writeBytes("trak");
        out.writeInt(92);
        out.writeBytes("tkhd");
        out.writeInt(3);
        out.writeLong(0);
        out.writeInt(id);
        out.writeInt(0);
        out.writeInt(length);
        out.writeLong(0);
        out.writeInt(0);
        out.writeShort("soun".equals(handler) ? 0x100 : 0);
        out.writeShort(0);
        writeMatrix(out);
        out.writeInt(width << 16);
        out.writeInt(height << 16);
        // The mdia box holds only mdhd and hdlr, with no minf or sample table, so unlike a file
        // from a real encoder and muxer nothing indexes the mdat bytes as samples, and a player
        // finds no frames to decode.
        out.writeInt(8 + 32 + 33);
        out.writeBytes("mdia");
        out.writeInt(32);
        out.writeBytes("mdhd");
        out.writeInt(0);
        out.writeLong(0);
        out.writeInt(CMTime.DEFAULT_TIMESCALE);
        out.writeInt(length);
        out.writeShort(0x55c4);
        out.writeShort(0);
        out.writeInt(33);
        out.writeBytes("hdlr");
        out.writeInt(0);
        out.writeInt(0);
        out.writeBytes(handler);
        out.write(new byte[13]);
    }

    private static void writeMatrix(DataOutputStream out) throws IOException {
        int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        for (int value : matrix) {
            out.writeInt(value);
        }
    }
}
