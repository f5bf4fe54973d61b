package pribelia;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Abstract base class for submitting game scores to the score server.
 * Handles validation, URL encoding, and HTTP communication in a background thread.
 * Subclasses provide the request signature through {@code computeSignature}.
 */
public abstract class ScoreSubmitter implements Runnable {
  private int    filledCount;
  private String response    = "";
  private boolean finalSubmit;
  private String query;
  private String pair;
  /**
   * Index i across fieldNames, maxLengths, required and fieldValues describes one field, so these
   * four arrays must stay the same length and order.
   */
  private String[] fieldNames = {"gamecode","gamename","nick","score","level","registration","descriptionuser","descriptionsystem"};
  private int    fieldCount   = fieldNames.length;
  /**
   * Keys 0 to 7 line up with fieldNames; key 8 carries the signature and key 9 the server's reply
   * token.
   */
  private String[] paramKeys  = {"c", "g", "n", "s", "l", "r", "u", "y", "x", "i"};
  private String[] fieldValues= new String[fieldCount];
  private int[]    maxLengths = {10,20,20,50,20,1,50,50};
  private boolean[] required  = {true,true,true,true,false,true,false,false};
  private char[] allowedChars = {'?', '!', '@', '.', '_', '<', '>', '=', '-', '+', ',', ';', '/'};
  private final String url    = "http://wap.scores.example/score/score.asp";
  private StreamConnection connection = null;
  private String message      = "";
  private String responseText = "";
  private InputStream inputStream = null;
  private int currentChar;
  
  Thread worker = null;
  ScoreListener listener = null;
  boolean running = false;
  boolean cancelled = false;

  public ScoreSubmitter() {
    clearValues();
  }

  /** Starts the asynchronous score submission process. */
  public void submit() {
    startSubmit(false);
  }

