/*
 * Plays tones through the MIDP 2.0 media Manager, which takes MIDI note numbers, when the sound
 * flag is on; vibration and backlight are left to do nothing, and any playback exception is
 * swallowed.
 */
import javax.microedition.media.Manager;

class ToneFeedback extends Feedback
{
	boolean soundOn = false;
	
	void setSoundOn(boolean enable)
	{
		soundOn = enable;
	}

	void setVibrationOn(boolean enable)
	{
	}

	void vibrate(int duration)
	{
	}
	
	void playTone(int frequency, int duration)
	{
		if (!soundOn) return;
		
		// převod frekvence na číslo noty MIDI
		int note = 105;
		// Only these frequencies are mapped, for example 440 to note 69; any other frequency plays
		// note 105.
		switch(frequency) {
		case 2349: note = 98; break;
		case 3136: note = 103; break;
		case 3520: note = 105; break;
		case 578: note = 74; break;
		case 1760: note = 93; break;
		case 440: note = 69; break;
		}
		
		try
		{
			Manager.playTone(note, duration, 100);
		}
		catch(Exception ex) {}
	}
	
	void setBacklight(boolean enable)
	{
	}
}
