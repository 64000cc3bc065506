package com.torsatec.penblesdk.decode;

/**
 * Receives a chunk of data together with the duration that chunk covers.
 */
public interface TimedDataCallback<D> {
    /**
     * @param data the data
     * @param duration time duration of that data.
     */
    void onData(D data, long duration);
}
