// Stand-in for the Siemens game API's sound, so the game runs as a Siemens phone in an emulator:
// it prints the tone the phone would play.
package com.siemens.mp.game;

public class Sound {
	public static void playTone(int frequency, int time) {
		System.out.println("tone " + frequency + " Hz " + time + " ms");
	}
}
