/*
 * Whenever this receiver gets a broadcast, it passes the context to BetterHttp and asks it to
 * refresh its proxy settings.
 */
package com.renmerix.core.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectionChangedBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		BetterHttp.setContext(context);
		BetterHttp.updateProxySettings();
	}

}
