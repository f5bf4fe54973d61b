/**
 * Passes tones, vibration and backlight calls to the Siemens game classes, with tones and
 * vibration run only when the flags set by the setters are on.
 */
class SiemensFeedback extends Feedback
{
	boolean soundOn = false, vibrationOn = false;

	void setSoundOn(boolean enable)
	{
		soundOn = enable;
	}

	void setVibrationOn(boolean enable)
	{
		vibrationOn = enable;
	}

	void playTone(int frequency, int duration)
	{
		if (soundOn) com.siemens.mp.game.Sound.playTone(frequency, duration);
}
	void vibrate(int duration)
	{
		if (vibrationOn) com.siemens.mp.game.Vibrator.triggerVibrator(duration);
	}

	void setBacklight(boolean enable)
	{
		if (enable) com.siemens.mp.game.Light.setLightOn(); else com.siemens.mp.game.Light.setLightOff();
	}
}
