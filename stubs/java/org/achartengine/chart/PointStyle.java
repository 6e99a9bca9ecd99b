package org.achartengine.chart;

/**
 * Stand-in for the AChartEngine renderer (not served by any registry reached here): the point
 * style that ChannelObjectView sets.
 */
public enum PointStyle {
    CIRCLE
}
