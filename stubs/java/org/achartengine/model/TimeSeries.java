package org.achartengine.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the AChartEngine renderer (not served by any registry reached here): a list of
 * (time, value) points; the title is not shown.
 */
public class TimeSeries {
    private final List<double[]> points = new ArrayList<double[]>();

    public TimeSeries(String title) {
    }

    public void add(Date x, double y) {
        points.add(new double[] {x.getTime(), y});
    }

    public List<double[]> getPoints() {
        return points;
    }
}
