// Stand-in for the contactless smart card (a device that is not here): it replaces Robolectric's
// IsoDep shadow, so that every IsoDep the app gets from a tag talks to the card held to the phone.
package uk.co.dalbemex.casque_player;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Locale;
import java.util.Queue;

@Implements(IsoDep.class)
public class Card extends ShadowIsoDep {
    private static final byte[] SELECT = {0, (byte) 0xA4, 4, 0, 9};
    private static final byte[] CHALLENGE = {0, 1, 1, 0};
    // 8-character prefix and the identity bytes, then the status 90 00: 16 bytes
    private static final byte[] IDENTITY = {'T', 'E', 'S', 'T', 'C', 'A', 'R', 'D',
            0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC, (byte) 0x90, 0};
    private static Queue<byte[]> answers;

    /** Holds a card to the phone: with no answers a working card, else one that sends these and is then lost. */
    public static void hold(byte[]... given) {
        answers = given.length == 0 ? null : new ArrayDeque<>(Arrays.asList(given));
    }

    @Override
    @Implementation
    protected byte[] transceive(byte[] command) throws IOException {
        if (answers != null) {
            if (answers.isEmpty())
                throw new IOException("Tag was lost.");
            return answers.remove();
        }
        if (command.length == SELECT.length + 9 && startsWith(command, SELECT))
            return IDENTITY.clone();
        if (command.length > 5 && startsWith(command, CHALLENGE) && (command[4] & 0xff) == command.length - 5) {
            StringBuilder answer = new StringBuilder("F");
            for (int i = 5; i < command.length; i++)
                answer.append(String.format(Locale.ROOT, "%02X", command[i]));
            byte[] text = answer.toString().getBytes();
            byte[] result = Arrays.copyOf(text, text.length + 2);
            result[text.length] = (byte) 0x90;
            return result;
        }
        return new byte[] {0x6D, 0};
    }

    private static boolean startsWith(byte[] command, byte[] head) {
        return Arrays.equals(Arrays.copyOf(command, head.length), head);
    }
}
