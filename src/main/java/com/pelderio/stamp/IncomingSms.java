/*
 * Catches incoming SMS broadcasts and passes the sender and text on as a broadcast with action
 * "SmsMessage.intent.MAIN", which setPackage limits to receivers inside this app.
 */
package com.pelderio.stamp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

public class IncomingSms extends BroadcastReceiver {

    final SmsManager smsManager = SmsManager.getDefault();

    @Override
    public void onReceive(Context context, Intent intent) {
        final Bundle bundle;

        bundle = intent.getExtras();
        try {
            if (bundle != null) {
                Object[] pdusObj = (Object[]) bundle.get("pdus");

                // A broadcast can carry several PDUs, the parts of one multipart SMS; their texts
                // are joined and forwarded as one broadcast.
                String phoneNumber = null;
                String message = "";
                for (int i = 0; i < pdusObj.length; i++) {
                    SmsMessage currentMessage = SmsMessage.createFromPdu((byte[])pdusObj[i]);
                    // Overwritten on each pass, so the address from the last PDU is the one sent.
                    phoneNumber = currentMessage.getDisplayOriginatingAddress();

                    message += currentMessage.getDisplayMessageBody();
                }

                Intent smsIntent = new Intent("SmsMessage.intent.MAIN");
                smsIntent.setPackage(context.getPackageName());
                smsIntent.putExtra("sender", phoneNumber);
                smsIntent.putExtra("message", message);

                context.sendBroadcast(smsIntent);
            }
        } catch (Exception e) {
            // Any failure, such as a bundle without "pdus" or a PDU that cannot be parsed, is only
            // logged, and nothing is broadcast.
            e.printStackTrace();
        }
    }
}
