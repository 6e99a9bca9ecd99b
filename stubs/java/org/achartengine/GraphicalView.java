package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.List;

/**
 * Stand-in for the AChartEngine renderer (not served by any registry reached here): a view that
 * draws the axes and each series as a plain line scaled to fit.
 */
public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        setMinimumHeight((int) (150 * context.getResources().getDisplayMetrics().density));
    }

    /**
     * In this stub, each series is scaled to its own smallest and largest values, and only two
     * axes and bare lines are drawn. AChartEngine's chart instead places series of the same scale
     * on one shared axis range, and draws labels, a legend, the grid and point markers as the
     * renderer asks.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        paint.setColor(renderer.getAxesColor());
        canvas.drawLine(0, h - 1, w, h - 1, paint);
        canvas.drawLine(0, 0, 0, h, paint);
        List<TimeSeries> series = dataset.getSeries();
        for (int s = 0; s < series.size(); s++) {
            List<double[]> points = series.get(s).getPoints();
            if (points.isEmpty()) {
                continue;
            }
            double minX = points.get(0)[0], maxX = minX, minY = points.get(0)[1], maxY = minY;
            for (double[] p : points) {
                minX = Math.min(minX, p[0]);
                maxX = Math.max(maxX, p[0]);
                minY = Math.min(minY, p[1]);
                maxY = Math.max(maxY, p[1]);
            }
            double spanX = maxX > minX ? maxX - minX : 1, spanY = maxY > minY ? maxY - minY : 1;
            if (s < renderer.getSeriesRenderers().size()) {
                XYSeriesRenderer r = renderer.getSeriesRenderers().get(s);
                paint.setColor(r.getColor());
                paint.setStrokeWidth(r.getLineWidth());
            }
            float lastX = 0, lastY = 0;
            for (int i = 0; i < points.size(); i++) {
                float x = (float) ((points.get(i)[0] - minX) / spanX * (w - 1));
                float y = (float) (h - 1 - (points.get(i)[1] - minY) / spanY * (h - 1));
                if (i > 0) {
                    canvas.drawLine(lastX, lastY, x, y, paint);
                }
                lastX = x;
                lastY = y;
            }
        }
    }
}
