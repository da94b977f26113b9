package com.callazo.green.core.ccn;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.salamander.ccn.CcnProperties;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Looks up the CCN properties (the decision points: table and point names) of the equipment
 * libraries by the PIC type of a device. The libraries' CCN properties are kept in FILE_NAME in
 * the data directory, as the libraries export them: elements "ccn_properties" with the attributes
 * pic_type, table_type, table_name, point_name, data, hash_code and model. The file is read when
 * the query is made and let go at closeConnection.
 */
public class CcnPropertiesQuery {
    public static final String FILE_NAME = "ccn_properties.xml";

    private Document document;

    /** @throws CJException when the file is missing or cannot be read */
    public CcnPropertiesQuery() throws CJException {
        File file = new File(CJProductDirectories.getDataDir(), FILE_NAME);
        if (!file.isFile())
            throw new CJException("No CCN properties: " + file + " is missing");
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            document = factory.newDocumentBuilder().parse(file);
        } catch (Exception e) {
            throw new CJException("The CCN properties in " + file + " cannot be read: " + e.getMessage(), e);
        }
    }

    /**
     * The properties of the PIC type, in the file's order. The properties hold no texts, so the
     * locale changes nothing.
     * @throws CJException when the query is closed
     */
    public List<CcnProperties> getCcnProperties(String picType, Locale locale) throws CJException {
        if (document == null)
            throw new CJException("The CCN properties query is closed");
        List<CcnProperties> found = new ArrayList<CcnProperties>();
        NodeList elements = document.getElementsByTagName("ccn_properties");
        for (int i = 0; i < elements.getLength(); i++) {
            Element e = (Element) elements.item(i);
            if (picType.trim().equalsIgnoreCase(e.getAttribute("pic_type").trim()))
                found.add(new CcnProperties(e.getAttribute("pic_type"), e.getAttribute("table_type"), e.getAttribute("table_name"),
                        e.getAttribute("point_name"), e.getAttribute("data"), e.getAttribute("hash_code"), e.getAttribute("model")));
        }
        return found;
    }

    public void closeConnection() {
        document = null;
    }
}
