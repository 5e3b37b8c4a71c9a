// Stand-in for the NFC service behind android.nfc.tech.IsoDep (a Robolectric shadow): transceive goes
// to the card stand-in registered for the tag's id (the passport chip, PassportChip). Tags with no
// card registered keep Robolectric's own ShadowIsoDep behaviour. The registry is keyed by Tag id so
// that other IsoDep card stand-ins can register into it too (one IsoDep shadow for all of them).
package stubs.passport;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(IsoDep.class)
public class ShadowPassportIsoDep extends ShadowIsoDep {
    /** A contactless card: answers one command APDU. */
    public interface Card {
        byte[] transceive(byte[] apdu) throws IOException;
    }

    private static final Map<String, Card> CARDS = new ConcurrentHashMap<>();

    /** Presents a card under the tag id: IsoDep objects of tags with this id talk to it. */
    public static void register(byte[] tagId, Card card) {
        CARDS.put(Arrays.toString(tagId), card);
    }

    /** Takes the card away. */
    public static void unregister(byte[] tagId) {
        CARDS.remove(Arrays.toString(tagId));
    }

    private Tag tag;

    @Implementation
    @Override
    protected void __constructor__(Tag tag) {
        this.tag = tag;
    }

    @Implementation
    protected Tag getTag() {
        return tag;
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        Card card = tag == null ? null : CARDS.get(Arrays.toString(tag.getId()));
        if (card == null) {
            return super.transceive(data);
        }
        if (!isConnected()) {
            throw new IOException("IsoDep is not connected");
        }
        return card.transceive(data);
    }
}
