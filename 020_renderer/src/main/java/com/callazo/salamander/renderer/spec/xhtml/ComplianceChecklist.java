/*
 * Produces the technical compliance checklist either as HTML or, through the ODT builder, as a
 * file. For HTML, a template named tech_comp_checklist is fetched from the project connection. The
 * bidders' XHTML and the raw settings XML are inserted under its userdata element, and the whole
 * tree is transformed with evaluate.xsl into the caller's stream. The two insertion steps log and
 * swallow their own failures, so a problem with bidders or settings still yields a checklist, only
 * without that section.
 */
package com.callazo.salamander.renderer.spec.xhtml;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.salamander.equipmentbuilder.EquipmentBuilderDirectory;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.transformer.BasicTransformer;
import com.callazo.salamander.foundation.project.Bidders;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.Settings;
import com.callazo.salamander.foundation.project.xml.writer.SettingsWriter;
import com.callazo.salamander.foundation.types.PDDConstants;
import com.callazo.salamander.renderer.spec.odt.builder.ComplianceChecklistBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;

import org.dom4j.Element;

public class ComplianceChecklist implements PDDConstants {
    private static final CJTrace trace = new CJTrace(ComplianceChecklist.class);

    public void getAsHTMLStream(Project project, OutputStream outputStream) throws Exception {
        Element xhtmlRoot = project.getConnection().getXmlTemplate("tech_comp_checklist");
        addBidders(project, xhtmlRoot);
        addSettings(project, xhtmlRoot);
        transformToHtml(xhtmlRoot, outputStream);
    }

    public String getAsHTML(Project project) throws Exception {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        getAsHTMLStream(project, byteStream);

        // Decodes the buffered bytes with the platform default charset.
        return byteStream.toString();
    }

    /**
     * Bypasses the HTML path entirely and returns the path of the file object the builder's build
     * call gives back.
     */
    public String getAsFile(Project project, File destinationFile){
        ComplianceChecklistBuilder checklistBuilder = new ComplianceChecklistBuilder(project, destinationFile);
        return checklistBuilder.build().getPath();
    }

    private void addBidders(Project project, Element xhtmlRoot) {
        try {
            // Requires the template to have a userdata child; if it is absent, the add below fails
            // and the error is only logged.
            Element userDataElement = xhtmlRoot.element("userdata");
            Bidders bidders = project.getBidders();
            BiddersWriter writer = new BiddersWriter();
            Element xhtml = writer.write(bidders);
            userDataElement.add(xhtml);
        } catch (Exception e) {
            trace.error("Failure in " + ComplianceChecklist.class.getSimpleName() +
                    " method addBidders().  " + e.getMessage());
        }
    }

    private void addSettings(Project project, Element xhtmlRoot) {
        try {
            Element userDataElement = xhtmlRoot.element("userdata");
            // Unlike bidders, settings are not run through a stylesheet: SettingsWriter writes its
            // XML straight into this new child element.
            Element settingsElement = userDataElement.addElement("settings");
            Settings settingsInstance = project.getSettings();
            SettingsWriter writer = new SettingsWriter(settingsElement, settingsInstance);
            writer.execute();
        } catch (Exception e) {
            trace.error("Failure in " + ComplianceChecklist.class.getSimpleName() +
                    " method addSettings().  " + e.getMessage());
        }
    }

    private void transformToHtml(Element specRoot, OutputStream outputStream) throws Exception {
        // Serializes the filled template tree into an in-memory stream for the stream-to-stream
        // transform.
        ByteArrayInputStream inputStream = Dom4JUtility.createDOMFriendlyStream(specRoot);
        String styleSheetPath =
                EquipmentBuilderDirectory.getStylesheetDirectory() + File.separator + "evaluate.xsl";

        BasicTransformer.transform(inputStream, outputStream, styleSheetPath);
        inputStream.close();
    }
}
