/*
 * Drives the library code end to end against files in one output directory: createLibrary builds
 * and fills a library database, and main then reads it back through mappers and a graphic query,
 * exports it to a .sal, tries to open that, and builds, saves and reloads a project over a direct
 * connection before running spec rules on it. The database stays open across all of these steps
 * and is closed in a finally block, so each step that takes it must run before that close. Only
 * after the close is a local login service started and login called twice. login writes
 * alc/ssl.properties into the same directory and points user.dir at that directory while it
 * authenticates. The public helpers take the directory, database or connection as arguments
 * instead of keeping any state of their own.
 */
package com.callazo.salamander;

import com.callazo.green.addonsupport.xdatabase.DatabaseConnectionInfo;
import com.callazo.green.common.foundation.RemoteAuthentication;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.serialize.SecureSignedZipStreamDataOutputter;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.SalFileBuilder;
import com.callazo.salamander.common.SalamanderRemoteAuthenticator;
import com.callazo.salamander.common.renderer.LogicRendererAPI;
import com.callazo.salamander.common.renderer.ViewRendererAPI;
import com.callazo.salamander.common.sal.EquipmentBuilderSalConnection;
import com.callazo.salamander.common.sal.SalPreferencesImpl;
import com.callazo.salamander.foundation.connection.ConnectionFactory;
import com.callazo.salamander.foundation.connection.DBConnection;
import com.callazo.salamander.foundation.connection.SalConnectionException;
import com.callazo.salamander.foundation.connection.SalPreferences;
import com.callazo.salamander.foundation.datastore.definitions.AccessControlDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.GraphicDef;
import com.callazo.salamander.foundation.datastore.definitions.ICECategoryDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.PointListDef;
import com.callazo.salamander.foundation.datastore.definitions.SequenceOfOperationDef;
import com.callazo.salamander.foundation.datastore.definitions.TemplateDef;
import com.callazo.salamander.foundation.datastore.definitions.i18n.SupportedLocaleDef;
import com.callazo.salamander.foundation.datastore.export.ExportSettings;
import com.callazo.salamander.foundation.datastore.export.renderer.ExportRenderer;
import com.callazo.salamander.foundation.datastore.query.GraphicQuery;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.AccessControlMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.AttachmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.DriverMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.DriverUsageMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentCategoryMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.GraphicMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICECategoryMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.PointListMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.PointMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ProgramSpecMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ResourceMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SALAttributeMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SchematicMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SequenceOfOperationMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SupportedLocaleMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.TemplateMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.DriverDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.EquipmentCategoryDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.ICEDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.SalAttributeDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.TemplateDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.rules.RuleTransformer;
import com.callazo.salamander.foundation.types.PointType;
import com.callazo.salamander.foundation.types.Sal;
import com.callazo.salamander.foundation.types.SchematicType;
import com.callazo.salamander.foundation.types.identifier.AttachmentIdentifier;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;
import com.callazo.salamander.foundation.types.identifier.PointListIdentifier;
import com.callazo.salamander.foundation.types.identifier.ProgramSpecIdentifier;
import com.callazo.salamander.foundation.types.identifier.SchematicIdentifier;
import com.callazo.salamander.foundation.types.identifier.SequenceIdentifier;
import com.callazo.stubs.salamanderauth.SalamanderServiceStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.ZipOutputStream;

/**
 * Example of the host's part (the equipment builder, which is not in the tree) for the library
 * code: creates a library database and authors two pieces of equipment and one access-control
 * user in it, lists the microblocks the supply fan's graphic refers to, exports the library to a
 * .sal file and tries to open that (refused at the licence check: nothing is licensed), opens the
 * database as a library, makes a project of both pieces of equipment, saves it and opens it
 * again, runs the spec rules on it, and logs in against the login service stand-in on loopback,
 * once with a wrong password.
 * The library database is an H2 file database in PostgreSQL mode (standing in for the PostgreSQL
 * server) named "library" in the output directory, which also gets the .sal, "project.xml" and
 * "alc/ssl.properties"; 020's example renders that project.
 * Argument: the output directory (default: a new temporary one).
 */
public final class SalamanderExample {

