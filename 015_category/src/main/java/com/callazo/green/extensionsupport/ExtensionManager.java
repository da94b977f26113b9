package com.callazo.green.extensionsupport;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.XMLHelper;
import com.callazo.green.common.ZippedFile;

import com.callazo.green.security.Authority;
import com.callazo.green.security.SecuritySupport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Finds the server's extensions: add-ons in the add-ons directory and built-ins in the built-ins
 * directory, each either a directory or a .addon archive. One manager is registered at a time; it
 * may be a subclass that finds more.
 */
public class ExtensionManager {
    public static final String DESCRIPTOR_NAME = "extension.xml";
    private static final String ARCHIVE_SUFFIX = ".addon";

    public static final File addOnsDir = new File(CJProductDirectories.getBaseDir(), "addons");
    public static final File builtInsDir = new File(CJProductDirectories.getBaseDir(), "builtins");

    private static volatile ExtensionManager registered;
    private static final Set<Object> startedExtensions = Collections.synchronizedSet(new LinkedHashSet<Object>());

    private final String name;

    protected ExtensionManager(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Makes manager the one in use and returns it. */
    public static <T extends ExtensionManager> T registerManager(T manager) {
        registered = manager;
        return manager;
    }

    /** The manager in use, or null before one is registered. */
    public static ExtensionManager getManager() {
        return registered;
    }

    /**
     * The system itself as an extension: the core's own web application (the webroot), whose
     * web operator provider is the server's default one.
     */
    public static Extension getSystemExtension() {
        return create("system", Extension.Type.system, CJProductDirectories.getWebrootDir(), null);
    }

    /** Called when a web extension's context has started. */
    public static void extensionStarted(Object webExtension) {
        startedExtensions.add(webExtension);
    }

    /** Called when a web extension's context is about to stop. */
    public static void extensionStopping(Object webExtension) {
        startedExtensions.remove(webExtension);
    }

    /** The web extensions running now. */
    public static Set<Object> getStartedExtensions() {
        synchronized (startedExtensions) {
            return Collections.unmodifiableSet(new LinkedHashSet<Object>(startedExtensions));
        }
    }

    /**
     * The providers the extensions give for the extension point: each built-in and add-on whose
     * descriptor has an element of the point's name gives an instance of the class that element
     * names (made with the thread's context class loader) when it is of the type asked for. An
     * extension whose licence requirements are not met gives none; a provider that cannot be made
     * is logged and left out. None before a manager is registered.
     */
    public static <T> ExtensionProviderList<T> getProviderList(String extensionPoint, Class<T> type) {
        ExtensionProviderList<T> list = new ExtensionProviderList<T>();
        ExtensionManager manager = registered;
        if (manager == null)
            return list;
        Set<Extension> extensions = new LinkedHashSet<Extension>(manager.findBuiltins());
        extensions.addAll(manager.findAddons(null));
        for (Extension extension : extensions) {
            Element element = extension.getElement(extensionPoint);
            if (element == null)
                continue;
            try {
                File source = extension.getSourceFile();
                Authority authority = extension.getType() == Extension.Type.addon ? Authority.ADDON : Authority.BUILTIN;
                extension.verifyLicenseRequirements(source.isFile() && SecuritySupport.getInstance().verifyAuthorized(authority, source));
                Object provider = Class.forName(element.getTextTrim(), true, Thread.currentThread().getContextClassLoader())
                        .getDeclaredConstructor().newInstance();
                if (type.isInstance(provider)) {
                    ExtensionProviderLogger.register(provider, extension.getName());
                    list.add(type.cast(provider));
                }
            } catch (Exception | LinkageError e) {
                CJProduct.logFault("No " + extensionPoint + " of the extension " + extension.getName(), e);
            }
        }
        return list;
    }

    /**
     * @param enabledAddons names of the add-ons wanted; null for all
     */
    public Set<Extension> findAddons(Collection<String> enabledAddons) {
        Set<Extension> result = new LinkedHashSet<Extension>();
        for (File file : listCandidates(addOnsDir)) {
            Extension extension = createExtension(file);
            if (extension != null && (enabledAddons == null || enabledAddons.contains(extension.getName())))
                result.add(extension);
        }
        return result;
    }

    public Set<Extension> findBuiltins() {
        Set<Extension> result = new LinkedHashSet<Extension>();
        for (File file : listCandidates(builtInsDir)) {
            Extension extension = createExtension(file);
            if (extension != null)
                result.add(extension);
        }
        return result;
    }

    /**
     * Makes the extension for a file directly in the add-ons or built-ins directory.
     * @return null for a file elsewhere
     */
    public Extension createExtension(File sourceFile) {
        File parent = sourceFile.getAbsoluteFile().getParentFile();
        if (addOnsDir.getAbsoluteFile().equals(parent))
            return createAddOn(nameOf(sourceFile), sourceFile, false);
        if (builtInsDir.getAbsoluteFile().equals(parent))
            return create(nameOf(sourceFile), Extension.Type.builtin, sourceFile, readDescriptor(sourceFile));
        return null;
    }

    /**
     * @param plainWebApp true for a plain web application (WAR layout, no descriptor)
     */
    protected Extension createAddOn(String name, File sourceFile, boolean plainWebApp) {
        return create(name, Extension.Type.addon, sourceFile, plainWebApp ? null : readDescriptor(sourceFile));
    }

    /**
     * The extension whose web application runs with this class loader; this manager knows of
     * none, subclasses that create class loaders do.
     */
    public Extension getExtension(ClassLoader classloader) {
        return null;
    }

    private static Extension create(String name, Extension.Type type, File sourceFile, Element descriptor) {
        return new Extension(name, type, sourceFile, descriptor);
    }

    private static String nameOf(File file) {
        return file.isDirectory() ? file.getName() : FileHelper.getFileNameMinusExtension(file.getName());
    }

    private static File[] listCandidates(File dir) {
        File[] files = dir.listFiles(file -> !file.isHidden()
                && (file.isDirectory() || file.getName().endsWith(ARCHIVE_SUFFIX)));
        if (files == null)
            return new File[0];
        Arrays.sort(files);
        return files;
    }

    /** The descriptor's root element; null when there is none or it cannot be read. */
    private static Element readDescriptor(File sourceFile) {
        InputStream in = null;
        ZippedFile zip = null;
        try {
            if (sourceFile.isDirectory()) {
                File descriptor = new File(sourceFile, DESCRIPTOR_NAME);
                if (!descriptor.isFile())
                    return null;
                in = FileHelper.getStreamFromFile(descriptor);
            } else {
                zip = new ZippedFile(sourceFile);
                in = zip.getInputStream(DESCRIPTOR_NAME);
            }
            return (Element) XMLHelper.JDOMParse(in).getRootElement().detach();
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException | JDOMException e) {
            CJProduct.logFault("Cannot read the descriptor of " + sourceFile, e);
            return null;
        } finally {
            FileHelper.closeQuiet(in);
            FileHelper.closeQuiet(zip);
        }
    }
}
