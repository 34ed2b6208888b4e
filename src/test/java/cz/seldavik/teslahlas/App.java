package cz.seldavik.teslahlas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as Android does and uses its screens as a person would. */
final class App {
    /** OwnerActivity, resolved from the manifest's launcher entry and started with its intent. */
    @SuppressWarnings("unchecked")
    static ActivityController<Activity> launch() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(main, 0);
        String name = found.get(0).activityInfo.name;
        Intent intent = new Intent(main).setClassName(context, name);
        return Robolectric.buildActivity((Class<Activity>) Class.forName(name), intent).setup();
    }

    /** The texts and buttons ([label]) of the front dialog, or else of the activity, in order. */
    static List<String> screen(Activity activity) {
        List<String> lines = new ArrayList<>();
        collect(front(activity), lines);
        return lines;
    }

    static String text(Activity activity) {
        return String.join("\n", screen(activity));
    }

    /** Lets the main looper and the app's worker threads run until the condition holds. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Waits until the front screen shows the text, and returns it. */
    static String shows(Activity activity, String expected) {
        try {
            until(() -> text(activity).contains(expected));
        } catch (AssertionError timeout) {
            throw new AssertionError("Expected \"" + expected + "\" on:\n" + text(activity));
        }
        return text(activity);
    }

    /** Waits until the screen runs no request (its busy flag is down). */
    static void settled(Activity activity) {
        until(() -> {
            try {
                java.lang.reflect.Field busy = activity.getClass().getDeclaredField("busy");
                busy.setAccessible(true);
                return !busy.getBoolean(activity);
            } catch (ReflectiveOperationException missing) {
                throw new AssertionError(missing);
            }
        });
    }

    /** Presses the enabled button with this label on the front dialog or screen. */
    static void tap(Activity activity, String label) {
        View button = find(front(activity), label);
        if (button == null || !button.isEnabled()) throw new AssertionError("No enabled [" + label + "] on:\n" + text(activity));
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean enabled(Activity activity, String label) {
        View button = find(front(activity), label);
        if (button == null) throw new AssertionError("No [" + label + "] on:\n" + text(activity));
        return button.isEnabled();
    }

    /** Types into the n-th text field of the front dialog or screen. */
    static void type(Activity activity, int index, String value) {
        views(activity, EditText.class).get(index).setText(value);
    }

    /** The views of a kind on the front dialog or screen, in order. */
    static <T extends View> List<T> views(Activity activity, Class<T> kind) {
        List<T> found = new ArrayList<>();
        views(front(activity), kind, found);
        return found;
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Signs in through SeldavikLoginActivity as the "Přihlásit se do aplikace" button starts it. */
    static void signIn(Activity owner, String email, String password) {
        tap(owner, "Přihlásit se do aplikace");
        Intent started = shadowOf(owner).getNextStartedActivityForResult().intent;
        shadowOf(owner).getNextStartedActivity();
        Activity login = Robolectric.buildActivity(SeldavikLoginActivity.class, started).setup().get();
        type(login, 0, email);
        type(login, 1, password);
        tap(login, "Přihlásit se");
        until(login::isFinishing);
        shadowOf(owner).receiveResult(started, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    /** Launched, signed in and with the drive terms accepted. */
    static ActivityController<Activity> signedIn(String email, String password) throws Exception {
        ActivityController<Activity> owner = launch();
        signIn(owner.get(), email, password);
        acceptTerms(owner.get());
        return owner;
    }

    /** Signs the drive terms in the dialog shown after sign-in and waits for the refresh. */
    static void acceptTerms(Activity owner) {
        shows(owner, "Souhlasím a podepisuji");
        tap(owner, "Souhlasím a podepisuji");
        until(() -> dialog() == null);
        settled(owner);
    }

    /** Picks an entry of the account menu ("DD"): 0 Komunita Drive … 3 Odhlásit z aplikace. */
    static void menu(Activity owner, int item) {
        tap(owner, "DD");
        shadowOf((android.app.AlertDialog) dialog()).clickOnItem(item);
    }

    /** Logs out through the account menu and waits for the sign-in card. */
    static void logOut(Activity owner) {
        menu(owner, 3);
        tap(owner, "Odhlásit");
        shows(owner, "1. Účet Seldavik Drive");
    }

    /**
     * A microphone that hears a loud tone for the first voiceMs, then silence; after availableMs
     * of audio it waits, as a real one does until more sound arrives. Returns how many ms of
     * audio it has handed over so far.
     */
    static java.util.function.LongSupplier microphone(long voiceMs, long availableMs) {
        java.util.concurrent.atomic.AtomicLong read = new java.util.concurrent.atomic.AtomicLong();
        org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                if (read.get() / 32 >= availableMs) {
                    try { Thread.sleep(5); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); }
                    return 0;
                }
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    short sample = read.get() / 32 < voiceMs ? (short) (i % 4 == 0 ? 8000 : -8000) : 0;
                    data[i] = (byte) sample;
                    data[i + 1] = (byte) (sample >> 8);
                    read.addAndGet(2);
                }
                return size;
            }
        });
        return () -> read.get() / 32;
    }

    /** Connects the Tesla account as a user does: the button, Tesla's page, then the app's link. */
    static Intent connect(ActivityController<Activity> owner, String button) {
        tap(owner.get(), button);
        until(() -> shadowOf(owner.get()).peekNextStartedActivity() != null);
        Intent browser = shadowOf(owner.get()).getNextStartedActivity();
        owner.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("teslahlas://seldavik/finished")));
        until(() -> !text(owner.get()).contains("Načítám"));
        return browser;
    }

    /** Jana, connected, on the overview of her first car. */
    static ActivityController<Activity> jana() throws Exception {
        ActivityController<Activity> owner = signedIn("jana@example.cz", "Jana-heslo-2026");
        tap(owner.get(), "Správa propojení");
        connect(owner, "Připojit účet Tesla");
        shows(owner.get(), "Modrá trojka");
        return owner;
    }

    /** Jana with command consent granted through "Povolit ovládání přes Tesla", on the Ovládání tab. */
    static ActivityController<Activity> controls() throws Exception {
        ActivityController<Activity> owner = jana();
        tap(owner.get(), "Nastavení");
        tap(owner.get(), "Povolit ovládání přes Tesla");
        connect(owner, "Pokračovat u Tesly");
        tap(owner.get(), "Ovládání");
        shows(owner.get(), "Před každou akcí znovu ověříme podmínky serveru.");
        return owner;
    }

    /** Presses an action, confirms it, and returns the result dialog's text after closing it. */
    static String command(Activity owner, String action) {
        tap(owner, action);
        tap(owner, "Potvrdit");
        String result = shows(owner, "[Rozumím]");
        tap(owner, "Rozumím");
        return result;
    }

    /** Starts, as Android would, the screen that the activity just asked for. */
    @SuppressWarnings("unchecked")
    static ActivityController<Activity> follow(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
    }

    private static View front(Activity activity) {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    private static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof Button && label.equals(((Button) view).getText().toString())) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    private static <T extends View> void views(View view, Class<T> kind, List<T> found) {
        if (kind.isInstance(view)) found.add(kind.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), kind, found);
    }

    private static void collect(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            if (!text.isEmpty()) lines.add(view instanceof Button ? "[" + text + "]" : text);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), lines);
    }
}
