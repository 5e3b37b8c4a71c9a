// Stand-in for Android's NFC service delivering a tag to the activity that holds foreground dispatch:
// it fills the activity's PendingIntent with the tag (EXTRA_TAG, EXTRA_ID, ACTION_TECH_DISCOVERED) and
// sends it; the activity, single-top and on top, gets it through onNewIntent.
package stubs.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

public final class NfcService {
    private NfcService() {}

    public static void dispatch(ActivityController<? extends Activity> controller, Tag tag) throws PendingIntent.CanceledException {
        Activity activity = controller.get();
        PendingIntent pending = shadowOf(NfcAdapter.getDefaultAdapter(activity)).getIntent();
        if (pending == null || shadowOf(NfcAdapter.getDefaultAdapter(activity)).getEnabledActivity() != activity) {
            throw new IllegalStateException("no foreground dispatch to this activity");
        }
        Intent fillIn = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_ID, tag.getId());
        pending.send(activity, 0, fillIn);
        controller.newIntent(shadowOf(activity).getNextStartedActivity());
    }
}
