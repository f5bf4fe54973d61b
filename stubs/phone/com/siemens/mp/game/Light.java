// Stand-in for the Siemens game API's backlight, so the game runs as a Siemens phone in an
// emulator: it prints what the phone would do with its backlight.
package com.siemens.mp.game;

public class Light {
	public static void setLightOn() {
		System.out.println("backlight on");
	}

	public static void setLightOff() {
		System.out.println("backlight off");
	}
}
