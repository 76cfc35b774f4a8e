/*
 * Reads a phone number and a message from the layout's two fields. On send it rejects a blank
 * number with a toast. Otherwise it hands the message, split into parts, to the default SMS
 * subscription, shows a toast and finishes.
 */
package com.elraro.gszz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * 推荐: sends a recommending SMS to the number typed in.
 */
public class SendSMSActivity extends Activity {

    private EditText mEtNumber;
    private EditText mEtMessage;

    public static void actionSendSMS(Context context) {
        context.startActivity(new Intent(context, SendSMSActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_sms);
        mEtNumber = findViewById(R.id.et_number);
        mEtMessage = findViewById(R.id.et_message);
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        // trim() makes an entry of only spaces count as empty.
        String number = mEtNumber.getText().toString().trim();
        if (TextUtils.isEmpty(number)) {
            Toast.makeText(this, R.string.sms_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // The default SMS subscription's manager, which also divides without asking the service.
        SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(
                SmsManager.getDefaultSmsSubscriptionId());
        // A Chinese text over 70 characters does not fit one SMS.
        smsManager.sendMultipartTextMessage(number, null,
                smsManager.divideMessage(mEtMessage.getText().toString()), null, null);
        // The toast follows the send call at once, with no sent or delivery intents (both null),
        // so it does not confirm delivery.
        Toast.makeText(this, R.string.sms_sent, Toast.LENGTH_SHORT).show();
        // Finishing returns to the screen that opened this one.
        finish();
    }
}
