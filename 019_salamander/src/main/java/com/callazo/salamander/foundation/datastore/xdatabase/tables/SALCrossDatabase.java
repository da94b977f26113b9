/*
 * Builds the whole SAL schema on top of the xdatabase Database base class, and manages the
 * connection used to reach it. initialize must run first: it constructs every table object in
 * dependency order against the inherited schema. Either createDatabase, which builds the database
 * and seeds it with an access-control entry and two default rows, or openDatabase then connects
 * and remembers the connection info. getConnection reuses that stored info to reconnect after a
 * timeout. The public table fields are the shared entry point other code uses to build queries.
 * The renderers, Sal object and current user name are plain holders set by callers.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.tables;

import com.callazo.green.addonsupport.xdatabase.Database;
import com.callazo.green.addonsupport.xdatabase.DatabaseConnection;
import com.callazo.green.addonsupport.xdatabase.DatabaseConnectionInfo;
import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.addonsupport.xdatabase.DatabaseVersionMismatchException;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.green.addonsupport.xdatabase.type.SQLBool;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.common.renderer.LogicRendererAPI;
import com.callazo.salamander.common.renderer.ViewRendererAPI;
import com.callazo.salamander.foundation.datastore.definitions.AccessControlDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.AccessControlMapper;
import com.callazo.salamander.foundation.types.Sal;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class SALCrossDatabase extends Database
{
    private Sal sal;
    private LogicRendererAPI logicRenderer = null;
    private ViewRendererAPI viewRenderer = null;
    public Database database;
    private String currentUserName;
    /**
     * Stored by createDatabase and openDatabase so that getConnection can reconnect later. It
     * stays null until one of them is called.
     */
    private DatabaseConnectionInfo connectionInfo;
    /**
     * The timer receives this instance during field initialisation, before the constructor body
     * and initialize have run.
     */
    private SALCrossDatabaseConnectionTimer connectionTimer = new SALCrossDatabaseConnectionTimer(this);

    //Security table
    public AccessControlTable accessControlTable;

    //EQU equipment tables
    public EquipmentTable equipmentTable;
    public EquipmentCategoryTable equipmentCategoryTable;

    // ICE table
    public ICECategoryTable iceCategoryTable;
    public ICETable iceTable;

    //ICE Reference tables
    public GlobalICEReferenceTable globalICEReferenceTable;

    //Option tables
    public OptionTable optionTable;

    //Attachment tables
    public AttachmentTable attachmentTable;

    public ParseFileTable parseFileTable;

    //ICE BacView tables
    public BACViewScreenTable bacViewScreenTable;
    public I18NKeyTable i18NKeyTable;
    public I18NKeyUsageTable i18NKeyUsageTable;
    public I18NTranslationTable i18NTranslationTable;
    public I18NNoteTable i18NNoteTable;
    public LinkTable linkTable;
    public BACViewAlarmTable bacViewAlarmTable;
    public BACViewTextTable bacViewTextTable;


    // Option BacView tables
    public CCNPropertiesTable ccnPropertiesTable;
    public GraphicTable graphicTable;
    public LogicTable logicTable;
    public LogicUnitTable logicUnitTable;
    public PointListTable pointListTable;
    public PointTable pointTable;
    public SALAttributeTable salAttributeTable;
    public SchematicTable schematicTable;
    public BACViewFileTable bacViewFileTable;
    public SequenceOfOperationTable sequenceOfOperationTable;

    public ConfigurationTextTable configurationTextTable;

    //ICE ICE Help Tables
    public ICEHelpTable iceHelpTable;
    public TemplateTable templateTable;



    //Site wide tables
    public SupportedLocaleTable supportedLocaleTable;
    public I18NLastFileTable i18NLastFileTable;
    public SourceControlTable sourceControlTable;
    public ResourceTable resourceTable;
    public ProgramSpecTable programSpecTable;
    public DriverTable driverTable;
    public DriverUsageTable driverUsageTable;

    public PermissionsTable permissionsTable;

    public SelectionMappingTable selectionMappingTable;
    public LonMappingTable lonMappingTable;

    public EquipmentTouchTable equipmentTouchTable;


    /**
     * Passes the name "SAL" and the value 1 to the Database constructor. The table fields stay
     * null until initialize is called.
     */
    public SALCrossDatabase() {
        super("SAL", 1);
    }

    /**
     * Each table constructor reads key columns from tables it is given, so any table must be
     * created after the tables it references. For example, equipmentCategoryTable comes before
     * equipmentTable, and supportedLocaleTable and i18NKeyTable come before the usage,
     * translation, note and last-file tables. Moving a line above one of its dependencies would
     * pass a null table and fail.
     */
    public void initialize(Sal salIn)
    {

        sal = salIn;

              //instantiate all instances needed for querying and creating tables
              resourceTable = new ResourceTable(schema);
              equipmentCategoryTable = new EquipmentCategoryTable(schema);
              driverTable =new DriverTable(schema);
              equipmentTable = new EquipmentTable(schema, equipmentCategoryTable);
              iceCategoryTable = new ICECategoryTable(schema,equipmentTable, resourceTable);
              iceTable = new ICETable(schema, iceCategoryTable, resourceTable);
              optionTable = new OptionTable(schema, iceTable, resourceTable);
              accessControlTable = new AccessControlTable(schema);
              driverUsageTable = new DriverUsageTable(schema, equipmentTable, driverTable);
              globalICEReferenceTable= new GlobalICEReferenceTable(schema, equipmentTable,iceTable);
              attachmentTable = new AttachmentTable(schema,equipmentTable);
              parseFileTable = new ParseFileTable(schema,equipmentTable);

              supportedLocaleTable = new SupportedLocaleTable(schema);
              i18NKeyTable = new I18NKeyTable(schema);
              i18NKeyUsageTable = new I18NKeyUsageTable(schema, equipmentTable, i18NKeyTable);
              i18NTranslationTable = new I18NTranslationTable(schema,i18NKeyTable, supportedLocaleTable);
              i18NNoteTable = new I18NNoteTable(schema,i18NKeyTable);
              i18NLastFileTable = new I18NLastFileTable(schema,  supportedLocaleTable);

              linkTable = new LinkTable(schema, iceTable);

              bacViewAlarmTable = new BACViewAlarmTable (schema, resourceTable);
              bacViewScreenTable = new BACViewScreenTable(schema, equipmentTable);

              bacViewTextTable = new BACViewTextTable(schema, equipmentTable, bacViewScreenTable, iceTable, optionTable);

              ccnPropertiesTable =new CCNPropertiesTable(schema);
              graphicTable = new GraphicTable(schema, equipmentTable, iceTable,optionTable);
              logicTable = new LogicTable(schema, iceTable, optionTable, equipmentTable);
              logicUnitTable =new LogicUnitTable(schema, iceTable);
              pointListTable = new PointListTable(schema, iceTable, optionTable);
              pointTable=new PointTable(schema, pointListTable, resourceTable);
              salAttributeTable=new SALAttributeTable(schema);
              schematicTable= new SchematicTable(schema, equipmentTable);
              bacViewFileTable= new BACViewFileTable(schema, equipmentTable);
              sequenceOfOperationTable = new SequenceOfOperationTable(schema,iceTable, optionTable);

              configurationTextTable = new ConfigurationTextTable(schema,iceTable, optionTable, resourceTable);


             iceHelpTable = new ICEHelpTable(schema, optionTable, iceTable, resourceTable);
             templateTable= new TemplateTable(schema);
             sourceControlTable = new SourceControlTable(schema);
             programSpecTable = new ProgramSpecTable(schema,iceTable, optionTable);


            permissionsTable = new PermissionsTable(schema,equipmentTable);

            selectionMappingTable = new SelectionMappingTable(schema, equipmentTable);

            lonMappingTable = new LonMappingTable(schema, equipmentTable);

            equipmentTouchTable = new EquipmentTouchTable(schema, equipmentTable);
    }

    public DatabaseConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }


    /**
     * Stores the connection info before create so a later timeout can reconnect. It then grants
     * the connecting user full access. Finally it inserts a supportsEikon attribute set to "false"
     * with export off, and an "en" locale marked as default. The inserts use salAttributeTable and
     * supportedLocaleTable, so initialize must have run first.
     */
    public void createDatabase(DatabaseConnectionInfo connectionInfo) throws DatabaseException {
         this.connectionInfo = connectionInfo;
         create(this.connectionInfo);
         AccessControlMapper.create(this, connectionInfo.getUser(), connectionInfo.getPasswd(), AccessControlDef.AccessLevel.full);
         //DoesEikonExist table attribute name
         insert(new SetExpression[]{salAttributeTable.name.set("supportsEikon"), salAttributeTable.value.set("false"), salAttributeTable.export.set(false)});
         //Adding a 'default' supported locale
         insert(new SetExpression[]{supportedLocaleTable.localeString.set("en"), supportedLocaleTable.defaultLocale.set(true)});
    }

    /**
     * Unlike createDatabase, this connects to an existing database and inserts nothing. It can
     * throw DatabaseVersionMismatchException, which createDatabase does not declare.
     */
    public void openDatabase(DatabaseConnectionInfo connectionInfo) throws DatabaseException, DatabaseVersionMismatchException {
        this.connectionInfo= connectionInfo;
        this.connect(this.connectionInfo);
    }

    public void closeDatabase() {
        this.close();
    }

    /**
     * Reports only whether the base class currently holds a connection. It returns false after
     * close, even though getConnection could still reconnect from the stored info.
     */
    public boolean isConnected() {
        return connection() != null;
    }



    /**
     * Returns the current database connection, reconnecting with the stored connection info
     * if the connection has been closed after a timeout.
     */

    @NotNull
    protected DatabaseConnection getConnection() {
        //Check for a current open connection
        try {
            // An open connection is returned unchanged. Otherwise, if connection info was stored,
            // the method reconnects once and returns the new connection. If connecting throws, the
            // stack trace is printed and control falls through to the IllegalStateException. That
            // exception is also what a caller gets when no info was ever stored.
            if (connection() != null) {
                return connection();
            }
            //Check for a connectionInfo object
            if (connectionInfo != null) {
                //Make a new connection
                System.out.println("***** Reconnecting to database after timeout: " + this);
                connect(connectionInfo);
                return connection();
            }
        } catch (DatabaseException e) {
            e.printStackTrace();
        } catch (DatabaseVersionMismatchException e) {
            e.printStackTrace();
        }
        throw new IllegalStateException("Connection not established.  Must call connect or create before using the database.");
    }

    /**
     * Lowercases the text and splits it with StringUtility.getSearchParameters. It then chains one
     * equality test per term with OR. If the terms are "a" and "b", the result is searchColumn =
     * "a" OR searchColumn = "b". It returns null when there are no terms, so callers must check
     * before using the result. A null searchText throws at toLowerCase.
     */
    public SQLBool buildORedWhereClause(StringColumn searchColumn, String searchText){
        List<String> parameterSearchList = StringUtility.getSearchParameters(searchText.toLowerCase());

        SQLBool whereClause = null;
        if (parameterSearchList.isEmpty()){  return whereClause; }
        System.out.println("This is a reminder that we need to implement 'like' instead of 'eq' !!!! It's in TWO places below!");
        whereClause = searchColumn.eq(parameterSearchList.get(0));
        for(int iterator=1; iterator< parameterSearchList.size(); iterator++){
            whereClause =  whereClause.or(searchColumn.eq(parameterSearchList.get(iterator)));
        }
        return whereClause;
    }

    public Sal getSal()
    {
        return sal;
    }

    public LogicRendererAPI getLogicRenderer()
    {
        return logicRenderer;
    }

    /**
     * Both renderers start as null and stay so until their setters run. Callers of the getters
     * must handle null.
     */
    public void setLogicRenderer(LogicRendererAPI logicRenderer)
    {
        this.logicRenderer=logicRenderer;
    }

    public ViewRendererAPI getViewRenderer()
    {
        return viewRenderer;
    }

    public void setViewRenderer(ViewRendererAPI viewRenderer)
    {
        this.viewRenderer=viewRenderer;
    }

    public String getCurrentUserName()
    {
        return currentUserName;
    }

    /**
     * The current user name is kept separately from the connection info's user and is not changed
     * by createDatabase or openDatabase.
     */
    public void setCurrentUserName(String currentUserName)
    {
        this.currentUserName=currentUserName;
    }

    }
