package com.callazo.green.extensionsupport;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.security.Authority;
import com.callazo.green.security.SecuritySupport;

import java.io.File;
import java.io.IOException;

import org.jdom.Element;

/**
 * An extension of the server (a built-in or an add-on) as found on disk: its source file or
 * directory and its descriptor. The descriptor is extension.xml at the top of the archive or
 * directory, for example
 * <pre>
 * &lt;extension&gt;
 *   &lt;display-name&gt;Reports&lt;/display-name&gt;
 *   &lt;vendor&gt;ACME&lt;/vendor&gt;
 *   &lt;version&gt;1.2&lt;/version&gt;
 *   &lt;description&gt;...&lt;/description&gt;
 *   &lt;license-id&gt;acme-reports&lt;/license-id&gt;   (only when the extension needs a licence)
 *   &lt;web-operator-provider&gt;com.acme.Provider&lt;/web-operator-provider&gt;
 * &lt;/extension&gt;
 * </pre>
 * A plain web application has no descriptor. The name is the file name without its extension.
 */
public class Extension {
    public enum Type {
        system,
        builtin,
        addon
    }

    private final String name;
    private final Type type;
    private final File sourceFile;
    private final Element descriptor;

    Extension(String name, Type type, File sourceFile, Element descriptor) {
        this.name = name;
        this.type = type;
        this.sourceFile = sourceFile;
        this.descriptor = descriptor;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public File getSourceFile() {
        return sourceFile;
    }

    public String getVendor() {
        return getText("vendor", "");
    }

    public String getVersion() {
        return getText("version", "");
    }

    public String getDisplayName() {
        return getText("display-name", name);
    }

    public String getDescription() {
        return getText("description", "");
    }

    /** The licence the extension needs, or null when it needs none. */
    public String getLicenseId() {
        String id = getText("license-id", "");
        return id.isEmpty() ? null : id;
    }

    /** The descriptor element of that name, or null. */
    public Element getElement(String key) {
        return descriptor == null ? null : descriptor.getChild(key);
    }

    /**
     * An extension that needs a licence must be authorized (signed by its authority) and have a
     * licence file resources/licenses/addons/&lt;license-id&gt;.license that verifies.
     * @param isAuthorized whether the extension's file was found authorized
     * @throws UnsupportedOperationException with the reason, when the requirements are not met
     */
    public void verifyLicenseRequirements(boolean isAuthorized) throws IOException {
        String licenseId = getLicenseId();
        if (licenseId == null)
            return;
        if (!isAuthorized)
            throw new UnsupportedOperationException("Not authorized to use license " + licenseId);
        File license = new File(CJProductDirectories.getResourcesDir(), "licenses/addons/" + licenseId + ".license");
        if (!license.isFile() || !SecuritySupport.getInstance().verifyAuthorized(Authority.ADDON_LICENSE, license))
            throw new UnsupportedOperationException("No valid license " + licenseId);
    }

    private String getText(String child, String defaultValue) {
        Element element = getElement(child);
        return element == null ? defaultValue : element.getTextTrim();
    }

    /** Extensions are equal when they are of the same type and come from the same file. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Extension)) return false;
        Extension that = (Extension) o;
        return type == that.type && sourceFile.getAbsoluteFile().equals(that.sourceFile.getAbsoluteFile());
    }

    @Override
    public int hashCode() {
        return sourceFile.getAbsoluteFile().hashCode();
    }

    @Override
    public String toString() {
        return type + " " + name + " (" + sourceFile + ")";
    }
}
