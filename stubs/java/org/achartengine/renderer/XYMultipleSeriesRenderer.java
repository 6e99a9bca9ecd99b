package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AChartEngine renderer (not served by any registry reached here): the chart's
 * settings; the series renderers and the axes colour are used when drawing.
 */
public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();
    private int axesColor;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public List<XYSeriesRenderer> getSeriesRenderers() {
        return renderers;
    }

    public void setAxesColor(int color) {
        this.axesColor = color;
    }

    public int getAxesColor() {
        return axesColor;
    }

    public void setMarginsColor(int color) {
    }

    public void setPanEnabled(boolean x, boolean y) {
    }

    public void setZoomEnabled(boolean enabled) {
    }

    public void setLabelsTextSize(float size) {
    }

    public void setLabelsColor(int color) {
    }

    public void setGridColor(int color) {
    }
}