    /**
     * File name of the saved project in the output directory; makeProject writes the project to
     * this file and builds the returned project by reading it back.
     */
    public static final String PROJECT_FILE = "project.xml";
    /**
     * Default namespace of the view markup in FAN_GRAPHIC, so every unprefixed element there
     * (view, panel, value, button, label) belongs to it.
     */
    public static final String GRAPHIC_NAMESPACE = "urn:callazo:parts:view-source";
    /** The supply fan's graphic: a view whose controls show three microblocks. */
    public static final String FAN_GRAPHIC = "<view xmlns=\"" + GRAPHIC_NAMESPACE + "\" name=\"fan\">"
            + "<target-resolution width=\"200\" height=\"80\"/>"
            + "<panel name=\"fan\"><value expression=\"fan_status/present_value\"/><value expression=\"FAN_STATUS/alarm\"/>"
            + "<button microblock=\"fan_start\"/><value auto-expression=\"sat/present_value\" hand-expression=\"\"/>"
            + "<label text=\"Supply fan\"/></panel></view>";
    /**
     * Package prefix joined to the class names in specRules' template, so each rule's class
     * attribute holds a fully qualified class name.
     */
    private static final String RULES = "com.callazo.salamander.foundation.rules.";

    /**
     * Only static members, so no instances are made.
     */
    private SalamanderExample() {
    }

    public static void main(String[] args) throws Exception {
        // With an argument the directory is created if it is missing and reused if it exists;
        // without one a new temporary directory whose name starts with "salamander" is made.
        Path out = args.length > 0 ? Files.createDirectories(Path.of(args[0])) : Files.createTempDirectory("salamander");
        SALCrossDatabase database = createLibrary(out);
        // The URL printed is the one info builds, the same one createLibrary used for
        // createDatabase.
        System.out.println("library database: " + info(out).getUrl());
        try {
            // Lists every stored access-control user, the "designer" created by createLibrary
            // among them, and reports whether getPassword gave back a value or null.
            for (AccessControlDef user : AccessControlMapper.findAll(database))
                System.out.println("access control: " + user + (user.getPassword() == null ? ", password unreadable" : ", password decrypted"));
            // fanGraphic takes the first graphic stored under the symbol name "fan.view";
            // getCustomRefNames then gives the names its view refers to.
            System.out.println("graphic of supply_fan refers to: " + GraphicQuery.getCustomRefNames(fanGraphic(database)));
            // The .sal is written into the output directory next to the database files.
            File sal = exportSal(database, out);
            System.out.println("exported: " + sal);
            // openSal never throws SalConnectionException; it returns "opened" or the refusal
            // text, so main goes on either way.
            System.out.println("opening it: " + openSal(sal));

            // A direct connection over the database already open here, with preferences built
            // fresh by preferences().
            DBConnection library = ConnectionFactory.createDirectDatabaseConnection(database, preferences());
            Project project = makeProject(library, out.resolve(PROJECT_FILE).toFile());
            // getEquipmentList gives untyped items, hence the cast to Equipment.
            for (Object item : project.getEquipmentList()) {
                Equipment equipment = (Equipment) item;
                System.out.println("project equipment: " + equipment.getDisplayName() + " " + equipment.getType() + " "
                        + equipment.getVersion() + ", selected ICEs " + equipment.getSelectedIces(true).size());
            }
            // Renders the two-rule template against the reloaded project and prints the resulting
            // XML.
            System.out.println("spec rules: " + specRules(project));
        } finally {
            // Closed even when a step above throws; nothing after this point uses the database.
            database.closeDatabase();
        }

        // One account for the login service, keyed by user name; the first login below uses the
        // same name and password.
        Properties users = new Properties();
        users.setProperty("engineer", "s3cret|design,download|view");
        SalamanderServiceStandIn service = new SalamanderServiceStandIn(users);
        // Port 0 is passed and the address is read back through getUrl afterwards instead of being
        // built here.
        service.start(0);
        try {
            // Same user twice, first with the matching password, then with a wrong one, so both
            // results are printed side by side.
            System.out.println("login engineer/s3cret: " + text(login(out, service.getUrl(), "engineer", "s3cret")));
            System.out.println("login engineer/wrong: " + text(login(out, service.getUrl(), "engineer", "wrong")));
        } finally {
            // Stopped in finally so the service does not keep running when a login throws.
            service.stop();
        }
    }

    /** The library database in the directory. */
    public static DatabaseConnectionInfo info(Path dir) {
        // A file database named "library" under the absolute directory; NON_KEYWORDS lets VALUE
        // and USER be used as plain identifiers. createLibrary and openLibrary both go through
        // this, so they share URL, user and password.
        return new DatabaseConnectionInfo("jdbc:h2:file:" + dir.toAbsolutePath().resolve("library")
                + ";MODE=PostgreSQL;NON_KEYWORDS=VALUE,USER", "author", "secret");
    }

    /** What the equipment builder hands the library code: its licence (none is installed). */
    public static SalPreferences preferences() {
        // Each call builds new preference and licence objects; nothing is cached between calls.
        return new SalPreferencesImpl(new EquipmentBuilderSalConnection.EquipmentBuilderLicense(), new InternationalizationLord());
    }

