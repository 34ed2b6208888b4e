/*
 * Shows a screen for private contacts: once the server confirms the user's consent, it lists
 * incoming contact requests and accepted contacts, and for a chosen contact it shows a message
 * thread and can send text, photos and voice clips. All network and file work goes through run(),
 * which queues one job at a time on a single background thread, sets busy to disable every button,
 * and on the UI thread applies the result to the shared fields and calls render(). render()
 * rebuilds the whole view tree from those fields, so a state change shows only after the next
 * render. Work starts in verifyConsent, which on success chains into sync; later actions go
 * through mutate, which refreshes with sync or loadMessages.
 */
package cz.seldavik.teslahlas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CommunityActivity extends Activity {
    private static final String DASHBOARD_URL = "https://www.drive-portal.example/drive/tesla/";
    /**
     * Request code passed to startActivityForResult and checked in onActivityResult to recognise
     * the photo picker's answer.
     */
    private static final int PHOTO_PICKER = 201;
    /**
     * Background body for run(); if it throws, the exception message becomes the notice and the
     * done callback is skipped.
     */
    private interface Work { void run() throws Exception; }
    /**
     * Fills a request payload before mutate sends it; if it throws, mutate sends nothing.
     */
    private interface Fields { void add(JSONObject payload) throws Exception; }

    /**
     * One thread, so queued jobs run strictly one after another in submission order; shut down in
     * onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Replaced on every render; card() appends to the current root, so it must only be called
     * while render is building a new tree.
     */
    private ScrollView scroll;
    private LinearLayout root;

    /**
     * requests and contacts are filled by sync and messages by loadMessages; they start empty, so
     * the first render shows the empty-list texts.
     */
    private JSONArray requests = new JSONArray();
    private JSONArray contacts = new JSONArray();
    private JSONArray messages = new JSONArray();
    /**
     * Null shows the directory, otherwise the conversation; it holds an element of contacts and is
     * swapped for the fresh copy with the same id on each sync.
     */
    private JSONObject selected;
    /**
     * True while a run job is pending; button() reads it when a button is created, and most entry
     * points return early while it is set.
     */
    private boolean busy;
    /**
     * Until this is true, render shows only the driving warning, the notice and a retry button.
     */
    private boolean serverConsent;
    private boolean recording;
    /**
     * Shown at the top of every render; set by run labels, success messages, validation failures
     * and error texts.
     */
    private String notice = "Ověřuji aktuální souhlas…";
    private CloudVoiceRecorder recorder;
    private MediaPlayer player;
    private File playbackFile;
    /**
     * Contact id captured when recording starts, so the finished clip goes to that contact even if
     * the selection changed; reset to 0 once used.
     */
    private long recordingContact;
    /**
     * A clip that ended while another job ran, for example at the 12-second limit; it is sent once
     * that job is done.
     */
    private File waitingClip;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(DriveTheme.BG);
        getWindow().setNavigationBarColor(DriveTheme.BG);
        // A finished clip is handed to uploadRecorded, and recording state changes redraw the
        // screen so the record button label flips.
        recorder = new CloudVoiceRecorder(this, new CloudVoiceRecorder.Listener() {
            @Override public void onClip(File clip) { uploadRecorded(clip); }
            @Override public void onRecording(boolean active) { recording = active; render(); }
            @Override public void onMessage(String message) {
                // The recorder's message has two words substituted before it is shown as the
                // notice.
                notice = message.replace("přepsat", "odeslat").replace("prepsat", "odeslat");
                render();
            }
        });
        // Render first so the warning and pending notice appear at once; the consent check then
        // runs in the background.
        render();
        verifyConsent();
    }

    @Override protected void onStop() {
        // Leaving the foreground cancels any recording and stops playback, so the microphone and
        // audio do not keep running.
        if (recorder != null) recorder.cancel();
        releasePlayer();
        super.onStop();
    }

    @Override protected void onDestroy() {
        if (recorder != null) recorder.destroy();
        if (waitingClip != null) waitingClip.delete();
        // shutdown lets a job already queued finish; its UI callback then sees isDestroyed and
        // drops the result.
        worker.shutdown();
        releasePlayer();
        super.onDestroy();
    }

    private int dp(int value) { return DriveTheme.dp(this, value); }
    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setLineSpacing(dp(3), 1f);
        DriveTheme.font(view, bold);
        return view;
    }
    /**
     * Enabled state is fixed at creation from busy, so buttons follow busy only after the next
     * render.
     */
    private Button button(String label, boolean primary, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        DriveTheme.button(button, primary);
        button.setEnabled(!busy);
        button.setOnClickListener(view -> action.run());
        return button;
    }
    /**
     * Appends a full-width, wrap-content child (-1 and -2 in LayoutParams) with topDp converted to
     * pixels as its top margin.
     */
    private void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }
    /**
     * Each card is a styled vertical panel appended to root with a 12dp gap.
     */
    private LinearLayout card() {
        LinearLayout layout = DriveTheme.plain(this);
        DriveTheme.panel(layout);
        add(root, layout, 12);
        return layout;
    }
    /**
     * LengthFilter stops typing once the text reaches limit characters.
     */
    private EditText input(String hint, int limit) {
        EditText editText = new EditText(this);
        DriveTheme.input(editText);
        editText.setHint(hint);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
        return editText;
    }

    /**
     * Rebuilds the whole content view from the current fields. The old ScrollView's offset is read
     * first, because scroll is replaced below.
     */
    private void render() {
        // Skipped once the activity is closing, since late background callbacks also call render.
        if (isFinishing() || isDestroyed()) return;
        int savedY = scroll == null ? 0 : scroll.getScrollY();
        LinearLayout outer = DriveTheme.plain(this);
        outer.setBackgroundColor(DriveTheme.BG);
        // Pads the outer layout by the system window insets so content clears the status and
        // navigation bars.
        outer.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(20), dp(8), dp(20), dp(8));
        LinearLayout titles = DriveTheme.plain(this);
        titles.addView(DriveTheme.brand(this));
        titles.addView(text("Soukromé kontakty a zprávy", 12, DriveTheme.MUTED, false));
        // Weight 1 with zero width lets the titles take the space left beside the fixed 88dp back
        // button.
        header.addView(titles, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        header.addView(button("Zpět", false, this::finish), new LinearLayout.LayoutParams(dp(88), LinearLayout.LayoutParams.WRAP_CONTENT));
        outer.addView(header);

        scroll = new ScrollView(this);
        root = DriveTheme.plain(this);
        root.setPadding(dp(20), dp(8), dp(20), dp(24));
        scroll.addView(root);
        // Zero height with weight 1 makes the scroll area fill everything below the header.
        outer.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(outer);

        LinearLayout driving = card();
        add(driving, text("Za jízdy NEOBSLUHOVAT", 18, -19287, true), 0);
        add(driving, text("Aplikaci ani infotainment za jízdy neobsluhujte. Odvedení pozornosti může vést k nevěnování se řízení, ztrátě kontroly, nehodě, škodě, zranění nebo smrti. Používejte pouze v bezpečně odstaveném vozidle.", 13, DriveTheme.TEXT, false), 8);
        add(root, text(notice, 12, serverConsent ? DriveTheme.MUTED : -12416, false), 10);

        // Without consent the method returns here, so neither list nor conversation is built and
        // the scroll offset is not restored; the retry button is hidden while a check is running.
        if (!serverConsent) {
            if (!busy) add(root, button("Znovu ověřit souhlas", true, this::verifyConsent), 10);
            return;
        }
        if (selected == null) renderDirectory();
        else renderConversation();
        // post defers the scroll until the new content is laid out, so the saved offset applies to
        // the rebuilt views.
        scroll.post(() -> scroll.scrollTo(0, savedY));
    }

    private void renderDirectory() {
        LinearLayout compose = card();
        add(compose, text("Nová žádost", 19, DriveTheme.TEXT, true), 0);
        add(compose, text("Zadejte celé přesné číslo v mezinárodním formátu, například +420123456789. Neexistuje veřejný seznam ani částečné hledání. Výsledek hledání neprozradí, zda číslo účet má.", 12, DriveTheme.MUTED, false), 8);
        // A limit of 16 fits a plus sign and up to 15 digits, the largest form the validation
        // message allows.
        EditText phone = input("+420…", 16);
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        add(compose, phone, 10);
        // The number is read and trimmed when tapped, not when the view is built.
        add(compose, button("Odeslat žádost", true, () -> request(phone.getText().toString().trim())), 8);

        LinearLayout requestsCard = card();
        add(requestsCard, text("Příchozí žádosti", 19, DriveTheme.TEXT, true), 0);
        if (requests.length() == 0) add(requestsCard, text("Žádné nové žádosti.", 13, DriveTheme.MUTED, false), 8);
        for (int i = 0; i < requests.length(); i++) {
            JSONObject item = requests.optJSONObject(i);
            // Entries that are not JSON objects are skipped here and in the other lists.
            if (item == null) continue;
            add(requestsCard, text(safeName(item), 15, DriveTheme.TEXT, true), 12);
            LinearLayout actions = new LinearLayout(this);
            // Each row's lambdas capture that row's own request object.
            Button accept = button("Přijmout", true, () -> respond(item, true));
            Button reject = button("Odmítnout", false, () -> respond(item, false));
            actions.addView(accept, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            gap.leftMargin = dp(8);
            actions.addView(reject, gap);
            add(requestsCard, actions, 6);
        }

        LinearLayout contactsCard = card();
        add(contactsCard, text("Přijaté kontakty", 19, DriveTheme.TEXT, true), 0);
        if (contacts.length() == 0) add(contactsCard, text("Zatím žádné přijaté kontakty.", 13, DriveTheme.MUTED, false), 8);
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject item = contacts.optJSONObject(i);
            if (item == null) continue;
            // Old messages are cleared before the load so the previous contact's thread is never
            // shown under the new contact.
            add(contactsCard, button(safeName(item) + (item.optBoolean("online") ? " · online" : " · offline"), false, () -> {
                selected = item;
                messages = new JSONArray();
                loadMessages();
            }), 8);
        }
        add(contactsCard, button("Obnovit žádosti a kontakty", false, this::sync), 12);
    }

    /**
     * The contact is copied to a local so the button lambdas keep acting on this contact even if
     * selected changes later.
     */
    private void renderConversation() {
        JSONObject contact = selected;
        LinearLayout top = card();
        add(top, text(safeName(contact), 21, DriveTheme.TEXT, true), 0);
        add(top, text(contact.optBoolean("online") ? "Online" : "Offline", 12, contact.optBoolean("online") ? DriveTheme.MINT : DriveTheme.MUTED, false), 4);
        add(top, button("Zpět na kontakty", false, () -> { selected = null; messages = new JSONArray(); render(); }), 10);
        LinearLayout actions = new LinearLayout(this);
        actions.addView(button("Přejmenovat", false, () -> rename(contact)), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        gap.leftMargin = dp(8);
        actions.addView(button("Odstranit / blokovat", false, () -> remove(contact)), gap);
        add(top, actions, 8);

        LinearLayout thread = card();
        add(thread, text("Zprávy", 19, DriveTheme.TEXT, true), 0);
        if (messages.length() == 0) add(thread, text("Zatím bez zpráv.", 13, DriveTheme.MUTED, false), 8);
        for (int i = 0; i < messages.length(); i++) {
            JSONObject item = messages.optJSONObject(i);
            if (item == null) continue;
            boolean own = item.optBoolean("own");
            String type = item.optString("type");
            LinearLayout bubble = DriveTheme.plain(this);
            bubble.setPadding(dp(12), dp(10), dp(12), dp(10));
            bubble.setBackground(DriveTheme.shape(this, own ? DriveTheme.SECONDARY : DriveTheme.BG, 14));
            add(bubble, text(own ? "Vy" : "Kontakt", 11, DriveTheme.MUTED, true), 0);
            // Text is shown inline; photos and voice clips are fetched only when their button is
            // tapped; any other type gets a placeholder.
            if ("text".equals(type)) add(bubble, text(item.optString("text"), 14, DriveTheme.TEXT, false), 4);
            else if ("image".equals(type)) add(bubble, button("Bezpečně zobrazit fotografii", false, () -> openAttachment(item, "image")), 4);
            else if ("audio".equals(type)) add(bubble, button("Přehrát hlasovou zprávu", false, () -> openAttachment(item, "audio")), 4);
            else add(bubble, text("Nepodporovaný typ zprávy", 12, DriveTheme.MUTED, false), 4);
            add(bubble, text(item.optString("createdAt"), 10, DriveTheme.MUTED, false), 4);
            add(thread, bubble, 8);
        }
        add(thread, button("Obnovit zprávy", false, this::loadMessages), 10);

        LinearLayout send = card();
        // 2000 characters matches the limit named in sendText's validation message.
        EditText message = input("Textová zpráva", 2000);
        message.setSingleLine(false); message.setMaxLines(5);
        add(send, message, 0);
        // The text is read when the button is tapped; sendText validates it before anything is
        // sent.
        add(send, button("Odeslat text", true, () -> sendText(message.getText().toString())), 8);
        LinearLayout row = new LinearLayout(this);
        row.addView(button("Vybrat fotografii", false, this::pickPhoto), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams gap2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1); gap2.leftMargin = dp(8);
        // The same button starts a recording or, while one runs, finishes it.
        row.addView(button(recording ? "Dokončit a odeslat hlas" : "Nahrát hlasovou zprávu", false, this::toggleRecording), gap2);
        add(send, row, 8);
        add(send, text("Fotografie se vybírá systémovým pickerem. Hlas se nahrává pouze v popředí, nejvýše 12 sekund, a po dokončení se odešle tomuto kontaktu.", 11, DriveTheme.MUTED, false), 6);

        LinearLayout call = card();
        add(call, text("Internetový audio hovor", 18, DriveTheme.TEXT, true), 0);
        add(call, text("Nativní WebRTC hovor není součástí této Android aplikace. Hovor je dostupný pouze na Tesla web dashboardu; toto tlačítko otevře web a nezahájí nativní volání.", 12, DriveTheme.MUTED, false), 8);
        add(call, button("Otevřít hovory na Tesla web dashboardu", false, this::openDashboard), 10);
    }

    /**
     * A missing or blank name becomes the fallback label; otherwise the trimmed name is cut to 100
     * characters, so a 150-character name shows its first 100.
     */
    private String safeName(JSONObject item) {
        String name = item.optString("name", "Kontakt").trim();
        return name.isEmpty() ? "Kontakt" : name.substring(0, Math.min(name.length(), 100));
    }

    /**
     * Consent counts only when the required version equals the expected constant, termsHash is
     * exactly 64 lowercase hex characters and accepted is true; on success run chains into sync.
     */
    private void verifyConsent() {
        if (busy) return;
        run("Ověřuji aktuální serverový souhlas", () -> {
            JSONObject consent = SeldavikClient.consentStatus(this).getJSONObject("consent");
            boolean ready = Store.DRIVE_TERMS_VERSION.equals(consent.optString("requiredVersion"))
                    && consent.optString("termsHash").matches("[a-f0-9]{64}")
                    && consent.optBoolean("accepted");
            if (!ready) {
                // On failure the stored terms version is removed, synchronously because this runs
                // on the worker thread, and the throw turns the message into the notice and skips
                // sync.
                Store.prefs(this).edit().remove("drive_terms_version").commit();
                throw new Exception("Aktuální podmínky nejsou tímto Drive účtem serverově potvrzené. Vraťte se a potvrďte je v aplikaci.");
            }
            // acceptDriveTerms records the acceptance locally; a false result ends the job with an
            // error notice instead of syncing, and the contact screens stay locked.
            if (!Store.acceptDriveTerms(this)) throw new Exception("Serverový souhlas nelze potvrdit v lokálním stavu aplikace.");
            serverConsent = true;
        }, this::sync);
    }

    private void sync() {
        if (!serverConsent || busy) return;
        // A one-element array lets the background lambda pass the response to the UI callback,
        // since lambdas capture only effectively final locals.
        final JSONObject[] response = new JSONObject[1];
        run("Načítám soukromé kontakty", () -> response[0] = SeldavikClient.communitySync(this), () -> {
            requests = array(response[0], "requests");
            contacts = array(response[0], "contacts");
            // Keeps the open conversation in step with the new list: the contact is swapped for
            // its fresh copy, or the view returns to the directory if it is gone, for example
            // after removal or blocking.
            if (selected != null) {
                JSONObject fresh = find(contacts, selected.optLong("id"));
                if (fresh == null) { selected = null; messages = new JSONArray(); }
                else selected = fresh;
            }
            notice = "Telefonní čísla protistran se nezobrazují.";
        });
    }

    /**
     * A null response or a missing key gives an empty array, so render shows the empty-list text
     * instead of failing.
     */
    private JSONArray array(JSONObject object, String name) {
        JSONArray value = object == null ? null : object.optJSONArray(name);
        return value == null ? new JSONArray() : value;
    }
    /**
     * Linear search returning the first object whose id matches, or null; optLong reads a missing
     * id as 0.
     */
    private JSONObject find(JSONArray values, long id) {
        for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.optJSONObject(i);
            if (value != null && value.optLong("id") == id) return value;
        }
        return null;
    }

    private void request(String phone) {
        // The number is checked locally by CommunityPolicy.phone before any network call; a
        // failure only updates the notice.
        if (!CommunityPolicy.phone(phone)) { notice = "Zadejte celé číslo jako + a 8 až 15 číslic bez mezer."; render(); return; }
        mutate("Odesílám soukromou žádost", "request", new JSONObject(), json -> json.put("phone", phone),
                "Pokud je účet dostupný, žádost mu byla doručena.", true);
    }
    private void respond(JSONObject request, boolean accept) {
        mutate(accept ? "Přijímám žádost" : "Odmítám žádost", "respond", new JSONObject(),
                json -> json.put("contactId", request.optLong("id")).put("accept", accept),
                accept ? "Kontakt byl přijat." : "Žádost byla odmítnuta.", true);
    }
    /**
     * Builds the payload, sends the action on the worker, then sets the success message and
     * refreshes either the lists (sync) or the thread (loadMessages). busy is already false when
     * done runs, so the chained refresh can start its own job.
     */
    private void mutate(String label, String action, JSONObject payload, Fields fields, String message, boolean refresh) {
        // A payload that cannot be built stops the action without a notice.
        try { fields.add(payload); } catch (Exception error) { return; }
        run(label, () -> SeldavikClient.communityAction(this, action, payload), () -> {
            notice = message;
            if (refresh) sync(); else loadMessages();
        });
    }
    private void rename(JSONObject contact) {
        EditText name = input("Soukromý název", 100);
        name.setText(safeName(contact));
        new AlertDialog.Builder(this).setTitle("Soukromě přejmenovat kontakt").setView(name)
                .setNegativeButton("Zrušit", null).setPositiveButton("Uložit", (dialog, which) -> {
                    String value = name.getText().toString().trim();
                    // Validation runs when Save is pressed; a rejected name leaves the dialog
                    // closed and only sets the notice.
                    if (!CommunityPolicy.name(value)) { notice = "Název musí mít 1 až 100 znaků."; render(); return; }
                    mutate("Ukládám soukromý název", "rename", new JSONObject(),
                            json -> json.put("contactId", contact.optLong("id")).put("name", value),
                            "Soukromý název byl uložen.", true);
                }).show();
    }
    private void remove(JSONObject contact) {
        new AlertDialog.Builder(this).setTitle("Odstranit nebo blokovat?")
                .setMessage("Odstranění ukončí kontakt. Blokování navíc zabrání dalším žádostem mezi těmito účty. Telefonní číslo protistrany se nezobrazí.")
                .setNegativeButton("Zrušit", null).setNeutralButton("Odstranit", (dialog, which) -> removeAction(contact, false))
                .setPositiveButton("Blokovat", (dialog, which) -> removeAction(contact, true)).show();
    }
    /**
     * selected and messages are cleared right after the job is queued, so the render after
     * completion, and the sync it triggers, show the directory.
     */
    private void removeAction(JSONObject contact, boolean block) {
        mutate(block ? "Blokuji kontakt" : "Odstraňuji kontakt", block ? "block" : "remove", new JSONObject(),
                json -> json.put("contactId", contact.optLong("id")), block ? "Kontakt byl zablokován." : "Kontakt byl odstraněn.", true);
        selected = null; messages = new JSONArray();
    }

    private void sendText(String value) {
        // Validation comes before sending; the text is trimmed only when put into the payload, and
        // refresh false reloads the thread rather than the lists.
        if (!CommunityPolicy.text(value)) { notice = "Zpráva musí mít 1 až 2000 znaků a nesmí obsahovat řídicí znaky."; render(); return; }
        long contactId = selected == null ? 0 : selected.optLong("id");
        mutate("Odesílám zprávu", "message", new JSONObject(),
                json -> json.put("contactId", contactId).put("text", value.trim()), "Textová zpráva byla odeslána.", false);
    }

    private void loadMessages() {
        // The contact id is captured now; the result is dropped if the user opened another contact
        // or went back before it arrived.
        if (selected == null || busy) return;
        long contactId = selected.optLong("id");
        final JSONObject[] response = new JSONObject[1];
        run("Načítám zprávy", () -> response[0] = SeldavikClient.communityMessages(this, contactId, 0), () -> {
            if (selected == null || selected.optLong("id") != contactId) return;
            messages = array(response[0], "messages");
            notice = "Zprávy byly načteny.";
        });
    }

    private void pickPhoto() {
        if (selected == null || busy) return;
        // ACTION_OPEN_DOCUMENT opens the system picker, limited through EXTRA_MIME_TYPES to the
        // four listed image types.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "image/webp", "image/gif"});
        try { startActivityForResult(intent, PHOTO_PICKER); }
        catch (ActivityNotFoundException notFound) { notice = "Systémový výběr fotografií není dostupný."; render(); }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, cancelled picks and results without a URI.
        if (requestCode != PHOTO_PICKER || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri selectedFile = data.getData();
        // The contact is read when the result arrives; CommunityPolicy.id decides whether it is
        // usable, and otherwise nothing happens.
        final long contactId = selected == null ? 0 : selected.optLong("id");
        if (!CommunityPolicy.id(contactId)) return;
        final File[] copy = new File[1];
        // The MIME type comes from the content resolver, not the file name, and is used both for
        // the copy checks and the upload.
        final String mimeType = getContentResolver().getType(selectedFile);
        // The copy runs as one job; the upload is queued from its done callback as a second job,
        // which works because busy is cleared before done runs.
        run("Bezpečně načítám vybranou fotografii", () -> {
            copy[0] = copySelected(selectedFile, mimeType);
        }, () -> uploadFile(contactId, copy[0], mimeType));
    }

    private File copySelected(Uri uri, String mimeType) throws Exception {
        // The size limit depends on the MIME type; an unsupported type or a zero limit is rejected
        // before anything is read.
        long limit = CommunityPolicy.maxBytes(mimeType);
        if (!CommunityPolicy.image(mimeType) || limit == 0L) throw new Exception("Vybraný soubor není podporovaná fotografie.");
        long reported = 0;
        // The provider's declared size must be present and between 1 and the limit, otherwise the
        // file is rejected.
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst() || cursor.isNull(0)
                    || cursor.getLong(0) < 1 || cursor.getLong(0) > limit) {
                throw new Exception("Fotografie má neplatnou nebo neznámou velikost.");
            }
        }
        // The copy goes into the app cache directory; the finally block deletes it unless the copy
        // completed.
        File temporary = File.createTempFile("community-photo-", ".upload", getCacheDir());
        boolean complete = false;
        try (InputStream input = getContentResolver().openInputStream(uri);
             OutputStream output = new FileOutputStream(temporary)) {
            if (input == null) throw new Exception("Fotografii nelze otevřít.");
            // The declared size is not trusted; the copied bytes are counted again.
            byte[] buffer = new byte[8192]; int read;
            while ((read = input.read(buffer)) != -1) {
                // Bytes are counted as they arrive: with a limit of 1000 and chunks of 600, the
                // second chunk brings the count to 1200 and throws before it is written.
                reported += read;
                if (reported > limit) throw new Exception("Fotografie je příliš velká.");
                output.write(buffer, 0, read);
            }
            // A stream that yields no bytes is rejected even if the declared size passed.
            if (reported < 1) throw new Exception("Fotografie je prázdná.");
            complete = true;
            return temporary;
        } finally {
            // On success the caller owns the returned file; uploadFile deletes it after the
            // upload.
            if (!complete) temporary.delete();
        }
    }

    private void toggleRecording() {
        // While recording, finish hands the clip to the onClip callback.
        if (recording) { recorder.finish(); return; }
        if (selected == null || busy) return;
        // The contact id is taken before the dialog, so the clip is addressed to the contact shown
        // when the user confirmed.
        long contactId = selected.optLong("id");
        new AlertDialog.Builder(this).setTitle("Nahrát hlasovou zprávu?")
                .setMessage("Mikrofon poběží pouze v popředí, nejvýše 12 sekund. Po dokončení se WAV odešle vybranému kontaktu. Za jízdy aplikaci NEOBSLUHUJTE.")
                .setNegativeButton("Zrušit", null).setPositiveButton("Začít nahrávat", (dialog, which) -> {
                    recordingContact = contactId;
                    recorder.start(false);
                }).show();
    }
    private void uploadRecorded(File clip) {
        // While another job runs, run would refuse the upload, so the clip waits for sendWaiting.
        if (busy) { waitingClip = clip; return; }
        // Reads and resets the stored contact so each clip is sent only once; a clip without a
        // usable contact is deleted.
        long contactId = recordingContact;
        recordingContact = 0;
        if (!CommunityPolicy.id(contactId)) { clip.delete(); return; }
        uploadFile(contactId, clip, "audio/wav");
    }

    private void uploadFile(long contactId, File file, String mimeType) {
        // Null means no file was produced, so nothing is uploaded.
        if (file == null) return;
        run(CommunityPolicy.image(mimeType) ? "Odesílám fotografii" : "Odesílám hlasovou zprávu", () -> {
            // The file is deleted whether the upload succeeds or throws, so temporary photos and
            // clips do not pile up in the cache.
            try { SeldavikClient.communityUpload(this, contactId, file, mimeType); }
            finally { file.delete(); }
        }, () -> {
            notice = CommunityPolicy.image(mimeType) ? "Fotografie byla odeslána." : "Hlasová zpráva byla odeslána.";
            // The thread reloads only if the same contact is still open.
            if (selected != null && selected.optLong("id") == contactId) loadMessages();
        });
    }

    private void openAttachment(JSONObject message, String type) {
        if (busy) return;
        long messageId = message.optLong("id");
        final SeldavikClient.CommunityFile[] payload = new SeldavikClient.CommunityFile[1];
        // Bytes are fetched on the worker and shown on the UI thread, as an image dialog or
        // through the player depending on type.
        run("Načítám přílohu", () -> payload[0] = SeldavikClient.communityFile(this, messageId, type), () -> {
            if ("image".equals(type)) showImage(payload[0]);
            else playAudio(payload[0]);
        });
    }

    private void showImage(SeldavikClient.CommunityFile file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // First pass reads only the dimensions, without allocating pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(file.bytes, 0, file.bytes.length, bounds);
        // Images with a side under 1 or over 30000 pixels are refused before a full decode.
        if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 30000 || bounds.outHeight > 30000) {
            notice = "Fotografie má neplatné rozměry."; render(); return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The sample size doubles until both sides fit within 1600: 4000x3000 goes 1 (4000), 2
        // (2000), 4 (1000x750), so inSampleSize ends at 4.
        while (bounds.outWidth / options.inSampleSize > 1600 || bounds.outHeight / options.inSampleSize > 1600) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(file.bytes, 0, file.bytes.length, options);
        // A null bitmap means the data could not be decoded.
        if (bitmap == null) { notice = "Fotografii nelze bezpečně zobrazit."; render(); return; }
        ImageView view = new ImageView(this);
        view.setImageBitmap(bitmap);
        view.setAdjustViewBounds(true);
        view.setContentDescription("Fotografie od přijatého kontaktu");
        new AlertDialog.Builder(this).setTitle("Fotografie").setView(view).setPositiveButton("Zavřít", null).show();
    }

    private void playAudio(SeldavikClient.CommunityFile file) {
        // Any earlier player and its temporary file are released first, so at most one clip plays
        // at a time.
        releasePlayer();
        boolean prepared = false;
        try {
            playbackFile = File.createTempFile("community-audio-", ".media", getCacheDir());
            // The bytes are written to a cache file because the player is given a file path.
            try (OutputStream output = new FileOutputStream(playbackFile)) { output.write(file.bytes); }
            player = new MediaPlayer();
            player.setDataSource(playbackFile.getAbsolutePath());
            // When playback ends the player and its temporary file are released.
            player.setOnCompletionListener(mp -> releasePlayer());
            player.prepare();
            player.start();
            prepared = true;
            notice = "Přehrávám hlasovou zprávu."; render();
        } catch (Exception error) {
            notice = "Hlasovou zprávu nelze přehrát."; render();
        } finally {
            // If preparation or start failed, the partly set up player and file are released here.
            if (!prepared) releasePlayer();
        }
    }
    /**
     * Can be called repeatedly; stop errors are ignored because stop may throw in some player
     * states, and release still runs.
     */
    private void releasePlayer() {
        if (player != null) {
            try { player.stop(); } catch (Exception ignored) { }
            player.release();
            player = null;
        }
        if (playbackFile != null) { playbackFile.delete(); playbackFile = null; }
    }

    private void openDashboard() {
        // Opens the fixed dashboard address in an external app; if none can handle it, only the
        // notice changes.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DASHBOARD_URL))); }
        catch (ActivityNotFoundException error) { notice = "Webový prohlížeč není dostupný."; render(); }
    }

    /**
     * Runs work on the worker thread and done on the UI thread. It does nothing while another job
     * is pending or when not signed in; if the session token cannot be read, the screen closes.
     */
    private void run(String label, Work work, Runnable done) {
        if (busy || !Store.seldavikSignedIn(this)) return;
        final String sessionToken;
        try { sessionToken = Store.seldavikToken(this); }
        catch (Exception unavailable) { finish(); return; }
        // busy and the label are set and shown before the job is queued, so all buttons are
        // disabled at once.
        busy = true; notice = label + "…"; render();
        worker.execute(() -> {
            try {
                work.run();
                runOnUiThread(() -> {
                    // busy is cleared before the checks below, so the screen unlocks even when the
                    // result is dropped.
                    busy = false;
                    // Results are dropped when the session changed while the work ran.
                    if (isDestroyed() || !sessionToken.equals(currentToken())) return;
                    done.run();
                    render();
                    sendWaiting();
                });
            } catch (SeldavikClient.AuthError error) {
                // An auth error clears the stored session, shows a toast and closes the screen.
                runOnUiThread(() -> { busy = false; Store.clearSeldavik(this); Toast.makeText(this, "Přihlášení vypršelo.", Toast.LENGTH_LONG).show(); finish(); });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    busy = false;
                    if (isDestroyed() || !sessionToken.equals(currentToken())) return;
                    // The exception's message becomes the notice; a missing message gives a
                    // generic failure text.
                    notice = error.getMessage() == null ? "Požadavek se nezdařil." : error.getMessage();
                    render();
                    sendWaiting();
                });
            }
        });
    }

    /**
     * Sends a waiting clip once no job runs; a job that the done callback started keeps it waiting.
     */
    private void sendWaiting() {
        if (busy || waitingClip == null) return;
        File clip = waitingClip;
        waitingClip = null;
        uploadRecorded(clip);
    }

    /**
     * Returns an empty string when the token cannot be read, so it does not match the token
     * captured by run.
     */
    private String currentToken() {
        try { return Store.seldavikToken(this); }
        catch (Exception unavailable) { return ""; }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Permission results go to the recorder, which handles the microphone permission it asked
        // for.
        if (recorder != null) recorder.onPermissionResult(requestCode, permissions, results);
    }
}
