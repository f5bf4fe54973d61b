/*
 * Plays room one, then sends its score from the Score screen while nothing listens on the proxy
 * port. It then starts stubs/ScoreServer.java as a separate Java process on that port and presses
 * Retry. It checks that a nick with # gives Error 13, that the unreachable server gives an error
 * with Retry, and that after the retry the server's log holds each field under the game code. A
 * later Score visit opens the form titled Message to others.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;

public class SendScoreTest {
	@Test
	public void aScoreReachesTheScoreServerAndIsRetriedWhileItIsDown() throws Exception {
		ServerSocket free = new ServerSocket(0);
		String port = String.valueOf(free.getLocalPort());
		// Binding port 0 and closing it leaves a free port, so sends fail to connect until the
		// server starts on it.
		free.close();
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", port);
		GameCanvas game = Phone.start();
		Phone.playFromRoomOne(game, 1);

		Phone.open("Score");
		MenuForm nick = Phone.open("Odeslat");
		Phone.press("OK");
		Phone.sleep(200);
		// OK before any nick is typed leaves the nick form shown.
		assertSame(nick, Phone.current());
		nick.nickPromptField.setString("B#b");
		Phone.<MenuForm>open("OK").messageField.setString("hi all");
		ResultForm result = Phone.open("Odeslat");
		assertTrue(Phone.waitForText(result, "Error 13").contains("Error 13"));
		Phone.press("Back");
		Phone.waitFor(nick, "OK");

		nick.nickPromptField.setString("Bob");
		Phone.open("OK");
		result = Phone.open("Odeslat");
		assertTrue(Phone.waitForText(result, "Error").contains("Error"));
		Phone.waitFor(result, "Retry");
		assertEquals("Retry, Back", Phone.labels());

		File log = File.createTempFile("scores", ".txt");
		// The java launcher runs a single source file without a separate compile, and the server's
		// output goes to the temp log.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", port)
				.redirectErrorStream(true).redirectOutput(log).start();
		try {
			// Waits for the server's start line, which contains port.
			for (int i = 0; i < 400 && !new String(Files.readAllBytes(log.toPath())).contains("port"); i++) Phone.sleep(25);
			Phone.press("Retry");
			assertTrue(Phone.waitForText(result, "Successfully sent").endsWith("Successfully sent"));
			String printed = new String(Files.readAllBytes(log.toPath()));
			// Each field line the server prints starts with game, the code from getTimeSeed and a
			// colon.
			String prefix = "game " + GameStore.getTimeSeed() + ": ";
			for (String field : new String[] {"nick = Bob", "score = " + GameStore.roomScores[0], "rooms = 1",
					"registration = 0", "message = hi all", "phone = " + System.getProperty("microedition.platform")}) {
				assertTrue(printed, printed.contains(prefix + field));
			}
		} finally {
			server.destroy();
		}
		Phone.press("OK");
		Phone.waitFor(game, "1st room");

		Phone.open("Score");
		assertEquals("Message to others", Phone.open("Odeslat").getTitle());
	}
}
