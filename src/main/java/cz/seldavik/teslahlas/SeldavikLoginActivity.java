/*
 * Builds a sign-in form in code and, on submit, checks the fields, keeps a device id in the
 * settings and sends the credentials from a single worker thread. After a successful reply the
 * worker stores the token and user, and only then does the UI thread set RESULT_OK and finish. A
 * failure shows its message in the notice and re-enables the submit button. onDestroy shuts the
 * worker down, and a reply that arrives after that is dropped.
 */
package cz.seldavik.teslahlas;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Signs in to the Seldavik account; RESULT_OK means the token is stored.
 */
public final class SeldavikLoginActivity extends Activity {
    /**
     * One thread runs requests in order; the disabled submit button keeps it to one sign-in at a
     * time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private EditText email, password;
    private TextView notice;
    private Button submit;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(DriveTheme.BG);
        getWindow().setNavigationBarColor(DriveTheme.BG);
        LinearLayout outer = DriveTheme.plain(this);
        outer.setBackgroundColor(DriveTheme.BG);
        // Pads the layout by the system window insets so content clears the status and navigation
        // bars.
        outer.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = DriveTheme.plain(this);
        root.setPadding(dp(20), dp(16), dp(20), dp(24));
        scroll.addView(root);
        // Height 0 with weight 1 gives the scroll view all the space the outer layout has left.
        outer.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(outer);

        root.addView(DriveTheme.brand(this));
        LinearLayout card = DriveTheme.plain(this);
        DriveTheme.panel(card);
        add(root, card, 12);
        add(card, text("Přihlášení k účtu Seldavik", 20, DriveTheme.TEXT, true), 0);
        email = input("E-mail", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        add(card, email, 12);
        password = input("Heslo", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        add(card, password, 8);
        notice = text("", 13, DriveTheme.MUTED, false);
        add(card, notice, 8);
        // Kept in a field so login can disable it during a request.
        submit = button("Přihlásit se", true, this::login);
        add(card, submit, 12);
        // Finishing without setResult leaves the default cancelled result, so the caller gets no
        // RESULT_OK.
        add(card, button("Zrušit", false, this::finish), 8);
    }

    @Override protected void onDestroy() {
        // shutdown accepts no new work but lets a running sign-in complete; its UI callback then
        // sees isDestroyed and stops.
        worker.shutdown();
        super.onDestroy();
    }

    private int dp(int value) { return DriveTheme.dp(this, value); }
    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        DriveTheme.font(view, bold);
        return view;
    }
    private EditText input(String hint, int type) {
        EditText view = new EditText(this);
        DriveTheme.input(view);
        view.setHint(hint);
        view.setInputType(type);
        view.setSingleLine(true);
        return view;
    }
    private Button button(String label, boolean primary, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        DriveTheme.button(button, primary);
        button.setOnClickListener(view -> action.run());
        return button;
    }
    /**
     * Full width and natural height, with the top margin converted from dp.
     */
    private void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }

    /**
     * Empty fields are refused before any request. The request runs on the worker; the reply is
     * applied on the UI thread.
     */
    private void login() {
        // The e-mail is trimmed but the password is taken as typed, so its spaces count.
        String address = email.getText().toString().trim(), secret = password.getText().toString();
        if (address.isEmpty() || secret.isEmpty()) {
            notice.setText("Vyplňte e-mail i heslo.");
            return;
        }
        // The id is generated once and stored, so later sign-ins from this install send the same
        // value; an empty stored string means none yet.
        String device = Store.prefs(this).getString("seldavik_device", "");
        if (device.isEmpty()) {
            device = UUID.randomUUID().toString();
            Store.prefs(this).edit().putString("seldavik_device", device).apply();
        }
        String deviceId = device;
        // Stays disabled until the reply, so a second tap cannot send a duplicate request.
        submit.setEnabled(false);
        notice.setText("Přihlašuji…");
        worker.execute(() -> {
            String failure = null;
            try {
                JSONObject reply = SeldavikClient.login(address, secret, deviceId, Build.MANUFACTURER + " " + Build.MODEL);
                String token = reply.optString("token", "");
                // A reply without a token is treated as a failure, so RESULT_OK is never set
                // without one.
                if (token.isEmpty()) throw new Exception("Server nevrátil přihlášení.");
                Store.saveSeldavikToken(this, token);
                // commit writes on the worker before the UI callback is posted; the user falls
                // back to the typed address.
                Store.prefs(this).edit().putString("seldavik_user", reply.optString("user", address)).commit();
            } catch (Exception error) {
                // The exception's own message is shown as is, with a generic text when it has
                // none.
                failure = error.getMessage() == null ? "Přihlášení se nezdařilo." : error.getMessage();
            }
            String message = failure;
            runOnUiThread(() -> {
                // The screen may already be gone when the reply arrives.
                if (isDestroyed()) return;
                if (message == null) {
                    setResult(RESULT_OK);
                    finish();
                    return;
                }
                notice.setText(message);
                submit.setEnabled(true);
            });
        });
    }
}
