/*
 * Handles incoming SMS broadcasts by turning each PDU into an SmsMessage and scanning the bodies
 * for the RM-VALIDATION-CODE marker. The text after the first match is saved as ACTIVATION_CODE in
 * Preferences, the same key activatePhone writes after a successful activation.
 */
package com.evvonia.messangi.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;

/**
 * SMS receiver that extracts the validation code used for phone activation.
 */
public class SMSReceiver extends BroadcastReceiver
{

    public SMSReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Retrieves a map of extended data from the intent.
        final Bundle bundle = intent.getExtras();
        final Object[] messages = (Object[]) bundle.get("pdus");

        final SmsMessage[] smsMessage = new SmsMessage[messages.length];

        String uuid = null;

        for (int n = 0; n < messages.length; n++)
        {
            // From API 23 createFromPdu needs a format: 3gpp is tried first, then 3gpp2 when that
            // gives null; older versions use the one-argument form.
            if (Build.VERSION.SDK_INT >= 23)
            {
                smsMessage[n] = SmsMessage.createFromPdu((byte[]) messages[n], "3gpp");
                if (smsMessage[n] == null) {
                    smsMessage[n] = SmsMessage.createFromPdu((byte[]) messages[n], "3gpp2");
                }
            }
            else
            {
                smsMessage[n] = SmsMessage.createFromPdu((byte[]) messages[n]);
            }
            String txt = smsMessage[n].getMessageBody();

            // this is what the message body looks like
            // "Hi, your RM-VALIDATION-CODE: 6328f773-4800-4c43-baf3-bab065f16e3f"
            if (txt.contains("RM-VALIDATION-CODE:"))
            {
                // 19 is the length of "RM-VALIDATION-CODE:", so the substring starts just after
                // the colon and trim drops the space; "Hi, your RM-VALIDATION-CODE: abc" yields
                // "abc". The break leaves later PDUs unparsed.
                uuid = txt.substring((txt.indexOf("RM-VALIDATION-CODE:") + 19)).trim();
                break;
            }

        }

        // Nothing is written when no part held the marker, so an earlier saved code stays.
        if (uuid != null)
        {
            Preferences.getInstance(context).saveValue(Preferences.ACTIVATION_CODE, uuid);
        }
    }
}
