/*
 * Handles a click on the third, neutral button by opening the third stored action, without "url:",
 * as an ACTION_VIEW intent.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import mutil.OnlineDialog;

public class OpenUrlListener3 implements DialogInterface.OnClickListener {
	final OnlineDialog dialog;

	public OpenUrlListener3(final OnlineDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(final DialogInterface dialogInterface, final int id) {
		try {
			// Every "url:" occurrence is removed, not only a leading prefix; any failure,
			// including no app to view the URI, becomes a toast.
			final Uri uri = Uri.parse(OnlineDialog.getThirdButtonAction().replace("url:", ""));
			final Intent it = new Intent(Intent.ACTION_VIEW, uri);
			// Starts from OnlineDialog's static context, the activity given to the most recently
			// constructed OnlineDialog.
			OnlineDialog.context.startActivity(it);
		} catch (final Exception e) {
			Toast.makeText(OnlineDialog.context, e.toString(), Toast.LENGTH_LONG).show();
		}

	}
}
