/*
 * On a dialog click, stores OnlineDialog's current version as a string under the "ver" key in its
 * shared preferences.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.Toast;

import mutil.OnlineDialog;

public class SaveVersionListener2 implements DialogInterface.OnClickListener {
	final OnlineDialog dialog;

	public SaveVersionListener2(final OnlineDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(final DialogInterface dialogInterface, final int id) {
		try {
			// commit writes synchronously and returns a success flag that is ignored here, so only
			// thrown exceptions reach the toast below.
			OnlineDialog.getPreferences().edit().putString("ver", String.valueOf(OnlineDialog.getVersion())).commit();
		} catch (final Exception e) {
			Toast.makeText(OnlineDialog.context, e.toString(), Toast.LENGTH_LONG).show();
		}

	}
}
