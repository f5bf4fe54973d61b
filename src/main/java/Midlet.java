import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
	
	GameCanvas game = new GameCanvas();
	
	static int platform; // 0 - MIDP, 1 - Siemens, 2 - Nokia, 3 - MIDP 2.0 tones

	public void destroyApp(boolean unconditional)
	{
		this.notifyDestroyed();
	}

	public void pauseApp()
	{
	}

	public void startApp()
	{
		game.display = Display.getDisplay(this);
		game.midlet = this;
		platform = 0;
		
		try { // MIDP 2.0 tones
			Class.forName("javax.microedition.media.Manager");
			platform = 3;
		} catch(Exception e) { }
		try { // otestuj Siemensí
			Class.forName("com.siemens.mp.game.Sound");
			platform = 1;	// Siemens
		} catch(Exception e) { }
		// Checked after Siemens, so a device with both classes counts as Nokia.
		try { // otestuj Nokia
			Class.forName("com.nokia.mid.ui.DeviceControl");
			platform = 2; // Nokia
		} catch(Exception e) { }
		
		// run() never returns, so on Siemens startApp blocks in the game loop.
		if (platform == 1) game.run(); // na Siemensu běží hra ve vlákně volajícího
		else new Thread(game).start();
	}
}
