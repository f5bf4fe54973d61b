import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Starts the game in MicroEmulator's Headless host and drives it as a player does. */
class Phone {
	static Midlet midlet;
	/** What the game and the stand-ins print, kept as well as printed. */
	static final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/** Starts the game, once a JVM, and waits for the intro. */
	static GameCanvas start() {
		if (midlet == null) {
			System.setOut(new PrintStream(new Tee(System.out), true));
			// On Siemens startApp runs the game loop and never returns.
			new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Midlet"})).start();
		}
		return started();
	}

	/** Starts the game again in the same phone, its record stores kept, after Exit ended it. */
	static GameCanvas restart() {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return started();
	}

	private static GameCanvas started() {
		// Display.getDisplay only after startApp got the game's, or the two can differ.
		for (int i = 0; i < 200 && !(MIDletBridge.getCurrentMIDlet() instanceof Midlet && ((Midlet) MIDletBridge.getCurrentMIDlet()).game.display != null); i++) sleep(25);
		midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
		waitFor(midlet.game, "1st room");
		return midlet.game;
	}

	static DisplayAccess access() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** The labels of the commands that the current screen shows. */
	static String labels() {
		StringBuffer s = new StringBuffer();
		for (Command c : commands()) s.append(s.length() == 0 ? "" : ", ").append(c.getLabel());
		return s.toString();
	}

	/** The commands that the current screen shows, in the host's order. */
	static Vector<Command> commands() {
		Vector<Command> commands = new Vector<Command>();
		if (access().getCurrentUI() == null) return commands;
		for (Object ui : access().getCurrentUI().getCommandsUI()) commands.add(((CommandUI) ui).getCommand());
		return commands;
	}

	/** Waits until d is shown with a command of that label. */
	static void waitFor(Displayable d, String label) {
		for (int i = 0; i < 200 && !(current() == d && (", " + labels() + ", ").indexOf(", " + label + ", ") >= 0); i++) sleep(25);
		if (current() != d || (", " + labels() + ", ").indexOf(", " + label + ", ") < 0) {
			throw new AssertionError(label + " not on " + d + ", shown: " + current() + " with " + labels());
		}
	}

	/** Presses the soft key of the current screen's command with that label; returns the screen. */
	static Displayable press(String label) {
		Displayable d = current();
		for (Command c : commands()) {
			if (c.getLabel().equals(label)) {
				access().commandAction(c, d);
				return d;
			}
		}
		throw new AssertionError(label + " not in " + labels());
	}

	/** Presses the command and returns the screen it opens. */
	@SuppressWarnings("unchecked")
	static <T extends Displayable> T open(String label) {
		Displayable before = press(label);
		for (int i = 0; i < 200 && current() == before; i++) sleep(25);
		return (T) current();
	}

	/** From the menu: 1st room, key 6 held until that room index opens, Leave room, the menu again. */
	static void playFromRoomOne(GameCanvas g, int room) {
		press("1st room");
		holdSixUntilRoom(g, room);
		press("Leave room");
		waitFor(g, "1st room");
	}

	/** Holds key 6 in the room until the board reaches that room index or the round ends. */
	static void holdSixUntilRoom(GameCanvas g, int room) {
		waitFor(g, "Leave room");
		access().keyPressed(Canvas.KEY_NUM6);
		for (int i = 0; i < 600 && g.board.levelIndex < room && labels().indexOf("Leave room") >= 0; i++) sleep(25);
		access().keyReleased(Canvas.KEY_NUM6);
	}

	/** The text of a form's string items. */
	static String text(Form f) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < f.size(); i++) {
			if (f.get(i) instanceof StringItem) s.append(((StringItem) f.get(i)).getText());
		}
		return s.toString();
	}

	/** Waits until the form's text holds the part. */
	static String waitForText(Form f, String part) {
		for (int i = 0; i < 400 && text(f).indexOf(part) < 0; i++) sleep(25);
		return text(f);
	}

	static byte[] bytes(String store, int id) throws Exception {
		RecordStore r = RecordStore.openRecordStore(store, false);
		try {
			return r.getRecord(id);
		} finally {
			r.closeRecordStore();
		}
	}

	static DataInputStream record(String store, int id) throws Exception {
		return new DataInputStream(new ByteArrayInputStream(bytes(store, id)));
	}

	static String printed() {
		synchronized (out) { return out.toString(); }
	}

	static void forget() {
		synchronized (out) { out.reset(); }
	}

	static void sleep(long ms) {
		try { Thread.sleep(ms); } catch (InterruptedException e) { }
	}

	private static class Tee extends java.io.OutputStream {
		private final PrintStream console;
		Tee(PrintStream console) { this.console = console; }
		public void write(int b) {
			console.write(b);
			synchronized (out) { out.write(b); }
		}
	}
}