    /** Opens the library database made in the directory by createLibrary. */
    public static SALCrossDatabase openLibrary(Path dir) throws Exception {
        // Same start as createLibrary, initialize before touching the database, but openDatabase
        // instead of createDatabase, so the files createLibrary made in the directory are reused.
        SALCrossDatabase database = new SALCrossDatabase();
        database.initialize(Sal.OEM_TEST);
        database.openDatabase(info(dir));
        return database;
    }

    /**
     * Creates the library database: an air handler (its supply fan with sequence, program spec,
     * points and a graphic; a schematic, a driver and a manual) and a zone, the templates a new
     * project starts from, and the user "designer" with read-only access.
     */
    public static SALCrossDatabase createLibrary(Path dir) throws Exception {
        SALCrossDatabase database = new SALCrossDatabase();
        database.initialize(Sal.OEM_TEST);
        database.createDatabase(info(dir));
        // The user name set here is the same "author" that info connects with.
        database.setCurrentUserName("author");
        Locale en = Locale.ENGLISH;
        // The category gets its display name from a new English resource; both AHU and zone are
        // created in it.
        EquipmentCategoryDefInstance category = new EquipmentCategoryDefInstance(database);
        category.setReferenceName("air_systems");
        category.setResourceID(ResourceMapper.createResourceDef(database, en, "Air Systems", null).getID());
        category.setPublish(true);
        EquipmentCategoryMapper.add(database, category);

        // The reference name here is the one makeProject later asks the connection for with
        // getEquipment.
        EquipmentDef ahu = EquipmentMapper.createEquipment(database, "variable_air_volume_ahu", en, "VAV Air Handler", "2", "1",
                category, 1, true, true, "ahu.png", false, true, false, false, "");
        // The sequence contains an input named "start"; inputs in a sequence are found by their
        // name attribute.
        ICEDef fan = addIce(database, ahu, "Fans", "supply_fan", "Supply fan",
                "<div>The supply fan starts at <input name=\"start\" value=\"6:00\"/> each day.</div>");
        ProgramSpecMapper.createProgramSpec(database, en, "<p>Start the supply fan.</p>", fan, null, ProgramSpecIdentifier.base);
        // Point list tied to the fan ICE; both points created below are added to it.
        PointListDef points = PointListMapper.createPointListDef(database, fan, null, PointListIdentifier.base);
        PointMapper.createPointDef(database, en, "Fan Status", PointType.BI, true, true, true, points);
        PointMapper.createPointDef(database, en, "Supply Temp", PointType.AI, true, false, true, points);
        // Stored as a signed view under the symbol name "fan.view", the name fanGraphic searches
        // for.
        GraphicMapper.createGraphicDef(database, signedView(FAN_GRAPHIC), "", "fan.view", null, ahu, fan, false, GraphicIdentifier.base);
        // The drawing's second layer is named "supply_fan", the reference name of the ICE added
        // above.
        SchematicMapper.createSchematicDef(database, SchematicType.visio, vdx().getBytes(StandardCharsets.UTF_8), "", "ahu.vdx", ahu,
                SchematicIdentifier.base);
        DriverDefInstance driver = new DriverDefInstance(database);
        // makeProject selects the driver by this exact name on the AHU, so the two strings must
        // stay equal.
        driver.setName("drv_ahu_1-00.driver");
        driver.setData("DRIVER".getBytes(StandardCharsets.US_ASCII));
        DriverMapper.add(database, driver);
        // Links the driver to the AHU equipment.
        DriverUsageMapper.createDriverUsageDef(database, ahu, driver, true);
        AttachmentMapper.createAttachment(database, ahu, "Manual", "manual.pdf", "%PDF-1.4".getBytes(StandardCharsets.US_ASCII), "",
                AttachmentIdentifier.base);

        // Second equipment, under the same category as the AHU; it gets one ICE and no points,
        // graphic, schematic or driver.
        EquipmentDef zone = EquipmentMapper.createEquipment(database, "variable_air_volume_zone", en, "VAV Zone", "1", "0",
                category, 2, true, true, "zone.png", false, true, false, false, "");
        addIce(database, zone, "Sensors", "zone_temp", "Zone temperature", "<div>The zone temperature is measured.</div>");

        // An exported library attribute stored as a name/value pair.
        SalAttributeDefInstance viewType = new SalAttributeDefInstance(database);
        viewType.setName("preferred_view_type");
        viewType.setValue("graphic");
        viewType.setExport(true);
        SALAttributeMapper.add(database, viewType);
        addTemplate(database, "section_mappings", "<section_mappings/>");
        // Skeleton of a specification document with empty lists for versions, settings, equipment
        // and history, and three product groups.
        addTemplate(database, "specproject", "<specification name=\"\"><versions/><settings/>"
                + "<products reference_name=\"products_furnished_not_installed\" name=\"Products furnished but not installed\"/><products reference_name=\"products_installed_not_furnished\" name=\"Products installed but not furnished\"/>"
                + "<products reference_name=\"products_not_furnished_not_installed\" name=\"Products not furnished or installed\"/><relatedsections/><bidders/><codes/>"
                + "<equipment_list/><history/></specification>");

        // The one access-control user, with read-only access; main later reports how its password
        // reads back.
        AccessControlMapper.create(database, "designer", "d3sign!", AccessControlDef.AccessLevel.read_only);
        return database;
    }

