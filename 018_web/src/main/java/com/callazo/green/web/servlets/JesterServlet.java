package com.callazo.green.web.servlets;

import java.lang.reflect.InvocationTargetException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * The test runner's hook in the web UI. Started with the root web application (load-on-startup),
 * it hands the web UI's class loader to the test environments
 * (BaseCoreEnvironment.setWebuiClassLoader), so that a runner that started the core in this
 * process runs its tests against the classes the started core and web UI use. Without a test
 * runner in the process (no test environments on the class path) it does nothing. It answers no
 * requests.
 */
public class JesterServlet extends HttpServlet {
    private static final String ENVIRONMENT_CLASS = "com.callazo.green.common.test.environment.BaseCoreEnvironment";

    @Override
    public void init() throws ServletException {
        ClassLoader webui = getServletContext().getClassLoader();
        Class<?> environment;
        try {
            environment = Class.forName(ENVIRONMENT_CLASS, true, webui);
        } catch (ClassNotFoundException e) {
            return;
        }
        try {
            environment.getMethod("setWebuiClassLoader", ClassLoader.class).invoke(null, webui);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new ServletException("Cannot hand the web UI's class loader to the test environments", e);
        }
        log("Web UI class loader handed to the test environments");
    }
}
