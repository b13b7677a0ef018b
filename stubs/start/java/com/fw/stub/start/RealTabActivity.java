// Robolectric shadow for the start and tests: TabActivity with its own code.
package com.fw.stub.start;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/** Lets TabActivity find the TabHost of its own layout under Robolectric, as Android does. */
@SuppressWarnings("deprecation")
@Implements(TabActivity.class)
public class RealTabActivity extends ShadowActivityGroup {
}
