/*
 * Reads a one-time response from a contactless CASQUE SNR smart card. A challenge arrives either
 * from a link opened with this activity or from a QR code scanned with the camera. It is held in
 * `challenge` until the next card tap. On that tap, `handleIntent` selects the card application
 * and sends the challenge. The reply is shown on screen, or copied to the clipboard when the
 * challenge came from a link. A tap with no challenge pending starts the QR scanner, whose
 * callback stores the challenge and asks for the card again. NFC foreground dispatch is turned on
 * in `onResume` and off in `onPause`, so taps reach `onNewIntent` only while the activity is in
 * front.
 */
package uk.co.dalbemex.casque_player;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.io.IOException;
import java.util.Locale;

public class MainActivity extends ComponentActivity {
    /**
     * Locale passed to every `String.format` call here, so hex and decimal output does not depend
     * on the device setting.
     */
    private static final Locale LOCALE = new Locale("en_GB");
    private NfcAdapter mNfcAdapter;
    private TextView mTextView, mVersion;
    /**
     * Pending challenge bytes, filled by `decode_challenge` or the QR callback. Null means the
     * next card tap opens the scanner instead of querying the card.
     */
    private byte[] challenge = null;
    /**
     * True when the pending challenge came from a link. It makes the card's reply go to the
     * clipboard and closes the activity, instead of showing the reply on screen.
     */
    private boolean from_link = false;

    /**
     * Must be registered while the activity is being constructed, before it starts, so it is a
     * field initialiser rather than being set up in `onCreate`.
     */
    private final ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(
            new ScanContract(),
            result ->
            {
                // Null contents means the user left the scanner without a result, so any old
                // challenge is dropped.
                if (result.getContents() != null)
                {
                    byte[] u = result.getRawBytes();
                    if (u != null && u.length > 18)
                    {
                        // The payload is read four bits out of step with the raw bytes: each value
                        // takes the low nibble of one byte and the high nibble of the next. For
                        // example, u[0]=0x41 and u[1]=0x0A give (0x1<<4)|0x0 = 16.
                        int len = ((u[0] << 4) & 0xf0) | ((u[1] >> 4) & 0xf);
                        // The last loop pass reads u[len+1], so len may be at most u.length-2.
                        if (len > u.length - 2)
                        {
                            challenge = null;
                            set_text ("Short Challenge", Color.RED);
                        }
                        else if (len > 0)
                        {
                            challenge = new byte[len];
                            for (int i = 0; i < len; i++)
                                challenge[i] = (byte) (((u[i + 1] << 4) & 0xf0) | ((u[i + 2] >> 4) & 0xf));
                            // A scanned challenge shows the reply on screen rather than copying
                            // it.
                            from_link = false;
                            set_text ("Reattach CASQUE SNR Card", Color.WHITE);
                        }
                    }
                    else
                    {
                        challenge = null;
                        set_text ("Short Challenge", Color.RED);
                    }
                }
                else
                {
                    challenge = null;
                    set_text ("Cancelled", Color.WHITE);
                }
            mVersion.requestLayout();
            mTextView.requestLayout();
        }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);

