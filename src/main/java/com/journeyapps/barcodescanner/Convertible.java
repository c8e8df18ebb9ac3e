package com.journeyapps.barcodescanner;

/**
 * Generic conversion interface.
 *
 * @param <F> type to convert from
 * @param <T> type to convert to
 */
public interface Convertible<F, T> {
    /**
     * Converts a value of type F into a result of type T.
     */
    T convert(F value);
}
