/*
 * Plays incoming PCM on the voice-call stream through an AudioTrack, using a ring of 200 slots.
 * Each slot is one minimum track buffer long. playBuffer is the producer: it fills the slot at
 * rear and advances rear when that slot is full. PlayerThread is the consumer: it writes the slot
 * at front to the track and waits on sync when the ring is empty. start resets the ring and
 * creates the track and thread, and stop releases the track and wakes the thread so it can exit.
 */
package com.pelreria.core4voip.india24.base.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.pelreria.core4voip.india24.util.Const;

public class FPlayer implements Runnable {

    private boolean stop = false;
    private Thread thread;

    private FAudioService service = null;
    private AudioTrack player = null;

    /**
     * front is the next slot to play, rear is the slot being filled, and audioDataIndex is the
     * fill offset within rear.
     */
    private byte[][] audioData = null;
    private int front = -1;
    private int rear = -1;
    private int qSize = -1;
    private int audioDataIndex;
    private int bufferSize = -1;
    private boolean empty = false;

    private final Object sync = new Object();

    public FPlayer(FAudioService service) {

        this.service = service;

        qSize = 200;
        // 8 kHz, mono, 16-bit PCM
        bufferSize = AudioTrack.getMinBufferSize(Const.KSamplingFreq, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

        audioData = new byte[qSize][bufferSize];
        stop = true;
        // stop starts out true so that the first start() builds the track.
        front = rear = 0;
        empty = true;
    }

    public String toString() {

        return "FPlayer :: bufferSize=" + bufferSize + ", stop=" + stop + " :: " + (player != null ? ("AudioTrack :: state=" + player.getState() + ", playState=" + player.getPlayState()) : player);
    }

    public void start() {

        if (stop) {

            // The ring is reset on every start, so anything queued before a stop is discarded.
            front = rear = 0;
            audioDataIndex = 0;
            empty = true;

            player = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                    Const.KSamplingFreq,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize, AudioTrack.MODE_STREAM);

            player.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());

            // If the track fails to initialize, it is released, stop stays true and no thread starts.
            if (player.getState() == AudioTrack.STATE_INITIALIZED) {

                stop = false;
                player.play();

                thread = new Thread(this, "PlayerThread");
                thread.start();
            } else {

                player.release();
                player = null;
            }
        }
    }

    public void stop() {

        if (!stop) {

            stop = true;

            try {

                if (player != null) {
                    // pause and flush discard pending data before stop, so the track does not play
                    // out its buffer.
                    if (player.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                        player.pause();
                        player.flush();
                        player.stop();
                    }
                    player.release();
                    player = null;
                }

            } catch (Throwable th) {
            }

            // Wakes a PlayerThread blocked in wait() so that it sees the stop and leaves its loop.
            synchronized (sync) {
                sync.notify();
            }

            thread = null;
        }
    }

    public boolean isOpen() {

        return !stop;
    }

    public void run() {
        // A thread that a stop and a quick start left behind leaves the queue to the new one.
        while (isOpen() && thread == Thread.currentThread()) {
            try {

                if (front != rear) {

                    // In stream mode write blocks until the track accepts the data, which paces
                    // this loop to the playback rate.
                    player.write(audioData[front], 0, audioData[front].length);
                    front = (front + 1) % qSize;

                } else {

                    empty = true;
                    synchronized (sync) {
                        try {
                            sync.wait();
                        } catch (InterruptedException ie) {
                        }
                    }
                }
            } catch (Throwable th) {
            }
        }
    }

    public void playBuffer(byte[] samples) {

        // front equal to rear while not empty means the ring is full. front is advanced, dropping
        // the oldest complete slot so that newer audio wins.
        if (!empty && (front == rear))
            front = (front + 1) % qSize;

        // For example, with 640-byte slots, an index of 600 and 160 incoming bytes, 40 bytes
        // finish this slot. rear then advances, and the remaining 120 bytes start the next slot at
        // index 120.
        int dataToCopy = audioData[rear].length - audioDataIndex;
        if (dataToCopy > samples.length) dataToCopy = samples.length;

        System.arraycopy(samples, 0, audioData[rear], audioDataIndex, dataToCopy);
        audioDataIndex += dataToCopy;

        if (audioDataIndex >= audioData[rear].length) {

            audioDataIndex = 0;
            rear = (rear + 1) % qSize;
            empty = false;

            System.arraycopy(samples, dataToCopy, audioData[rear], audioDataIndex, samples.length - dataToCopy);
            audioDataIndex += (samples.length - dataToCopy);

            // The thread is notified only when a slot is complete, never for partial fills.
            synchronized (sync) {
                sync.notify();
            }
        }
    }

    public void release() {

        stop();
        player = null;
        audioData = null;
    }
}
