/**
 * Holds every text the game shows, in Czech or English, fixed once at class load from the device
 * locale; each constant picks its language with the same test, and the arrays are indexed by menu
 * choice or ordinal position.
 */
class Strings
{
	/**
	 * String.valueOf turns a missing locale into "null", so any locale not starting with "cs", or
	 * none, gives English (1).
	 */
	private static final byte language = String.valueOf(System.getProperty("microedition.locale")).startsWith("cs") ? (byte) 0 : (byte) 1; 
	
	static final String roomWord = (language == 0) ? " místnost" : " room";
	static final String startFrom = (language == 0) ? "Začít od..." : "Start from...";
	static final String score = (language == 0) ? "Skóre" : "Score";
	static final String roomServices = (language == 0) ? "Správa místností" : "Rooms services";
	static final String exit = (language == 0) ? "Konec" : "Exit";
	static final String aboutGame = (language == 0) ? "O hře" : "About game";
	static final String roomPreview = (language == 0) ? "Ukázky místností" : "Preview of rooms";
	static final String leaveRoom = (language == 0) ? "Opustit místnost" : "Leave room";
	static final String registration = (language == 0) ? "Registrace" : "Registration";
	static final String settings = (language == 0) ? "Nastavení" : "Settings";
	static final String gameSpeed = (language == 0) ? "Rychlost hry" : "Game speed";
	static final String graphics = (language == 0) ? "Grafika" : "Graphics";
	static final String effects = (language == 0) ? "Efekty" : "Effects";
	
	/**
	 * Ends with a newline, so text appended after it starts on its own line.
	 */
	static final String registrationInfo = (language == 0) ? "Registrace umožňuje pokračování od uložené pozice.\n \nRegistrační klíč můžete získat na serveru www.gameportal.example po zadání následujícího kódu:\n"
			: "After registration you can continue from any saved position.\n \nA registration key you can get at\nwww.gameportal.example\nTo get registration key please enter code\n";
	static final String enterKey = (language == 0) ? "Vložte klíč:" : "Enter key:";
	
	/**
	 * Ends with the version label, ready for the version text to be appended.
	 */
	static final String guideText = (language == 0) ? "Proveďte Tlappyho přes všechny místnosti.\n \nV každé musíte přesunout červený kámen na určené místo.\n \nHru Vám přináší server\n     GAMEPORTAL\n \n     Ovládání:\n4-vlevo\n6-vpravo\n2-nahoru\n8-dolu\n5-výstřel\n \nVerze: " 
			: "Guide Tlappy through all rooms.\n \nMove red stone to the right place.\n \nVendor of this game is Example Studio Ltd.\n \nwww.example-studio.example\n \n     Controls:\n4-left\n6-right\n2-up\n8-down\n5-shot\n \nVersion: ";
	
	static final String back = (language == 0) ? "Zpět" : "Back";
	static final String ok = (language == 0) ? "OK" : "OK";
	static final String retry = (language == 0) ? "Opakovat" : "Retry";
	
	static final String[] speedNames = {
			(language == 0) ? "Pomalu" : "Slow", 
			(language == 0) ? "Normálně" : "Normal", 
			(language == 0) ? "Rychle" : "Quick" };
	
	static final String[] sizeNames = {
			(language == 0) ? "Malá" : "Small", 
			(language == 0) ? "Velká" : "Large" };
	
	static final String trainingMode = (language == 0) ? "Trénink" : "Testmode";
	static final String sounds = (language == 0) ? "Zvuky" : "Sounds";
	static final String vibration = (language == 0) ? "Vibrace" : "Vibration";
	static final String backlight = (language == 0) ? "Podsvícení" : "Backlight";
	
	/**
	 * Padded with spaces, likely so values after the labels line up.
	 */
	static final String highScoreLabel = (language == 0) ? "Nejvyšší : " : "High   : ";
	static final String roomsLabel = (language == 0) ? "Místností: " : "Rooms: ";
	
	/**
	 * English picks the suffix by position, using the last entry for 4 and above; Czech writes a
	 * period after every number.
	 */
	static final String[] ordinalSuffixes = {
			(language == 0) ? "." : "st",
			(language == 0) ? "." : "nd",
			(language == 0) ? "." : "rd",
			(language == 0) ? "." : "th"};
	
	// komunikace se serverem
	
	static final String sendScore = (language == 0) ? "Odeslání skóre" : "Send score";
	static final String errorPrefix = (language == 0) ? "Nastala chyba " : "Error ";
	static final String inProgress = (language == 0) ? "Probíhá..." : "In progress...";
	static final String sentOk = (language == 0) ? "Úspěšně odesláno" : "Successfully sent";
	static final String nick = (language == 0) ? "Přezdívka" : "Nick";
	static final String nickPrompt = (language == 0) ? "Vložte prosím svoji přezdívku:" : "Please enter your nick:";
	static final String messageToOthers = (language == 0) ? "Zpráva ostatním" : "Message to others";
	static final String messageForPlayers = (language == 0) ? "Váš vzkaz pro ostatní hráče:" : "Your message for other players:";
	
}
