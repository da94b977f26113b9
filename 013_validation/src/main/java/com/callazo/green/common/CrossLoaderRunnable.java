package com.callazo.green.common;

/**
 * Work that a caller in another class loader runs by name: the caller has only this interface in
 * common with the work and passes its arguments untyped, in the order the work documents.
 */
public interface CrossLoaderRunnable {
    /** @throws CJException when the parameters are not those the work takes (CJParameterException) or the work fails */
    void run(Object... params) throws CJException;
}