  /** Validates fields and initiates the background submission thread. */
  private void startSubmit(boolean finalSubmit) {
    // An earlier submission still running ends before this one starts, as both use the same fields.
    Thread previous = worker;
    if (previous != null) {
      try { previous.join(); } catch (InterruptedException e) { }
    }
    // client-side check for missing required fields:
    if (hasMissingRequired()) {
        notifyListener(1, true);
      } else {
      countFilled();
      this.finalSubmit = finalSubmit;
      running = true;
      worker = new Thread(this);
      worker.start();
    }
  }
  
/** setField - helper setter that validates and stores a field value.
 *
 * This is more compact than write 8x setXY() - for each field one;
 * It even validates every field before storing it.
 *
 * @param fieldName name of field to be modified
 * @param value  value to be modified
 * 
 * @return nothing, but changes object data
 */
private void setField(String fieldName, String value) {
	int i = 0;

	// Names are compared by reference, so callers must pass the fieldNames element itself, as the
	// setters do; the scan stops at the last index.
	for (i=0; fieldNames[i] != fieldName && (i < (fieldCount - 1)); i++);

	// Re-testing the stopping index tells "found at the last slot" apart from "not found".
	if (fieldNames[i] != fieldName) {
	  notifyListener(3, true);
	} else if (validate(value, fieldNames[i], maxLengths[i], required[i])) {
	  // validation of all fields is performed here
	  // on this place, if the validation was OK
	  // so - if we go beyond this statement
	  // we can be sure the field value met all requirements
	  fieldValues[i] = value;
	} 
}
  
/** setGameCode - mandatory parameter, 10 char max
 *
 * @param value  value to be modified
 * @return nothing, but sets data
 * 
 */
public void setGameCode(String value) { setField(fieldNames[0], value); }

/** setGameName - mandatory parameter, 20 char max
 * 
 * @param value  value to be modified
 * @return nothing, but sets value
 */
public void setGameName(String value) { setField(fieldNames[1], value); }

/** setNick - mandatory parameter, 20 char max
 * 
 * @param value  value to be modified
 * @return nothing, but sets value
 */
public void setNick(String value) { setField(fieldNames[2], value); }

/**
 * setScore - mandatory parameter, 50 char max
 * 
 * @param value  value to be modified
 * @return nothing, but sets value
 */
public void setScore(String value) { setField(fieldNames[3], value); }

/** setLevel - optional parameter, 20 chars max
 * 
 * @param value  value to be modified
 * @return nothing, but sets value
 * 
 */
public void setLevel(String value) { setField(fieldNames[4], value); }

/** setRegistration - mandatory parameter, one char
 * 
 * @param value  value to be modified
 * @return nothing, but sets value
 */
public void setRegistration(String value) { setField(fieldNames[5], value); }


/** setDescriptionUser - optional parameter, 50 chars max
 * 
 * @param value  value to be modified
 * @return nothing, but sets value
 */
public void setDescriptionUser(String value) { setField(fieldNames[6], value); }


/**setDescriptionSystem -  optional parameter, 50 chars max
 * 
 * @param value  value to be modified
 * @return nothing, but sets value
 */
public void setDescriptionSystem(String value) { setField(fieldNames[7], value); }

/** clearValues - resets all field values to empty strings
 * 
 *@return nothing, but sets values
 */
public void clearValues () {
  // initialization / clearing before/after submit
  for (int i = 0; i < fieldCount; i++) {
    fieldValues[i] = "";
  }
}

/** validate - checks that the field is valid according specification
 * 
 * value - content of the field without urlEncoding
 * name - name of the field
 * limit - maximum length of the url encoded value
 * required - whether the value must not be empty
 *
 * @return false if the encoded length exceeds the limit, the value is blank when required
 * or it contains a disallowed character
 */
private boolean validate(String value, String name, int limit, boolean required) {
  // Error codes are 4 for too long, 5 for an empty required value and 13 for a disallowed
  // character; the first failure wins.
  int validationResult = checkLength(value, name, limit);
  if (required == true) {
    if (validationResult == 0) validationResult = checkNotEmpty(value, name);
  }
  if (validationResult == 0) validationResult = (firstDisallowedChar(value) == ' ' ? 0 : 13); 
  if (validationResult == 0) {
    return true;
  }else{
        notifyListener(validationResult, true);
    return false;
  }
}

/** checkLength - check if the url encoded string obeys length limit 
 * */
private int checkLength(String value, String name, int limit) {
  // Length is measured after encoding, so "a b" counts as "a%20b", five characters.
  if (urlEncode(value).length() > limit) return 4;
  else return 0;
}                              

/** checkNotEmpty - check if string is nonempty
 */
private int checkNotEmpty(String value, String name) {
  if (value.equals("")) return 5; 
  else return 0;
}

/** hasMissingRequired - checks that all required fields are present
 * 
 *@return true if a required field is missing
 */
private boolean hasMissingRequired() {
  int i = 0;
  // Stops at the first required empty field or at the last index; the if below re-checks the
  // stopping field. Error 1 follows when it is missing.
  for (i = 0; ((fieldValues[i] != "" || required[i] == false) && i != (fieldCount - 1)); i++);
  if ((required[i] == true) && (fieldValues[i] == "")) {
    return true;
  } else {  
    return false;
  }
}

/**
 * countFilled - stores the count of nonempty values minus one in filledCount
 */
private void countFilled() {
  // Holds the nonempty count minus one, so all eight filled gives 7; it divides progress
  // percentages.
  filledCount = 0;
  for (int i = 0; i < fieldCount; i++) {
    if (!fieldValues[i].equals("")) filledCount++;
  }
  filledCount--;
}

/**
 * Opens a connection to the given url with the given query string.
 *
 * @param urlParam url to connect
 * @param stringParam query string
 * @return true on success, otherwise false
 */
private boolean openConnection(String urlParam, String stringParam) {
  try {
    connection = (StreamConnection) Connector.open(urlParam + "?" + stringParam); 
    return true;
  } catch (Exception e) {
        notifyListener(6, true);
        return false;
  }
}

/**
 * openInputStream - opens data stream for reading
 *
 * @return true if the stream was opened, false otherwise
 */
private boolean openInputStream() {
  try {
    if (connection != null ) {
      inputStream = connection.openInputStream();
      return true;
    } else {
      notifyListener(7,    true);  
      return false; 
    }
  } catch (IOException e) {
    notifyListener(8,   true);
    return false;
  }
}

/**
 * readResponse - gets the response from server
 *
 * @return server response as a string on success, otherwise empty string
 */
private String readResponse() {
  try {
    responseText = "";
    if (inputStream != null) {
      // Each byte becomes one char, so multibyte replies are not decoded.
      while( (currentChar = inputStream.read()) != -1){
        responseText += (char)currentChar;
      }
    }
    return responseText;  
  } catch (IOException e) {
    notifyListener(9, true); 
    return "";
  }
} 

/**
 * closeConnection - ends the session and clean-up things.
 *
 * @return nothing
 */
private void closeConnection() {
  try {
    if (connection != null) {
      connection.close();
      connection = null;
    } 
  }    
  catch (Exception e) { } 
}

/**
 * closeStreams - closes the input stream and the connection after a request
 */
private void closeStreams() {
  try {
    if (inputStream != null) {
      inputStream.close();
      inputStream = null;
    }
    if (connection != null) {
      connection.close();
    }
  }    
  catch (Exception e) {
  } 
}


/** buildParam - simple helper for creation of single property in 
 *  string form:  key=value 
 * 
 *  return "key=value" pair 
 */  
private String buildParam (String key, String value, boolean encode) {
  return  key + "=" + (encode ? urlEncode(value) : value);
}  

/** urlEncode - crude method of manual url encoding, converts chars outside a-zA-Z and numbers to %xx form.
 * 
 * return "x" | %xx where xx is hexadecimal value for character code, zeros are omitted
 * so if it produces %f it does not mean %0f
 */
private String urlEncode(String value) {
  String strReturn = "";
  int intLen = value.length();
  char ch;
  for (int i = 0; i < intLen; i++) {
    ch = value.charAt(i);
    // Keeps 0-9, A-Z and a-z literally; every other character is hex-escaped.
    if((ch > '/' && ch < ':') || (ch > '@' && ch < '[')|| (ch > '`' && ch < '{')) { 
      strReturn += ch;
    } else {
      // Hex is unpadded, so a char of 0x100 becomes "%100".
      strReturn += '%' + Integer.toHexString(ch);
    }
   }
   return strReturn;
}

/** computeSignature - Abstract hook method for signature generation.
 * 
 * @param source key=value pair to sign
 * @return signature sent with the request
 */
public abstract String computeSignature(String source);

/**
 * run - asynchronous operations needed in the Runnable interface. Gets the server response as string
 */
public void run() {
  if (running) {
    // Cleared on every run so a stop from an earlier submission does not end this one.
    cancelled = false;
    try { Thread.sleep(1); } catch (Exception e) { }
    if (finalSubmit) {
      finalizeSubmit();
    } else {
      sendScore(); 
    }  
  }
  running = false;
  if (worker != null) {
    worker = null;
  }
}

/** sendScore  - first of a multi-step process of score submiting
 *  
 *  Sends gamecode and gamename value with the signature of the unencoded pair [gamecode=value]
 */
private void sendScore() {
  pair = buildParam(fieldNames[0],fieldValues[0], false);
  // The signature covers the unencoded "gamecode=value" pair and is then encoded like any other
  // value.
  query = buildParam(paramKeys[0], fieldValues[0], true) + "&" + buildParam(paramKeys[1], fieldValues[1], true) + "&" + buildParam(paramKeys[8], computeSignature(pair), true);
  response = "";
  if (openConnection(url, query) && openInputStream()) {
    response = readResponse(); 
  }  
  closeStreams();

  // A nonempty reply is the token sent as "i" with each later field.
  if (response != "") {  
    sendFields();
  } else {
      notifyListener(10, true);
  }
  closeConnection();   
}

/** finalizeSubmit - last step of the submit process
 */
private void finalizeSubmit() {
  // Reuses the response token kept from an earlier sendScore call.
  filledCount--;
  sendFields();
  closeConnection();   
}
/** sendFields - second step. Sends each nonempty field individually
 * 
 */  
private void sendFields() {
  if (response != "") {
	// With filledCount 7 this first step reports 14 percent.
	notifyListener(100/filledCount, false);
	int sentCount = 1;
	boolean failed = false;
    // Gamecode and gamename went in the first request, so fields start at index 2.
    for(int i = 2; i < fieldNames.length && cancelled == false; i++) {
      String responseProgress = "";
      if (!fieldValues[i].equals("")) {
        pair = buildParam(fieldNames[i],fieldValues[i], false);
        query  = buildParam(paramKeys[0], fieldValues[0], true);
        query += "&" + buildParam(paramKeys[9], response, true);
        query += "&" + buildParam(paramKeys[8], computeSignature(pair), true);
        // Field i is sent under paramKeys[i], so nick goes out as "n".
        query += "&" + buildParam(paramKeys[i], fieldValues[i], true);
        if (openConnection(url, query) && openInputStream()){
          responseProgress = readResponse(); 
        }

        closeStreams(); 

        // Only the exact reply "OK" lets the remaining fields be sent; anything else reports error
        // 12 and stops.
        if (responseProgress.equals("OK")) {
            // The last filled field reports 100.
            notifyListener( (++sentCount * 100) / filledCount, false);
        } else {
            notifyListener(12, true);
            failed = true;
          break;
        } 
      }  
    }
    // A sent final field has already reported its own progress, and a failed field has reported
    // its error, so 100 is sent here only otherwise.
    if (failed || !fieldValues[fieldNames.length-1].equals("") && cancelled == false) {
      // progress or the error was already reported
    } else {   
        notifyListener(100, false);
    }
  } else {
      notifyListener(11, true);
  }
}

/**
 * Set a listener for the score submit
 */
public void setListener(ScoreListener listener) {
  this.listener = listener;
}

/**
 * Add information for notification to the listener
 */
private void notifyListener(int id, boolean error) {
  // Without a listener every progress and error report is dropped.
  if (listener != null) {
	if (error)
	  listener.onError(id);
	else
	  listener.onProgress(id);
  }
}

/** firstDisallowedChar - returns the first character that is neither a letter, a digit, a space
 *  nor one of the characters listed in allowedChars, or ' ' when there is none
 * 
 */
public char firstDisallowedChar(String value) {
  int length = value.length();
  char ch = ' ';
  int i = 0, j = 0;
  boolean decision = false;
  for (i = 0; i < length; i++) {
    ch = value.charAt(i);
    decision = false;
    for (j = 0; j < allowedChars.length; j++) {
      if (ch == allowedChars[j]) {
        decision = true;
        break;
      }
    }
    // A character is returned only when it is outside 0-9, A-Z and a-z, not a space and not in allowedChars.
    if ( (decision == false) && ch != ' ' && ( (ch <= '/' || ch >= ':') && (ch <= '@' || ch >= '[') && (ch <= '`' || ch >= '{') ) ) {
      return ch;
    }  
  }
  return ' ';
} 
}
