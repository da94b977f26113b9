/*
 * Loads the schematic XML for one equipment type and version through the connection, edits it with
 * dom4j and returns it as an XML string. getSchematic binds a prefixed namespace on the root so
 * the helpers' XPath queries can match namespaced elements. It then deletes or annotates each
 * shape by its layer, deletes all layer definitions and memberships, optionally rewrites
 * double-click formulas and text locks, and drops the prefix before serialising. Shape handling
 * must run before deleteLayers, because layer names are read from the Layer elements that
 * deleteLayers removes.
 */
package com.callazo.salamander.renderer.services.schematic.visio;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.Point;
import com.callazo.salamander.foundation.project.PointList;
import com.callazo.salamander.foundation.types.PointType;
import com.callazo.salamander.foundation.types.SchematicType;
import com.callazo.salamander.foundation.types.VisioConstants;
import com.callazo.salamander.renderer.services.schematic.SchematicUtility;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;

public class VisioSchematic implements VisioConstants
{
    /**
     * The prefix exists only so XPath can address elements in this namespace; getSchematic adds it
     * to the root before the edits and removes it afterwards.
     */
    private final static Namespace DEFAULT_NAMESPACE = new Namespace ("default", "http://schemas.microsoft.com/visio/2003/core");
    private final static String NS_PREFIX = DEFAULT_NAMESPACE.getPrefix() + ":";

    /**
     * Set by getSchematic and read by the private helpers, so the helpers are only meaningful
     * during that call.
     */
    private Element root = null;
    private Equipment equipment = null;
    private SalConnection connection = null;
    private PointList userPoints = null;
    private boolean isCSB = false;
    private boolean removeFrame = false;

    public VisioSchematic (SalConnection connection, Equipment equipment, PointList userPoints, boolean isCSB, boolean removeFrame)
    {
        this.userPoints = userPoints;
        this.equipment = equipment;
        this.connection = connection;
        this.isCSB = isCSB;
        this.removeFrame = removeFrame;
    }


    /**
     * Returns null when loading yields no root element; removeJobBuilder decides whether
     * double-click formulas and text locks are rewritten.
     */
    public String getSchematic(boolean removeJobBuilder) throws Exception
    {
        root = Dom4JUtility.loadXMLDocument(connection.getSchematicAsStream(equipment.getType(), equipment.getVersion(), SchematicType.visio));

        if (root != null)
        {
            root.add(DEFAULT_NAMESPACE);
            deleteShapes();
            deleteLayers();
            if (removeJobBuilder)
                root = removeJobBuilder(root);
            // Removing the declared prefix before asXML keeps the helper namespace declaration out
            // of the returned text.
            root.declaredNamespaces().remove(DEFAULT_NAMESPACE);
            return root.asXML();
        }

        return null;
    }

    private void deleteLayers()
    {
        // The leading // matches Layer elements at any depth, and LayerMem elements are cleared
        // the same way below.
        String layerXpath = "//" + NS_PREFIX + "Layer";
        List<Element> layerList = root.selectNodes(layerXpath);
        for (Element layerElement : layerList)
        {
            deleteElement(layerElement);
        }

        String layerMemXpath = "//" + NS_PREFIX + "LayerMem";
        List<Element> layerMembersList = root.selectNodes(layerMemXpath);
        for (Element layerMemElement : layerMembersList)
        {
            deleteElement(layerMemElement);
        }
    }


    private void deleteShapes() throws Exception
    {
        // Path relative to the root; the text of each LayerMember is the index of a layer declared
        // in the owning page's PageSheet.
        String layerMemXPath = NS_PREFIX + "Pages" +
                                    "/" +
                                    NS_PREFIX + "Page" +
                                    "/" +
                                    NS_PREFIX + "Shapes" +
                                    "/" +
                                    NS_PREFIX + "Shape" +
                                    "/" +
                                    NS_PREFIX + "LayerMem" +
                                    "/" +
                                    NS_PREFIX + "LayerMember";

        List<Element> layerMemberTagList = root.selectNodes(layerMemXPath);
        for (Element layerMemberElement : layerMemberTagList)
        {   // SHAPE element is the one we really want
            // LayerMember sits in LayerMem inside Shape, so two getParent calls reach the shape,
            // and two more from there reach the Page holding the PageSheet.
            Element shapeElement = layerMemberElement.getParent().getParent();
            Element pageSheetElement = shapeElement.getParent().getParent().element("PageSheet");

            String layerNumber = layerMemberElement.getText();

            String layerName = getLayerName(pageSheetElement, layerNumber);

            handleShape(shapeElement, layerName);
        }
    }

