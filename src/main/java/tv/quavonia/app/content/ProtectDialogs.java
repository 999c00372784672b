/*
 * Builds and shows two alert dialogs from the stored context: one asks for a protection code with
 * an optional auto-protect checkbox, the other asks for the current password and a new one typed
 * twice. Each result is passed to the caller's listener when OK is pressed. The context must be an
 * Activity whenever the checkbox is shown, because its initial state is read from the app
 * preferences through that cast.
 */
package tv.quavonia.app.content;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import iptv.quavonia.tv.R;

import tv.quavonia.app.AppPreferences;

public class ProtectDialogs {
	private Context mContext;
	/**
	 * Keeps the last code confirmed in the code dialog.
	 */
	protected String m_Text;
	/**
	 * Set by the two-argument showCodeInput and kept for later calls on the same instance, so
	 * hiding the checkbox once hides it for the one-argument call too.
	 */
	private boolean mShowChBox = true;

	// ACTIVITY LISTENER
	public interface ProtectDialogListener{
		public void onOkClick(String result, boolean chBoxState);
		public void onCancel();
	}

	public interface ChanePassDialogListener{
		public void onOkClick(String currentPass, String newPass);
		public void onCancel();
	}

	public ProtectDialogs(Context context) {
		mContext = context;
	}

	public void showCodeInput(final ProtectDialogListener listener) {
		AlertDialog.Builder alert_box = new AlertDialog.Builder(mContext);
		alert_box.setTitle(mContext.getString(R.string.protect_dialog_title));

		LayoutInflater inflater = LayoutInflater.from(mContext);
		View layout = inflater.inflate(R.layout.dialog_protect, null);

		final EditText etText = (EditText)layout.findViewById(R.id.etPass);
		final CheckBox chBoxState = (CheckBox)layout.findViewById(R.id.chbPass);

		int visibility = (mShowChBox) ? View.VISIBLE : View.GONE;
		chBoxState.setVisibility(visibility);

		// The checkbox starts from the stored "appAutoProtect" flag, false when unset; a context
		// that is not an Activity makes the cast throw.
		if (mShowChBox) {
			chBoxState.setChecked(
					AppPreferences.getPreferences((Activity)mContext).getBoolean("appAutoProtect", false));
		}

		alert_box.setView(layout);

		alert_box.setPositiveButton(mContext.getString(R.string.protect_dialog_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				m_Text = etText.getText().toString();

				boolean state = chBoxState.isChecked();

				// Passes the code as typed, possibly empty, with the checkbox state, which is read
				// even when the box is hidden.
				listener.onOkClick(m_Text, state);
			}
		});

		alert_box.setNegativeButton(mContext.getString(R.string.protect_dialog_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Cancel closes the dialog without calling the listener.
				dialog.cancel();
			}
		});

		alert_box.show();
	}

	/**
	 * Sets the checkbox flag before building the dialog, since the one-argument method reads it.
	 */
	public void showCodeInput(final ProtectDialogListener listener, boolean showChBox) {
		mShowChBox = showChBox;

		showCodeInput(listener);
	}

	public void showChangePass(final ChanePassDialogListener listener) {
		AlertDialog.Builder alert_box = new AlertDialog.Builder(mContext);
		alert_box.setTitle(mContext.getString(R.string.protect_dialog_change_title));

		LayoutInflater inflater = LayoutInflater.from(mContext);
		View layout = inflater.inflate(R.layout.dialog_change_pass, null);

		final EditText etPassCur = (EditText)layout.findViewById(R.id.etPass);
		final EditText etPassNew = (EditText)layout.findViewById(R.id.etPassNew);
		final EditText etPassNewC = (EditText)layout.findViewById(R.id.etPassNew2);

		alert_box.setView(layout);

		alert_box.setPositiveButton(mContext.getString(R.string.protect_dialog_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String passCur = etPassCur.getText().toString();
				String passNew = etPassNew.getText().toString();
				String passNewC = etPassNewC.getText().toString();

				// The two new-password fields must match exactly; if they do not, a toast is
				// shown, the listener is not called, and the dialog still closes as the OK button
				// does.
				if (passNew.equals(passNewC)) {
					listener.onOkClick(passCur, passNew);
				} else {
					Toast.makeText(mContext, R.string.toast_protect_dialog_password,
							Toast.LENGTH_LONG).show();
				}
			}
		});

		// Unlike the OK button, the label is passed as a resource id rather than a resolved
		// string.
		alert_box.setNegativeButton(R.string.protect_dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		alert_box.show();
	}
}
