/*
 * Runs a two-way voice path: one thread reads the microphone, reduces it to 24 kHz 16-bit mono and
 * hands each 20 ms chunk to the listener, while another thread writes queued PCM packets to a
 * streaming AudioTrack. The playback thread publishes how long the speaker will stay busy in
 * playbackActiveUntil, and the microphone thread reads it to hold back likely echo until enough
 * loud chunks suggest real speech. Packets carry the epoch current at queueing time; interrupt and
 * close increment it so that stale packets are skipped. Callers construct, call start once, feed
 * enqueue and segmentEnd, and finally close.
 */
package com.daldenia.cn;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/** Duplex PCM audio for voice calls; microphone audio is delivered at 24 kHz. */
final class CallAudio implements AutoCloseable {
    /**
     * Callbacks arrive from the microphone thread, the playback thread and the caller's own
     * thread; level uses remote=true for playback and false for the microphone.
     */
    interface Listener {
        void microphone(byte[] pcm) throws Exception;
        void level(float value, boolean remote);
        void progress(long reply, int segment, long ms);
        void played(long reply, int segment);
        void error(String message);
    }

    // Ceiling on buffered playback audio. Exceeding it is reported as an error instead of
    // dropping queued audio.
    static final int MAX_QUEUED_SECONDS = 240;
    /** How long playback counts as active after the submitted audio should have finished. */
    private static final long PLAYBACK_TAIL_MS = 400L;

    private final Context context;
    private final Listener listener;
    private final AudioRecord recorder;
    private final AudioTrack track;
    private final int inputRate;
    private final int outputRate;
    /**
     * A packet whose pcm is null marks the end of a reply segment rather than carrying audio.
     */
    private final BlockingQueue<Packet> playback = new LinkedBlockingQueue<>();
    /**
     * Counts PCM bytes still waiting in the queue; enqueue adds to it, and the playback thread or
     * dropQueued subtracts.
     */
    private final AtomicLong queuedBytes = new AtomicLong();
    /**
     * Incremented by interrupt and close; the playback thread skips any packet whose epoch no
     * longer matches.
     */
    private final AtomicInteger epoch = new AtomicInteger();
    /**
     * Guards every track call so that pause, flush and release cannot interleave with a
     * playback-thread write or position read.
     */
    private final Object trackLock = new Object();
    /**
     * Ring of the last 30 echo-gate verdicts; gateCount holds how many of them are true.
     */
    private final boolean[] gateHistory = new boolean[30];
    /**
     * Holds up to the last 30 microphone chunks captured while playback is active, to be released
     * if the gate opens.
     */
    private final ArrayDeque<byte[]> withheld = new ArrayDeque<>();
    private AcousticEchoCanceler echo;
    private NoiseSuppressor noise;
    private Thread microphoneThread;
    private Thread playbackThread;
    private volatile boolean closed;
    private volatile boolean muted;
    private volatile long playbackActiveUntil;
    /**
     * Running estimate of quiet microphone level during playback; only the microphone thread
     * touches it, and resetGate leaves it unchanged.
     */
    private double echoFloor = 300.0;
    private int gateIndex;
    private int gateCount;
    private boolean gateOpen;

