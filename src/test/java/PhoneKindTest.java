import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Runs once a phone kind, each with its classpath (pom.xml): Nokia with the other tests, then the
 * game's jar as a plain MIDP 2.0 phone and as a Siemens phone.
 */
public class PhoneKindTest {
	@Test
	public void theGameGivesFeedbackThroughThePhonesOwnApi() {
		GameCanvas game = Phone.start();
		Phone.press("1st room");
		Phone.waitFor(game, "Leave room");
		assertEquals(System.getProperty("phone.feedback", "NokiaFeedback"), game.board.sound.getClass().getName());
	}
}
