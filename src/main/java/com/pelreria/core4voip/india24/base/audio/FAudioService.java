/*
 * Couples one FRecorder and one FPlayer to an AudioListener. The recorder hands fixed-size chunks
 * to recordedAudio, which forwards either the microphone data or a zero-filled buffer. playAudio
 * passes incoming samples to the player unless the call is on hold. recordAndPlay starts both
 * sides, stopService stops them, and releaseResource frees and nulls them so that the next
 * recordAndPlay builds new ones.
 */
package com.pelreria.core4voip.india24.base.audio;

import com.pelreria.core4voip.india24.listener.AudioListener;
import com.pelreria.core4voip.india24.util.Const;

public class FAudioService implements Runnable {

    private boolean muteOn = false;
    private boolean holdOn = false;

    private byte[] silent = null;

    private FRecorder recorder = null;
    private FPlayer player = null;

    private final AudioListener listener;

    public FAudioService(AudioListener listener) {

        if (listener == null)
            throw new IllegalArgumentException("listener : null");

        this.listener = listener;

        recorder = new FRecorder(this);
        player = new FPlayer(this);

        // Java zero-fills new arrays, so this buffer is silence in 16-bit PCM. It has the same
        // length as the recorder's chunks because both use AUDIO_BUF_SIZE.
        silent = new byte[Const.AUDIO_BUF_SIZE];
    }

    public String toString() {

        return "FAudioService :: muteOn=" + muteOn + ", holdOn=" + holdOn + " :: " + recorder + " :::: " + player;
    }

    /**
     * True while either the recorder or the player is running.
     */
    public boolean isOpen() {

        return ((recorder != null && recorder.isOpen())
                || (player != null && player.isOpen()));
    }

    public void setMute(boolean muteOn) {
        this.muteOn = muteOn;
    }

    /**
     * Holding stops the player, and resuming starts it again; FPlayer.start resets its queue, so
     * audio queued before the hold is dropped. The recorder keeps running and sends silence.
     */
    public void setHold(boolean holdOn) {
        this.holdOn = holdOn;

        if (player != null) {
            if (holdOn) player.stop();
            else player.start();
        }
    }

    public void recordAndPlay() {

        // Every session starts unmuted and not on hold.
        muteOn = false;
        holdOn = false;

        if (silent == null) silent = new byte[Const.AUDIO_BUF_SIZE];

        // Each side has its own try block, so a recorder failure does not prevent the player from
        // starting.
        try {

            if (recorder == null) recorder = new FRecorder(this);

            recorder.start();

        } catch (Throwable th) {
        }

        try {

            if (player == null) player = new FPlayer(this);

            player.start();

        } catch (Throwable th) {
        }
    }

    public void stopService() {

        try {

            if (recorder != null) recorder.stop();

        } catch (Throwable th) {
        }

        try {

            if (player != null) player.stop();

        } catch (Throwable th) {
        }
    }

    public void releaseResource() {

        try {

            if (recorder != null) recorder.release();

        } catch (Throwable th) {
        }
        recorder = null;

        try {

            if (player != null) player.release();

        } catch (Throwable th) {
        }
        player = null;

        silent = null;
    }

    public void playAudio(byte[] samples) {

        if (!holdOn && player != null) player.playBuffer(samples);
    }


    public void recordedAudio(byte[] samples) {

        // send 0x00 when mute is ON, hold is ON
        if (muteOn || holdOn)
            listener.recordedAudioData(silent);
            // else send PCM samples read from microphone
        else
            listener.recordedAudioData(samples);
    }

    public void run() {
    }
}