    /**
     * outputRate is the sample rate of the PCM passed to enqueue and of the AudioTrack.
     */
    CallAudio(Context context, Listener listener, int outputRate) {
        this.context = context.getApplicationContext();
        // The microphone must not be opened without the permission.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("需要麦克风权限");
        }
        this.listener = listener;
        this.outputRate = outputRate;
        // Prefer 24 kHz, falling back to 48 kHz on devices that reject it.
        int rate = 24000;
        AudioRecord created = null;
        // The recorder buffer is the larger of twice the minimum and 200 ms of audio, for example
        // 24000 / 5 * 2 = 9600 bytes at 24 kHz.
        for (int candidate : new int[]{24000, 48000}) {
            int minimum = AudioRecord.getMinBufferSize(candidate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (minimum <= 0) continue;
            AudioRecord test = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, candidate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minimum * 2, candidate / 5 * 2));
            if (test.getState() == AudioRecord.STATE_INITIALIZED) {
                created = test;
                rate = candidate;
                break;
            }
            test.release();
        }
        if (created == null) throw new IllegalStateException("设备无法录制通话声音");
        recorder = created;
        inputRate = rate;
        // Echo cancellation and noise suppression attach to the recorder session when the device
        // offers them; otherwise the fields stay null.
        if (AcousticEchoCanceler.isAvailable()) {
            echo = AcousticEchoCanceler.create(recorder.getAudioSessionId());
            if (echo != null) echo.setEnabled(true);
        }
        if (NoiseSuppressor.isAvailable()) {
            noise = NoiseSuppressor.create(recorder.getAudioSessionId());
            if (noise != null) noise.setEnabled(true);
        }
        int outputMinimum = AudioTrack.getMinBufferSize(outputRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // If building the track throws, the recorder and effects are released before rethrowing so
        // no native resources are left open.
        try {
        track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(outputRate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(Math.max(outputMinimum * 2, outputRate / 5 * 2))
                .setTransferMode(AudioTrack.MODE_STREAM).build();
        } catch (RuntimeException error) {
            if (echo != null) echo.release();
            if (noise != null) noise.release();
            recorder.release();
            throw error;
        }
        if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            track.release();
            if (echo != null) echo.release();
            if (noise != null) noise.release();
            recorder.release();
            throw new IllegalStateException("设备无法播放通话声音");
        }
    }

    /**
     * Each call starts two new threads, so this is meant to run once per instance.
     */
    void start() {
        // The permission may have been revoked since construction.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("麦克风权限已撤回");
        }
        recorder.startRecording();
        track.play();
        microphoneThread = new Thread(this::record, "voice-microphone");
        playbackThread = new Thread(this::play, "voice-playback");
        microphoneThread.start();
        playbackThread.start();
    }

    /**
     * The zero level is reported at once; the microphone thread then sends zeroed samples while
     * muted.
     */
    void muted(boolean value) {
        muted = value;
        listener.level(0f, false);
    }

    boolean hasEchoCancellation() {
        return echo != null && echo.getEnabled();
    }

    /**
     * pcm is 16-bit little-endian mono at outputRate. A chunk is rejected if it has an odd length
     * or is larger than 262144 bytes.
     */
    void enqueue(byte[] pcm, long replyId, int segment) {
        // Reject odd-length or oversized chunks before queueing them.
        if ((pcm.length % 2) != 0 || pcm.length > 256 * 1024) {
            listener.error("无效的语音数据");
            return;
        }
        if (closed) {
            return;
        }
        // Computed in long arithmetic; at 24000 Hz the limit is 24000 * 240 * 2 = 11,520,000
        // bytes.
        long maximumBytes = outputRate * (long) MAX_QUEUED_SECONDS * Short.BYTES;
        if (queuedBytes.get() + pcm.length > maximumBytes) {
            // Report the overflow instead of dropping audio.
            listener.error("待播放的语音超过 " + MAX_QUEUED_SECONDS / 60 + " 分钟，请重新连接");
            return;
        }
        queuedBytes.addAndGet(pcm.length);
        playback.offer(new Packet(pcm, epoch.get(), replyId, segment));
    }

    /**
     * The end marker makes the playback thread wait until the track has played every sample
     * written so far, then report played.
     */
    void segmentEnd(long replyId, int segment) {
        if (!closed) playback.offer(new Packet(null, epoch.get(), replyId, segment));
    }

    /**
     * Clearing playbackActiveUntil first lets the echo gate release immediately. The epoch is
     * bumped under trackLock so the playback thread sees it before its next write, and pause plus
     * flush discards audio already inside the track before play resumes it for later packets.
     */
    void interrupt() {
        playbackActiveUntil = 0L;
        synchronized (trackLock) {
            epoch.incrementAndGet();
            dropQueued();
            if (!closed) {
                track.pause();
                track.flush();
                track.play();
            }
        }
        listener.level(0f, true);
    }

    /**
     * Drains every waiting packet and subtracts only audio bytes, because end markers were never
     * counted.
     */
    private void dropQueued() {
        List<Packet> removed = new ArrayList<>();
        playback.drainTo(removed);
        long bytes = 0;
        for (Packet packet : removed) if (packet.pcm != null) bytes += packet.pcm.length;
        if (bytes > 0) queuedBytes.addAndGet(-bytes);
    }

    /**
     * Converts waiting bytes to milliseconds, clamping a negative count to zero; for example,
     * 48000 bytes at 24000 Hz gives 1000 ms.
     */
    long queuedMillis() {
        return Math.max(0L, queuedBytes.get()) * 1000L / (outputRate * 2L);
    }

    /**
     * Reads 20 ms chunks: inputRate / 50 samples, so 480 at 24 kHz or 960 at 48 kHz. Any
     * exception, including one from the listener, ends the thread, and an error is reported only
     * if close has not been called.
     */
    private void record() {
        int chunkSamples = inputRate / 50;
        short[] buffer = new short[chunkSamples];
        try {
            while (!closed) {
                int read = recorder.read(buffer, 0, chunkSamples, AudioRecord.READ_BLOCKING);
                if (read < 0) throw new IllegalStateException("麦克风读取失败");
                if (read == 0) continue;
                // factor is 1 at 24 kHz and 2 at 48 kHz, where each output sample is the average
                // of two input samples; 960 read samples become 480 output samples, or 960 bytes.
                int factor = inputRate / 24000;
                int outputSamples = read / factor;
                byte[] output = new byte[outputSamples * 2];
                // A read shorter than factor yields no output sample and is skipped.
                if (outputSamples == 0) continue;
                double sum = 0.0;
                int in = 0;
                int out = 0;
                while (in + factor <= read) {
                    int value = 0;
                    for (int index = 0; index < factor; index++) value += buffer[in + index];
                    value /= factor;
                    // The energy is taken before muting, but a muted chunk reports level 0 anyway.
                    sum += (double) value * value;
                    if (muted) value = 0;
                    output[out++] = (byte) value;
                    output[out++] = (byte) (value >> 8);
                    in += factor;
                }
                // Levels scale so that an RMS of 5000 or more reads as 1.0; an RMS of 2500 reads
                // as 0.5.
                double rms = Math.sqrt(sum / Math.max(1, outputSamples));
                // Muted audio bypasses the gate; when the gate returns true it has already
                // delivered something for this chunk, so nothing more is sent.
                if (muted || !holdWhileSpeaking(output, rms)) {
                    listener.level(muted ? 0f : (float) Math.min(1f, rms / 5000f), false);
                    listener.microphone(output);
                }
            }
        } catch (Exception error) {
            if (!closed) listener.error("麦克风或语音连接中断");
        }
    }

    /**
     * Returns false when the caller should send the chunk itself, and true when this method has
     * already sent silence or released the withheld backlog.
     */
    private boolean holdWhileSpeaking(byte[] chunk, double rms) throws Exception {
        long now = SystemClock.elapsedRealtime();
        boolean playbackNow = now < playbackActiveUntil;
        if (!playbackNow) {
            // Playback is over: clear the gate so old echo evidence cannot hold back later speech.
            if (gateOpen || gateCount > 0 || !withheld.isEmpty()) {
                resetGate();
            }
            return false;
        }
        if (gateOpen) return false;
        // A chunk counts as loud at max(1100, 2.5 × floor); from the starting floor of 300 the
        // threshold is 1100. Quiet chunks move the floor 5% toward their RMS, so 600 turns 300
        // into 315.
        boolean suspicious = rms >= Math.max(1100.0, echoFloor * 2.5);
        if (!suspicious) echoFloor = echoFloor * 0.95 + rms * 0.05;
        // The verdict being overwritten is removed from the count before the new one is stored.
        if (gateHistory[gateIndex]) gateCount--;
        gateHistory[gateIndex] = suspicious;
        if (suspicious) gateCount++;
        gateIndex = (gateIndex + 1) % gateHistory.length;
        withheld.addLast(chunk);
        while (withheld.size() > gateHistory.length) withheld.removeFirst();
        // Fewer than 20 loud chunks out of the last 30 (about 400 of 600 ms) keeps the gate shut,
        // and an all-zero chunk of the same length is sent in place of the real one.
        if (gateCount < 20) {
            // Not enough loud chunks yet: send silence while holding the real audio back.
            listener.level(0f, false);
            listener.microphone(new byte[chunk.length]);
            return true;
        }
        // Once open, the gate stays open until playback ends. The withheld chunks, including the
        // current one, are then sent in order after the silent chunks already delivered.
        gateOpen = true;
        listener.level((float) Math.min(1f, rms / 5000f), false);
        while (!withheld.isEmpty()) listener.microphone(withheld.removeFirst());
        return true;
    }

    private void resetGate() {
        gateOpen = false;
        gateCount = 0;
        gateIndex = 0;
        Arrays.fill(gateHistory, false);
        withheld.clear();
    }

    /**
     * submitted counts samples written to the track in the current epoch, and referenceBase is its
     * value when the current reply segment started, so reported progress is relative to that
     * segment.
     */
    private void play() {
        int currentEpoch = epoch.get();
        long currentReply = -1;
        int currentSegment = -1;
        long submitted = 0;
        long referenceBase = 0;
        try {
            while (!closed) {
                // The 200 ms timeout lets the loop notice closed even when nothing is queued.
                Packet packet = playback.poll(200, TimeUnit.MILLISECONDS);
                if (packet == null) continue;
                // Bytes are uncounted as soon as a packet leaves the queue, even if it is then
                // skipped as stale.
                if (packet.pcm != null) queuedBytes.addAndGet(-packet.pcm.length);
                if (packet.epoch != epoch.get()) continue;
                // A newer epoch restarts the sample count at zero.
                if (currentEpoch != packet.epoch) {
                    currentEpoch = packet.epoch;
                    submitted = 0;
                }
                if (packet.pcm != null) {
                    if (currentReply != packet.replyId || currentSegment != packet.segment) {
                        currentReply = packet.replyId;
                        currentSegment = packet.segment;
                        referenceBase = submitted;
                    }
                    double sum = 0.0;
                    for (int index = 0; index + 1 < packet.pcm.length; index += 2) {
                        int value = (short) ((packet.pcm[index] & 0xff) | (packet.pcm[index + 1] << 8));
                        sum += (double) value * value;
                    }
                    listener.level((float) Math.min(1f, Math.sqrt(sum / Math.max(1, packet.pcm.length / 2)) / 5000f), true);
                    int offset = 0;
                    // Writes at most 960 bytes at a time without blocking, rechecking closed and
                    // the epoch between pieces; a zero-byte write sleeps 10 ms before retrying.
                    while (offset < packet.pcm.length && !closed && packet.epoch == epoch.get()) {
                        int written;
                        synchronized (trackLock) {
                            if (closed) return;
                            if (packet.epoch != epoch.get()) break;
                            written = track.write(packet.pcm, offset,
                                    Math.min(960, packet.pcm.length - offset),
                                    AudioTrack.WRITE_NON_BLOCKING);
                        }
                        if (written < 0) throw new IllegalStateException("播放失败");
                        offset += written;
                        submitted += written / 2;
                        if (written == 0) Thread.sleep(10);
                        long head;
                        synchronized (trackLock) {
                            if (closed) return;
                            if (packet.epoch != epoch.get()) break;
                            // Masking reads the head position as an unsigned 32-bit count.
                            head = track.getPlaybackHeadPosition() & 0xffffffffL;
                        }
                        // Busy time is unplayed samples plus 400 ms; with submitted 48000, head
                        // 24000 and 24000 Hz, that is now plus 1400 ms.
                        playbackActiveUntil = SystemClock.elapsedRealtime()
                                + Math.max(0L, submitted - head) * 1000L / outputRate + PLAYBACK_TAIL_MS;
                        // For example, head 36000 with referenceBase 24000 at 24000 Hz reports 500
                        // ms.
                        listener.progress(packet.replyId, packet.segment,
                                Math.max(0L, head - referenceBase) * 1000L / outputRate);
                    }
                } else {
                    long lastHead = -1;
                    long lastMovement = SystemClock.elapsedRealtime();
                    // Polls every 20 ms until the head reaches submitted, the epoch changes, or
                    // the head stops moving.
                    while (!closed && packet.epoch == epoch.get()) {
                        long head;
                        synchronized (trackLock) {
                            if (closed) return;
                            if (packet.epoch != epoch.get()) break;
                            head = track.getPlaybackHeadPosition() & 0xffffffffL;
                        }
                        playbackActiveUntil = SystemClock.elapsedRealtime()
                                + Math.max(0L, submitted - head) * 1000L / outputRate + PLAYBACK_TAIL_MS;
                        listener.progress(packet.replyId, packet.segment,
                                Math.max(0L, head - referenceBase) * 1000L / outputRate);
                        // Reaching submitted means every written sample of the segment has been
                        // played.
                        if (head >= submitted) break;
                        long now = SystemClock.elapsedRealtime();
                        if (head != lastHead) {
                            lastHead = head;
                            lastMovement = now;
                        } else if (now - lastMovement > 3000L) {
                            // The playback head has stalled; resume the track instead of waiting forever.
                            synchronized (trackLock) {
                                if (closed) return;
                                if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) track.play();
                                submitted = head;
                            }
                            break;
                        }
                        Thread.sleep(20);
                    }
                    if (!closed && packet.epoch == epoch.get()) {
                        listener.level(0f, true);
                        listener.played(packet.replyId, packet.segment);
                    }
                }
            }
        } catch (Exception error) {
            if (!closed) listener.error("语音播放失败");
        }
    }

    /**
     * closed is set first so both threads stop without reporting errors, and the epoch bump stops
     * any write in progress. The track is released under trackLock, and the playback thread checks
     * closed inside that lock before every track call. Interrupting the playback thread wakes its
     * poll or sleep; the microphone thread exits at its next closed check or failed read.
     */
    @Override
    public void close() {
        closed = true;
        epoch.incrementAndGet();
        dropQueued();
        try { recorder.stop(); } catch (Exception ignored) {}
        recorder.release();
        if (echo != null) echo.release();
        if (noise != null) noise.release();
        synchronized (trackLock) {
            try { track.pause(); track.flush(); } catch (Exception ignored) {}
            track.release();
        }
        if (playbackThread != null) playbackThread.interrupt();
    }

    /**
     * One queued item: an audio chunk, or an end-of-segment marker when pcm is null, tagged with
     * its epoch, reply and segment.
     */
    private static final class Packet {
        final byte[] pcm;
        final int epoch;
        final long replyId;
        final int segment;
        Packet(byte[] pcm, int epoch, long replyId, int segment) {
            this.pcm = pcm;
            this.epoch = epoch;
            this.replyId = replyId;
            this.segment = segment;
        }
    }
}
