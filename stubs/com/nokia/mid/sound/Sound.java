/*
 * Stand-in for the phone's sound device (com.nokia.mid.sound.Sound), which no package registry
 * serves. It plays no audio: it only keeps the clip it is handed and whether it is playing, with
 * the members the game calls.
 */
package com.nokia.mid.sound;

public class Sound
{
	private byte[] data;
	private int type;
	private int loops;
	private boolean playing;

	/**
	 * Builds no tone, unlike the real class.
	 */
	public Sound(int freq, long duration)
	{
	}

	public void init(byte[] data, int type)
	{
		this.data = data;
		this.type = type;
		playing = false;
	}

	public void play(int loops)
	{
		this.loops = loops;
		playing = data != null;
	}

	public void stop()
	{
		playing = false;
	}

	public void release()
	{
		data = null;
		playing = false;
	}
}
