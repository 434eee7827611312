/*
 * Captures microphone PCM through an AudioRecord on a "RecorderThread". Each read of up to the
 * minimum buffer size is joined with the bytes left over from the previous read. The result is cut
 * into AUDIO_BUF_SIZE chunks, and each chunk is passed to FAudioService.recordedAudio. start
 * builds the recorder and, on Jelly Bean or later, an acoustic echo canceler, while stop frees
 * both. release also drops the buffers, so FAudioService creates a new instance afterwards.
 */
package com.pelreria.core4voip.india24.base.audio;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.os.Build;

import com.pelreria.core4voip.india24.util.Const;

public class FRecorder implements Runnable {

    private boolean stop = false;
    private Thread thread;

    private final FAudioService service;
    private AudioRecord recorder = null;
    /**
     * chunk is reused for every delivery, and cache holds the tail bytes that did not fill a whole
     * chunk.
     */
    private byte[] chunk = null, cache = null;
    private int bufferSize = -1;
    private byte[] buffer = null, audioData = null;

    private AcousticEchoCanceler aecEffect = null;


    public FRecorder(FAudioService service) {

        this.service = service;

        // 8 kHz, mono, 16-bit PCM
        bufferSize = AudioRecord.getMinBufferSize(Const.KSamplingFreq, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

        buffer = new byte[bufferSize];
        chunk = new byte[Const.AUDIO_BUF_SIZE];
        stop = true;
    }

    public String toString() {

        return "FRecorder :: bufferSize=" + bufferSize + ", stop=" + stop + " :: " + (recorder != null ? ("AudioRecord :: state=" + recorder.getState() + ", recordingState=" + recorder.getRecordingState()) : recorder);
    }

    public void start() {

        if (stop) {

            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    Const.KSamplingFreq,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize);
            // Cleared before a new recorder is set up, so removeEchoCanceler never touches an
            // effect from the previous session.
            aecEffect = null;

            // The echo canceler is attached before the state check, so the failure branch below
            // must remove it as well.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                addEchoCanceler();

            // If initialization fails, the recorder is released, stop stays true, isOpen reports
            // false and no thread starts.
            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {

                stop = false;
                recorder.startRecording();

                thread = new Thread(this, "RecorderThread");
                thread.start();
            } else {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    removeEchoCanceler();

                recorder.release();
                recorder = null;
            }
        }
    }

    public void stop() {

        if (!stop) {

            stop = true;

            try {

                if (recorder != null) {
                    if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        recorder.stop();
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        removeEchoCanceler();

                    recorder.release();
                    recorder = null;
                }

            } catch (Throwable th) {
            }

            thread = null;
        }
    }

    public boolean isOpen() {

        return !stop;
    }

    public void run() {
        // The leftover buffer starts empty on each run, so no tail from an earlier session is
        // sent.
        cache = new byte[0];

        while (isOpen()) {
            try {

                // Blocks until data arrives; zero or negative results, such as error codes, are
                // skipped.
                int readBytes = recorder.read(buffer, 0, buffer.length);

                if (readBytes > 0) {

                    // For example, with 100 cached bytes, 640 bytes read and a 320-byte chunk,
                    // this buffer is 740 bytes long. Two chunks go out from offsets 0 and 320, and
                    // the last 100 bytes become the new cache.
                    audioData = new byte[cache.length + readBytes];
                    System.arraycopy(cache, 0, audioData, 0, cache.length);
                    System.arraycopy(buffer, 0, audioData, cache.length, readBytes);
                    cache = null;

                    int offset = 0;
                    while (isOpen() && (offset + chunk.length) <= audioData.length) {

                        System.arraycopy(audioData, offset, chunk, 0, chunk.length);
                        offset += chunk.length;

                        service.recordedAudio(chunk);
                    }

                    // When a stop happens during slicing, no new cache is kept, because the loop
                    // is about to end.
                    if (isOpen()) {
                        cache = new byte[(audioData.length - offset)];
                        System.arraycopy(audioData, offset, cache, 0, cache.length);
                    }
                    audioData = null;
                }

            } catch (Throwable th) {
            }
        }
    }

    public void release() {

        stop();

        recorder = null;
        buffer = chunk = cache = audioData = null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void addEchoCanceler() {
        boolean aecAvailable = AcousticEchoCanceler.isAvailable();
        System.out.println("-------FRecorder AEC available=" + aecAvailable);
        if (aecAvailable) {
            // The effect is bound to this recorder's audio session id, so it processes only this
            // capture.
            aecEffect = AcousticEchoCanceler.create(recorder.getAudioSessionId());
            aecEffect.setControlStatusListener(new AudioEffect.OnControlStatusChangeListener() {

                @Override
                public void onControlStatusChange(AudioEffect effect,
                                                  boolean controlGranted) {
                    System.out.println("---------FRecorder AEC effect controlGranted=" + controlGranted);
                }
            });
            aecEffect.setEnableStatusListener(new AudioEffect.OnEnableStatusChangeListener() {

                @Override
                public void onEnableStatusChange(AudioEffect effect,
                                                 boolean enabled) {
                    System.out.println("---------FRecorder AEC effect enabled=" + enabled);
                }
            });
            aecEffect.setEnabled(true);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void removeEchoCanceler() {
        // Does nothing when no effect was created, so calling it twice is harmless.
        if (aecEffect != null) {
            aecEffect.setEnabled(false);
            aecEffect.setEnableStatusListener(null);
            aecEffect.setControlStatusListener(null);
            aecEffect.release();
            aecEffect = null;
        }
    }
}
