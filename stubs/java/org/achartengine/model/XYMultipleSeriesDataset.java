package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AChartEngine renderer (not served by any registry reached here): the series to
 * draw.
 */
public class XYMultipleSeriesDataset {
    private final List<TimeSeries> series = new ArrayList<TimeSeries>();

    public void addSeries(TimeSeries s) {
        series.add(s);
    }

    public List<TimeSeries> getSeries() {
        return series;
    }
}
