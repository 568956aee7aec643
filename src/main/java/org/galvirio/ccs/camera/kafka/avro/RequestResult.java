/*
 * Measures one publish request: when it started, how long it took, how many records it held and
 * how many were confirmed, and how big its payload was. The start time is taken in the
 * constructor, and done() fixes the elapsed time. The payload size is computed lazily through Java
 * serialization unless a size was given up front.
 */
package org.galvirio.ccs.camera.kafka.avro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class RequestResult {
    private final Serializable payload;
    /**
     * NaN marks a size that has not been computed yet. getRequestSize replaces it with the
     * measured value on first use.
     */
    private double size = Double.NaN;
    private final long start;
    private long delta;
    private final int numberOfRecords;
    private volatile int numberOfRecordsPublished = 0;
    RequestResult(Serializable payload, int numberOfRecords) {
        this.payload = payload;
        this.start = System.currentTimeMillis();
        this.numberOfRecords = numberOfRecords;
    }
    /**
     * Supplying a size, such as 0, keeps getRequestSize from serializing the payload.
     */
    RequestResult(Serializable payload, int numberOfRecords, double size) {
        this(payload, numberOfRecords);
        this.size = size;
    }
    
    public double getRequestSize() {
        if (Double.isNaN(size)) {
            size = sizeOf(payload);
        }
        return size;
    }

    /**
     * Called from producer send callbacks for each record the broker confirms.
     */
    public void addPublishedRecord() {
        numberOfRecordsPublished++;
    }
    
    public void done() {
        delta = System.currentTimeMillis() - start;
    }
    
    /**
     * Returns 0 until done() has been called.
     */
    public long getTimeInMillis() {
        return delta;
    }

    public int getNumberOfRecordsPublished() {
        return numberOfRecordsPublished;
    }
    
    public int getNumberOfRecords() {
        return numberOfRecords;
    }
    
    /**
     * Measures the Java-serialized form in units of 1000 bytes, so 2500 bytes gives 2.5. When
     * serialization fails it returns 0, and that 0 is then cached as the size.
     */
    private static double sizeOf(Object object) {
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();

        try (ObjectOutputStream objectOutputStream
                = new ObjectOutputStream(byteOutputStream)) {
            objectOutputStream.writeObject(object);
            objectOutputStream.flush();
        } catch (IOException ieo) {
            ieo.printStackTrace();
            return 0;
        }
        return byteOutputStream.toByteArray().length / 1000.0;
    }    
}