        mVersion = findViewById(R.id.Version);
        mTextView = findViewById(R.id.textView_explanation);
        // Runs before the NFC check so the version label and explanation are set even if the
        // activity then closes.
        init();
        // Check for available NFC Adapter
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mNfcAdapter == null) {
            Toast.makeText(this, "NFC is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Handles the intent that started the activity, such as a link carrying a challenge.
        handleIntent(getIntent());
    }

    private void init() {
        set_text(getString(R.string.explanation), Color.WHITE);
        String str = getString(R.string.casque_player) + "  ";
        Context context = getApplicationContext();
        try {
            str += context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) { }
        mVersion.setText(str);
         mVersion.requestLayout();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enabled on every resume because dispatch must be dropped in `onPause` while the
        // activity is not in front.
        setupForegroundDispatch(this, mNfcAdapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mNfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Tag and link intents reach a running instance here because the pending intent uses the
        // single-top flag.
        handleIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * Expects Base64 text whose first decoded byte is 16 and whose second byte's low six bits give
     * the challenge length (0–63), with the challenge starting at offset 2. A bad Base64 string or
     * too few bytes throws, which clears the challenge and appends the error text to the display.
     */
    private void decode_challenge (String URL)
    {
        try {
            byte [] b = URL.getBytes ();
            b = Base64.decode (b, 0, b.length, Base64.DEFAULT);
            if (b [0] == 16)
            {
                int len = b [1] & 0x3f;
                challenge = new byte [len];
                System.arraycopy (b, 2, challenge, 0, len);
            }
            // Set even when the first byte is not 16, in which case any earlier challenge is left
            // in place.
            from_link = true;
        } catch (Exception e) {
            challenge = null;
            mTextView.append (e.getMessage ());mTextView.requestLayout ();
        }
    }
    /**
     * Needs at least 12 bytes. For example, bytes 8–11 of 0x12 0x34 0x56 0x78 give the hex field
     * "123" and the number 0x45678, printed as "0284280".
     */
    private String make_tis (byte [] s_tis)
    {
        // 8-character prefix, 12-bit hex field, 20-bit decimal number
        return String.format (LOCALE, "%s %03x %07d",
                new String (s_tis, 0, 8),
                ((s_tis [8] & 0xff) << 4)      | (((s_tis [ 9] & 0xff) >> 4) & 0x0f),
                ((s_tis [9] & 0x0f) << 16)     | ((s_tis [10] & 0xff) << 8) | (s_tis [11] & 0xff));
    }

    /**
     * Replaces the main message and its background colour; red marks errors, green a card reply.
     */
    private void set_text (String text, int color)
    {
        String padding = "\n\n\n\n";
        mTextView.setText(padding + text + padding);
        mTextView.setBackgroundColor(color);
        mTextView.requestLayout();
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            String URL = intent.getDataString();
            // When "ch=" is missing, indexOf returns -1 and i becomes 2, hence the i > 2 test. The
            // i < length test rejects an empty value. Everything after "ch=" is decoded, including
            // any later parameters.
            int i = URL.indexOf("ch=") + 3;
            if (i > 2 && i < URL.length())
                decode_challenge(URL.substring(i));
            else
                Toast.makeText(this, "Challenge not found", Toast.LENGTH_LONG).show();
        }
        else if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            Tag tag;
            // From Android 13 the typed `getParcelableExtra` overload is used; older versions need
            // the untyped one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag.class);
            else
                tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            boolean is_contactless = false;
            // Tags without IsoDep support are ignored without any message.
            for (String t: tag.getTechList())
                if (t.equals(IsoDep.class.getName()))    //    android.nfc.tech.IsoDep
                {
                    is_contactless = true;
                    break;
                }
            if (is_contactless)
            {
                try {
                    IsoDep isoDep = IsoDep.get(tag);
                    if (isoDep != null) {
                        String text = "Communication Error";
                        isoDep.connect();
                        isoDep.setTimeout(5000);
                        // Select the card application
                        byte [] result, command =
                                {
                                        0, (byte) 0xA4, 4, 0, 9,
                                        (byte) 0xf3, 'A', 'S', 'Q', 'U', 'E', 'A', 'p', 'p'
                                };
                        result = isoDep.transceive (command);
                        int s = result.length;
                        // A three-byte reply is treated as an error code in its first byte. A
                        // 16-byte reply carries the 12 bytes that `make_tis` formats.
                        if (s < 2 || (result [s - 2] & 0xff) == 0x90)
                        {
                            String tis = " ";
                            if (s == 3)
                            {
                                set_text (text + " " + String.format (LOCALE, "%02x", result [0]), Color.RED);
                                isoDep.close();
                                return;
                            }
                            else
                            {
                                if (s == 16)
                                    tis = make_tis(result);
                                if (challenge != null) {
                                    // Five header bytes, the last holding the challenge length,
                                    // followed by the challenge. A 20-byte challenge makes a
                                    // 25-byte command.
                                    command = new byte[challenge.length + 5];
                                    int j = 0;
                                    command [j++] = 0;
                                    command [j++] = 1;
                                    command [j++] = 1;
                                    command [j++] = 0;
                                    command [j++] = (byte) (challenge.length & 0xff);
                                    for (int c : challenge)
                                        command [j++] = (byte) (c & 0xff);
                                    // Cleared before sending, so the challenge is used for at most
                                    // one card exchange even if the exchange fails.
                                    challenge = null;
                                    result = isoDep.transceive(command);
                                    s = result.length;
                                    if (s == 3)
                                    {
                                        set_text ("Bad Message: " + result [0], Color.RED);
                                        isoDep.close();
                                        return;
                                    }
                                    else if (s > 3 && (result [s - 2] & 0xff) == 0x90)
                                    {
                                        // The reply text drops the first byte and the last two.
                                        // For example, a 10-byte reply gives the seven characters
                                        // at indexes 1 to 7.
                                        String otac = new String (result, 1, s - 3);
                                        if (from_link)
                                        {
                                            // Gets a handle to the clipboard service.
                                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                            ClipData clip = ClipData.newPlainText("CASQUE response", otac);
                                            clipboard.setPrimaryClip(clip);
                                            Toast.makeText(this, otac,  Toast.LENGTH_LONG).show();
                                            finish ();
                                        }
                                        else
                                        {
                                            // When the first reply byte is 0x46, a space is
                                            // inserted before every fourth character, so
                                            // "ABCDEFGH" becomes "ABCD EFGH".
                                            if (result [0] == 0x46)
                                            {
                                                StringBuilder str = new StringBuilder ();
                                                str.append (otac.charAt (0));
                                                for (int i = 1; i < otac.length(); i++)
                                                {
                                                    if (i % 4 == 0)
                                                        str.append (" ");
                                                    str.append (otac.charAt (i));
                                                }
                                                otac = str.toString ();
                                            }
                                            // The version label is replaced by the card
                                            // identifier; it stays a single space when the select
                                            // reply was not 16 bytes long.
                                            mVersion.setText(tis);
                                            mVersion.requestLayout();
                                            set_text (otac, Color.GREEN);
                                        }
                                    }
                                    else
                                    {
                                        set_text (text, Color.RED);
                                        isoDep.close();
                                        return;
                                    }
                                }
                                else {
                                    // With no challenge pending, this tap only opens the QR
                                    // scanner; the card must be tapped again after the scan.
                                    ScanOptions options = new ScanOptions();
                                    options.setDesiredBarcodeFormats("QR_CODE");
                                    options.setCameraId(0);
                                    options.addExtra("RESULT_DISPLAY_DURATION_MS", 0L);
                                    options.addExtra("SAVE_HISTORY", false);
                                    options.addExtra("ENCODE_SHOW_CONTENTS", false);
                                    barcodeLauncher.launch(options);
                                }
                            }
                        }
                        else
                        {
                            set_text (text, Color.RED);
                            isoDep.close();
                            return;
                        }
                        // Reached after a displayed reply or a scanner launch; the error branches
                        // close the connection and return early.
                        isoDep.close();
                    }
                } catch (IOException e) {
                    // Raised by connect or transceive, for example when the card is taken away
                    // during the exchange.
                    Toast.makeText(this, "Attach CASQUE SNR Smart Card.\n" + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Sends every discovered tag to this activity while it is in front. An empty tech list means
     * no tech-based filtering is added to the tag-discovered filter.
     */
    public static void setupForegroundDispatch(
            final Activity activity, NfcAdapter adapter) {
        final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Must be mutable so the system can add the tag extra to the intent when it delivers it.
        final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, PendingIntent.FLAG_MUTABLE);
        IntentFilter[] filters = new IntentFilter[1];
        String[][] techList = new String[][]{};
        filters[0] = new IntentFilter();
        filters[0].addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        filters[0].addCategory(Intent.CATEGORY_DEFAULT);
                adapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
    }
}
