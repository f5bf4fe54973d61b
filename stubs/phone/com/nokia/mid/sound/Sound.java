// Stand-in for the Nokia UI API's tone player, so the game runs as a Nokia phone in an emulator:
// it prints what the phone would play instead of playing it.
package com.nokia.mid.sound;

public class Sound {
	private int frequency;
	private long duration;

	public Sound(int frequency, long duration) {
		init(frequency, duration);
	}

	public void init(int frequency, long duration) {
		this.frequency = frequency;
		this.duration = duration;
		System.out.println("sound set to " + frequency + " Hz " + duration + " ms");
	}

	public void play(int loop) {
		System.out.println("tone " + frequency + " Hz " + duration + " ms, " + loop + " time(s)");
	}
}
