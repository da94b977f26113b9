/*
 * Contract for anything that returns the test methods it finds.
 */
package com.callazo.green.common.test.collector;

import java.lang.reflect.Method;
import java.util.List;

public interface Collector
{
    public List<Method> collectTests() throws Exception;
}
