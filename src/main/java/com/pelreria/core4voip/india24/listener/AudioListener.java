package com.pelreria.core4voip.india24.listener;

/**
 * @description Audio data transfer Listener
 */
public interface AudioListener {
	/**
	 * Outgoing and incoming audio share this listener, with one method per direction, both as raw
	 * byte arrays.
	 */
	void playAudioData(byte[] data);

	void recordedAudioData(byte[] data);
}
