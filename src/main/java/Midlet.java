import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
	
	GameCanvas game = new GameCanvas();
	
	static int platform; // 0 - MIDP, 1 - Siemens, 2 - Nokia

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
