/*
 * Drives MainActivity through Phone, which launches it under Robolectric, and through the Card
 * shadow, which answers its IsoDep commands. It then checks the views, toasts and clipboard, and
 * whether the activity is finishing. Each test is written as Phone action strings. A "card" step
 * with hex words makes the held card send exactly those replies in order and then throw; with no
 * words it is a working card. Scanner results come from Phone's scan action, which encodes and
 * decodes a real QR code, or from scanned here, which hands raw bytes over unchanged.
 */
package uk.co.dalbemex.casque_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Card.class)
public class MainActivityTest {
    /**
     * The first hex word gives the same 16 bytes that the Card stub's working card returns to the
     * select command, so tests that use it get past that step and fail or vary only on the next
     * reply.
     */
    private static final String SELECTED = "card 54455354434152441234567890AB9000";
    /**
     * JUnit builds a new instance for each test, so each test gets its own Phone. Card keeps its
     * answers in a static field, but every "card" action calls Card.hold again, so no replies
     * carry over.
     */
    private final Phone phone = new Phone();

    private String message() {
        return ((TextView) phone.activity.findViewById(R.id.textView_explanation)).getText().toString().trim();
    }

    private String colour() {
        return Phone.colour(phone.activity.findViewById(R.id.textView_explanation));
    }

    private String version() {
        return ((TextView) phone.activity.findViewById(R.id.Version)).getText().toString();
    }

    /**
     * Takes the pending scanner request off the queue and answers it with the given raw bytes,
     * skipping Phone.scan's QR round trip so malformed raw data can be fed in. A scanner must
     * already have been opened by a "card" step, or scanner is null here.
     */
    private void scanned(byte[] raw) {
        ShadowActivity.IntentForResult scanner = shadowOf(phone.activity).getNextStartedActivityForResult();
        Intent result = new Intent().putExtra(Intents.Scan.RESULT, "text").putExtra(Intents.Scan.RESULT_BYTES, raw);
        shadowOf(phone.activity).receiveResult(scanner.intent, Activity.RESULT_OK, result);
    }

    @Test
    public void openShowsNameVersionAndExplanation() throws Exception {
        phone.act("open");
        assertEquals("Casque Player  2.0.4", version());
        assertEquals("Hold your smart card to the back of the phone.", message());
        assertEquals("white", colour());
    }

    @Test
    public void withoutNfcTheAppCloses() throws Exception {
        // Must come before "open", because Phone.launch reads the NFC flag only when it starts the
        // activity.
        phone.act("nfc off");
        phone.act("open");
        assertEquals("NFC is not available", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.activity.isFinishing());
    }

    @Test
    public void challengeLinkCopiesTheCardsAnswer() throws Exception {
        phone.act("link https://example.org/?ch=EEQBAgME");
        phone.act("card");
        ClipboardManager clipboard = (ClipboardManager) phone.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("CASQUE response", clipboard.getPrimaryClip().getDescription().getLabel());
        assertEquals("01020304", clipboard.getPrimaryClip().getItemAt(0).getText());
        assertEquals("01020304", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.activity.isFinishing());
    }

    @Test
    public void badLinks() throws Exception {
        phone.act("link https://example.org/?id=1");
        assertEquals("Challenge not found", ShadowToast.getTextOfLatestToast());
        // A ch value that is not valid base-64 leaves the activity open and adds the error below
        // the explanation, after blank lines that trim does not remove.
        phone.act("link https://example.org/?ch=A");
        assertEquals("Hold your smart card to the back of the phone.\n\n\n\nbad base-64", message());
    }

