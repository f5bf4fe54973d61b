/*
 * Shows the progress of a score submission and starts it as soon as it is built. The constructor
 * fills a StringHasher with the game, player and score fields and calls submit(); the submitter
 * reports back through onProgress and onError, which rewrite the form's text and add commands. OK
 * goes to the earlier screen, Back goes to the caller, and Retry clears the form and submits
 * again. When Midlet.platform is 1, every update makes this form current again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import pribelia.ScoreListener;

public class ResultForm extends Form implements ScoreListener,CommandListener {

	private Command okCommand = new Command(Strings.ok, Command.OK, 0);
	private Command backCommand = new Command(Strings.back, Command.BACK, 1);
	private Command retryCommand = new Command(Strings.retry, Command.OK, 0);
	StringHasher sender;
	Display display;
	Displayable previousScreen;
	Displayable backScreen;


	public ResultForm(Display display, Displayable previousScreen, Displayable backScreen, String key, String name, String score, String level, String reg, String user) {
		super(Strings.sendScore);
		this.previousScreen = previousScreen;
		this.backScreen = backScreen;
		this.display = display;
		sender = new StringHasher();
		sender.setListener(this);
		sender.setGameCode(key);
		sender.setGameName("tlappy2");
		sender.setNick(name);
		sender.setScore(score);
		sender.setLevel(level);
		sender.setRegistration(reg);
		sender.setDescriptionUser(user);
		sender.setDescriptionSystem(System.getProperty("microedition.platform"));
		setCommandListener(this);
		append(" \n"+Strings.inProgress+"\n");
		if (Midlet.platform==1) {
			display.setCurrent(this);
		}
		sender.submit();
	}

	public void commandAction(Command c, Displayable d) {
		if (c==okCommand) {
			display.setCurrent(previousScreen);
		} else {
			if (c==backCommand) {
				display.setCurrent(backScreen);
			} else {
				// Deletes from the end so the remaining indices stay valid.
				for (int i = size()-1; i>=0; i--) {
					delete(i);
				}
				// Removed so Back and Retry appear again only after a new error.
				removeCommand(backCommand);
				removeCommand(retryCommand);
				append(" \n"+Strings.inProgress+"\n");
				if (Midlet.platform==1) {
					display.setCurrent(this);
				}
				sender.submit();
			}
		}
	}

	public void onProgress(int percent){
		// Replaces the first item, the progress line, so the form keeps a single status line while
		// progress repeats.
		delete(0);
		if (percent < 100){
			append(" \n"+Strings.inProgress+percent+"%\n");
			if (Midlet.platform == 1) {
				display.setCurrent(this);
			}
		} else {
			append(Strings.sentOk);
			if (Midlet.platform == 1) {
				display.setCurrent(this);
			}
			addCommand(okCommand);
		}
	}

	public void onError(int code){
		// Appended below the progress line; Retry later clears both.
		append(Strings.errorPrefix+code);
		if (Midlet.platform == 1) {
			display.setCurrent(this);
		}
		addCommand(backCommand);
		addCommand(retryCommand);
	}
}
