/*
 * Drives StringHasher, the score sender, against a local HttpServer that the JVM reaches as its
 * HTTP proxy. The listener records each progress report as p and each error as e, followed by its
 * number. queries keeps each raw query string, and replies feeds the server's answers in order.
 * submitAndWait starts a submission and polls until the expected number of reports arrive.
 */
import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.LinkedList;
import java.util.Vector;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import pribelia.ScoreListener;

public class ScoreSubmitterTest {
	final Vector<String> reports = new Vector<String>();
	final Vector<String> queries = new Vector<String>();
	final LinkedList<String> replies = new LinkedList<String>();

	StringHasher sender() {
		StringHasher sender = new StringHasher();
		sender.setListener(new ScoreListener() {
			public void onProgress(int percent) { reports.add("p" + percent); }
			public void onError(int error) { reports.add("e" + error); }
		});
		return sender;
	}

	/** A score server that answers each request with the next reply, then with an empty body. */
	void serve() throws Exception {
		// Port 0 lets the system pick a free port, which getAddress reads back for the proxy
		// setting.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			queries.add(exchange.getRequestURI().getRawQuery());
			byte[] body = (replies.isEmpty() ? "" : replies.removeFirst()).getBytes();
			// A length of -1 tells HttpServer that no body follows, for an empty reply.
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
		});
		server.start();
		// The proxy properties send the sender's HTTP requests, whatever their host, to this
		// server.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	void submitAndWait(StringHasher sender, int reportCount) {
		sender.submit();
		// 400 polls of 25 ms give up after about ten seconds, and the asserts then show what did
		// arrive.
		for (int i = 0; i < 400 && reports.size() < reportCount; i++) Phone.sleep(25);
	}

	@Test
	public void fieldsThatAreTooLongEmptyOrHoldARefusedCharacterAreNotSent() {
		StringHasher sender = sender();
		sender.setNick("aaaaaaaaaaaaaaaaaaaa");
		sender.setNick("       ");
		sender.setNick("");
		sender.setNick("B#b");
		sender.setNick("B #");
		sender.setGameName("game");
		submitAndWait(sender, 5);
		// Only errors arrive and no progress, so no field got as far as a request.
		assertEquals("[e4, e5, e13, e13, e1]", reports.toString());
	}

	@Test
	public void eachFieldIsSentEncodedWithTheServersToken() throws Exception {
		Phone.start();
		serve();
		replies.add("77");
		// 77 answers the token request. Seven OKs are one more than the six field requests need.
		for (int i = 0; i < 7; i++) replies.add("OK");
		StringHasher sender = sender();
		sender.setGameCode("71234567");
		sender.setGameName("tlappy2");
		sender.setNick("a b");
		sender.setScore("10");
		sender.setLevel("1");
		sender.setRegistration("0");
		sender.setDescriptionUser("hi");
		sender.setDescriptionSystem("phone");
		submitAndWait(sender, 7);
		// Seven requests, the token and six fields, give progress k * 100 / 7 rounded down: 14,
		// 28, up to 100.
		assertEquals("[p14, p28, p42, p57, p71, p85, p100]", reports.toString());
		assertEquals("c=71234567&g=tlappy2&x=" + sender.computeSignature("gamecode=71234567"), queries.get(0));
		// The nick request carries the token in i and a signature of the plain field, with the
		// value's space sent as %20.
		assertEquals("c=71234567&i=77&x=" + sender.computeSignature("nick=a b") + "&n=a%20b", queries.get(1));
		assertEquals(7, queries.size());
	}

	@Test
	public void noTokenOrAReplyOtherThanOkIsAnError() throws Exception {
		Phone.start();
		serve();
		StringHasher sender = sender();
		sender.setGameCode("71234567");
		sender.setGameName("tlappy2");
		sender.setNick("Bob");
		sender.setScore("10");
		sender.setRegistration("0");
		replies.add("77");
		replies.add("FULL");
		submitAndWait(sender, 2);
		submitAndWait(sender, 3);
		// With a token and three fields to send, the token reply counts as 25 percent, and FULL
		// then ends the first submit with e12. The second submit finds no reply left, gets an
		// empty body instead of a token, and stops with e10 after a single query.
		assertEquals("[p25, e12, e10]", reports.toString());
		assertEquals(3, queries.size());
	}
}
