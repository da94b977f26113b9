/*
 * Renders a project's bidders as XHTML. The bidder data is first written into a fresh dom4j
 * document rooted at "bidders" by the foundation writer. That XML is then run through bidders.xsl
 * from the shared stylesheet directory, and the transformed element is returned.
 */
package com.callazo.salamander.renderer.spec.xhtml;

import com.callazo.green.common.salamander.equipmentbuilder.EquipmentBuilderDirectory;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.transformer.BasicTransformer;
import com.callazo.salamander.foundation.project.Bidders;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.io.File;

import org.dom4j.Element;

public class BiddersWriter implements PDDConstants {

    public Element write(Bidders biddersInstance) throws Exception {
        Element xml = Dom4JUtility.createDocument("bidders");
        // The foundation writer has the same simple name as this class, so it must be fully
        // qualified; its execute call fills the element given to its constructor.
        com.callazo.salamander.foundation.project.xml.writer.BiddersWriter writer = new com.callazo
                .salamander
                .foundation
                .project
                .xml
                .writer
                .BiddersWriter(xml, biddersInstance);
        writer.execute();
        String styleSheetPath = EquipmentBuilderDirectory.getStylesheetDirectory()
                + File.separator
                + "bidders.xsl";
        return BasicTransformer.transform(xml, styleSheetPath);
    }
}
