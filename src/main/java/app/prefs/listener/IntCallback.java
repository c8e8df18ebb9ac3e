/*
 * Extends ValueCallback with int receivers: a value, a pair, a count and flags.
 */
package app.prefs.listener;

public interface IntCallback extends ValueCallback {

    void acceptInt(int value);

    void acceptIntPair(int first, int second);

    void acceptCount(int count);

    void acceptFlags(int flags);

}
