/*
 * Shows a list of rooms with their scores; populate fills it and sets state, open records the
 * display and the screen to return to, and picking an entry writes that index into the calling
 * GameCanvas's pendingRoom before handing control back.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class OptionList extends List implements ScreenCallback {

	private static final Command okCommand = new Command(Strings.ok, Command.OK, 0); 
	private static final Command backCommand = new Command(Strings.back, Command.BACK, 1); 
	
	private Display display;
	private ScreenCallback listener;
	
	final byte stateOne = 1, stateTwo = 2, stateThree = 3;
	byte state;
	
	/**
	 * Static, so the last picked room is preselected the next time a list is built.
	 */
	static int lastSelected = 0;
	
	public OptionList(String title)
	{
		super(title, IMPLICIT);
		setCommandListener(this);
	}
		
	public void open(Display d, ScreenCallback back)
	{
		listener = back;
		display = d;
		refresh();
	}
	
	public void refresh()
	{
		display.setCurrent(this);
		setCommandListener(this);
	}
	
	public void commandAction(Command c, Displayable s)
	{
		if (c == backCommand)
		{
			listener.refresh();
		}
		else if (c == List.SELECT_COMMAND)
		{
			int option = getSelectedIndex();
			// Only a populated list acts on a pick, so an unpopulated list ignores selection.
			if (state == stateThree)
			{
				((GameCanvas) listener).pendingRoom = option;
				lastSelected = option;
				listener.refresh();
			}
		}
	}

	public void populate(int howMany)
	{
		for (int i = 0; i < howMany; i++)
			append("" + (i + 1) + Strings.ordinalSuffixes[i < 4 ? i : 3] + " (" + GameStore.roomScores[i] + ")", null);
		setSelectedIndex(lastSelected, true);
		
		addCommand(backCommand);
		
		state = stateThree;
	}
}