    /**
     * Each call makes a new ICE category for the equipment, with sort order 1, and puts one ICE
     * into it together with its English spec sequence.
     */
    private static ICEDef addIce(SALCrossDatabase database, EquipmentDef equipment, String categoryName, String referenceName,
                                 String displayName, String sequence) throws Exception {
        ICECategoryDef category = ICECategoryMapper.createICECategoryDef(database, Locale.ENGLISH, categoryName, true, equipment, 1,
                true, true, true);
        ICEDefInstance ice = new ICEDefInstance(database);
        ice.setICECategory(category);
        ice.setReferenceName(referenceName);
        // The ICE's display name comes from a new English resource, as with the equipment
        // category.
        ice.setResourceID(ResourceMapper.createResourceDef(database, Locale.ENGLISH, displayName, null).getID());
        ice.setSortOrder(1);
        ice.setDefaultSelected(true);
        ice.setShowInSpec(true);
        ice.setShowInEngineering(true);
        ice.setPublish(true);
        // The ICE is stored first; the sequence created next is tied to this same ice object.
        ICEMapper.add(database, ice);
        SequenceOfOperationMapper.createSequenceOfOperationDef(database, Locale.ENGLISH, sequence, SequenceOfOperationDef.Type.spec,
                ice, null, SequenceIdentifier.base);
        return ice;
    }

    private static void addTemplate(SALCrossDatabase database, String name, String xml) throws Exception {
        // Stored as an XML template under the given reference name, with the text encoded as
        // UTF-8.
        TemplateDefInstance template = new TemplateDefInstance(database);
        template.setReferenceName(name);
        template.setType(TemplateDef.Type.xml);
        template.setData(xml.getBytes(StandardCharsets.UTF_8));
        TemplateMapper.add(database, template);
    }

