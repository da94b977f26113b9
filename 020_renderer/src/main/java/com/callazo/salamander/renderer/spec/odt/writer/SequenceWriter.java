/*
 * Turns one equipment item's sequence-of-operation markup into document fragments under a new row
 * of an outer list. write() adds the heading row, then processSequence walks each top-level div,
 * and processChildNodes recurses into p, ul/li and any other elements. Both walkers keep a
 * "phantom" paragraph that gathers loose text, line breaks and input values until a p or ul ends
 * the run. Every fragment they create shares the one UpdateEntry given to the constructor, and
 * nested bullet lists all use the template looked up there.
 */
package com.callazo.salamander.renderer.spec.odt.writer;

import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.project.EquipmentBase;
import com.java.ctrlspecbuilder.odt.document.Document;
import com.java.ctrlspecbuilder.odt.document.fragment.FragmentContainer;
import com.java.ctrlspecbuilder.odt.document.fragment.Markers.TableOfContentsMark;
import com.java.ctrlspecbuilder.odt.document.fragment.Paragraph;
import com.java.ctrlspecbuilder.odt.document.fragment.TextSpan;
import com.java.ctrlspecbuilder.odt.document.fragment.list.List;
import com.java.ctrlspecbuilder.odt.document.fragment.list.ListRow;
import com.java.ctrlspecbuilder.odt.document.fragment.list.ListTemplate;
import com.java.ctrlspecbuilder.odt.document.updateentries.UpdateEntry;

import java.util.Iterator;

import org.dom4j.Element;
import org.dom4j.Node;

public class SequenceWriter
{
    /**
     * These names are matched with equalsIgnoreCase against element names, but where they are
     * passed to dom4j's elements(name), only children with exactly this name are returned.
     */
    private static final String TAG_P      = "p";
    private static final String TAG_BR     = "br";
    private static final String TAG_DIV    = "div";
    private static final String TAG_UL     = "ul";
    private static final String TAG_LI     = "li";
    private static final String TAG_INPUT  = "input";
    /**
     * For an input element, the text of this attribute is what goes into the output.
     */
    private static final String ATTRIBUTE_VALUE = "value";

    private EquipmentBase equipment;
    /**
     * The outer list that write() adds the equipment heading row to; everything from the sequence
     * is nested under that row.
     */
    private List list;
    private UpdateEntry updateEntry;
    /**
     * Every bullet list created for a ul element, at any depth, is built from this one template.
     */
    private ListTemplate unorderedListTemplate;

    public SequenceWriter(Document document, EquipmentBase equipment, List list, UpdateEntry updateEntry)
    {
        this.equipment = equipment;
        this.list = list;
        this.updateEntry = updateEntry;

        // The template is fetched by the name "Equipment Sequence" and cast to ListTemplate, so
        // the document's templates must hold a list template under that name.
        this.unorderedListTemplate = (ListTemplate)document.getTemplates().getTemplate("Equipment Sequence");
    }

    /**
     * Call once per equipment item; each call appends one more row to the outer list.
     */
    public void write()
    {
        // For a display name "AHU-1" with quantity 3, the row text is "AHU-1 (typical of 3)".
        String equipmentNameString = StringUtility.decodeNumericEntities(this.equipment.getDisplayName()) + " (typical of " + this.equipment.getQuantity() + ")";

        ListRow equipmentRow = this.list.addRow(equipmentNameString, new TableOfContentsMark(2));

        // The equipment must already carry a sequence of operation, since its root element is read
        // here without a check.
        Element sequenceRoot = this.equipment.getSequenceOfOperation().getSequence();

        processSequence(sequenceRoot, equipmentRow);
    }

