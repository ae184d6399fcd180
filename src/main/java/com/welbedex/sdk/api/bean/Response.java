/*
 * Result of a parse: the two factories are the only way to build one, and fail() always leaves the
 * value null, so check isSuccess before getValue.
 */
package com.welbedex.sdk.api.bean;

public final class Response<T> {

    private final boolean success;
    private final T value;

    private Response(boolean success, T value) {
        this.success = success;
        this.value = value;
    }

    public static <T> Response<T> success(T value) {
        return new Response<>(true, value);
    }

    public static <T> Response<T> fail() {
        return new Response<>(false, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public T getValue() {
        return value;
    }
}
