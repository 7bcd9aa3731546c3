package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for appcompat-v7's AlertDialog, which the project calls under its obfuscated names:
 * the class `c` and its builder `c.a_2`. Built on the platform android.app.AlertDialog; the real
 * class cannot be used here (appcompat-v7 needs android.arch.lifecycle, which is not served, and
 * no published artifact has these names).
 */
public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    /** The builder. The buttons carry the platform's OK and Cancel texts. */
    public static class a_2 {
        private final Context context;
        private int titleId;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public a_2(Context context) {
            this.context = context;
        }

        /** Title. */
        public a_2 a(int titleId) {
            this.titleId = titleId;
            return this;
        }

        /** Message. */
        public a_2 b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** Content view. */
        public a_2 a(View view) {
            this.view = view;
            return this;
        }

        /** Positive (OK) button. */
        public a_2 a(DialogInterface.OnClickListener listener) {
            this.positiveListener = listener;
            return this;
        }

        /** Negative (Cancel) button. */
        public a_2 b(DialogInterface.OnClickListener listener) {
            this.negativeListener = listener;
            return this;
        }

        public a_2 a(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        /** Creates the dialog. */
        public c c() {
            c dialog = new c(context);
            if (titleId != 0) dialog.setTitle(titleId);
            if (message != null) dialog.setMessage(message);
            if (view != null) dialog.setView(view);
            if (positiveListener != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positiveListener);
            }
            if (negativeListener != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negativeListener);
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
