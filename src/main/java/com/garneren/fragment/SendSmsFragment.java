/*
 * Shows a confirmation dialog whose positive button sends a text message through SmsManager, and
 * reports the outcome in a toast. The outcome arrives as a broadcast: sendSMS registers
 * mSmsSentReceiver for the same action it puts in the sent PendingIntent. If the flag shows the
 * receiver was registered, onDestroy unregisters it, and it dismisses the dialog if it is still
 * showing.
 */
package com.garneren.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

public class SendSmsFragment extends SherlockFragment {

	private Dialog mSmsDialog;
	/**
	 * Lets onDestroy unregister only a receiver that was registered, since unregistering one that
	 * is not registered throws.
	 */
	private boolean mRegisteredReceiver;

	private BroadcastReceiver mSmsSentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Result codes not listed here show no toast.
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				Toast.makeText(getSherlockActivity(), "SMS sent", Toast.LENGTH_SHORT).show();
				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				Toast.makeText(getSherlockActivity(), "Generic failure", Toast.LENGTH_SHORT).show();
				break;
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				Toast.makeText(getSherlockActivity(), "No service", Toast.LENGTH_SHORT).show();
				break;
			case SmsManager.RESULT_ERROR_NULL_PDU:
				Toast.makeText(getSherlockActivity(), "Null PDU", Toast.LENGTH_SHORT).show();
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				Toast.makeText(getSherlockActivity(), "Radio off", Toast.LENGTH_SHORT).show();
				break;
			}

		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private void showSmsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
		builder.setTitle("Confirm Your Phone Number");
		builder.setMessage("Make it easy for friends to find you. Send a text to match you with your number.");

		builder.setPositiveButton("Send SMS", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				sendSMS("5550100123", "HI MEOW");
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		mSmsDialog = builder.create();
		mSmsDialog.show();
	}

	public void onDestroy() {
		if (mRegisteredReceiver) {
			mRegisteredReceiver = false;
			getActivity().unregisterReceiver(mSmsSentReceiver);
		}

		if (mSmsDialog != null && mSmsDialog.isShowing()) {
			mSmsDialog.dismiss();
		}

		super.onDestroy();
	}

	private void sendSMS(String phoneNumber, String message) {
		// The action string ties the PendingIntent to the receiver's IntentFilter, so both must
		// use the same value.
		String SENT = "SMS_SENT";

		PendingIntent sentPI = PendingIntent.getBroadcast(getSherlockActivity(), 0, new Intent(SENT), 0);

		mRegisteredReceiver = true;
		// Registered before sending, so the sent broadcast cannot arrive before anything listens
		// for it.
		getActivity().registerReceiver(mSmsSentReceiver, new IntentFilter(SENT));

		SmsManager sms = SmsManager.getDefault();
		// The delivery intent is null, so only the sent result is reported, not delivery.
		sms.sendTextMessage(phoneNumber, null, message, sentPI, null);
	}

}
