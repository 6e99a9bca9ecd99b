package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/**
 * Stand-in for the AChartEngine renderer (not served by any registry reached here): the look of one
 * series; only the colour and line width are used when drawing.
 */
public class XYSeriesRenderer {
    private int color;
    private float lineWidth = 1;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setPointStyle(PointStyle style) {
    }

    public void setFillBelowLine(boolean fill) {
    }

    public void setFillBelowLineColor(int color) {
    }

    public void setFillPoints(boolean fill) {
    }
}
