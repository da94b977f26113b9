package com.callazo.salamander.foundation.connection;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.dom4j.Element;

/**
 * For tests: a SalConnection that only answers getXmlTemplate from the given templates (an
 * unknown name throws, as a library without it does); every other call answers null, false or 0.
 */
public final class TemplateOnlyConnection {

    private TemplateOnlyConnection() {
    }

    public static SalConnection of(Map<String, Element> templates) {
        return (SalConnection) Proxy.newProxyInstance(SalConnection.class.getClassLoader(),
                new Class<?>[] {SalConnection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getXmlTemplate")) {
                        Element template = templates.get((String) args[0]);
                        if (template == null)
                            throw new Exception("No template " + args[0]);
                        return template;
                    }
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class)
                        return false;
                    if (type == int.class || type == long.class)
                        return 0;
                    return null;
                });
    }
}
