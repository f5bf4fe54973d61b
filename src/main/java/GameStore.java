import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/* Stores data to the phone
 */
public class GameStore {
	static int registrationCode = -1;
	static int timeSeed = -1;		// derived from the modification time of the "tmp" store
	static int speedIndex = 1;
	static int sizeIndex = 0;
	static boolean soundOn = true;
	static boolean vibrationOn = true;
	static boolean backlightOn = true;
	static boolean trainingMode = false;
	static int currentStoreIndex = 0;	// Current active store index
	public static int storeCount;	// Number of available stores
	public static String[] storeNames = null;	// Names of the available room stores
	static String playerName = "";
	static String userMessage = "";
	static String contact = "";
// Data loaded from the currently selected record store
	static int roomCount;	// number of rooms in the current store
	static int savedCount;			// Number of rooms with saved scores.
	static int[] roomScores;
	static String roomSource;
	public static int importedCount;	// Number of imported rooms.


	public static int init() {
		if (loadConfig()!=0) {
			importDefaultRooms();
			createConfigStore();
			saveConfig();
		}
		listRoomStores();
		loadRoom(currentStoreIndex);
		return 0;
	}

	/* Select the room store at the given index and load its records.
	 */
	public static void loadRoom(int index) {
		currentStoreIndex = index;
		roomCount = 0;
		savedCount = 0;
		RecordStore record = null;
		try {
			record = RecordStore.openRecordStore(storeNames[currentStoreIndex]+".d", false);
			roomCount = record.getNumRecords()-1;
			DataInputStream din = new DataInputStream(new ByteArrayInputStream(record.getRecord(1)));
			roomSource = din.readUTF();
			din.close();
			record.closeRecordStore();
			roomScores = new int[roomCount];
			for (int i=0; i<roomCount; i++) {
				roomScores[i]=0;
			}
			// Load information about saved rooms.
			record = RecordStore.openRecordStore(storeNames[currentStoreIndex]+".s", false);
			din = new DataInputStream(new ByteArrayInputStream(record.getRecord(1)));
			savedCount=din.readInt();
			din.close();
			din = new DataInputStream(new ByteArrayInputStream(record.getRecord(2)));
			for (int i=0; i<savedCount; i++) {
				roomScores[i] = din.readInt();
			}
			din.close();
			record.closeRecordStore();
		} catch (Exception e) {
			try {
				if (record!=null) {
					record.closeRecordStore();
				}
			} catch (Exception ee) {
			}

		}
	}

	/* Create empty game configuration.
	 */
	private static int createConfigStore() {
		int status=0;
		try {
			RecordStore configStore = RecordStore.openRecordStore("cfg", true);
			configStore.addRecord(null, 0, 0);
			configStore.closeRecordStore();
		} catch (Exception e) {
			status = 1;
		}
		return status;
	}

	private static int importDefaultRooms() {
		ResourceReader reader = new ResourceReader();
		int length = reader.measureResource("/default.rooms");
		byte[] data = new byte[length];
		reader.openResource("/default.rooms");
		reader.readBytes(data, 0, length);
		reader.closeResource();
		importRooms("/default.rooms", data);
		currentStoreIndex = 0;
		return 0;
	}

