// Robolectric shadow for the start and tests: TabHost with its own code.
package com.fw.stub.start;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets TabHost run its own code under Robolectric (whose default shadow keeps tabs out of the TabWidget). */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
