/*
 * Builds an XML "pic-def" document that describes one piece of equipment from its CCN properties,
 * writes it into the request's renderer folder, and reports the file back to the renderer
 * observer. The run method accepts only the nested Request type. It delegates to
 * createCcnPicDefFile, which has createPicDefElement assemble the XML and then saves it. The pic
 * type comes first, then decision entries for the selected ICEs and their selected engineering
 * options, and then the lower-cased equipment, metric equipment and view names. Each decision's
 * table, point and value children are filled in by writeCcnProperty.
 */
package com.callazo.salamander.renderer.services.ccn;

import com.callazo.green.common.salamander.ccn.CcnProperties;
import com.callazo.green.common.salamander.equipmentbuilder.EBConstants;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.EngineeringOption;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.ICE;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.RendererResult;
import com.callazo.salamander.renderer.requests.BaseRequest;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.ServiceProgress;
import com.callazo.salamander.renderer.services.ServiceResult;

import java.io.File;
import java.util.List;

import org.dom4j.Element;

/**
 * Keeps the last accepted request and a busy flag as instance state, so getRequest and isBusy
 * describe whatever the most recent run call set.
 */
public class CcnPicDefService implements Service, EBConstants {

    private Type myType = Type.CCN;
    private Request myRequest;
    /**
     * True only while run is executing; it is reset at the end of run whether the request
     * succeeded, failed or was rejected.
     */
    private boolean busy;

    @Override
    public void startup(RendererObserver observer) {
        observer.startingService(myType);
    }

    @Override
    public void stop(RendererObserver aObserver) {

    }

    /**
     * Reports zero progress first, then builds the file; the outcome is delivered either through
     * requestComplete or through serviceError, never both.
     */
    @Override
    public void run(BaseRequest request, ServiceProgress progress) {
        RendererObserver observer = request.getObserver();
        observer.reportProgress(request, 0, progress.getOverallComplete());
        busy = true;

        // A request that does not implement Request gets no result set on it and no
        // requestComplete call; only serviceError is raised.
        if (request instanceof Request) {
            myRequest = (Request) request;
            RendererResult result;
            try {
                result = createCcnPicDefFile(myRequest);
            }
            catch (Exception ex) {
                result = new ServiceResult(Type.CCN, "Failed to create Schematic", ex);
            }
            request.setResult(result);
            observer.requestComplete(request);
        }
        else {
            // Send an error back.
            Exception ex = new Exception("Class not supported " + request);
            String msg = "incorrect request is being made to the SchematicService";
            RendererResult result = new ServiceResult(Type.CCN, msg, ex);
            observer.serviceError(myType, result);
        }
        busy = false;

    }

    @Override
    public boolean isBusy() {
        return busy;
    }

    @Override
    public BaseRequest getRequest() {
        return myRequest;
    }

    @Override
    public Type getType() {
        return myType;
    }

    /**
     * The output path is the renderer folder's absolute path, the platform separator and the
     * pic-def name; for example, folder /out and name ahu.xml give /out/ahu.xml.
     */
    private RendererResult createCcnPicDefFile(Request request) throws Exception {

        Element picDefElement = createPicDefElement(request.getEquipment(), request.getEnglishEquipmentName(), request.getMetricEquipmentName(), request.getViewName());
        String picDefPath = request.getRendererFolder().getAbsolutePath() + File.separator + request.getPicDefName();
        Dom4JUtility.saveElementToFile(picDefElement, picDefPath, false);
        return new ServiceResult(Type.CCN, new File(picDefPath));
    }

    /**
     * Child order is fixed: pic-type, then zero or more decision elements, then equipment,
     * metric-equipment and view.
     */
    private Element createPicDefElement(Equipment equipment, String equipmentName, String metricEquipmentName, String viewName) {
        SalConnection connection = equipment.getConnection();
        Element picDefElement = Dom4JUtility.createDocument("pic-def");

        // pic type
        CcnProperties ccnProperties = connection.getCcnProperties(equipment);
        Element picTypeElement = picDefElement.addElement("pic-type");
        picTypeElement.setText(ccnProperties.getPicType());

        // decisions

        List<ICE> iceList = equipment.getSelectedIces(true);

        // Each selected ICE can add zero, one or two decision elements: one for the ICE itself and
        // one for its selected engineering option, each only when its properties are a valid
        // decision.
        for (ICE ice : iceList) {

            // The ccnProperties variable is reused, so past this point it no longer holds the
            // equipment-level properties.
            ccnProperties = connection.getCcnProperties(ice);
            if (ccnProperties.isValidDecision()) {
                Element decisionElement = picDefElement.addElement("decision");
                writeCcnProperty(decisionElement, ccnProperties);
            }

            // Both checks are needed, since an ICE with engineering options may still have none
            // selected.
            if (ice.hasEngineeringOptions() && ice.getSelectedEngineeringOption() != null) {
                // if this ICE has a selected option, and CCN properties for that option defined, output the decisionElement
                EngineeringOption selectedEngineeringOption = ice.getSelectedEngineeringOption();
                ccnProperties = connection.getCcnProperties(selectedEngineeringOption);
                if (ccnProperties.isValidDecision()) {
                    Element decisionElement = picDefElement.addElement("decision");
                    writeCcnProperty(decisionElement, ccnProperties);
                }

            }

        }

        // equipment name

        Element equipNameElement = picDefElement.addElement("equipment");
        // Lower-casing follows the JVM default locale; a null name throws a NullPointerException
        // here, which run turns into a failure result.
        equipNameElement.setText(equipmentName.toLowerCase());

        Element metricEquipNameElement = picDefElement .addElement("metric-equipment");
        metricEquipNameElement.setText(metricEquipmentName.toLowerCase());

        // view

        Element viewElement = picDefElement.addElement("view");
        viewElement.setText(viewName.toLowerCase());

        return picDefElement;
    }

    /**
     * Writes table, point and value children in that order and skips any that StringUtility
     * reports as empty; for example, table "T", an empty point and data "1" give a decision
     * holding only table T and value 1.
     */
    private static void writeCcnProperty(Element decisionElement, CcnProperties ccnProperties) {
        String element;

        element = ccnProperties.getTableName();
        if (!StringUtility.isEmpty(element)) {
            Element tableElement = decisionElement.addElement("table");
            tableElement.setText(element);
        }

        element = ccnProperties.getPointName();
        if (!StringUtility.isEmpty(element)) {
            Element pointElement = decisionElement.addElement("point");
            pointElement.setText(element);
        }

        element = ccnProperties.getData();
        if (!StringUtility.isEmpty(element)) {
            Element valueElement = decisionElement.addElement("value");
            valueElement.setText(element);
        }

    }

    /**
     * Supplies the output file name, the two equipment names and the view name, in addition to the
     * equipment and renderer folder taken from BaseRequest.
     */
    public interface Request extends BaseRequest {

        String getPicDefName();


        String getEnglishEquipmentName();

        String getMetricEquipmentName();

        String getViewName();

    }
}
