/*
 * Runs the game screen: a loop in run polls the key flags, advances the board each frame, repaints
 * its buffer and sleeps out the rest of the frame, while menu commands start, leave or set up
 * rounds. Command callbacks and the loop talk through shared fields: pendingRoom (-1 when idle)
 * starts a round, restartRequested ends one, and commandsDirty rebuilds the menu on return from
 * another screen. The menu set is rebuilt with removeCommands then addCommands whenever play
 * stops, and is swapped for the lone leave command while a round runs. display and midlet must be
 * set before run is called.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

class GameCanvas extends Canvas implements Runnable, ScreenCallback
{
	/**
	 * Built fresh in addCommands with a label naming the room to play, and null while no menu is
	 * shown, so commandAction compares against the current instance only.
	 */
	Command roundCommand;
	Command startFromCommand = new Command(Strings.startFrom, Command.SCREEN, 1);
	Command roomServicesCommand = new Command(Strings.roomServices, Command.SCREEN, 1);
	Command scoreCommand = new Command(Strings.score, Command.SCREEN, 1);
	Command aboutCommand = new Command(Strings.aboutGame, Command.SCREEN, 1);
	Command registrationCommand = new Command(Strings.registration, Command.SCREEN, 1);
	Command settingsCommand = new Command(Strings.settings, Command.SCREEN, 1);
	Command exitCommand = new Command(Strings.exit, Command.SCREEN, 1);
	Command leaveRoomCommand = new Command(Strings.leaveRoom, Command.SCREEN, 1);
	Command previewCommand = new Command(Strings.roomPreview, Command.SCREEN, 1);
	
	private boolean visible = true;
	
	public void showNotify() { visible = true; }
	public void hideNotify() { visible = false; }
	
	/**
	 * Each flag holds its own bit (left 1, right 2, up 4, down 8, fire 16) or 0, so run can OR
	 * them into one mask for board.update.
	 */
	int upKey, leftKey, rightKey, downKey, fireKey;
	
	Board board = new Board();
	boolean restartRequested;
	
	/**
	 * Room index for the loop to start; -1 means none, and it is set by commandAction or by the
	 * room list screen.
	 */
	int pendingRoom;
	
	/**
	 * Set when the registration screen opens, so refresh rebuilds the menu when that screen hands
	 * control back.
	 */
	boolean commandsDirty = false;
	
	MIDlet midlet;
	Display display;
		
	/**
	 * Compared against GameStore.computeChecksum in currentMode.
	 */
	final int codeZero = 0, codeKey = 147258;
	
	/**
	 * Milliseconds per frame; startRound sets 120 - 30 * speedIndex, so speedIndex 1 gives 90.
	 */
	int frameDelay = 60;
	
	final byte stateNone = 0, stateFirst = 1, stateSecond = 2;
	
	boolean gameModeChanged = false;
	long startTime = 0L;
	
	/**
	 * Recomputes the checksum on every call: a value equal to codeZero gives stateFirst, one equal
	 * to codeKey gives stateSecond, anything else stateNone.
	 */
	byte currentMode()
	{
		switch(GameStore.computeChecksum())
		{
		case codeZero: return stateFirst;
		case codeKey: return stateSecond;
		default: return stateNone; 
		}
	}

	/**
	 * Removing an absent command does nothing, so this can run twice in a row; roundCommand is
	 * removed only when set, as some hosts fail on a null one. Clearing it stops a stale command
	 * from matching.
	 */
	void removeCommands()
	{
		removeCommand(exitCommand);
		removeCommand(leaveRoomCommand);
		removeCommand(settingsCommand);
		removeCommand(previewCommand);
		removeCommand(registrationCommand);
		removeCommand(aboutCommand);
		removeCommand(roomServicesCommand);
		removeCommand(scoreCommand);
		removeCommand(startFromCommand);
		if (roundCommand != null) removeCommand(roundCommand);
		roundCommand = null;
	}

	public void paint(Graphics g)
	{
		g.drawImage(board.buffer, 0, 0, 0);
	}

	void addCommands()
	{
		// Labels the next unplayed room, capped at the last one: savedCount 2 of 10 rooms gives 3,
		// and savedCount 10 of 10 gives 10.
		int i = GameStore.savedCount + 1;
		if (i > GameStore.roomCount) i--;
		
		if (currentMode() < stateFirst) i = 1;
		
		// Suffix index is i - 1 for rooms 1 to 3 and 3 beyond, so 3 reads "3rd" and 11 reads
		// "11th" in English.
		roundCommand = new Command("" + i + Strings.ordinalSuffixes[i < 4 ? i - 1 : 3] + Strings.roomWord, Command.SCREEN, 1);
		addCommand(roundCommand);
		
		// By precedence this is (saved rooms and stateFirst) or stateSecond; in stateNone the list
		// is never offered.
		if ((GameStore.savedCount > 0) && (currentMode() == stateFirst) || (currentMode() == stateSecond)) addCommand(startFromCommand);

		addCommand(scoreCommand);
		addCommand(aboutCommand);
		
		if (currentMode() != stateFirst)
			addCommand(registrationCommand);
		addCommand(settingsCommand);
		addCommand(exitCommand);
		setCommandListener(this);
		
		board.drawIntro();
	}

	void addLeaveCommand()
	{
		addCommand(leaveRoomCommand);
		setCommandListener(this);		
	}

	/**
	 * Game actions are mapped to keypad digits first, so arrow keys and keys 2, 4, 5, 6, 8 set the
	 * same flag.
	 */
	public void keyPressed(int key)
	{
		// herní akce převeď na číselné klávesy
		switch(getGameAction(key)) {
		case UP: key = '2'; break;
		case DOWN: key = '8'; break;
		case RIGHT: key = '6'; break;
		case LEFT: key = '4'; break;
		case FIRE: key = '5'; break;
		}
		
		switch(key)
		{
		case '4':
			leftKey = 1; break;
		case '6':
			rightKey = 2; break;
		case '2':
			upKey = 4; break;
		case '8':
			downKey = 8;  break;
		case '5':
			fireKey = 16; break;
		}
	}

	/**
	 * Clears the flag whatever its state, so a release with no press just leaves it at 0.
	 */
	public void keyReleased(int key) // nezkoumáme, jestli je zrovna stisknutá
	{
		switch(getGameAction(key)) {
		case UP: key = '2'; break;
		case DOWN: key = '8'; break;
		case RIGHT: key = '6'; break;
		case LEFT: key = '4'; break;
		case FIRE: key = '5'; break;
		}
		
		switch(key)
		{
		case '4':
			leftKey = 0; break;
		case '6':
			rightKey = 0; break;
		case '2':
			upKey = 0; break;
		case '8':
			downKey = 0; break;
		case '5':
			fireKey = 0; break;			
		}
	}

	/**
	 * Called by screens opened with this canvas as their callback when they return control.
	 */
	public void refresh()
	{
		if (commandsDirty) // po registraci obnov commandy
		{
			commandsDirty = false;
			
			removeCommands();
			addCommands();
		}
		
		display.setCurrent(this);
		setCommandListener(this);
	}


	public void commandAction(Command c, Displayable s)
	{
		// Reset before any command is handled, whatever the command.
		board.spare = -1;
		
		if (c == exitCommand)
		{
			midlet.notifyDestroyed();
		}

		else if (c == roundCommand)
		{
			// Zero-based index of the room named by the label: savedCount 3 gives index 3 (the 4th
			// room), and savedCount equal to roomCount steps back to the last room.
			pendingRoom = GameStore.savedCount;			
			if (pendingRoom == GameStore.roomCount) pendingRoom--; // ošetřím návrat na proklapaný level
			
			if (currentMode() < stateFirst) pendingRoom = 0;
		}

		else if (c == leaveRoomCommand)
		{
			restartRequested = true;
		}
		
		else if (c == startFromCommand)
		{
			// Number of rooms the list offers: savedCount + 1 capped at roomCount, or every room
			// in stateSecond.
			int i = GameStore.savedCount + 1;
			if (i > GameStore.roomCount) i = GameStore.roomCount;
			
			if (currentMode() == stateSecond) i = GameStore.roomCount;

			OptionList roomList = new OptionList(Strings.startFrom);
			roomList.populate(i);
			roomList.open(display, this);
		}

		else if (c == scoreCommand)
		{
			MenuForm menu = new MenuForm(Strings.score);
			menu.showResults();
			menu.open(display, this);
		}

		else if (c == aboutCommand)
		{
			MenuForm menu = new MenuForm(Strings.aboutGame);
			menu.showAbout();
			menu.open(display, this);
		}
		
		else if (c == registrationCommand)
		{
			MenuForm menu = new MenuForm(Strings.registration); 
			menu.showCodeEntry();
			menu.open(display, this);
			
			// The menu is rebuilt on return because the mode from currentMode may change while the
			// registration screen is open.
			commandsDirty = true; // při návratu obnov commandy
		}
		
		else if (c == settingsCommand)
		{
			MenuForm settingsMenu = new MenuForm(Strings.settings);
			settingsMenu.showSettings();
			settingsMenu.open(display, this);
		}
	}

	/**
	 * Key flags are cleared so a key still held from the menu does not carry into the new room.
	 */
	void startRound(int n)
	{
		removeCommands();
		board.loadLevel(n);
		frameDelay = 120 - 30 * GameStore.speedIndex;
		board.frameDelay = frameDelay;
		fireKey = 0; downKey = 0; upKey = 0; rightKey = 0; leftKey = 0;
		addLeaveCommand();
	}
	
	/**
	 * The loop never ends; hidden frames skip updating and drawing but still sleep.
	 */
	public void run()
	{
		GameStore.init();
		
		board.initScreen(this.getWidth(), this.getHeight(), display.numColors());

		boolean playing = false; restartRequested = false;
		
		pendingRoom = -1;
		
		addCommands();
		display.setCurrent(this);
		
		while (true)
		{
			long time = System.currentTimeMillis();
			
			if (visible)
			{
				int keys = leftKey | rightKey | upKey | downKey | fireKey;
							
				if (playing)
				{
					// update returns false when the round ends; the last frame is then shown with
					// no commands for 10 frames' time (900 ms at a delay of 90) before the menu
					// returns.
					playing = board.update(keys);
					if (!playing)
					{
						removeCommands();
						repaint();
						serviceRepaints();
						
						try { Thread.sleep(10 * frameDelay); } catch(InterruptedException e) { }
						
						addCommands();
					}
					else if (restartRequested)
					{
						removeCommands();
						restartRequested = false;
						playing = false;
						addCommands();
					}
				}
				else
				{
					// A pending room is taken only when no round runs, then cleared so it starts
					// once.
					if (pendingRoom != -1) { startRound(pendingRoom); pendingRoom = -1; playing = true; } 
				}
				
				// vykresli výsledek update()
				repaint();
				
				if (playing)
				{
					// Forces the frame out before the sleep while playing; menu repaints are left
					// to the display.
					serviceRepaints();
				}
			}
			
			// Sleeps only the rest of the frame: 30 ms of work with a delay of 90 sleeps 60 ms,
			// and overlong frames do not sleep.
			long t = System.currentTimeMillis() - time;
			if (t < frameDelay)
				try { Thread.sleep(frameDelay - t); } catch(InterruptedException ex) {}
		}
	}
}
