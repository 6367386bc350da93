// The start: plays the phone that hosts the app under Robolectric, the host's part and no more.
// mvn -q test -Dtest=Phone -Dphone="open; card; scan 0102030405060708; card"
package uk.co.dalbemex.casque_player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.android.Intents;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.Decoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Card.class)
public class Phone {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    boolean hasNfc = true;

    @Test
    public void start() throws Exception {
        String actions = System.getProperty("phone", "");
        for (String action : actions.split(";"))
            if (!action.isBlank())
                System.out.println(act(action.trim()));
    }

    /** Carries out one action and tells what the phone then shows. */
    String act(String action) throws Exception {
        String[] words = action.split("\\s+");
        String scanner = "";
        switch (words[0]) {
            case "nfc":
                hasNfc = !"off".equals(words[1]);
                break;
            case "open":
                launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
                break;
            case "link":
                launch(new Intent(Intent.ACTION_VIEW, Uri.parse(words[1])));
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "card":
                byte[][] answers = new byte[words.length - 1][];
                for (int i = 1; i < words.length; i++)
                    answers[i - 1] = hex(words[i]);
                Card.hold(answers);
                scanner = card();
                break;
            case "scan":
                scan(words.length > 1 ? hex(words[1]) : null);
                break;
            default:
                return action + ": unknown action (nfc off, open, link URL, card [HEX ...], scan [HEX], back)";
        }
        return (action + " -> " + scanner + (activity == null ? "no app open" : screen())).replaceAll("\\s*\n\\s*", " ");
    }

    void launch(Intent intent) {
        ShadowNfcAdapter.setNfcHardwareExists(hasNfc);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, hasNfc);
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        activity = controller.get();
        // Android never resumes an activity that finished in onCreate
        if (!activity.isFinishing())
            controller.start().postCreate(null).resume().visible();
    }

    /** Holds the card to the phone: the foreground dispatch hands its tag to the app in front. */
    String card() {
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        if (activity.isFinishing() || adapter.getEnabledActivity() != activity)
            return "no app takes the card; ";
        Intent intent = new Intent(shadowOf(adapter.getIntent()).getSavedIntent());
        intent.setAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        // The tag always has the fixed ID 01 02 03 04 and lists only technology 3, IsoDep. A real
        // card presents its own ID and technologies.
        intent.putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {3}, new Bundle[] {new Bundle()}, 0L));
        controller.newIntent(intent);
        ShadowActivity.IntentForResult opened = shadowOf(activity).peekNextStartedActivityForResult();
        if (opened == null)
            return "";
        Bundle extras = opened.intent.getExtras();
        return "scanner: " + extras.get(Intents.Scan.FORMATS) + " camera " + extras.get(Intents.Scan.CAMERA_ID) + "; ";
    }

    /** The scanner reads a QR code that holds these bytes, or is cancelled (null), as CaptureActivity returns. */
    void scan(byte[] bytes) throws Exception {
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        if (opened == null)
            throw new IllegalStateException("no scanner is open");
        if (bytes == null) {
            shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
            return;
        }
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        byte[] raw = new Decoder().decode(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0,
                Map.of(EncodeHintType.MARGIN, 0))).getRawBytes();
        // Only the text, format and raw bytes are returned. ZXing's CaptureActivity may also add
        // the orientation, error-correction level and byte segments.
        Intent result = new Intent(Intents.Scan.ACTION)
                .putExtra(Intents.Scan.RESULT, text)
                .putExtra(Intents.Scan.RESULT_FORMAT, BarcodeFormat.QR_CODE.toString())
                .putExtra(Intents.Scan.RESULT_BYTES, raw);
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, result);
    }

    String screen() {
        TextView message = activity.findViewById(R.id.textView_explanation);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        return "version: " + ((TextView) activity.findViewById(R.id.Version)).getText()
                + "; message: " + message.getText().toString().trim() + " (" + colour(message) + ")"
                + "; toast: " + ShadowToast.getTextOfLatestToast()
                + "; clipboard: " + (clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText() : "")
                + "; closed: " + (activity.isFinishing() ? "yes" : "no");
    }

    static String colour(TextView view) {
        int colour = ((ColorDrawable) view.getBackground()).getColor();
        return colour == Color.WHITE ? "white" : colour == Color.RED ? "red" : colour == Color.GREEN ? "green"
                : String.format("#%08x", colour);
    }

    static byte[] hex(String digits) {
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }
}