    /** A view file as the view builder writes it: a signed zip whose "source.cjv" is the view. */
    public static byte[] signedView(String source) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writes a single entry named by GraphicQuery.CJV_FILE_NAME, the name the graphic query
        // uses for the view source.
        SecureSignedZipStreamDataOutputter outputter = new SecureSignedZipStreamDataOutputter(new ZipOutputStream(bytes));
        outputter.writeEntry(GraphicQuery.CJV_FILE_NAME, source.getBytes(StandardCharsets.UTF_8));
        // Closed before the bytes are taken, so everything the outputter wrote is in the array.
        outputter.close();
        return bytes.toByteArray();
    }

    /** A drawing with a frame layer and one layer per ICE. */
    private static String vdx() {
        // For each name at index i a layer with IX i and a shape with ID i+1 in that layer are
        // added: "frame" gives layer 0 and shape 1, "supply_fan" gives layer 1 and shape 2.
        StringBuilder layers = new StringBuilder();
        StringBuilder shapes = new StringBuilder();
        String[] names = {"frame", "supply_fan"};
        for (int i = 0; i < names.length; i++) {
            layers.append("<Layer IX=\"").append(i).append("\"><Name>").append(names[i]).append("</Name></Layer>");
            shapes.append("<Shape ID=\"").append(i + 1).append("\" Name=\"Shape_").append(names[i])
                    .append("\"><LayerMem><LayerMember>").append(i).append("</LayerMember></LayerMem></Shape>");
        }
        // The layers go into the page sheet and the shapes into the page's shape list.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><VisioDocument xmlns=\"http://schemas.microsoft.com/visio/2003/core\">"
                + "<Pages><Page ID=\"0\" NameU=\"Page-1\"><PageSheet>" + layers + "</PageSheet><Shapes>" + shapes
                + "</Shapes></Page></Pages></VisioDocument>";
    }

    public static GraphicDef fanGraphic(SALCrossDatabase database) {
        // Takes the first match; with nothing stored under "fan.view", get(0) throws
        // IndexOutOfBoundsException.
        return GraphicMapper.findAllBySymbolName(database, "fan.view").get(0);
    }

    public static File exportSal(SALCrossDatabase database, Path dir) throws Exception {
        // Exports the default locale only, which is also passed as the one-element locale list.
        SupportedLocaleDef english = SupportedLocaleMapper.findDefault(database);
        // Both renderers are null, so the export runs without a logic or view renderer.
        ExportRenderer noRenderers = new ExportRenderer() {
            public LogicRendererAPI getLogicRenderer() {
                return null;
            }

            public ViewRendererAPI getViewRenderer() {
                return null;
            }
        };
        List<SupportedLocaleDef> locales = new ArrayList<SupportedLocaleDef>();
        locales.add(english);
        // execute is given the directory and returns a path string, which is wrapped in a File.
        return new File(new SalFileBuilder().execute(dir.toString(), new ExportSettings(database, noRenderers, "", english, locales, "6.0")));
    }

    /** Opens the .sal as the equipment builder does; gives the refusal's message. */
    public static String openSal(File sal) {
        // Only SalConnectionException is turned into a message; any other exception reaches the
        // caller.
        try {
            ConnectionFactory.createDirectFileConnection(sal, preferences());
            return "opened";
        } catch (SalConnectionException e) {
            return "refused: " + e.getMessage();
        }
    }

    /**
     * A new project of the library with one of each piece of equipment, saved to the file and
     * opened again from it.
     */
    public static Project makeProject(DBConnection library, File file) throws Exception {
        // Builds the project in memory, selects the driver on the first item, which is the AHU
        // since it is added first, then saves it.
        Project project = library.newProject("Main Plant");
        for (String type : new String[]{"variable_air_volume_ahu", "variable_air_volume_zone"}) {
            Equipment equipment = library.getEquipment(type, Locale.ENGLISH);
            project.addEquipment(equipment);
        }
        ((Equipment) project.getEquipmentList().get(0)).setSelectedDriverName("drv_ahu_1-00.driver");
        project.saveAs(file.getPath());
        try (InputStream in = new FileInputStream(file)) {
            // The project returned is the one read back from the saved file, not the one built
            // above.
            return library.createProjectFromXML("Main Plant", in);
        }
    }

    /** The spec rules on a template whose parts hold for some projects only. */
    public static String specRules(Project project) throws Exception {
        // Two rule elements, each naming a rule class, wrapped around plain paragraphs;
        // render(false) applies them to the project.
        String template = "<section><p>Controls for the project.</p>"
                + "<rule class='" + RULES + "XReferenceAHUSpecs'><p>See the air handler specifications.</p></rule>"
                + "<rule class='" + RULES + "NeedVAVAHU1'><p>Add a VAV air handler.</p></rule></section>";
        return new RuleTransformer(project, Dom4JUtility.loadXMLDocumentFromString(template)).render(false).asXML();
    }

    /**
     * Logs in through the login service at the url; the service address is read from
     * alc/ssl.properties below the working directory, which is the directory meanwhile.
     */
    public static RemoteAuthentication.Result login(Path dir, String url, String user, String password) throws Exception {
        // mkdirs makes alc when missing and leaves it alone when it exists, so repeated logins
        // reuse the directory.
        File alc = dir.resolve("alc").toFile();
        alc.mkdirs();
        Properties ssl = new Properties();
        ssl.setProperty("webservice", url);
        // The certificate location points into the directory, but no file is written there.
        ssl.setProperty("certificate_location", dir.resolve("none.jks").toString());
        try (OutputStream out = new FileOutputStream(new File(alc, "ssl.properties"))) {
            ssl.store(out, null);
        }
        // Both properties are saved first so the finally block can put them back.
        String userDir = System.getProperty("user.dir");
        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        // authenticate runs with user.dir set to the output directory, where alc/ssl.properties
        // was just written.
        System.setProperty("user.dir", dir.toAbsolutePath().toString());
        try {
            return new SalamanderRemoteAuthenticator().authenticate(user, password, "engineering");
        } finally {
            // Restored whether authenticate returns or throws; the trust store is cleared rather
            // than set when it had no value before the call.
            System.setProperty("user.dir", userDir);
            if (trustStore == null)
                System.clearProperty("javax.net.ssl.trustStore");
            else
                System.setProperty("javax.net.ssl.trustStore", trustStore);
        }
    }

    private static String text(RemoteAuthentication.Result result) {
        // Shows the user name and both authorization strings of the result, each authorization in
        // single quotes.
        return "user " + result.userName + ", private '" + result.privateAuthorization + "', public '" + result.publicAuthorization + "'";
    }
}
