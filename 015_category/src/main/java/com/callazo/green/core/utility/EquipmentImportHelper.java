package com.callazo.green.core.utility;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Takes the values of an imported equipment document (an ERL file) into an equipment. The
 * document's root stands for the equipment; each element below it with a "name" attribute stands
 * for the child node of that reference name below the node its parent element stands for, and a
 * "value" attribute gives the node's new value.
 */
public class EquipmentImportHelper {
    private EquipmentImportHelper() {
    }

    /**
     * Sets the values the document gives into the nodes below the equipment.
     * @throws CJException when the document names a node the equipment does not have
     */
    public static void processDocument(Document doc, CoreNode equipment) throws CJException {
        process(doc.getRootElement(), equipment);
    }

    private static void process(Element element, CoreNode node) throws CJException {
        for (Object o : element.getChildren()) {
            Element child = (Element) o;
            String name = child.getAttributeValue("name");
            if (name == null)
                continue;
            CoreNode childNode;
            try {
                childNode = node.getChild(name);
            } catch (CoreNotFoundException e) {
                throw new CJException(node.getPath() + " has no node " + name);
            }
            String value = child.getAttributeValue("value");
            if (value != null)
                childNode.setValueString(value);
            process(child, childNode);
        }
    }
}
