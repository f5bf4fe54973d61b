/*
 * Plays tones, vibrates and sets the backlight through the Nokia sound and device-control classes;
 * tones and vibration run only when their flags, set by the setters, are on, and each call
 * swallows any exception so unsupported hardware stays silent.
 */
import com.nokia.mid.sound.Sound;

class NokiaFeedback extends Feedback
{
	Sound sound;
	boolean soundOn = false, vibrationOn = false;
	
	NokiaFeedback()
	{
		sound = new com.nokia.mid.sound.Sound(0, 1L);
	}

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
		if (!soundOn) return;
		
		try
		{
			sound.init(frequency, duration);
			sound.play(1);
		}
		catch(Exception e) { }
	}
	
	void vibrate(int duration)
	{
		if (!vibrationOn) return;
		
		try
		{
			com.nokia.mid.ui.DeviceControl.startVibra(100, duration);
		}
		catch (Exception ex) { }
	}
	
	void setBacklight(boolean enable)
	{
		try
		{
			com.nokia.mid.ui.DeviceControl.setLights(0, enable ? 100 : 0);		
		}
		catch(Exception e) { }
	}
}
