// Robolectric shadow for the start and tests: ViewAnimator with its own code.
package com.fw.stub.start;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets ViewAnimator (ViewFlipper) run its own code under Robolectric (whose default shadow shows no child added at 0). */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
