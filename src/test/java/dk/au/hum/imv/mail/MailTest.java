/*
 * Checks that getFirstTo gives the first address of the recipient list, and null rather than an
 * exception when the list is empty.
 */
package dk.au.hum.imv.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

public class MailTest {

	@Test
	public void givesTheFirstRecipient() {
		assertEquals("a@example.org", new Mail("me@example.org", Arrays.asList("a@example.org", "b@example.org"),
				"Hi", "Text", Mail.MailType.PLAIN_TEXT).getFirstTo());
		assertNull(new Mail("me@example.org", Collections.<String>emptyList(), "Hi", "Text", Mail.MailType.HTML)
				.getFirstTo());
	}
}
