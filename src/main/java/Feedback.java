//---------------------------------------------------------
// Poskytuje API pro zpětnou vazbu.
//---------------------------------------------------------

class Feedback
{
	/**
	 * Every method here does nothing, so subclasses override only what their device supports.
	 */
	void setSoundOn(boolean enable) {}

	void setVibrationOn(boolean enable) {}

	void vibrate(int duration) {}
	
	void playTone(int frequency, int duration) {}
	
	void setBacklight(boolean enable) {}
}
