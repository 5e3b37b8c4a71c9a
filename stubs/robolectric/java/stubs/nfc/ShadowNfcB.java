// Stand-in for the phone's NFC controller on an NfcB tag (Robolectric shadow of android.nfc.tech.NfcB):
// transceive goes to the stand-in card (NfcCard) whose tag this is.
package stubs.nfc;

import android.nfc.tech.NfcB;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

@Implements(NfcB.class)
public class ShadowNfcB extends ShadowBasicTagTechnology {
    @RealObject private NfcB realNfcB;

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        return NfcCard.transceive(realNfcB.getTag(), data);
    }
}
