// Robolectric shadow for the start and tests: TabHost.TabSpec with its own code.
package com.fw.stub.start;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Lets TabHost.TabSpec keep its own indicator and content under Robolectric, as Android does. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
