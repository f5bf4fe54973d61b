import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Runs once a phone kind, each with its classpath (pom.xml): Nokia here, plain MIDP 2.0 and Siemens after packaging. */
public class PhoneKindTest {
	@Test
	public void theGameGivesFeedbackThroughThePhonesOwnApi() {
		GameCanvas game = Phone.start();
		Phone.press("1st room");
		Phone.waitFor(game, "Leave room");
		assertEquals(System.getProperty("phone.feedback", "NokiaFeedback"), game.board.sound.getClass().getName());
	}
}
