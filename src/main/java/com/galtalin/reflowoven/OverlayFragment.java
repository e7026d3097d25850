package com.galtalin.reflowoven;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;

/**
 * Chart under the live graph that shows the current profile's curve, and the profile name above
 * it. The left axis matches GraphFragment's 50–260 so both curves line up.
 */
public class OverlayFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_overlay, container, false);
        LineChart overlay = view.findViewById(R.id.graph_overlay);

        overlay.setDescription("");
        overlay.setNoDataText("");
        overlay.setExtraOffsets(3f, 15f, 0f, 15f);                // Same offsets as the live graph
        overlay.setTouchEnabled(false);
        overlay.setDrawGridBackground(false);
        overlay.setBackgroundColor(Color.argb(0, 0, 0, 0));       // Transparent background

        // displayProfile needs data to add the profile set to
        overlay.setData(new LineData());
        overlay.getLegend().setEnabled(false);

        YAxis leftAxis = overlay.getAxisLeft();
        leftAxis.setAxisMinValue(50f);
        leftAxis.setAxisMaxValue(260f);
        leftAxis.setStartAtZero(false);
        leftAxis.setDrawGridLines(false);
        overlay.getAxisRight().setEnabled(false);

        return view;
    }
}
