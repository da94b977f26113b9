/*
 * Builds the file_info XML tree that describes one export. It records the build date as the
 * version, a millisecond timestamp, the Sal file name, the appended text, the current user, the
 * Sal attributes, the requested locales and the license. The children appear in the order the
 * calls below add them. exportToFile builds the same tree and saves it under a fixed file name.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.datastore.definitions.i18n.SupportedLocaleDef;
import com.callazo.salamander.foundation.types.Sal;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.dom4j.Element;

public class FileInfoExporter {
    // Builds the content of the file_info.xml file.
    public Element export(ExportSettings exportSettings, String salFileName) {
        Sal sal = exportSettings.getSal();
        // create the file
        Element infoRoot = Dom4JUtility.createDocument("file_info");

        // add the attributes
        Element versionElement = infoRoot.addElement("version");
        // Version is the current date in the eight-digit yyyyMMdd pattern, so exports made on the
        // same day share a version and are told apart only by the timestamp below.
        versionElement.addAttribute("value", getVersion());

        Element revisionElement = infoRoot.addElement("timestamp");
        // Milliseconds since the epoch, taken separately from the version date above.
        revisionElement.addAttribute("value", getRevisionTimestamp());

        Element salFileNameElement = infoRoot.addElement("sal_file_name");
        salFileNameElement.addAttribute("value", salFileName);

        Element appendedTextElement = infoRoot.addElement("appended_text");
        appendedTextElement.addAttribute("value", exportSettings.getAppendedSalNameText());

        Element createdByElement = infoRoot.addElement("created_by");
        createdByElement.addAttribute("value", exportSettings.getSalCrossDatabase().getCurrentUserName());

        // The attribute element is attached first and then filled by the three calls below. A
        // dom4j element keeps the nodes added to it, so the additions still appear inside
        // infoRoot.
        Element salAttributesElement = exportSalAttributes(exportSettings);
        if (salAttributesElement != null) {
            infoRoot.add(salAttributesElement);
        }
        SalAttributeExporter.addSalAttributeToXML("sal_id", sal.getId(), salAttributesElement);
        SalAttributeExporter.addSalAttributeToXML("sal_name", sal.getDisplayName(), salAttributesElement);
        SalAttributeExporter.addSalAttributeToXML("vendor_name", sal.getVendor().getDisplayName(), salAttributesElement);

        // Locale and license sections come after the Sal attributes in the document.
        exportLocaleInfo(infoRoot, exportSettings);
        exportLicenseInfo(infoRoot, exportSettings);

        return infoRoot;
    }

    public void exportToFile(String directory, ExportSettings exportSettings, String salFileName) throws Exception {
        // The file is always named file_info.xml, placed directly inside the given directory.
        String filePath =  directory + File.separator + "file_info" + ".xml";
        Dom4JUtility.saveElementToFile(export(exportSettings, salFileName), filePath, true);
    }

    /**
     * Date is used to keep track on how this was last modified
     */
    private String getVersion() {
        return StringUtility.getCurrentDate("yyyyMMdd");
    }

    private String getRevisionTimestamp() {
        Date timestamp = new Date();
        return String.valueOf(timestamp.getTime());
    }

    private Element exportSalAttributes(ExportSettings exportSettings) {
        SalAttributeExporter salAttributeExporter = new SalAttributeExporter();
        return salAttributeExporter.export(exportSettings);
    }

    /**
     * Writes one locale element per requested locale, in list order. is_default comes from each
     * def's own flag, not from the default locale in ExportSettings, so the two can disagree.
     */
    private void exportLocaleInfo(Element infoRoot, ExportSettings exportSettings) {
        Element supportedLocalesElement = infoRoot.addElement ("supported_locales");
        List<SupportedLocaleDef> requestedLocales = exportSettings.getRequestedLocales();
        for (SupportedLocaleDef requestedLocale : requestedLocales) {
            Element localeElement = supportedLocalesElement.addElement("locale");
            localeElement.addAttribute("value", requestedLocale.getLocaleString());
            if (requestedLocale.getIsDefault()) {
                localeElement.addAttribute("is_default", "true");
            } else {
                localeElement.addAttribute("is_default", "false");
            }
        }
    }

    /**
     * Writes exactly one license element, holding the Sal's license id.
     */
    private void exportLicenseInfo(Element infoRoot, ExportSettings exportSettings) {
        Sal sal = exportSettings.getSal();
        Element supportedLicensesElement = infoRoot.addElement("supported_licenses");
        Element licenseElement = supportedLicensesElement.addElement("license");
        licenseElement.addAttribute("value", sal.getLicenseId());
    }
}