    /**
     * Only direct div children of the root are visited; text or other elements lying directly
     * under the root produce nothing.
     */
    private void processSequence(Element sequenceRoot, FragmentContainer listRow)
    {
        java.util.List<Element> divList = sequenceRoot.elements(TAG_DIV);

        for(Element divElement : divList)
        {
            // Reset for each div, so loose content never carries over from one div into the next.
            Paragraph phantomParagraph = null;

            Iterator<Node> nodeIterator = divElement.nodeIterator();

            while(nodeIterator.hasNext())
            {
                Node node = nodeIterator.next();

                // Only element and text nodes are handled; comments, CDATA sections and other node
                // types are skipped.
                int nodeType = node.getNodeType();

                if(nodeType == Node.ELEMENT_NODE)
                {
                    Element childElement = (Element)node;

                    if(childElement.getName().equalsIgnoreCase(TAG_P))
                    {
                        // A p always gets its own paragraph, created with "\n", and its contents
                        // are filled in by processChildNodes.
                        Paragraph paragraph = new Paragraph("\n", updateEntry);
                        listRow.addFragment(paragraph);

                        processChildNodes(childElement, paragraph);

                        // Cleared so that text following the p starts a fresh paragraph instead of
                        // joining the one before it.
                        phantomParagraph = null;
                        continue;
                    }

                    if(childElement.getName().equalsIgnoreCase(TAG_UL))
                    {
                        // Each ul becomes a new bullet list from the shared template; only its
                        // direct li children become rows, and any other children are dropped.
                        List unorderedList = new List(this.unorderedListTemplate, true);
                        listRow.addFragment(unorderedList);

                        java.util.List<Element> listItemElements = childElement.elements(TAG_LI);
                        for(Element listItemElement : listItemElements)
                        {
                            ListRow row = unorderedList.addRow();
                            processChildNodes(listItemElement, row);
                        }

                        phantomParagraph = null;
                        continue;
                    }

                    if(childElement.getName().equalsIgnoreCase(TAG_BR))
                    {
                        // A br becomes a "\n" span in the current loose paragraph, and opens one
                        // created with "" if none is open yet.
                        if(phantomParagraph == null)
                        {
                            phantomParagraph = new Paragraph("", updateEntry);
                            listRow.addFragment(phantomParagraph);
                        }

                        phantomParagraph.addFragment(new TextSpan("\n", updateEntry));
                        continue;
                    }

                    // An input adds its value attribute as a span in the same way; consecutive
                    // text, br and input nodes all land in one paragraph.
                    if(childElement.getName().equalsIgnoreCase(TAG_INPUT))
                    {
                        if(phantomParagraph == null)
                        {
                            phantomParagraph = new Paragraph("", updateEntry);
                            listRow.addFragment(phantomParagraph);
                        }

                        //for text input fields
                        phantomParagraph.addFragment(new TextSpan(childElement.attributeValue(ATTRIBUTE_VALUE), updateEntry));
                        continue;
                    }

                    // Any other element, such as b or span, is folded into the current loose
                    // paragraph; one opened for it here is created with "\n", not "".
                    if(phantomParagraph == null)
                    {
                        phantomParagraph = new Paragraph("\n", updateEntry);
                        listRow.addFragment(phantomParagraph);
                    }

                    // The phantom paragraph is a Paragraph, so processChildNodes appends that
                    // element's children straight into it. For example, "Open <b>damper</b>"
                    // yields spans "Open " and "damper" in a single paragraph.
                    processChildNodes(childElement, phantomParagraph);

                    continue;
                }

                // Text becomes a span in the loose paragraph. For a div holding "Start", br,
                // "fan", then a p, the spans "Start", "\n" and "fan" share one paragraph, and the
                // p follows as a separate paragraph.
                if(nodeType == Node.TEXT_NODE)
                {
                    if(phantomParagraph == null)
                    {
                        phantomParagraph = new Paragraph("", updateEntry);
                        listRow.addFragment(phantomParagraph);
                    }

                    phantomParagraph.addFragment(new TextSpan(node.getText(), this.updateEntry));
                }
            }
        }
    }

    /**
     * Applies the same tag rules as processSequence to one element's children, appending into the
     * given container. Any element name recurses back here, so nesting depth follows the markup.
     */
    private void processChildNodes(Element element, FragmentContainer container)
    {
        Paragraph phantomParagraph = null;

        // When the container is itself a paragraph, loose content goes directly into it. For a
        // list row, a new paragraph is opened on the first loose node.
        if(container instanceof Paragraph)
            phantomParagraph = (Paragraph)container;

        Iterator<Node> nodeIterator = element.nodeIterator();

        while(nodeIterator.hasNext())
        {
            Node node = nodeIterator.next();
            int nodeType = node.getNodeType();

            if(nodeType == Node.ELEMENT_NODE)
            {
                Element childElement = (Element)node;

                // A nested p is added as a child fragment of the container, which can itself be a
                // paragraph.
                if(childElement.getName().equalsIgnoreCase(TAG_P))
                {
                    Paragraph paragraph = new Paragraph("\n", updateEntry);
                    container.addFragment(paragraph);

                    processChildNodes(childElement, paragraph);
                    phantomParagraph = null;

                } else if(childElement.getName().equalsIgnoreCase(TAG_UL))
                {
                    // Nested bullet lists also use the single shared template.
                    List unorderedList = new List(this.unorderedListTemplate, true);
                    container.addFragment(unorderedList);

                    java.util.List<Element> listItemElements = childElement.elements(TAG_LI);
                    for(Element listItemElement : listItemElements)
                    {
                        ListRow row = unorderedList.addRow();
                        processChildNodes(listItemElement, row);
                    }

                    phantomParagraph = null;

                } else if(childElement.getName().equalsIgnoreCase(TAG_BR))
                {
                    // Lazily opened, as in processSequence, so that a run of breaks, inputs and
                    // text shares one paragraph.
                    if(phantomParagraph == null)
                    {
                        phantomParagraph = new Paragraph("", updateEntry);
                        container.addFragment(phantomParagraph);
                    }

                    phantomParagraph.addFragment(new TextSpan("\n", updateEntry));

                } else if(childElement.getName().equalsIgnoreCase(TAG_INPUT))
                {
                    if(phantomParagraph == null)
                    {
                        phantomParagraph = new Paragraph("", updateEntry);
                        container.addFragment(phantomParagraph);
                    }

                    phantomParagraph.addFragment(new TextSpan(childElement.attributeValue(ATTRIBUTE_VALUE), updateEntry));

                } else
                {
                    // A paragraph is created here only when the container is not a paragraph, or
                    // when a p or ul has just cleared the previous one.
                    if(phantomParagraph == null)
                    {
                        phantomParagraph = new Paragraph("\n", updateEntry);
                        container.addFragment(phantomParagraph);
                    }

                    // Recursion with a Paragraph container keeps inline elements inside the
                    // current paragraph.
                    processChildNodes(childElement, phantomParagraph);
                }

            } else if(nodeType == Node.TEXT_NODE)
            {
                // Text directly under an li opens one paragraph in that row, and any following
                // loose content joins it.
                if(phantomParagraph == null)
                {
                    phantomParagraph = new Paragraph("", updateEntry);
                    container.addFragment(phantomParagraph);
                }

                phantomParagraph.addFragment(new TextSpan(node.getText(), this.updateEntry));
            }
        }
    }
}
