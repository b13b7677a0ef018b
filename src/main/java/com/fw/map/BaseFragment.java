/*
 * Abstract base for the map fragments on the platform's legacy Fragment class; its two lifecycle
 * overrides only call the superclass.
 */
package com.fw.map;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

@SuppressWarnings("deprecation")
public abstract class BaseFragment extends Fragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
