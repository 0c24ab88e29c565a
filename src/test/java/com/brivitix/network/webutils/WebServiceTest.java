/*
 * Calls WebService methods directly against StandInServer and checks both the returned values and
 * what the server recorded. StandInServer.addAccount seeds an account, and account reads its
 * stored fields back. records returns the logged requests under a kind such as exception, event or
 * analytics, read here by index in the order they were sent. AppTestCase's signedIn supplies the
 * AccountInfo used by the logging calls.
 */
package com.brivitix.network.webutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivitix.AppTestCase;
import com.brivitix.network.vo.AccountInfo;
import com.brivitix.network.vo.PVXAnalyticsEvent;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import standin.StandInServer;

/** The web service calls that no screen makes, against the server stand-in. */
public class WebServiceTest extends AppTestCase {

	@Test
	public void accountCallsSignInNameAndUpdate() throws Exception {
		int id = StandInServer.addAccount("ann1234", "secret1", "Ann", "Lee", "ann@mail.example");
		AccountInfo account = WebService.signIn("ann1234", "secret1");
		// Status 1 comes back for a good sign-in and 0 for a wrong password; the account id must
		// match the one that was seeded.
		assertEquals(1, account.getLogInStatus());
		assertEquals(id, account.getAccountID());
		assertEquals(0, WebService.signIn("ann1234", "wrong1").getLogInStatus());
		// The first and last names come back joined by one space.
		assertEquals("Ann Lee", WebService.retrieveUserNames(id));

		assertTrue(WebService.updatePassword("ann1234", "secret1", id, "newpass1"));
		assertEquals("newpass1", StandInServer.account("ann1234").get("password"));
		// Once the password has changed, the old one is refused, so a second update with it
		// returns false.
		assertFalse(WebService.updatePassword("ann1234", "secret1", id, "other11"));
		assertTrue(WebService.updateEmail("ann1234", "newpass1", id, "lee@mail.example"));
		assertEquals("lee@mail.example", StandInServer.account("ann1234").get("email"));
		// An address with no @ is refused, and the update returns false.
		assertFalse(WebService.updateEmail("ann1234", "newpass1", id, "no-at-sign"));

		assertEquals(5, WebService.getLiteTrackCount());
	}

	@Test
	public void logsReachTheServerWithTheirFields() throws Exception {
		AccountInfo account = signedIn("ann1234", false);
		account.setEmail("ann@mail.example");
		account.setFirstName("Ann");
		account.setLastName("Lee");

		WebService.logExceptionToServer(account, "play", "no media");
		Map<String, String> exception = StandInServer.records("exception").get(0);
		// The exception log carries the operation name under o, the account id under a1, and the
		// two texts under a3 and a4.
		assertEquals("logmobileappexception", exception.get("o"));
		assertEquals(String.valueOf(account.getAccountID()), exception.get("a1"));
		assertEquals("play", exception.get("a3"));
		assertEquals("no media", exception.get("a4"));

		WebService.logEventToServer("ann1234", "first play");
		Map<String, String> event = StandInServer.records("event").get(0);
		assertEquals("logmobileappevent", event.get("o"));
		assertEquals("ann1234", event.get("a1"));
		assertEquals("first play", event.get("a2"));

		WebService.logPVXAnalyticsEventToServer(PVXAnalyticsEvent.sign_in, account, true, "via menu");
		List<Map<String, String>> analytics = StandInServer.records("analytics");
		assertEquals(1, analytics.size());
		assertEquals("pvx_analytics", analytics.get(0).get("command"));
		assertEquals("sign_in", analytics.get(0).get("event_name"));
		// The details are joined by commas: the outcome (true gives success), then user name,
		// email, first name, last name and the extra text.
		assertEquals("success,ann1234,ann@mail.example,Ann,Lee,via menu", analytics.get(0).get("event_details"));

		WebService.logPVXEventToServer("pvx_purchase", "buy", account, false, "card declined", null);
		// With success false, the message is recorded as error_msg, in the second analytics
		// record.
		assertEquals("card declined", StandInServer.records("analytics").get(1).get("error_msg"));
	}
}
