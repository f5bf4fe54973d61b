// Stand-in for the Siemens game API's vibrator, so the game runs as a Siemens phone in an
// emulator: it prints how long the phone would vibrate.
package com.siemens.mp.game;

public class Vibrator {
	public static void triggerVibrator(int duration) {
		System.out.println("vibra " + duration + " ms");
	}
}
