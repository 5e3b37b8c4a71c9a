// Stand-in for the NFC field of the phone, for passport chips: the chips presented, by tag id. The one
// IsoDep shadow (stubs.nfc.ShadowNfcIsoDep) sends an APDU for a tag with a chip here to that chip.
package stubs.passport;

import android.nfc.Tag;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ChipsInField {
    /** A contactless card: answers one command APDU. */
    public interface Card {
        byte[] transceive(byte[] apdu) throws IOException;
    }

    private static final Map<String, Card> CARDS = new ConcurrentHashMap<>();

    private ChipsInField() {
    }

    /** Presents a card under the tag id: IsoDep objects of tags with this id talk to it. */
    public static void register(byte[] tagId, Card card) {
        CARDS.put(Arrays.toString(tagId), card);
    }

    /** Takes the card away. */
    public static void unregister(byte[] tagId) {
        CARDS.remove(Arrays.toString(tagId));
    }

    /** The chip presented under this tag, or null. */
    public static Card cardFor(Tag tag) {
        return tag == null ? null : CARDS.get(Arrays.toString(tag.getId()));
    }
}
