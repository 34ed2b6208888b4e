/*
 * Shows a modal form that collects either a single unlock PIN or, in enrollment mode, the account
 * password, an optional current PIN, a new PIN and its confirmation, then hands the values to a
 * Submit callback once UnlockInputPolicy accepts them. At most one dialog is tracked in the active
 * field, and show() dismisses any earlier one before building a new form. While the dialog is
 * open, FLAG_SECURE is set on both the activity window and the dialog window. On dismiss, every
 * field is cleared and the activity flag is restored to its earlier state. The positive-button
 * listener is attached after show(), so that invalid input keeps the dialog open.
 */
package cz.seldavik.teslahlas;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

/** Keeps the PIN secrets out of system autofill, Recents and stale input fields. */
final class UnlockPinDialog {
    /**
     * Password and oldPin arrive as null when their fields were not shown, that is outside
     * enrollment or when no current PIN is required.
     */
    interface Submit { void accept(String password, String pin, String oldPin); }

    /**
     * The dialog currently on screen, or null; it is reset by cancel() and by the dialog's own
     * dismiss listener.
     */
    private android.app.AlertDialog active;

    void cancel() {
        if (active != null) active.dismiss();
        active = null;
    }

    void show(Activity activity, String vehicleName, boolean enrollment,
              boolean requireOldPin, Submit submit) {
        // Dismisses any earlier dialog so that two PIN forms are never tracked at once.
        cancel();
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(24, 12, 24, 12);
        EditText password = enrollment
                ? input(activity, form, "Heslo uctu Seldavik / Drive", false) : null;
        EditText oldPin = enrollment && requireOldPin
                ? input(activity, form, "Dosavadni PIN", true) : null;
        EditText pin = input(activity, form,
                enrollment ? "Novy PIN (6-12 cislic)" : "PIN (6-12 cislic)", true);
        EditText confirm = enrollment
                ? input(activity, form, "Novy PIN znovu", true) : null;
        // Records whether the activity window was already secure before this dialog, so dismissal
        // removes the flag only if this dialog added it.
        boolean protectedWindow =
                (activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_SECURE) != 0;
        activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        // Both buttons get null listeners here; the positive one is replaced after show() so the
        // builder's default auto-dismiss does not fire on bad input.
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(activity)
                .setTitle(enrollment ? "Nastavit PIN odemykani" : "Odemknout - PIN")
                .setMessage(vehicleName + (enrollment
                        ? "\nServer nejprve overi heslo uctu. Zmena vyzaduje i dosavadni PIN."
                        : "\nPo overeni PIN jeste potvrdite jeden prikaz pro toto auto."))
                .setView(form)
                .setNegativeButton("Zrusit", null)
                .setPositiveButton(enrollment ? "Nastavit" : "Overit", null)
                .create();
        // The dialog has its own window, so the secure flag must be set on it separately from the
        // activity.
        dialog.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        dialog.setOnDismissListener(d -> {
            pin.getText().clear();
            if (password != null) password.getText().clear();
            if (oldPin != null) oldPin.getText().clear();
            if (confirm != null) confirm.getText().clear();
            if (!protectedWindow) {
                activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
            }
            // Clears the reference only if it still points to this dialog, so a newer dialog
            // stored by a later show() stays tracked.
            if (active == dialog) active = null;
        });
        active = dialog;
        dialog.show();
        // getButton needs the dialog to be shown first; this listener replaces the default one, so
        // the dialog stays open unless input passes validation.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String value = pin.getText().toString();
            String passwordValue = password == null ? null : password.getText().toString();
            String oldPinValue = oldPin == null ? null : oldPin.getText().toString();
            // In enrollment, confirm is always created, so dereferencing it here cannot hit null.
            boolean valid = enrollment
                    ? UnlockInputPolicy.setup(passwordValue, value, confirm.getText().toString(),
                    oldPinValue, requireOldPin)
                    : UnlockInputPolicy.pin(value);
            if (!valid) {
                pin.setError("PIN musi mit 6-12 cislic; pri nastaveni zadejte heslo a shodne PINy.");
                return;
            }
            // The values were copied into strings above because the dismiss listener wipes the
            // fields.
            dialog.dismiss();
            submit.accept(passwordValue, value, oldPinValue);
        });
    }

    /**
     * Creates one masked, single-line field and appends it to the form, so the order of calls sets
     * the on-screen field order.
     */
    private static EditText input(Activity a, LinearLayout form, String hint, boolean pin) {
        EditText e = new EditText(a);
        e.setHint(hint);
        e.setSingleLine(true);
        // Disabling state saving keeps the typed secret out of the saved instance state.
        e.setSaveEnabled(false);
        e.setInputType(pin
                ? android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
                : android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Twelve characters matches the PIN's upper limit; passwords are capped at 1024.
        e.setFilters(new android.text.InputFilter[]{
                new android.text.InputFilter.LengthFilter(pin ? 12 : 1024)});
        e.setImeOptions(android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | android.view.inputmethod.EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
                | android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        // Excludes the field and any descendants from autofill.
        e.setImportantForAutofill(android.view.View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        form.addView(e);
        return e;
    }
}
