/*
 * Drives the community screen end to end under Robolectric against the local stub server, with two
 * accounts taking turns on one launched activity. Before each test the stub starts and the app
 * launches, and every scenario goes through community(), which logs out any signed-in account
 * first, so a test can switch users midway. contacts() builds the shared starting point of an
 * accepted contact pair and leaves the JANA account's screen open. Photo picking is simulated
 * through a registered provider and resolver stream, and voice recording through the audio record
 * shadow.
 */
package cz.seldavik.teslahlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.Button;

import java.io.ByteArrayInputStream;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Job 20: contacts, requests and messages through "Komunita Drive". */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
    static final String JANA = "jana@example.cz", PETR = "petr@example.cz";
    /**
     * The Photos provider reports this array's length as the document size and the test feeds the
     * same bytes through the resolver, so size and content agree.
     */
    static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEUlEQVR4nGOY9eUyHDEQxwEA2nEmEcOD3ysAAAAASUVORK5CYII=");
    /**
     * The activity launched in setup; each community() call signs in and opens the menu on it,
     * then follows the activity that starts.
     */
    ActivityController<Activity> owner;

    /** Stands for the system photo picker's document provider; its bytes are registered with the resolver. */
    public static class Photos extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * Every query gets one SIZE column holding the PNG length, so a caller reading
         * OpenableColumns.SIZE sees the real byte count.
         */
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.SIZE});
            cursor.addRow(new Object[]{PNG.length});
            return cursor;
        }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before public void server() throws Exception {
        Stub.start();
        owner = App.launch();
    }

    /**
     * Clears the shadow microphone source so audio queued by one test does not carry into the
     * next.
     */
    @After public void microphone() { ShadowAudioRecord.clearSource(); }

    /** Signs this account in (terms accepted) and opens Komunita Drive from the account menu. */
    Activity community(String email) {
        // Logs out only when someone is signed in, which lets the same helper switch between the
        // two accounts.
        if (Store.seldavikSignedIn(owner.get())) App.logOut(owner.get());
        App.signIn(owner.get(), email, email.startsWith("jana") ? "Jana-heslo-2026" : "Petr-heslo-2026");
        App.acceptTerms(owner.get());
        App.menu(owner.get(), 0);
        try {
            // Any failure while following the started activity is rethrown as AssertionError, so
            // callers need no checked exception.
            Activity community = App.follow(owner.get()).get();
            App.settled(community);
            return community;
        } catch (Exception e) { throw new AssertionError(e); }
    }

    /** Jana and Petr as accepted contacts; Jana's community screen is open. */
    Activity contacts() throws Exception {
        Activity jana = community(JANA);
        // Field 0 is the phone field; the request sent to this number appears for the PETR account
        // after switching.
        App.type(jana, 0, "+420602345678");
        App.tap(jana, "Odeslat žádost");
        App.settled(jana);
        Activity petr = community(PETR);
        App.shows(petr, "Příchozí žádosti\nJana Nováková");
        App.tap(petr, "Přijmout");
        App.settled(petr);
        App.shows(petr, "Přijaté kontakty\n[Jana Nováková");
        // Switching back reloads the JANA screen so it reflects the acceptance made from the other
        // side.
        return community(JANA);
    }

    @Test public void theConsentCheckPassesOnlyForAcceptedTerms() throws Exception {
        Activity jana = community(JANA);
        App.shows(jana, "Nová žádost");
        // Consent is withdrawn on the stub, then a fresh CommunityActivity is built; it must show
        // the unconfirmed-terms message and clear the local flag, so terms are re-checked on
        // creation.
        Stub.call("POST", "/stub/withdraw?email=" + JANA);
        jana = Robolectric.buildActivity(CommunityActivity.class).setup().get();
        App.settled(jana);
        App.shows(jana, "Aktuální podmínky nejsou tímto Drive účtem serverově potvrzené.");
        assertTrue(App.text(jana).contains("[Znovu ověřit souhlas]"));
        assertTrue(!Store.driveTermsAccepted(jana));
    }

    @Test public void aRequestIsAcceptedAndBothListTheContact() throws Exception {
        Activity jana = contacts();
        App.shows(jana, "Přijaté kontakty\n[Petr Svoboda · offline]");
        // A number without the leading '+' is refused locally with the 8-to-15-digit hint.
        App.type(jana, 0, "602345678");
        App.tap(jana, "Odeslat žádost");
        App.shows(jana, "Zadejte celé číslo jako + a 8 až 15 číslic bez mezer.");
        App.tap(jana, "Petr Svoboda · offline");
        App.settled(jana);
        App.tap(jana, "Otevřít hovory na Tesla web dashboardu");
        assertEquals(Intent.ACTION_VIEW, shadowOf(jana).getNextStartedActivity().getAction());
    }

    @Test public void renameRemoveAndBlockChangeTheLists() throws Exception {
        Activity jana = contacts();
        App.tap(jana, "Petr Svoboda · offline");
        App.settled(jana);
        App.tap(jana, "Přejmenovat");
        App.type(jana, 0, "Soused Petr");
        App.tap(jana, "Uložit");
        App.settled(jana);
        App.shows(jana, "Soused Petr");
        // Blocking empties the accepted lists on both sides, and the request PETR then sends must
        // not show up as new for JANA.
        App.tap(jana, "Odstranit / blokovat");
        App.tap(jana, "Blokovat");
        App.settled(jana);
        App.shows(jana, "Zatím žádné přijaté kontakty.");
        Activity petr = community(PETR);
        App.shows(petr, "Zatím žádné přijaté kontakty.");
        App.type(petr, 0, "+420601234567");
        App.tap(petr, "Odeslat žádost");
        App.settled(petr);
        App.tap(petr, "Obnovit žádosti a kontakty");
        App.settled(petr);
        App.shows(community(JANA), "Žádné nové žádosti.");
    }

    @Test public void textPhotoAndVoiceMessagesAreSentAndOpened() throws Exception {
        // Recording needs the microphone permission granted up front, and the provider is
        // registered under the "photos" authority used by the URI below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Robolectric.setupContentProvider(Photos.class, "photos");
        Activity jana = contacts();
        App.tap(jana, "Petr Svoboda · offline");
        App.settled(jana);
        App.tap(jana, "Odeslat text");
        App.shows(jana, "Zpráva musí mít 1 až 2000 znaků");
        App.type(jana, 0, "Ahoj, auto je nabité.");
        App.tap(jana, "Odeslat text");
        App.settled(jana);
        App.shows(jana, "Vy\nAhoj, auto je nabité.");

        App.tap(jana, "Vybrat fotografii");
        Intent picker = shadowOf(jana).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The stream is registered before the result is delivered, so the bytes are there when the
        // activity opens the picked URI.
        shadowOf(jana.getContentResolver()).registerInputStream(Uri.parse("content://photos/1"), new ByteArrayInputStream(PNG));
        shadowOf(jana).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photos/1")));
        App.shows(jana, "Vy\n[Bezpečně zobrazit fotografii]");
        App.tap(jana, "Bezpečně zobrazit fotografii");
        App.shows(jana, "Fotografie\n[Zavřít]");
        App.tap(jana, "Zavřít");

        // App.microphone returns a supplier the test polls; finishing waits until it reports at
        // least 2000.
        java.util.function.LongSupplier heard = App.microphone(1000, 2000);
        App.tap(jana, "Nahrát hlasovou zprávu");
        App.tap(jana, "Začít nahrávat");
        App.shows(jana, "Nahrávám nejvýše 12 s. Stiskněte znovu, chcete-li nahrávku dokončit a odeslat.");
        App.until(() -> heard.getAsLong() >= 2000);
        App.tap(jana, "Dokončit a odeslat hlas");
        App.shows(jana, "Vy\n[Přehrát hlasovou zprávu]");
        // MediaInfo gives every source a 1000 ms duration and no preparation delay, so the shadow
        // player can play the clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        App.tap(jana, "Přehrát hlasovou zprávu");
        App.shows(jana, "Přehrávám hlasovou zprávu.");

        // A clip that reaches the 12 s limit just as the thread starts reloading is still sent.
        java.util.function.LongSupplier first = App.microphone(1000, 11000);
        App.tap(jana, "Nahrát hlasovou zprávu");
        App.tap(jana, "Začít nahrávat");
        App.until(() -> first.getAsLong() >= 11000);
        App.microphone(0, 1000);
        // Sleeps in 5 ms steps, at most 6000 times, while the main looper is idle, so the reload
        // is clicked once work has been posted to the main thread.
        for (int wait = 0; wait < 6000 && shadowOf(Looper.getMainLooper()).isIdle(); wait++) Thread.sleep(5);
        // performClick is called directly on the found button, so the reload starts while that
        // posted work is still queued.
        App.views(jana, Button.class).stream().filter(button -> "Obnovit zprávy".contentEquals(button.getText())).findFirst().get().performClick();
        // Splitting with limit -1 gives one more piece than matches, so a length of 3 means
        // exactly two play buttons: the earlier clip and the one stopped at the limit.
        App.until(() -> App.text(jana).split("Přehrát hlasovou zprávu", -1).length == 3);
    }
}
