/*
 * Checks three ways an unregistered device gets a phone number: the login dialog confirmed by an
 * SMS code, register without verification, and registerPhone followed by activatePhone. Every test
 * starts by clearing the activation flag and heard, so each one waits for its own postInit. Each
 * then ends in registered, which checks the backend's user for the device, the SDK's registration
 * check and its user id. SMS codes are delivered by feeding a built PDU to SMSReceiver.
 */
package com.evvonia.messangi.android.sdk;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Old generation: registration by dialog and SMS (J3), without verification (J4), in two steps (J5). */
@RunWith(RobolectricTestRunner.class)
public class OldRegistrationJobsTest extends OldAppHost {

    /** Each test starts from a device that is not registered. */
    @Before
    public void start() throws Exception {
        // The app is launched only once, with no phone stored, so the service exists before
        // registration binds to it.
        launch(null);
        prefs().saveValue("phoneActivated", "");
        // Cleared so that an earlier test's postInit cannot satisfy this test's wait.
        heard.clear();
    }

    void registered(String phone) throws Exception {
        waitFor(() -> heard.contains("postInit"));
        assertEquals(phone, server.user(DEVICE));
        assertTrue(sdk.checkDeviceRegistered(app));
        assertEquals(phone, sdk.getUserID());
    }

    /** An SMS as the radio delivers it: a GSM SMS-DELIVER PDU with UCS-2 text. */
    static void receiveSms(String text) throws Exception {
        // UCS-2 text is UTF-16BE, two bytes per character; "Your code: 1234" has 15 characters and
        // gives a 30-byte body, whose length is written just before it.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[]{0, 4, 4, (byte) 0x91, 0x21, 0x43, 0, 8, 0x62, 0x21, 0x71, 0x22, 0x22, 0x22, 0, (byte) body.length});
        pdu.write(body);
        // Delivered the way the platform sends SMS_RECEIVED: a pdus array plus the 3gpp format.
        new SMSReceiver().onReceive(app, new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp"));
    }

    @Test
    public void theDialogRegistersWithTheCodeFromTheSms() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.registerDialog(activity, activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View error = dialog.findViewById(R.id.textBadNumber);
        ((EditText) dialog.findViewById(R.id.inputPhone)).setText("584145550003");
        // Without a leading plus the number is rejected and the error view appears.
        dialog.findViewById(R.id.btnDoRegister).performClick();
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        ((EditText) dialog.findViewById(R.id.inputPhone)).setText("+584145550003");
        dialog.findViewById(R.id.btnDoRegister).performClick();
        ProgressBar waiting = dialog.findViewById(R.id.pbRegister);
        // Progress above zero shows the dialog is now waiting for the SMS.
        waitFor(() -> waiting.getProgress() > 0);
        assertEquals(View.GONE, error.getVisibility());
        receiveSms("Your code: 1234");
        // An SMS without the expected marker leaves the stored activation code empty.
        assertEquals("", prefs().getString("activationCode"));
        // The code the backend issued for this number, sent after the marker text.
        receiveSms("Hi, your RM-VALIDATION-CODE: " + server.activationCode("+584145550003"));
        registered("+584145550003");
        // The dialog closes once registration completes.
        waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void registrationWithoutVerification() throws Exception {
        // No verification step is involved; the number is registered at once.
        sdk.register(app, null, "+584145550004");
        registered("+584145550004");
    }

    @Test
    public void twoStepRegistrationNeedsTheServersCode() throws Exception {
        assertTrue(sdk.registerPhone(app, "+584145550005"));
        // A wrong code is refused and leaves the device unregistered.
        assertFalse(sdk.activatePhone(app, "wrong-code"));
        assertFalse(sdk.checkDeviceRegistered(app));
        assertTrue(sdk.activatePhone(app, server.activationCode("+584145550005")));
        registered("+584145550005");
    }
}
