/*
 * Shows a line chart whose styling is fixed once in onCreateView; it starts with an empty
 * LineData, and setMarker can add one horizontal limit line. Taps on the chart are sorted into
 * single and double taps and reported to the host MainActivity through onChartTapped, with 1 for a
 * single tap and 2 for a double. The shared tap field and handler link the gesture callbacks. A
 * single tap is held for 250 ms and is dropped if another gesture starts in that time. onDetach
 * clears any report still pending.
 */
package com.galtalin.reflowoven;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;

public class GraphFragment extends Fragment {

    private LineChart lineChart;
    /**
     * Holds the last gesture seen: 1 after a single tap, and 2 after a double tap or the start of
     * any gesture. The delayed single-tap check reads it to decide whether to report.
     */
    private int tap = 0;
    /**
     * Holds the pending single-tap checks so that onDetach can remove all of them at once.
     */
    private Handler handler = new Handler();

    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_graph, container, false);
        lineChart = view.findViewById(R.id.line_graph);

        // Configure chart and axis
        lineChart.setDescription("");
        lineChart.setNoDataTextDescription("");
        lineChart.setNoDataText("");
        lineChart.setExtraOffsets(3f, 15f, 0f, 15f);              // Extra offsets around the chart
        // Double-tap zoom is off, so a double tap only reaches onChartDoubleTapped and does not
        // also zoom the chart.
        lineChart.setDoubleTapToZoomEnabled(false);
        lineChart.setTouchEnabled(true);
        lineChart.setDragEnabled(true);
        // Scaling and pinch zoom are off, while dragging stays on so the chart can still be
        // panned.
        lineChart.setScaleEnabled(false);
        lineChart.setDrawGridBackground(false);
        lineChart.setPinchZoom(false);
        lineChart.setBackgroundColor(Color.argb(0, 0, 0, 0));     // Transparent background

        // Set data
        LineData data = new LineData();
        // An empty LineData is set up front, so lineChart.getData() is non-null from here on.
        lineChart.setData(data);

        // Get the legend
        Legend legend = lineChart.getLegend();

        // Modify the legend
        legend.setEnabled(false);

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setTextColor(Color.BLACK);
        xAxis.setTextSize(12f);
        // Shows a label on every 30th x value, because 29 are skipped after each one shown.
        xAxis.setLabelsToSkip(29);
        xAxis.setDrawGridLines(true);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.setTextColor(ContextCompat.getColor(getActivity(), R.color.red3));
        leftAxis.setXOffset(13f);
        leftAxis.setTextSize(12f);
        leftAxis.setValueFormatter(new YAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, YAxis yAxis) {
                // The cast truncates toward zero, so 80.0 shows as 80 and 79.9 as 79.
                return String.valueOf((int)value);
            }
        });
        // A fixed range of 50 to 260 with exactly 8 forced labels gives a step of (260 - 50) / 7 =
        // 30, so the labels read 50, 80, 110 and so on up to 260.
        leftAxis.setAxisMinValue(50f);
        leftAxis.setAxisMaxValue(260f);
        leftAxis.setStartAtZero(false);
        leftAxis.setLabelCount(8, true);
        leftAxis.setDrawGridLines(false);

        YAxis rightAxis = lineChart.getAxisRight();
        rightAxis.setEnabled(false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume and replaces the previous gesture listener rather than adding
        // a second one.
        lineChart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                // Any gesture start, including the second tap of a pair, moves tap off 1, so a
                // single-tap check that is still waiting will not report.
                tap = 2;
            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
            }

            @Override
            public void onChartLongPressed(MotionEvent me) {

            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {
                // A double tap is reported at once, and the value 2 also cancels the waiting
                // single-tap report.
                tap = 2;
                ((MainActivity)getActivity()).onChartTapped(tap);
            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {
                // Example: the first tap sets 1 and schedules a check at 250 ms. If a second tap
                // starts at 120 ms, tap becomes 2 and the check at 250 ms does nothing, so only
                // the double tap is reported.
                tap = 1;
                // Delay the tap for a moment to look for multiple taps
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If no other gesture followed, report the single tap
                        if(tap == 1)
                            ((MainActivity)getActivity()).onChartTapped(tap);
                    }
                }, 250);
            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {

            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A single tap still waiting to be reported is dropped with the activity it would reach.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Keeps a single horizontal line at the marker value: earlier limit lines are removed first,
     * then invalidate redraws the chart. marker is unboxed to float, so it must not be null.
     */
    public void setMarker(Float marker) {
        YAxis yAxis = lineChart.getAxisLeft();

        yAxis.removeAllLimitLines();

        LimitLine limitLine = new LimitLine(marker, "");
        limitLine.setLineColor(ContextCompat.getColor(getActivity(), R.color.amber));
        limitLine.setLineWidth(1f);
        yAxis.addLimitLine(limitLine);
        lineChart.invalidate();
    }
}
