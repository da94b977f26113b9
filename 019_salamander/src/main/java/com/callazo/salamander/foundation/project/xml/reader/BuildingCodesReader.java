/*
 * Fills a BuildingCodes object either with fixed defaults or from the code and section_reference
 * children of an XML element, run through the Command execute() call. The constructor only stores
 * its three arguments; execute() then picks one path from useDefaults and adds codes to the shared
 * codesInstance. Both paths end with the BACnet code present: the defaults add it last, and the
 * XML path adds it only when no code with that exact description was read. The other Command
 * methods return null.
 */
package com.callazo.salamander.foundation.project.xml.reader;

import com.callazo.salamander.common.Command;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.project.BuildingCode;
import com.callazo.salamander.foundation.project.BuildingCodes;
import com.callazo.salamander.foundation.project.CodeReference;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.util.Iterator;

import org.dom4j.Element;

/**
 * Reads the BuildingCodes from the project file and loads the data into
 *  the instance object.  If there is any missing, this class also has the default
 *  data for building codes.
 */
public class BuildingCodesReader implements Command, PDDConstants {

    private Element codesElement;
    private BuildingCodes codesInstance;
    /**
     * When true, codesElement is never read, so it may be null on that path.
     */
    private boolean useDefaults;

    /**
     * Constructs...
     * @param codesElement xml data
     * @param codesInstance instance object
     * @param useDefaults if this is true we will set all building codes to defaults
     */
    public BuildingCodesReader(
            final Element codesElement,
            final BuildingCodes codesInstance,
            final boolean useDefaults) {
        this.codesElement = codesElement;
        this.codesInstance = codesInstance;
        this.useDefaults = useDefaults;
    }

    /**
     * Implements the Command interface.
     * @throws Exception if a failure occurs
     */
    @Override
    public void execute() throws Exception {

        if (useDefaults) {
            useDefaults();
        }
        else {
            Element codeElement;
            // Each code element becomes one BuildingCode with its description and two flags; the
            // flags come from StringUtility.stringToBoolean applied to the raw attribute text.
            Iterator codeIterator = codesElement.elementIterator("code");
            while (codeIterator.hasNext()) {
                codeElement = (Element) codeIterator.next();

                BuildingCode code = new BuildingCode();
                code.setDescription(codeElement.attributeValue("description"));
                code.setSelected(StringUtility.stringToBoolean(codeElement.attributeValue("is_selected")));
                code.setEditable(StringUtility.stringToBoolean(codeElement.attributeValue("is_editable")));

                Element referenceElement;
                // Only section_reference children of the current code are read, so each reference
                // stays attached to the code it was nested under.
                Iterator referenceIterator = codeElement.elementIterator("section_reference");
                while (referenceIterator.hasNext()) {
                    referenceElement = (Element) referenceIterator.next();

                    CodeReference reference = new CodeReference();
                    reference.setDescription(referenceElement.attributeValue("description"));
                    reference.setSelected(StringUtility.stringToBoolean(referenceElement.attributeValue("is_selected")));
                    reference.setEditable(StringUtility.stringToBoolean(referenceElement.attributeValue("is_editable")));

                    code.addReference(reference);
                }

                // Codes are added in document order, after all of their references have been
                // attached.
                codesInstance.addBuildingCode(code);
            }

            // The BACnet code may be missing from the file
            if (
                    (codesInstance.getBuildingCode(
                            "ANSI/ASHRAE Standard 135, BACnet - A Data Communication Protocol for Building Automation and Control Systems")) == null) {
                // The lookup runs after every code from the file has been added, so a BACnet entry
                // already in the file is kept and not duplicated. The description used in the
                // lookup must stay identical to the one set in addBacnetBuildingCode, or this
                // check never matches and a second copy is added.
                addBacnetBuildingCode();
            }

        }
    }

    /**
     * Adds default code information to the instance object.
     */
    private void useDefaults() {
        // Builds NEC, IBC with four section references, and IMC, then adds BACnet; all four codes
        // are selected and not editable, and they are added in that order.
        BuildingCode nec = new BuildingCode();
        nec.setDescription("National Electric Code (NEC)");
        nec.setSelected(true);
        nec.setEditable(false);

        codesInstance.addBuildingCode(nec);

        BuildingCode ibc = new BuildingCode();
        ibc.setDescription("International Building Code (IBC)");
        ibc.setSelected(true);
        ibc.setEditable(false);

        CodeReference reference1 = new CodeReference();
        reference1.setDescription("Section 719 Ducts and Air Transfer Openings");
        reference1.setSelected(true);
        reference1.setEditable(false);
        ibc.addReference(reference1);

        CodeReference reference2 = new CodeReference();
        reference2.setDescription("Section 907 Fire Alarm and Detection Systems");
        reference2.setSelected(true);
        reference2.setEditable(false);
        ibc.addReference(reference2);

        CodeReference reference3 = new CodeReference();
        reference3.setDescription("Section 909 Smoke Control Systems");
        reference3.setSelected(true);
        reference3.setEditable(false);
        ibc.addReference(reference3);

        CodeReference reference4 = new CodeReference();
        reference4.setDescription("Chapter 28 Mechanical");
        reference4.setSelected(true);
        reference4.setEditable(false);
        ibc.addReference(reference4);

        codesInstance.addBuildingCode(ibc);

        BuildingCode imc = new BuildingCode();
        imc.setDescription("International Mechanical Code (IMC)");
        imc.setSelected(true);
        imc.setEditable(false);

        codesInstance.addBuildingCode(imc);

        addBacnetBuildingCode();
    }

    /**
     * Adds default BACnet building code.
     */
    private void addBacnetBuildingCode() {
        BuildingCode bacnet = new BuildingCode();
        bacnet.setDescription(
                "ANSI/ASHRAE Standard 135, BACnet - A Data Communication Protocol for Building Automation and Control Systems");
        bacnet.setSelected(true);
        bacnet.setEditable(false);

        codesInstance.addBuildingCode(bacnet);
    }

    /**
     * Implements the Command interface.
     * @return title
     */
    @Override
    public String getTitle() {
        // Title, name and error message are all null for this command, so callers cannot use them
        // for display.
        return null;
    }

    /**
     * Implements the Command interface.
     * @return name
     */
    @Override
    public String getName() {
        return null;
    }

    /**
     * Implements the Command interface.
     * @return error message
     */
    @Override
    public String getErrorMessage() {
        return null;
    }
}
