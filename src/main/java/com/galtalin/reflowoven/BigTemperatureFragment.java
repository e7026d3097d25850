/*
 * Provides a stateless fragment that only inflates the large temperature layout, passing false so
 * the framework, not the inflater, adds the view to the container.
 */
package com.galtalin.reflowoven;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BigTemperatureFragment extends Fragment {

    /**
     * @return The fragment view.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_big_temperature, container, false);
    }
}
