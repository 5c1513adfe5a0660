/*
 * On a dialog click, takes the third button's action string, drops "joinQQ:" from it and passes
 * the rest to OnlineDialog.joinQqGroup. Any exception is shown as a long toast.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.Toast;

import mutil.OnlineDialog;

public class JoinQqListener3 implements DialogInterface.OnClickListener {
	final OnlineDialog dialog;

	public JoinQqListener3(final OnlineDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(final DialogInterface dialogInterface, final int id) {
		try {
			// replace removes every occurrence, not just a leading one, so "joinQQ:123" becomes
			// "123".
			OnlineDialog.joinQqGroup(OnlineDialog.context, OnlineDialog.getThirdButtonAction().replace("joinQQ:", ""));
		} catch (final Exception e) {
			Toast.makeText(OnlineDialog.context, e.toString(), Toast.LENGTH_LONG).show();
		}

	}
}
