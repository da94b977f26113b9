package com.callazo.green.modulesupport.context;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Holds the one Spring application context of the server. It is built on first use from every
 * Spring configuration (@Configuration) class found below the package com.callazo.green on the
 * class path, so each module contributes its beans by shipping such a class.
 */
public class ApplicationContextFactory {
    private static final String BASE_PACKAGE = "com.callazo.green";

    private static AnnotationConfigApplicationContext context;

    private ApplicationContextFactory() {
    }

    private static synchronized AnnotationConfigApplicationContext getContext() {
        if (context == null) {
            AnnotationConfigApplicationContext created = new AnnotationConfigApplicationContext();
            created.scan(BASE_PACKAGE);
            created.refresh();
            context = created;
        }
        return context;
    }

    /**
     * Gets a bean by name; for a prototype bean, args are the arguments of its factory method,
     * in order.
     */
    public static <T> T getBean(Class<T> type, String name, Object[] args) {
        return type.cast(getContext().getBean(name, args));
    }
}
