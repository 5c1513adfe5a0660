/*
 * Downloads a JSON announcement on a background thread, then on the main thread builds an
 * AlertDialog from its title, message and up to three buttons, unless its version equals the text
 * saved under "ver" in the "mutil.OnlineDialog" preferences. The constructor must run first,
 * because it sets the static context used for preferences, toasts and the dialog. present stores
 * the version and button actions in static fields, and listeners can read them back through the
 * index getters, so the most recently presented config is the one they see. Download or parse
 * failures show a toast of the exception instead of a dialog.
 */
package mutil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.CopyTextListener;
import unnamed.JoinQqListener;
import unnamed.JoinQqListener2;
import unnamed.JoinQqListener3;
import unnamed.OpenUrlListener;
import unnamed.OpenUrlListener2;
import unnamed.OpenUrlListener3;
import unnamed.SaveVersionListener;
import unnamed.SaveVersionListener2;
import unnamed.SaveVersionListener3;
import unnamed.SystemHostnameVerifier;
import unnamed.SystemX509TrustManager;

/** Fetches an announcement config from a URL and shows it in an AlertDialog with up to three buttons. */
public class OnlineDialog {
	public static Context context;
	private static int version;
	/**
	 * Empty until a config is presented, so the index getters throw ArrayIndexOutOfBoundsException
	 * before then, or for slots that a config with fewer buttons left unfilled.
	 */
	private static String[] buttonActions = new String[0];
	private final String url;

	public OnlineDialog(final Activity activity, final String url) {
		context = activity;
		this.url = url;
	}

	public static String getFirstButtonAction() {
		return buttonActions[0];
	}

	public static String getSecondButtonAction() {
		return buttonActions[1];
	}

	public static String getThirdButtonAction() {
		return buttonActions[2];
	}

	public static SharedPreferences getPreferences() {
		// Throws NullPointerException while no OnlineDialog has been constructed, since context is
		// still null.
		return context.getSharedPreferences("mutil.OnlineDialog", Context.MODE_PRIVATE);
	}

	public static int getVersion() {
		return version;
	}

	/** Opens QQ's join-group page for the key; throws ActivityNotFoundException when no app takes it. */
	public static void joinQqGroup(final Context context, final String key) {
		final Uri uri = Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key);
		context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	/** Fetches the config off the main thread, then shows it on the main thread unless its version is saved. */
	public void show() {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			try {
				final String body = fetch();
				main.post(() -> present(body));
			} catch (final Exception e) {
				main.post(() -> toast(e));
			}
		}).start();
	}

	private String fetch() throws Exception {
		final SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, new TrustManager[] { new SystemX509TrustManager() }, null);
		// These set process-wide defaults, so every later HttpsURLConnection in the app uses this
		// context and verifier too; plain http URLs are not affected.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier(new SystemHostnameVerifier());
		// getInputStream throws for an unreachable host or an HTTP error status, and show turns
		// that into a toast.
		try (InputStream in = new URL(url).openConnection().getInputStream()) {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		}
	}

	private void present(final String body) {
		try {
			final JSONObject config = new JSONObject(body);
			final int newVersion = config.getInt("version");
			// Compared as text: with version 2 and a saved "2" the dialog is skipped, while a
			// missing key gives null and never matches.
			if (String.valueOf(newVersion).equals(getPreferences().getString("ver", null))) {
				return;
			}
			final AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(config.getString("title"))
				.setMessage(config.getString("message"));
			final JSONArray buttons = config.getJSONArray("buttons");
			// Buttons past the third are ignored; index 0 becomes the positive, 1 the negative and
			// 2 the neutral button.
			final String[] actions = new String[Math.min(buttons.length(), 3)];
			for (int i = 0; i < actions.length; i++) {
				final JSONObject button = buttons.getJSONObject(i);
				actions[i] = button.getString("action");
				final String text = button.getString("text");
				final DialogInterface.OnClickListener listener = listenerFor(i, actions[i]);
				if (i == 0) {
					builder.setPositiveButton(text, listener);
				} else if (i == 1) {
					builder.setNegativeButton(text, listener);
				} else {
					builder.setNeutralButton(text, listener);
				}
			}
			// Assigned only after every button has parsed, so a JSONException leaves the previous
			// version and actions in place and shows no dialog.
			version = newVersion;
			buttonActions = actions;
			builder.show();
		} catch (final Exception e) {
			toast(e);
		}
	}

	private DialogInterface.OnClickListener listenerFor(final int index, final String action) {
		// url: and joinQQ: pick a listener class by button index, copy: hands the text after its
		// prefix straight to the listener, and anything else, such as "ok", gets the index's
		// SaveVersionListener.
		if (action.startsWith("url:")) {
			return index == 0 ? new OpenUrlListener(this) : index == 1 ? new OpenUrlListener2(this) : new OpenUrlListener3(this);
		}
		if (action.startsWith("joinQQ:")) {
			return index == 0 ? new JoinQqListener(this) : index == 1 ? new JoinQqListener2(this) : new JoinQqListener3(this);
		}
		if (action.startsWith("copy:")) {
			return new CopyTextListener(this, new String[] { action.substring("copy:".length()) });
		}
		return index == 0 ? new SaveVersionListener(this) : index == 1 ? new SaveVersionListener2(this) : new SaveVersionListener3(this);
	}

	private static void toast(final Exception e) {
		// toString starts with the exception's class name, for example "java.net.ConnectException:
		// ...", which the tests match on.
		Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
	}
}
