import javax.microedition.lcdui.CommandListener;

/*
  * Common temporary screen interface.
 */
interface ScreenCallback extends CommandListener {
	public void refresh();
}