	/* Save the number of saved rooms to the current record store.
	* Return 0 on success, 1 on failure.
	*/
	public static int saveCount(int count) {
		int status=0;
		savedCount = count;
		RecordStore record = null;
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);
			dout.writeInt(savedCount);
			byte[] data = bout.toByteArray();
			record = RecordStore.openRecordStore(storeNames[currentStoreIndex]+".s", true);
			record.setRecord(1, data, 0, data.length);
			record.closeRecordStore();
		} catch (Exception e){
			status = 1;
			try {
				if (record!=null) {
					record.closeRecordStore();
				}
			} catch (Exception ee) {
			}
		}
		return status;
	}

	/* Save scores of the current room to the current store.
	 * Return 0 on success, 1 otherwise.
	 */
	 public static int saveScores() {
		 int status=0;
		 RecordStore record = null;
		 byte[] data=null;
		 try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);
			for (int i=0; i<savedCount; i++) {
				dout.writeInt(roomScores[i]);
			}
			data = bout.toByteArray();
			record = RecordStore.openRecordStore(storeNames[currentStoreIndex]+".s", true);
			record.setRecord(2, data, 0, data.length);
			record.closeRecordStore();
        } catch (Exception e){
			status = 1;
			try {
				if (record!=null) {
					record.closeRecordStore();
				}
			} catch (Exception ee) {
			}
        }
		return status;
	 }

	 public static int computeChecksum() {
		/*
		 Returns 0 when the stored registration key matches
		 the key derived from the time seed.
		*/
		int registrationKey = loadRegistration();
		int hash = getTimeSeed();
		hash = ((hash*17)/19+(hash/10000)) ^ 0x40C3DF9;
		return registrationKey-hash;
	}

	public static void saveRegistration(int key) {
		// Save the registration key to the phone.
		registrationCode = key;
		try {
			RecordStore.deleteRecordStore("reg");
		} catch (Exception e) {
		}
		try {
			byte[] data = new byte[4];
			RecordStore record = RecordStore.openRecordStore("reg", true);
			data[0]=(byte)key;
			data[1]=(byte)(key>>8);
			data[2]=(byte)(key>>16);
			data[3]=(byte)(key>>24);
			record.addRecord(data, 0, 4);
			record.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private static int loadRegistration() {
		// Load the registration key from the phone.
		if (registrationCode<0) {
			registrationCode = 0;
			try {
				RecordStore record = RecordStore.openRecordStore("reg",false);
				byte[] data = record.getRecord(1);
				registrationCode = (data[0]&255)+(data[1]&255)*0x100+(data[2]&255)*0x10000+(data[3]&255)*0x1000000;
				record.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return registrationCode;
	}

	public static int getTimeSeed() {
		/*
		 Returns an eight digit number derived from the last modification
		 time of the "tmp" store, which is created on first use.
		 The value is cached after the first call.
		*/
		if (timeSeed>0) {
			return timeSeed;
		}
		RecordStore dummyRecord = null;
		try {
			dummyRecord = RecordStore.openRecordStore("tmp", false);
		} catch (RecordStoreException e){
		}
		try {
			long modifiedTime=0;
			if (dummyRecord==null) {
				dummyRecord = RecordStore.openRecordStore("tmp", true);
				dummyRecord.addRecord(null, 0, 0);
			}
			modifiedTime = dummyRecord.getLastModified();
			dummyRecord.closeRecordStore();
			timeSeed = (int)(modifiedTime%100000000L);
			if (timeSeed<10000000) {
				timeSeed += 70000000;
			}
		} catch (RecordStoreException e) {
		}
		return timeSeed;
	}

	public static String fileBaseName(String name) {
		// Returns file base name without directory path and extension.
		String s = name;
	    int is = s.lastIndexOf('/');
	    int iq = s.lastIndexOf('?');
	    int ie = s.lastIndexOf('=');
	    int ia = s.lastIndexOf('&');
	    int i = is;
	    if (iq>i) i = iq;
	    if (ie>i) i = ie;
	    if (ia>i) i = ia;
	    int id = s.lastIndexOf('.');
	    String fname;
	    if (id>0 && id>i) {
	    	fname = s.substring(i+1, id);
	    } else {
	    	fname = s.substring(i+1);
	    }
	    return fname;
	}

	/*
	 Imports rooms from raw data.
	 The source name is stored in the first record.
	 */
	public static int importRooms(String source, byte[] data) {
		int status=0;
		RecordStore record = null;
		int size = data[0]&255;
		int count = data[1]+2&255;
		String name = fileBaseName(source);
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);
			deleteRoom(name);
			String sname = name+".d";
			// Write array of strings.
			dout.writeUTF(source);
			byte[] buffer = bout.toByteArray();
			// Save streams.
			record = RecordStore.openRecordStore(sname, true);
			// Add record with information.
			record.addRecord(buffer, 0, buffer.length);
			// Add records with rooms.
			for (int i=0; i<size; i++) {
				int chunkSize = data[count++]&255;
				record.addRecord(data, count, chunkSize);
				count += chunkSize;
				importedCount++;
			}
			record.closeRecordStore();
			// Store score records.
			sname = name+".s";
			bout.reset();
			dout.writeInt(0);
			buffer = bout.toByteArray();
			record = RecordStore.openRecordStore(sname, true);
			record.addRecord(buffer, 0, buffer.length);
			record.addRecord(buffer, 0, buffer.length);
			record.closeRecordStore();
			dout.close();
			bout.close();
			return status;
		} catch (Exception e){
			status=1;
			try {
				if (record!=null) {
					record.closeRecordStore();
				}
			} catch (Exception ee) {
			}
		}
		deleteRoom(name);
		return status;
	}

	public static byte[] readRoomRecord(int idx) {
		byte[] roomData = null;
		int section = 0;
		RecordStore record = null;
		int size=-1;
		try {
			record = RecordStore.openRecordStore(storeNames[currentStoreIndex]+".d", false);
			size = record.getRecordSize(idx+2);
			roomData = new byte[size];
			record.getRecord(idx+2, roomData, 0);
			record.closeRecordStore();
		} catch (Exception e){
			try {
				if (record!=null) {
					record.closeRecordStore();
				}
			} catch (Exception ee) {
			}
		}
		return roomData;
	}

	/*Delete dynamically imported room.
	 * Output: always 0.
	 */
	public static int deleteRoom(String name) {
		try {
			RecordStore.deleteRecordStore(name+".d");
		} catch (Exception e) {
		}
		try {
			RecordStore.deleteRecordStore(name+".s");
		} catch (Exception e) {
		}
		if (storeCount==0) {
			return 0;
		}
		listRoomStores();
		if (currentStoreIndex>=storeCount) {
			currentStoreIndex--;
			saveConfig();
		}
		return 0;
	}

	/*Scans permanent memory of the phone
	* and detects available rooms.
	*/
	public static int listRoomStores() {
		int status=0;
		String[] list = RecordStore.listRecordStores();
		if (list==null) {
			return 0;
		}
		int size = list.length;
		storeCount=0;
		for (int i=0; i<size; i++) {
			if (list[i].endsWith(".d")) {
				storeCount++;
			}
		}
		long times[] = new long[size];
		RecordStore record = null;
		try {
			for (int i=0; i<size; i++) {
				record = RecordStore.openRecordStore(list[i], false);
				times[i] = record.getLastModified();
				record.closeRecordStore();
			}
		} catch (Exception e) {
		}
		// Order the stores by their modification time, oldest first.
		storeNames = new String[storeCount];
		for (int i=0; i<storeCount; i++) {
			long max = 0x7FFFFFFFFFFFFFFFL;
			int candidate=0;
			for (int j=0; j<size; j++) {
				if (times[j]<max && list[j].endsWith(".d")) {
					max = times[j];
					candidate = j;
				}
			}
			storeNames[i] = list[candidate].substring(0, list[candidate].lastIndexOf(".d"));
			times[candidate] = 0x7FFFFFFFFFFFFFFFL;
		}
		return status;
	}

	/* Read game configuration.
	 * Output:
	 *     0 - on success, 1 - on failure
	 */
	public static int loadConfig() {
		int status=0;
		RecordStore configStore = null;
		try {
			configStore = RecordStore.openRecordStore("cfg", false);
			byte[] data = configStore.getRecord(1);
			DataInputStream din = new DataInputStream(new ByteArrayInputStream(data));
			speedIndex = din.readInt();
			sizeIndex = din.readInt();
			soundOn = din.readBoolean();
			vibrationOn = din.readBoolean();
			backlightOn = din.readBoolean();
			trainingMode = din.readBoolean();
			currentStoreIndex = din.readInt();
			contact = din.readUTF();
			playerName = din.readUTF();
			userMessage = din.readUTF();
		} catch (Exception e) {
			status=1;
		} finally {
			try {
				configStore.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return status;
	}

	/* Save game configuration.
	 * Output:
	 *     0 - on success, 1 - on failure
	 */
	public static int saveConfig() {
		int status=0;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		RecordStore configStore = null;
		try {
			configStore = RecordStore.openRecordStore("cfg", false);
			dout.writeInt( speedIndex);
			dout.writeInt( sizeIndex);
			dout.writeBoolean( soundOn);
			dout.writeBoolean( vibrationOn);
			dout.writeBoolean( backlightOn);
			dout.writeBoolean( trainingMode);
			dout.writeInt( currentStoreIndex);
	        dout.writeUTF(contact);
	        dout.writeUTF(playerName);
	        dout.writeUTF(userMessage);
			byte[] data = bout.toByteArray();
	        configStore.setRecord(1, data, 0, data.length);
        } catch (Exception e){
			status=1;
      	} finally {
        	try {
        		configStore.closeRecordStore();
        		dout.close();
        	} catch (Exception e) {
			}
        }
		return status;
	}

}
