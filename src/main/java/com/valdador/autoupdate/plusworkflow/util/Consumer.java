package com.valdador.autoupdate.plusworkflow.util;

/**
 * A consumer whose accept may throw, such as one that writes to the plugin store.
 */
@FunctionalInterface
public interface Consumer<T> {

    void accept(T value) throws Exception;
}
