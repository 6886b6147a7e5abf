package de.daldazo.mobile.graphengine.model;

import java.util.ArrayList;

/**
 * Dataset is a container which holds the data series.
 */
public class Dataset {

    private static final String TAG = Dataset.class.getSimpleName();

    // internal references
    public DataSeries dataSeriesRef;        // ref to the paent

    public final ArrayList<Float> dataX = new ArrayList<Float>();
    public final ArrayList<Float> dataY = new ArrayList<Float>();

    /**
     * An empty set reports minY greater than maxY because of these start values.
     */
    public float minY = Float.MAX_VALUE;    // cache for performance, updated by add(...)
    public float maxY = -Float.MAX_VALUE;   // cache for performance, updated by add(...)

    /**
     * dataX and dataY grow together, so index i in both lists is one point.
     */
    public void add(float dataX, float dataY) {

        this.dataX.add(dataX);
        this.dataY.add(dataY);

        if (dataY < minY) minY = dataY;
        if (dataY > maxY) maxY = dataY;

    }

    public void clear() {
        dataX.clear();
        dataY.clear();
        minY = Float.MAX_VALUE;
        maxY = -Float.MAX_VALUE;
    }

    public int getSize() {
        return dataX.size();
    }

    public String debugInfo() {

        final StringBuffer sb = new StringBuffer("Values:");
        if (dataX.size() > 0) {
            sb.append(String.format("%f:%f", dataX.get(0), dataY.get(0)));
            for (int i = 1; i < dataX.size(); i++) {
                sb.append(String.format(" %f:%f", dataX.get(i), dataY.get(i)));
            }
        }

        return sb.toString();
    }

}
