import java.io.IOException;
import java.io.InputStream;

class ResourceReader {

	private InputStream in = null;
	private String path;

	/* Read the whole file and measure the length.
	 * The size must be known for the buffer allocation.
	 * The function does open and close the file.
	 * Output: Length of the file or -1 on errors
	 */
	int measureResource(String name) {
		int length=-1;
		byte[] data = new byte[1];
		if (openResource(name)==0) {
			length = 0;
			while (1==readBytes(data, 0, 1)) {
				length++;
			}
			closeResource();
		}
		return length;
	}

	/* Open a file in the resources, dont forget to close the file.
	 * Output:
	 *   0 - Ok
	 *   1 - File not found.
	 */
	int openResource(String name) {
		path = name;
		in = null;
		in = getClass().getResourceAsStream(name);
		if (in==null) {
			return 1;
		} else {
			return 0;
		}
	}

	/* Skips index bytes, then reads up to size bytes to the start of tar.
	 * Return number of read bytes
	 * or -1 on errors
	 */
	int readBytes(byte[] tar,  int index, int size) {
		try {
			in.skip(index);
			return in.read(tar, 0, size);
		} catch (IOException e) {
			return -1;
		}
	}

	// Close the file.
	// Output: Status - 0 - Ok,
	// 				   -1 - an error.
	int closeResource() {
		try {
			in.close();
		} catch (IOException e) {
			return -1;
		}
		return 0;
	}

}
