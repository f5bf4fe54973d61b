/*
 * Builds one of several dialogs on a single Form class: the caller creates a MenuForm, calls
 * exactly one show* method to fill it, then open() to display it with a ScreenCallback to return
 * to. commandAction decides what a command means from the flags the show* method set and from
 * which of this instance's commands fired, and reads or writes the GameStore statics, saving the
 * configuration where settings change. Sending a score is a chain: the results form opens a nick
 * form when no player name is stored, then a message form, each with the previous form as
 * listener, and the message form finally hands off to a ResultForm.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public class MenuForm extends Form implements ScreenCallback{

	private Command saveCommand = new Command(Strings.ok, Command.OK, 0);
	private Command downloadCommand = new Command("Stáhnout", Command.OK, 0);
	private Command sendCommand = new Command("Odeslat", Command.OK, 0);
	private Command submitCommand = new Command("Odeslat", Command.OK, 0);
	private Command enterCommand = new Command(Strings.ok, Command.OK, 0);
	private Command cancelCommand = new Command(Strings.back, Command.BACK, 1);

	private ScreenCallback listener;
	private Display display;
	/**
	 * Static so the screen that opened the results form can still be reached from the nick and
	 * message forms created further down the chain.
	 */
	private static ScreenCallback previousScreen;

	/**
	 * Cached across instances; -1 means the platform property has not been checked yet, so only
	 * the first construction reads it.
	 */
	private static byte platformType = -1;
	private boolean codeEntryActive = false;
	private boolean downloadActive = false;
	private boolean sendActive = false;
	private boolean settingsShown = false;
	TextField codeField = new TextField("","", 9, TextField.NUMERIC);
	TextField countField = new TextField("","", 3, TextField.NUMERIC);
	TextField nameField = new TextField(Strings.nick,"", 20, 0);
	TextField nickPromptField = new TextField(Strings.nickPrompt, "", 20, 0);
	TextField messageField = new TextField(Strings.messageForPlayers, GameStore.userMessage, 50, 0);
	ChoiceGroup speedChoice = new ChoiceGroup(Strings.gameSpeed, ChoiceGroup.EXCLUSIVE, Strings.speedNames, null);
	ChoiceGroup sizeChoice = new ChoiceGroup(Strings.graphics, ChoiceGroup.EXCLUSIVE, Strings.sizeNames, null);
	ChoiceGroup optionsChoice = new ChoiceGroup(Strings.effects, ChoiceGroup.MULTIPLE);
	ChoiceGroup emptyChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
	TextField fileUrlField = new TextField("URL souboru", "", 64, TextField.URL);

	public MenuForm(String heading) {
		super(heading);
		// The length check of more than 13 characters guards charAt(13); only a name starting with
		// "SonyEricsson" whose character at index 13 is 'T' or 'Z' gives type 1, which hides the
		// graphics size choice.
		if (platformType == -1) {
			platformType = 0;
			String sysType = System.getProperty("microedition.platform");
			if (sysType!=null && sysType.length()>13 && sysType.substring(0, 12).compareTo("SonyEricsson")==0) {
				if (sysType.charAt(13)=='T' || sysType.charAt(13)=='Z') {
					platformType = 1;
				}
			}
		}
	}

	public void open(Display display, ScreenCallback listener) {
		this.listener = listener;
		this.display = display;
		refresh();
	}

	public void refresh() {
		// Re-registers this form as its own listener each time, so returning here from a child
		// dialog routes commands back to this instance.
		setCommandListener(this);
		display.setCurrent(this);
	}

	public void commandAction(Command c, Displayable d) {
		// Process user input for key request.
		if (codeEntryActive) {
			String code = codeField.getString();
			// The field allows at most 9 characters, so parseInt cannot overflow an int; codes
			// shorter than 5 characters are ignored, but the form still closes.
			if (code.length()>4 && code.length()<10) {
				GameStore.saveRegistration(Integer.parseInt(code));
			}
		listener.refresh();
		} else {
			// Process user input for settings dialog.
			if (settingsShown && c==saveCommand) {
				GameStore.speedIndex = speedChoice.getSelectedIndex();
				// The size choice is never appended on type 1, so its selection is not read there
				// either.
				if (platformType != 1) {
					GameStore.sizeIndex = sizeChoice.getSelectedIndex();
				}
				GameStore.trainingMode = optionsChoice.isSelected(0);
				// Options 1 to 3 exist only under the same condition in showSettings; reading them
				// otherwise would be out of range.
				if (Midlet.platform != 0) {
					GameStore.soundOn = optionsChoice.isSelected(1);
					GameStore.vibrationOn = optionsChoice.isSelected(2);
					GameStore.backlightOn = optionsChoice.isSelected(3);
				}
				GameStore.playerName=nameField.getString();
				GameStore.saveConfig();
				listener.refresh();
			} else {
				// Each form has its own Command objects, so these comparisons match only commands
				// added to this instance.
				if (c==sendCommand || c==enterCommand) {
					// Start sending the result.
					if (c==sendCommand) {
						// Only the results form's send stores its caller; the nick form's enter
						// keeps the value stored earlier.
						previousScreen = listener;
					}
					if (c==enterCommand) {
						GameStore.playerName = nickPromptField.getString();
						// An empty nick leaves the nick form on screen.
						if (GameStore.playerName.length()==0) {
							return;
						}
					}
					// After a nick has been entered this is non-empty, so the chain moves on to
					// the message form.
					if (GameStore.playerName.length()==0) {
						// Display user identification form.
						MenuForm hs;
						hs = new MenuForm(Strings.nick);
						hs.showNickEntry();
						hs.open(display, this);
					} else {
						// Display form for result sending.
						MenuForm hs;
						hs = new MenuForm(Strings.messageToOthers);
						hs.showMessageEntry();
						hs.open(display, this);
					}
				} else {
					// Reached on the message form, whose listener is the results form or the nick
					// form.
					if (c==submitCommand) {
						GameStore.userMessage = messageField.getString();
						// send result to server
						int score=0;
						// Example: saved scores 40, 25 and 0 give a score of 65 for 3 rooms.
						for (int i=0; i<GameStore.savedCount; i++) {
							score+=GameStore.roomScores[i];
						}
						ResultForm hs;
						// On success the result screen returns to the screen that opened the
						// results form; Back returns to this form's listener. The registration
						// flag is "1" only when the stored key matches the key derived from the
						// time seed.
						hs = new ResultForm
						(
						display,
						(Displayable) previousScreen,
						(Displayable) listener,
						String.valueOf(GameStore.timeSeed),
						GameStore.playerName,
						String.valueOf(score),
						String.valueOf(GameStore.savedCount),
						GameStore.computeChecksum()==0 ? "1" : "0",
						GameStore.userMessage
						);
						display.setCurrent(hs);
						GameStore.saveConfig();
					} else {
						// Cancel, and the OK of the about form, return to the form that opened
						// this one.
						listener.refresh();
					}
				}
			}
		}
	}

	public void showCodeEntry() {
		// Display enter confirmation code dialog
		append(Strings.registrationInfo + GameStore.getTimeSeed() + "\n \n");
		append(codeField);
		codeField.setLabel(Strings.enterKey);
		addCommand(saveCommand);
		codeEntryActive = true;
	}

	public void showSettings() {
				append(speedChoice);
				speedChoice.setSelectedIndex(GameStore.speedIndex, true);
				if (platformType != 1) {
					// Not shown on SonyEricsson T and Z platforms.
					append(sizeChoice);
					sizeChoice.setSelectedIndex(GameStore.sizeIndex, true);
				}
		    	append(optionsChoice);
				optionsChoice.append(Strings.trainingMode, null);
				// Index 0 is always training mode; the effects at indices 1 to 3 are added only
				// when Midlet.platform is not 0.
				optionsChoice.setSelectedIndex(0, GameStore.trainingMode);
		        if (Midlet.platform != 0) {
		        	optionsChoice.append(Strings.sounds, null);
		        	optionsChoice.append(Strings.vibration, null);
		        	optionsChoice.append(Strings.backlight, null);
		        	optionsChoice.setSelectedIndex(1, GameStore.soundOn);
		        	optionsChoice.setSelectedIndex(2, GameStore.vibrationOn);
		        	optionsChoice.setSelectedIndex(3, GameStore.backlightOn);
		        }

				nameField.setString(GameStore.playerName);
				append(nameField);
				addCommand(saveCommand);
		        addCommand(cancelCommand);
				settingsShown = true;
	}

	public void showAbout() {
		append(Strings.guideText+"2.0.1 M");
		addCommand(saveCommand);
	}

	public void showResults() {
		int score=0;
		for (int i=0; i<GameStore.savedCount; i++) {
			score+=GameStore.roomScores[i];
		}
		append(Strings.highScoreLabel+score+" \n"+Strings.roomsLabel+GameStore.savedCount);
		addCommand(sendCommand);
        addCommand(cancelCommand);
	}

	public void showMessageEntry() {
		append(messageField);
		addCommand(submitCommand);
        addCommand(cancelCommand);
	}

	public void showNickEntry() {
		append(nickPromptField);
		addCommand(enterCommand);
        addCommand(cancelCommand);
	}

}
