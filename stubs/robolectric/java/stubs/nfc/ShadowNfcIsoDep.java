// Stand-in for the phone's NFC controller on an IsoDep tag (Robolectric shadow of android.nfc.tech.IsoDep,
// in place of Robolectric's canned-response one): transceive goes to the passport chip presented for the
// tag (stubs.passport.ChipsInField), else to the stand-in card (NfcCard) whose tag this is; the historical
// bytes come from the tag's extras as on a device.
package stubs.nfc;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import stubs.passport.ChipsInField;

import java.io.IOException;

@Implements(IsoDep.class)
public class ShadowNfcIsoDep extends ShadowBasicTagTechnology {
    @RealObject private IsoDep realIsoDep;
    private int timeout;

    @Implementation
    protected void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Implementation
    protected int getTimeout() {
        return timeout;
    }

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        ChipsInField.Card chip = ChipsInField.cardFor(realIsoDep.getTag());
        if (chip != null) {
            if (!realIsoDep.isConnected()) {
                throw new IOException("IsoDep is not connected");
            }
            return chip.transceive(data);
        }
        return NfcCard.transceive(realIsoDep.getTag(), data);
    }
}
