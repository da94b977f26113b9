package com.callazo.green.serviceframework;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The running services, by name: a service registers when it is made and leaves when it shuts
 * down, and its statistics at that moment are kept under its name.
 */
public class ServiceManager {
    private static final ServiceManager instance = new ServiceManager();
    private static final Map<String, Service> services = new HashMap<String, Service>();
    private static final Map<String, Statistics> shutdownStatistics = new HashMap<String, Statistics>();

    public static ServiceManager getInstance() {
        return instance;
    }

    static synchronized void register(Service service) {
        services.put(service.getName(), service);
    }

    static synchronized void unregister(Service service, Statistics atShutdown) {
        if (services.get(service.getName()) == service)
            services.remove(service.getName());
        shutdownStatistics.put(service.getName(), atShutdown);
    }

    /** The running service of that name, or null. */
    public static synchronized Service lookup(String name) {
        return services.get(name);
    }

    /** The statistics the named service had when it last shut down, or null. */
    public static synchronized Statistics getShutdownStatisticsForService(String name) {
        return shutdownStatistics.get(name);
    }

    /** The running services sorted by name. */
    public List<Service> getSortedServices() {
        List<Service> sorted;
        synchronized (ServiceManager.class) {
            sorted = new ArrayList<Service>(services.values());
        }
        sorted.sort(Comparator.comparing(Service::getName));
        return sorted;
    }
}
