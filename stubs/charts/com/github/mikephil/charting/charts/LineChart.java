// Stand-in for the MPAndroidChart 2.x chart library, which no reachable registry serves: only the
// members that the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;

/**
 * Draws each data set as a plain line in its colour and each limit line of the left axis, over a
 * window of visible x indexes. Taps reach the gesture listener: a gesture's start, a single tap and
 * a double tap.
 */
public class LineChart extends View {

    private LineData data;
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] extraOffsets = new float[4];
    private OnChartGestureListener gestureListener;
    private boolean touchEnabled = true;
    private float visibleXRange;
    private float lowestVisibleX;
    private String description = "";
    private String noDataText = "";

    private final GestureDetector gestureDetector;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (gestureListener != null)
                    gestureListener.onChartSingleTapped(e);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (gestureListener != null)
                    gestureListener.onChartDoubleTapped(e);
                return true;
            }
        });
    }

    public void setData(LineData data) {this.data = data;}

    public LineData getData() {return data;}

    public Legend getLegend() {return legend;}

    public XAxis getXAxis() {return xAxis;}

    public YAxis getAxisLeft() {return axisLeft;}

    public YAxis getAxisRight() {return axisRight;}

    public void setDescription(String description) {this.description = description;}

    /**
     * Empty in this stub; the library keeps this text and draws it below the no-data text.
     */
    public void setNoDataTextDescription(String text) {}

    public void setNoDataText(String text) {noDataText = text;}

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraOffsets[0] = left;
        extraOffsets[1] = top;
        extraOffsets[2] = right;
        extraOffsets[3] = bottom;
    }

    public void setTouchEnabled(boolean enabled) {touchEnabled = enabled;}

    /**
     * Ignored here, so a double tap never zooms; the library zooms on double tap unless this is
     * set false.
     */
    public void setDoubleTapToZoomEnabled(boolean enabled) {}

    /**
     * This and the next two are empty, so the stub never drags, scales or pinch-zooms, unlike the
     * library when they are enabled.
     */
    public void setDragEnabled(boolean enabled) {}

    public void setScaleEnabled(boolean enabled) {}

    public void setPinchZoom(boolean enabled) {}

    /**
     * Empty: the stub draws no grid background, unlike the library when this is true.
     */
    public void setDrawGridBackground(boolean enabled) {}

    public void setOnChartGestureListener(OnChartGestureListener listener) {gestureListener = listener;}

    /** Redraws after the data changed. */
    public void notifyDataSetChanged() {invalidate();}

    /**
     * Only the maximum is kept; the library also uses the minimum to limit zooming in.
     */
    public void setVisibleXRange(float minXRange, float maxXRange) {visibleXRange = maxXRange;}

    /** Scrolls so the window starts at xIndex, as far as the data reaches. */
    public void moveViewToX(float xIndex) {
        int count = data == null ? 0 : data.getXValCount();
        lowestVisibleX = Math.max(0f, Math.min(xIndex, count - visibleXRange));
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled)
            return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && gestureListener != null)
            gestureListener.onChartGestureStart(event, ChartTouchListener.ChartGesture.NONE);
        gestureDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP && gestureListener != null)
            gestureListener.onChartGestureEnd(event, ChartTouchListener.ChartGesture.NONE);
        return true;
    }

    /**
     * Draws only data lines and limit lines; unlike the library, no axes, labels, description,
     * legend or no-data text.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null)
            return;
        float dataMin = Float.MAX_VALUE, dataMax = -Float.MAX_VALUE;
        for (LineDataSet set : data.getDataSets())
            for (Entry entry : set.getEntries()) {
                dataMin = Math.min(dataMin, entry.getVal());
                dataMax = Math.max(dataMax, entry.getVal());
            }
        float yMin = axisLeft.getAxisMinimum(dataMin == Float.MAX_VALUE ? 0f : dataMin);
        float yMax = axisLeft.getAxisMaximum(dataMax == -Float.MAX_VALUE ? 1f : dataMax);
        float range = visibleXRange > 0 ? visibleXRange : Math.max(1, data.getXValCount());
        float left = extraOffsets[0], top = extraOffsets[1];
        float width = getWidth() - left - extraOffsets[2], height = getHeight() - top - extraOffsets[3];
        float xScale = width / range, yScale = height / Math.max(1f, yMax - yMin);

        paint.setStyle(Paint.Style.STROKE);
        for (LineDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * getResources().getDisplayMetrics().density);
            Entry previous = null;
            for (Entry entry : set.getEntries()) {
                if (previous != null)
                    canvas.drawLine(left + (previous.getXIndex() - lowestVisibleX) * xScale,
                            top + height - (previous.getVal() - yMin) * yScale,
                            left + (entry.getXIndex() - lowestVisibleX) * xScale,
                            top + height - (entry.getVal() - yMin) * yScale, paint);
                previous = entry;
            }
        }
        for (LimitLine limitLine : axisLeft.getLimitLines()) {
            paint.setColor(limitLine.getLineColor());
            paint.setStrokeWidth(limitLine.getLineWidth() * getResources().getDisplayMetrics().density);
            float y = top + height - (limitLine.getLimit() - yMin) * yScale;
            canvas.drawLine(left, y, left + width, y, paint);
        }
    }
}
