// Robolectric shadow for the start and tests: stands in for the SDK sandbox that a TabActivity asks about.
package com.fw.stub.start;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Lets a TabActivity start its tabs' activities under Robolectric, which has no SDK sandbox (nor the system context that asks for one). */
@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class NoSdkSandbox {

	/**
	 * Always false, whatever the intent; Android's version checks it.
	 */
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