    @Test
    public void cardWithoutChallengeOpensTheScanner() throws Exception {
        phone.act("open");
        phone.act("card");
        Bundle extras = shadowOf(phone.activity).peekNextStartedActivityForResult().intent.getExtras();
        assertEquals("QR_CODE", extras.get(Intents.Scan.FORMATS));
        assertEquals(0, extras.get(Intents.Scan.CAMERA_ID));
        // The duration is checked as a long and the camera id as an int, so the extras must be put
        // with those types.
        assertEquals(0L, extras.get("RESULT_DISPLAY_DURATION_MS"));
        assertEquals(false, extras.get("SAVE_HISTORY"));
        assertEquals(false, extras.get("ENCODE_SHOW_CONTENTS"));
        phone.act("scan 0102030405060708");
        // After a scan the card has to be held again: the answer only appears on a second "card"
        // step, as in the next test.
        assertEquals("Reattach CASQUE SNR Card", message());
        assertEquals("white", colour());
    }

    @Test
    public void shortAndCancelledScans() throws Exception {
        phone.act("open");
        phone.act("card");
        scanned(new byte[18]);
        assertEquals("Short Challenge", message());
        assertEquals("red", colour());
        phone.act("card");
        phone.act("scan");
        assertEquals("Cancelled", message());
        assertEquals("white", colour());
        phone.act("card");
        // One byte longer than the 18-byte case, with two header bytes set, and still reported as
        // a short challenge.
        byte[] pastTheBytes = new byte[19];
        pastTheBytes[0] = 0x4F;
        pastTheBytes[1] = (byte) 0xF0;
        scanned(pastTheBytes);
        assertEquals("Short Challenge", message());
    }

    @Test
    public void scannedChallengeShowsTheAnswerAndCard() throws Exception {
        phone.act("open");
        phone.act("card");
        phone.act("scan 0102030405060708");
        phone.act("card");
        assertEquals("TESTCARD 123 0284280", version());
        assertEquals("0102 0304 0506 0708", message());
        assertEquals("green", colour());
    }

    @Test
    public void answerNotStartingWithFIsShownUngrouped() throws Exception {
        phone.act("open");
        phone.act("card");
        phone.act("scan 0102030405060708");
        phone.act(SELECTED + " 4730313032303330349000");
        assertEquals("01020304", message());
    }

    @Test
    public void cardFaults() throws Exception {
        phone.act("open");
        // A single reply makes the second transceive throw. Here the app reports the first reply's
        // leading byte 6a after the error text; a reply without the trailing 90 00 shows no byte.
        phone.act("card 6a9000");
        assertEquals("Communication Error 6a", message());
        assertEquals("red", colour());
        // Each "open" or "link" builds a new activity, so every fault below starts from a fresh
        // screen.
        phone.act("open");
        phone.act("card 6a82");
        assertEquals("Communication Error", message());
        assertEquals("red", colour());
        phone.act("link https://example.org/?ch=EEQBAgME");
        phone.act(SELECTED + " 059000");
        assertEquals("Bad Message: 5", message());
        assertEquals("red", colour());
        phone.act("link https://example.org/?ch=EEQBAgME");
        phone.act(SELECTED + " 9000");
        assertEquals("Communication Error", message());
        phone.act("link https://example.org/?ch=EEQBAgME");
        phone.act(SELECTED + " 6d00");
        assertEquals("Communication Error", message());
        phone.act("link https://example.org/?ch=EEQBAgME");
        // Only the select reply is queued, so the next command throws IOException "Tag was lost.",
        // and its message appears under the prompt in the toast.
        phone.act(SELECTED);
        assertEquals("Attach CASQUE SNR Smart Card.\nTag was lost.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void foregroundDispatchWhileInFront() throws Exception {
        phone.act("open");
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(phone.activity));
        assertEquals(phone.activity, adapter.getEnabledActivity());
        assertTrue(adapter.getFilters()[0].hasAction(NfcAdapter.ACTION_TAG_DISCOVERED));
        // Foreground dispatch is enabled on resume and turned off again on pause.
        phone.controller.pause();
        assertEquals(phone.activity, adapter.getDisabledActivity());
    }

    @Test
    public void backCloses() throws Exception {
        phone.act("open");
        phone.act("back");
        assertTrue(phone.activity.isFinishing());
    }
}
