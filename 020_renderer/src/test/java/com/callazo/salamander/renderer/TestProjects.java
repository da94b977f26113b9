/*
 * Builds the shared fixture for the renderer tests. The constructor first fills a TestLibrary with
 * the supply fan's sequence text and a three-point list, and stores the same template bytes under
 * three template names. It then creates a project bound to library.connection(), with settings,
 * empty bidders and codes, related sections and three product lists. Last it adds one equipment
 * whose "fans" category holds the two fan ICEs. The connection is made once, but it reads the
 * library maps on each call, so tests can still add to the library afterwards. Static helpers add
 * building codes, record observer calls as text, and build preferences that start only the chosen
 * services.
 */
package com.callazo.salamander.renderer;

import com.callazo.salamander.common.renderer.LogicRendererAPI;
import com.callazo.salamander.common.renderer.ViewRendererAPI;
import com.callazo.salamander.foundation.project.Bidders;
import com.callazo.salamander.foundation.project.BuildingCode;
import com.callazo.salamander.foundation.project.BuildingCodes;
import com.callazo.salamander.foundation.project.CodeReference;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.ICE;
import com.callazo.salamander.foundation.project.ICECategory;
import com.callazo.salamander.foundation.project.PointList;
import com.callazo.salamander.foundation.project.Products;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.RelatedSections;
import com.callazo.salamander.foundation.project.Settings;
import com.callazo.salamander.foundation.types.PointType;
import com.callazo.salamander.renderer.requests.BaseRequest;
import com.callazo.salamander.renderer.services.Service;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * A project with one air handler ("AHU-1", two of them) whose supply fan ICE is selected and whose
 * return fan ICE is not, in a test library; plus a renderer that records what its observer hears.
 */
class TestProjects {
    final TestLibrary library = new TestLibrary();
    final Project project;
    final Equipment equipment;
    final ICE supplyFan;
    final ICE returnFan;

    TestProjects(File tempFolder) throws Exception {
        // The text mixes an input element carrying a value with a list, and it sits under the same
        // key as the point list below.
        library.sequenceTexts.put("supply_fan", "<div>The supply fan starts at <input name=\"start\" value=\"6:00\"/> each day."
                + "<ul><li>It proves flow.</li><li>It alarms on failure.</li></ul></div>");
        PointList fanPoints = new PointList();
        fanPoints.addPoint("Fan Status", PointType.BI, true, true, true);
        fanPoints.addPoint("Fan Start", PointType.BO, false, false, true);
        fanPoints.addPoint("Supply Temp", PointType.AI, true, false, true);
        library.pointLists.put("supply_fan", fanPoints);
        // All three template names get identical bytes; TestLibrary serves them only for odt
        // requests.
        library.templates.put("sequence_points_template", OdtTemplate.bytes());
        library.templates.put("spec_template_2004", OdtTemplate.bytes());
        library.templates.put("compliance_checklist_template", OdtTemplate.bytes());

        project = new Project("Test Plant");
        // The connection must be set before RelatedSections and Products are built, since both are
        // given project.getConnection().
        project.setConnection(library.connection());
        project.setTempFolder(tempFolder);
        Settings settings = new Settings();
        // The name is left with numeric character references rather than literal quotes.
        settings.setProjectName("Main &#0034;Plant&#0034;");
        settings.setCsi2004Format(true);
        project.setSettings(settings);
        project.setBidders(new Bidders());
        project.setCodes(new BuildingCodes());
        project.setRelatedSections(new RelatedSections(project.getConnection()));
        // setProducts is called once for each of the three product types, each with its own
        // Products built on the same connection.
        for (String type : new String[]{Products.FURNISHED_NOT_INSTALLED, Products.INSTALLED_NOT_FURNISHED, Products.NOT_FURNISHED_NOT_INSTALLED}) {
            project.setProducts(new Products(type, project.getConnection()));
        }

        equipment = new Equipment("Air Handler", "ahu", "1");
        equipment.setDisplayName("AHU-1");
        // Quantity 2 gives the equipment two units, as the class comment describes.
        equipment.setQuantity(2);
        equipment.setConnection(project.getConnection());
        ICECategory fans = equipment.addIceCategory("fans", "Fans", true, true, true);
        // The two ICEs share the category and differ in name and in the fourth argument, true here
        // and false for the return fan, which makes only the supply fan selected.
        supplyFan = new ICE(fans, "supply_fan", "Supply fan", true, false, false, true, true, false);
        returnFan = new ICE(fans, "return_fan", "Return fan", false, false, false, true, true, false);
        fans.addIce(supplyFan);
        fans.addIce(returnFan);
        project.addEquipment(equipment);
    }

    /**
     * Each reference is added already selected, while the code's own selection is left to the
     * caller; the code is appended to the given BuildingCodes.
     */
    static void addCode(BuildingCodes codes, String description, boolean selected, String... references) {
        BuildingCode code = new BuildingCode();
        code.setDescription(description);
        code.setSelected(selected);
        for (String reference : references) {
            CodeReference codeReference = new CodeReference();
            codeReference.setDescription(reference);
            codeReference.setSelected(true);
            code.addReference(codeReference);
        }
        codes.addBuildingCode(code);
    }

    /** Records the observer calls as text, for example "complete SPEC". */
    static class RecordingObserver implements RendererObserver {
        /**
         * Events in call order, for example "start X", "complete Y" or "error X".
         */
        final List<String> events = new ArrayList<String>();
        /**
         * The results of serviceError calls, kept in order; tests pass them as assertion messages.
         */
        final List<RendererResult> errors = new ArrayList<RendererResult>();

        public void startingService(Service.Type serviceType) {
            events.add("start " + serviceType);
        }

        /**
         * Progress is ignored, so events holds only start, complete and error lines.
         */
        public void reportProgress(BaseRequest request, int requestComplete, int overallComplete) {
        }

        public void requestComplete(BaseRequest request) {
            events.add("complete " + request.getType());
        }

        public void serviceError(Service.Type serviceType, RendererResult result) {
            events.add("error " + serviceType);
            errors.add(result);
        }
    }

    /** Preferences that start the listed services and offer no logic or view engine. */
    static RendererPreferences preferences(Service.Type... allowed) {
        // EnumSet.of needs a first element, so the first type is passed on its own and then the
        // whole array again; the repeat is harmless in a set. For example, preferences(A, B)
        // becomes of(A, [A, B]), which is {A, B}. With no arguments, no service starts.
        Set<Service.Type> types = allowed.length == 0 ? EnumSet.noneOf(Service.Type.class) : EnumSet.of(allowed[0], allowed);
        return new RendererPreferences() {
            public boolean shouldStartService(Service.Type serviceType) {
                return types.contains(serviceType);
            }

            // With null engines, only services that need no logic or view engine can produce
            // output.
            public LogicRendererAPI getLogicRenderer() {
                return null;
            }

            public ViewRendererAPI getViewRenderer() {
                return null;
            }
        };
    }
}
