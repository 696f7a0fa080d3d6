/*
 * Copies the "status" and "code" int extras of each received broadcast into fields; Bundle.getInt
 * gives 0 for an absent key.
 */
package com.belnonex.pfu.ScanSnapManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class BroadcastMessageReceiver extends BroadcastReceiver {
	int m_Status;
	int m_ErrorCode;

	@Override
	public void onReceive(Context context, Intent intent) {	
		Bundle data=intent.getExtras();
		m_Status=data.getInt("status");
		m_ErrorCode=data.getInt("code");
	}
}
