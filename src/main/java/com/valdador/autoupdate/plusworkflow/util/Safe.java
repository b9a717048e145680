package com.valdador.autoupdate.plusworkflow.util;

import com.valdador.plugin.framework.PluginStoreResource;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

import lombok.SneakyThrows;

public final class Safe {

    private Safe() {
    }

    /**
     * The callable's value, or fallback when it throws.
     */
    public static <T> T safe(Callable<T> callable, T fallback) {
        try {
            return callable.call();
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Opens the resource's stream, applies function to it and closes it.
     */
    @SneakyThrows
    public static <T> T withInputStream(PluginStoreResource resource, InputStreamFunction<T> function) {
        try (InputStream inputStream = resource.getInputStream()) {
            return function.apply(inputStream);
        }
    }

    @FunctionalInterface
    public interface InputStreamFunction<T> {

        T apply(InputStream inputStream) throws IOException;
    }
}
