package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's alert dialog under the renamed name the app calls: an
 * appcompat AlertDialog, configured through the builder {@link a}.
 */
public class c extends AlertDialog {

	protected c(Context context) {
		super(context);
	}

	/** The builder: each call sets one part of the dialog and returns the builder. */
	public static class a {
		private final c dialog;

		public a(Context context) {
			dialog = new c(context);
		}

		/** Lets the dialog be cancelled with Back. */
		public a a() {
			dialog.setCancelable(true);
			return this;
		}

		/** The message. */
		public a b(CharSequence message) {
			dialog.setMessage(message);
			return this;
		}

		/** The content view. */
		public a a(View view) {
			dialog.setView(view);
			return this;
		}

		/** The positive (OK) button. */
		public a a(DialogInterface.OnClickListener listener) {
			dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
			return this;
		}

		/** The negative (Cancel) button. */
		public a b(DialogInterface.OnClickListener listener) {
			dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			dialog.setOnCancelListener(listener);
			return this;
		}

		/** Creates the dialog. */
		public c b() {
			return dialog;
		}
	}
}
