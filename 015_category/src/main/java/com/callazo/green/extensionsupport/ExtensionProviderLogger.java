package com.callazo.green.extensionsupport;

import com.callazo.green.common.CJProduct;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Logs the faults of an extension's provider under the extension's name, into the product's fault
 * log.
 */
public class ExtensionProviderLogger {
    private static final Map<Object, String> extensionNames = Collections.synchronizedMap(new WeakHashMap<Object, String>());

    private final String extensionName;

    private ExtensionProviderLogger(String extensionName) {
        this.extensionName = extensionName;
    }

    /** Notes which extension gave the provider. */
    static void register(Object provider, String extensionName) {
        extensionNames.put(provider, extensionName);
    }

    /** The logger of the extension that gave the provider ("unknown extension" when it is not known). */
    public static ExtensionProviderLogger getForProvider(Object provider) {
        String name = extensionNames.get(provider);
        return new ExtensionProviderLogger(name == null ? "unknown extension" : name);
    }

    public void println(String message, Throwable cause) {
        CJProduct.logFault("Extension " + extensionName + ": " + message, cause);
    }
}
