/*
 * Declares three time readings: wall-clock milliseconds, elapsed real time and nanoseconds.
 */
package garteto;

public interface Clock {
    long currentTimeMillis();
    
    long elapsedRealtime();
    
    long nanoTime();
}
