/*
 * Copies the first string of the given array to the system clipboard when a dialog button is
 * clicked, using the static context shared through OnlineDialog.
 */
package unnamed;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

import mutil.OnlineDialog;

public class CopyTextListener implements DialogInterface.OnClickListener {
	final OnlineDialog dialog;
	final String[] texts;

	public CopyTextListener(
		final OnlineDialog dialog,
		final String[] texts
	) {
		this.dialog = dialog;
		this.texts = texts;
	}

	@Override
	public void onClick(final DialogInterface dialogInterface, final int id) {
		final ClipboardManager clipboard = (ClipboardManager)OnlineDialog.context.getSystemService(Context.CLIPBOARD_SERVICE); 
		// Only index 0 is read; an empty array throws here, and no handler catches it.
		clipboard.setText(texts[0]);

	}
}
