// Stand-in for the phone's NFC controller on an IsoDep tag (Robolectric shadow of android.nfc.tech.IsoDep,
// in place of Robolectric's canned-response one): transceive goes to the stand-in card (NfcCard) whose
// tag this is; the historical bytes come from the tag's extras as on a device.
package stubs.nfc;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

@Implements(IsoDep.class)
public class ShadowNfcIsoDep extends ShadowBasicTagTechnology {
    @RealObject private IsoDep realIsoDep;

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        return NfcCard.transceive(realIsoDep.getTag(), data);
    }
}
