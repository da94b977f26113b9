/*
 * Sets CCN properties for three keys of the test air handler's library, queues one pic-def request
 * on a Renderer that has only the CCN service, and renders it. The request and the renderer share
 * one RecordingObserver. The output file is then loaded and compared as a whole string, so element
 * order, the set of decision elements and the case of the names all matter.
 */
package com.callazo.salamander.renderer;

import com.callazo.green.common.salamander.ccn.CcnProperties;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.renderer.requests.ccn.CcnPicDefServiceRequest;
import com.callazo.salamander.renderer.services.Service;

import java.io.File;

import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The CCN pic-def file of the test air handler: its pic type, the decisions of its selected ICEs
 * and its names.
 */
class CcnPicDefTest {

    @TempDir
    File temp;

    @Test
    void picDefHoldsTheDecisionsOfTheSelectedIces() throws Exception {
        TestProjects test = new TestProjects(temp);
        // The equipment key fills only the first argument, which comes out as the pic-type
        // element; every other field is null.
        test.library.ccnProperties.put("equipment", new CcnProperties("AHU_PIC", null, null, null, null, null, null));
        // The third, fourth and fifth arguments appear in the expected output as the decision's
        // table, point and value: CONFIG, FAN_TYPE, 2.
        test.library.ccnProperties.put("supply_fan", new CcnProperties(null, null, "CONFIG", "FAN_TYPE", "2", null, null));
        // The return fan is given a decision too, but the expected XML has no decision for it, so
        // the test also checks that this entry is left out.
        test.library.ccnProperties.put("return_fan", new CcnProperties(null, null, "CONFIG", "RET_FAN", "1", null, null));
        TestProjects.RecordingObserver observer = new TestProjects.RecordingObserver();
        Renderer renderer = new Renderer(TestProjects.preferences(Service.Type.CCN), observer);
        CcnPicDefServiceRequest request = new CcnPicDefServiceRequest(test.project.getConnection(), observer);
        // The file name is resolved in the temp folder; the three names that follow come out
        // lowercased, e.g. "AHU-1 English" as "ahu-1 english".
        request.initialize(test.equipment, temp, "ahu1_picdef.xml", "AHU-1 English", "AHU-1 Metric", "AHU View");
        renderer.addRequest(request);

        renderer.render();

        // The message is the result itself, so a failure shows why the request did not succeed.
        assertTrue(request.getResult().wasSuccessful(), String.valueOf(request.getResult()));
        Element picDef = Dom4JUtility.loadXMLDocument(new File(temp, "ahu1_picdef.xml"));
        assertEquals("<pic-def><pic-type>AHU_PIC</pic-type><decision><table>CONFIG</table><point>FAN_TYPE</point><value>2</value></decision>"
                + "<equipment>ahu-1 english</equipment><metric-equipment>ahu-1 metric</metric-equipment><view>ahu view</view></pic-def>",
                picDef.asXML());
    }
}
