package ru.pelraro.mrgservice.utils.optional;

/**
 * Receives a result.
 */
public interface Consumer<T> {

    void accept(T t);
}