    private String getLayerName(Element pageSheetElement, String layerNumber) throws Exception
    {
        // Example: layer number 3 gives default:Layer[@IX='3']/default:Name, evaluated relative to
        // the page sheet.
        String layerNameXpath = NS_PREFIX + "Layer" +
                                    "[@IX='" + layerNumber + "']" +
                                        "/" + NS_PREFIX + "Name";

        Element nameElement = (Element) pageSheetElement.selectSingleNode(layerNameXpath);

        if (nameElement != null)
            return nameElement.getText();
        // A missing layer name aborts the whole schematic instead of skipping the shape.
        throw new Exception ("Error generating schematic for " + equipment.getType() + ".  Unable to find name for layer with number " + layerNumber);
    }

    private Element removeJobBuilder (Element root)
    {
        // Each double-click event's F attribute is set to "No Formula"; elements without an F
        // attribute are left unchanged.
        String eventTagXpath = "//" + NS_PREFIX + "EventDblClick";
        List<Element> eventTagList = root.selectNodes (eventTagXpath);
        for (Element eventElement : eventTagList)
        {
            Attribute attributeF = eventElement.attribute("F");
            if (attributeF != null)
                attributeF.setValue("No Formula");
        }

        String protectionXpath = "//" + NS_PREFIX + "LockTextEdit";
        List<Element> protectionList = root.selectNodes(protectionXpath);
        for (Element protectionElement : protectionList)
        {
            // Text locking is set to 0, and any formula on it to Inh.
            protectionElement.setText("0");
            Attribute attributeF = protectionElement.attribute("F");
            if (attributeF != null)
                attributeF.setValue("Inh");
        }

        return root;
    }

    private void handleShape (Element shapeElement, String layerName) throws Exception
    {
        // Removal is checked first, so a shape on a removed layer is deleted even if its layer
        // name starts with user_defined.
        if (SchematicUtility.shouldRemoveLayer(equipment, layerName, userPoints, isCSB, removeFrame))
        {
            deleteElement(shapeElement);
        }
        else if (layerName.startsWith("user_defined"))
        {
            // The point is looked up by layer name among userPoints; its display name and type are
            // then appended to the shape as two User child elements.
            Point userPoint = SchematicUtility.getPointFromLayerName(layerName, userPoints);
            setPointName(shapeElement, userPoint.getDisplayName());
            setPointType(shapeElement, userPoint.getType());
        }
    }

    private void deleteElement(Element elementToDelete)
    {
        // Removes through the parent, so the element must have one.
        Element parentElement = elementToDelete.getParent();
        parentElement.remove(elementToDelete);
    }


    /**
     * Each call appends a new User element with the fixed ID 2; setPointType uses ID 3 so the two
     * properties stay distinct.
     */
    private void setPointName(Element pointElement, String pointName)
    {
        Element userElement = pointElement.addElement("User");
        userElement.addAttribute("NameU", "PointName");
        userElement.addAttribute("Name", "point_name_prop");
        userElement.addAttribute("ID", "2");
        Element valueElement = userElement.addElement("Value");
        valueElement.addAttribute("Unit", "STR");
        valueElement.setText(pointName);
        Element promptElement = userElement.addElement("Prompt");
        promptElement.addAttribute("F", "No Formula");
    }

    /**
     * Same layout as setPointName, storing the point type's toString as a string value.
     */
    private void setPointType (Element pointElement, PointType pointType)
    {
        Element userElement = pointElement.addElement("User");
        userElement.addAttribute("NameU", "PointType");
        userElement.addAttribute("Name", "point_type_prop");
        userElement.addAttribute("ID", "3");
        Element valueElement = userElement.addElement("Value");
        valueElement.addAttribute("Unit", "STR");
        valueElement.setText(pointType.toString());
        Element promptElement = userElement.addElement("Prompt");
        promptElement.addAttribute("F", "No Formula");
    }
}
