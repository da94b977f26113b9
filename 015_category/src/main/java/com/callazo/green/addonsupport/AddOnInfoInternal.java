package com.callazo.green.addonsupport;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.ExtensionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the server keeps for a running add-on: where its public (served) and data files go, and
 * the resources it asked to have closed when its web application stops.
 */
public class AddOnInfoInternal {
    private static final Map<String, AddOnInfoInternal> infos = new ConcurrentHashMap<String, AddOnInfoInternal>();

    private final String name;
    private final List<AutoCloseable> closables = new ArrayList<AutoCloseable>();

    private AddOnInfoInternal(String name) {
        this.name = name;
    }

    public static AddOnInfoInternal getAddOnInfoInternalFrom(Extension extension) {
        return infos.computeIfAbsent(extension.getName(), AddOnInfoInternal::new);
    }

    /**
     * The info of the add-on running with this class loader. A loader the registered extension
     * manager does not know gets an info of its own without directories' content.
     */
    public static AddOnInfoInternal getAddOnInfoInternalFor(ClassLoader loader) {
        ExtensionManager manager = ExtensionManager.getManager();
        Extension extension = manager == null ? null : manager.getExtension(loader);
        return extension != null ? getAddOnInfoInternalFrom(extension) : new AddOnInfoInternal("");
    }

    /** The info of the add-on whose code runs on this thread (by the thread's context class loader). */
    public static AddOnInfoInternal getAddOnInfoInternal() {
        return getAddOnInfoInternalFor(Thread.currentThread().getContextClassLoader());
    }

    /** Static content of the add-on, served below /_addons/&lt;name&gt; of the root web application. */
    public File getPublicDir() {
        return new File(CJProductDirectories.getWebrootDir(), "_addons/" + name);
    }

    /** Private data of the add-on. */
    public File getDataLocation() {
        return new File(CJProductDirectories.getDataDir(), "addons/" + name);
    }

    public void registerAutoClosable(AutoCloseable closable) {
        synchronized (closables) {
            closables.add(closable);
        }
    }

    /** Closes the registered resources, last registered first, and forgets them. */
    public void closeRegisteredAutoClosables() {
        List<AutoCloseable> toClose;
        synchronized (closables) {
            toClose = new ArrayList<AutoCloseable>(closables);
            closables.clear();
        }
        for (int i = toClose.size() - 1; i >= 0; i--) {
            try {
                toClose.get(i).close();
            } catch (Exception e) {
                com.callazo.green.common.CJProduct.logFault("Error closing resource of add-on " + name, e);
            }
        }
    }
}
