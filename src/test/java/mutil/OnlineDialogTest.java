/*
 * Robolectric tests that serve configs from a MockWebServer, call OnlineDialog.show, wait for the
 * background fetch to post back to the main looper, then inspect the dialog, started intents,
 * toasts, clipboard and saved preferences. Dialogs and toasts are read from Robolectric shadows,
 * and a null dialog means nothing was shown.
 */
package mutil;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OnlineDialogTest {
	private static final String QQ_LINK = "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D";
	private final MockWebServer server = new MockWebServer();
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		server.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.close();
	}

	/**
	 * Builds a config with buttons labelled B0, B1 and so on; config(2, "ok") gives version 2,
	 * title "News", message "Version 2 is out." and one button with action "ok". Actions are
	 * inserted unescaped, so they must not contain quotes.
	 */
	private static String config(final int version, final String... actions) {
		final StringBuilder buttons = new StringBuilder();
		for (int i = 0; i < actions.length; i++) {
			buttons.append(i == 0 ? "" : ",").append("{\"text\": \"B").append(i).append("\", \"action\": \"").append(actions[i]).append("\"}");
		}
		return "{\"version\": " + version + ", \"title\": \"News\", \"message\": \"Version " + version + " is out.\", \"buttons\": [" + buttons + "]}";
	}

	/** Serves the body once, shows the dialog from the server and returns the dialog it put up, or null. */
	private AlertDialog show(final String body) throws Exception {
		server.enqueue(new MockResponse.Builder().body(body).build());
		return showFrom(server.url("/config").toString());
	}

	private AlertDialog showFrom(final String url) throws Exception {
		// Clears the latest recorded dialog so that one from an earlier call cannot be returned.
		ShadowAlertDialog.reset();
		new OnlineDialog(activity, url).show();
		final long end = System.currentTimeMillis() + 10000;
		// The fetch runs on its own thread, so this polls for up to ten seconds until it posts a
		// task to the main looper, then runs it; a skipped version or a failure still posts a
		// task, so null normally means present or toast ran without a dialog.
		while (shadowOf(getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		shadowOf(getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(final AlertDialog dialog, final int which) {
		dialog.getButton(which).performClick();
		// Runs whatever the click posted to the main looper before the assertions.
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void showsEachNewVersionOnce() throws Exception {
		final AlertDialog dialog = show(config(2, "url:https://example.org/", "joinQQ:KEY", "ok"));
		assertEquals("News", shadowOf(dialog).getTitle().toString());
		assertEquals("Version 2 is out.", shadowOf(dialog).getMessage().toString());
		assertEquals("B0", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("B1", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertEquals("B2", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());

		// Saving "2", the same value a version-saving button stores, makes the same version return
		// null, while version 3 no longer matches and is shown.
		OnlineDialog.getPreferences().edit().putString("ver", "2").commit();
		assertNull(show(config(2, "ok")));
		assertEquals("Version 3 is out.", shadowOf(show(config(3, "ok"))).getMessage().toString());
	}

	@Test
	public void refusesServerThatThePlatformDoesNotTrust() throws Exception {
		final HeldCertificate selfSigned = new HeldCertificate.Builder().addSubjectAlternativeName(server.url("/").host()).build();
		// The certificate is self-signed, so the platform trust manager that fetch installs
		// rejects it and a toast appears instead of a dialog.
		server.useHttps(new HandshakeCertificates.Builder().heldCertificate(selfSigned).build().sslSocketFactory());
		assertNull(show(config(1, "ok")));
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("SSLHandshakeException"));
	}

	@Test
	public void unreachableServerOrMalformedConfigToastsInsteadOfShowing() throws Exception {
		final String closed = server.url("/").toString();
		// Closing first leaves a URL whose port refuses connections.
		server.close();
		assertNull(showFrom(closed));
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("ConnectException"));

		final MockWebServer other = new MockWebServer();
		other.start();
		// The body parses as JSON but has no message or buttons, so getString in present throws
		// JSONException and toasts.
		other.enqueue(new MockResponse.Builder().body("{\"version\": 1, \"title\": \"News\"}").build());
		assertNull(showFrom(other.url("/").toString()));
		other.close();
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("JSONException"));
	}

	@Test
	public void eachLinkButtonOpensItsOwnLink() throws Exception {
		final AlertDialog dialog = show(config(1, "url:https://example.org/a", "url:https://example.org/b", "url:https://example.org/c"));
		final int[] which = { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL };
		for (int i = 0; i < which.length; i++) {
			click(dialog, which[i]);
			final Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			// Button i must open the URL ending in a, b or c, showing that each slot uses its own
			// action.
			assertEquals("https://example.org/" + "abc".charAt(i), started.getDataString());
		}
	}

	@Test
	public void joinButtonStartsQqLinkAndToastsWhenNoAppTakesIt() throws Exception {
		final AlertDialog dialog = show(config(1, "ok", "joinQQ:KEY"));
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(QQ_LINK + "KEY", shadowOf(activity).getNextStartedActivity().getDataString());

		// With activity checking on, an intent that nothing resolves throws
		// ActivityNotFoundException, which the listener turns into a toast.
		shadowOf(activity.getApplication()).checkActivities(true);
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("ActivityNotFoundException"));
	}

	@Test
	public void copyButtonPutsTextOnClipboard() throws Exception {
		// copy: is the third action, so it lands on the neutral button.
		click(show(config(1, "ok", "ok", "copy:hello")), AlertDialog.BUTTON_NEUTRAL);
		assertEquals("hello", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
	}

	@Test
	public void otherButtonSavesVersionSoItIsNotShownAgain() throws Exception {
		// The second action "ok" matches no prefix, so clicking it saves version 4 under "ver",
		// after which version 4 returns null.
		click(show(config(4, "url:https://example.org/", "ok")), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("4", OnlineDialog.getPreferences().getString("ver", null));
		assertNull(show(config(4, "ok")));
	}
}
