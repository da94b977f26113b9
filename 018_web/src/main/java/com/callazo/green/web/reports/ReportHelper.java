/*
 * Manages report definitions and builds the lists of reports a session may see or run. Install,
 * update and remove work on definition nodes through the CoreDataSession and on report files on
 * disk. The listing methods read every definition node, filter by trend graph, system flags,
 * license, location category and tree type, and wrap each one that passes in a ReportDefinition.
 * createReportInstance builds a report node at a location; when the definition names sources, it
 * groups those trend logs by unit type and clones one subgraph per group and one data series per
 * trend log. The choice lists merge ad hoc definitions with custom report instances into
 * SetDefinitionEntry lists sorted by the operator's locale.
 */
package com.callazo.green.web.reports;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeAlreadyExistsException;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreReportNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.core.ui.ReportConfigurationException;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.CloneNodeHelper;
import com.callazo.green.core.utility.RequireHelper;
import com.callazo.green.core.xml.CoreXmlParsingException;
import com.callazo.green.report.layout.ReportCoreInstanceCreator;
import com.callazo.green.report.layout.ReportDefinition;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.reports.enhancedreporting.designer.SchemaElementBean;
import com.callazo.green.web.util.CategoryHelper;
import com.callazo.green.web.util.SetDefinitionEntry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Instance methods use the session and data session captured by the constructor. The static
 * methods work only from the nodes they are passed, so they need no instance.
 */
public class ReportHelper {
    /**
     * Logging calls are gated by the trace's detail, verbose and general flags, so most messages
     * appear only at the matching level.
     */
    private static final CJTrace trace = new CJTrace(ReportHelper.class);

    public static final String CHANGE_ADHOC = "change_adhoc";
    public static final String CHANGE_CREATE = "change_create";
    public static final String CHANGE_DISPLAY_NAME = "change_display_name";
    public static final String CREATE_REF_NAME = "create_ref_name";
    public static final String SYSTEM_REPORT = "system_report"; // feature flag marking a report as a system report
    public static final String REQUIRES_SECURITY_DOMAINS = "requires_security_domains"; // indicates that the report
    // requires security domains to be enabled to run

    public static final String TRENDGRAPH = "~trendgraph";

    /**
     * Compared ignoring case in isReportDefAllowed, while the trend graph name is matched exactly.
     */
    public static final String REPORT_CLONE_DIR = "clone_sources";  //reference name of the clone sources entry, never offered as a report

    /**
     * Taken from cds in the constructor. getAllowedReportDefs casts it to PlatformUserSession to
     * find the current tree location, and removeReport passes it to deleteDefinition.
     */
    private UserSession session = null;

    private CoreDataSession cds = null;

    /**
     * cds must be non-null because its user session is read at once.
     */
    public ReportHelper(CoreDataSession cds) {
        this.cds = cds;
        this.session = cds.getUserSession();
    }

    /**
     * Expects the uploaded file under "fileAdd"; a missing entry fails at getName with a
     * NullPointerException. The definition is then loaded from REPORTS_DIR under a name derived
     * from the upload, after which the upload and the whole REPORTS_DIR are deleted. Each checked
     * failure is logged and rethrown as a ReportConfigurationException carrying a message key.
     */
    public void installReport(Map params) throws ReportConfigurationException {
        String dirName;

        File report = (File) params.get("fileAdd");
        String fileName = report.getName();
        if (trace.detail) trace.info("installing report " + fileName);

        // derive a reference name from the report file name minus the extension
        dirName = fileName.indexOf(".") >= 0 ? fileName.substring(0, fileName.indexOf(".")) : fileName;
        // The base name is cut at the first dot, so "Energy.Use.zip" becomes "Energy" before being
        // turned into a reference name; 40 is passed as the helper's third argument.
        dirName = CloneNodeHelper.getReferenceNameBasedOnName(dirName, "", 40);

        CoreReportNode reportNode;
        File reportFile;
        try {
            // The file read is REPORTS_DIR/<refname>.report, which is a different path from the
            // uploaded file, so the report must already be present there under the derived name.
            reportFile = new File(CoreReportNode.REPORTS_DIR, dirName + ".report");
            reportNode = (CoreReportNode) CoreReportNode.loadDefinition(reportFile, cds);

            // Cleanup runs only after loadDefinition has returned; on any exception both the
            // upload and REPORTS_DIR are left in place.
            report.delete();

            FileHelper.deleteDirectory(CoreReportNode.REPORTS_DIR);
        } catch (CoreNodeAlreadyExistsException e) {
            if (trace.general) trace.error("Install Report Error - CoreNodeAlreadyExistsException", e);
            throw new ReportConfigurationException("Report_already_exists", e);
        } catch (CoreXmlParsingException e) {
            if (trace.general) trace.error("Install Report Error - CoreXmlParsingException", e);
            throw new ReportConfigurationException("Error_parsing_report_xml", e);
        } catch (IOException e) {
            if (trace.general) trace.error("Install Report Error - IOException", e);
            throw new ReportConfigurationException("Error_finding_or_reading_report_xml", e);
        }
    }

    /**
     * Deletes the definition node first, then the install directory of the same name with all its
     * contents, subdirectories included. Whatever cannot be deleted now is deleted at exit.
     */
    public void removeReport(String name) throws ReportConfigurationException {
        if (trace.verbose) trace.info("removing report " + name);
        try {

            // The same name is used as the child under /defs/reports/ and as the directory name
            // under the install dir. A path that does not resolve surfaces as
            // CoreExpressionException and is reported as Report_not_found_in_database.
            CoreReportNode location = (CoreReportNode) cds.getRoot().evalToNode("/defs/reports/" + name);
            // The database entry is deleted first; if this throws CoreDatabaseException, no files
            // are touched.
            location.deleteDefinition(session);

            File file = new File(CoreReportNode.getInstallDir() + File.separator + name);
            //now that the report has been removed from the db, delete all files associated with it

            if (file.listFiles() != null && file.listFiles().length > 0) {
                file.deleteOnExit(); // registered before its contents so that at exit it is removed after them
                File[] fileList = file.listFiles();

                // Each child is removed by deleteTree. A Throwable from one child only schedules
                // that child for deletion at exit, and the loop goes on with the next one.
                for (int i = 0; i < fileList.length; i++) {
                    File child = fileList[i];
                    try {
                        deleteTree(child);
                    } catch (Throwable e) {
                        child.deleteOnExit(); //ensure deletion on JVM exit should normal deletion fail.
                    }
                }
            }

            // delete fails while entries remain inside or when the directory does not exist; in
            // either case the directory is registered for deletion at exit.
            try {
                if (!file.delete()) {
                    file.deleteOnExit();
                }
            } catch (Throwable e) {
                file.deleteOnExit(); //ensure deletion on JVM exit should normal deletion fail.
            }

        } catch (CoreExpressionException e) {
            throw new ReportConfigurationException("Report_not_found_in_database", e);
        } catch (CoreDatabaseException e) {
            throw new ReportConfigurationException("Database_error", e);
        }
    }

    /**
     * Depth-first removal: deleteOnExit removes entries in reverse order of registration, so a
     * directory registered before its children is removed after them. Each entry is first deleted
     * at once and is registered for exit only if that fails. A plain file, or a directory that
     * cannot be listed, has null children and is just deleted.
     */
    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            f.deleteOnExit(); // registered before its contents so that at exit it is removed after them
            for (File c : children) {
                deleteTree(c);
            }
        }
        if (!f.delete()) {
            f.deleteOnExit();
        }
    }

    /**
     * Looks up the definition named by "reportProperties". When "fileUpd" holds a file, the
     * definition is reloaded from REPORTS_DIR/<name>.report and REPORTS_DIR is then deleted. The
     * property updates run whether or not a file was supplied.
     */
    public void updateReport(Map params) throws ReportConfigurationException {
        File reportFile;
        CoreReportNode reportNode = null;

        File report = (File) params.get("fileUpd");

        String defName = (String) params.get("reportProperties");

        try {
            reportNode = CoreReportNode.getDefinition(cds, defName);
            if (report != null) {
                reportFile = new File(CoreReportNode.REPORTS_DIR, defName + ".report");
                reportNode.reloadDefinition(reportFile);

                // The node is fetched again after the reload, and this fresh node is the one
                // updateProperties edits.
                reportNode = CoreReportNode.getDefinition(cds, defName);
                FileHelper.deleteDirectory(CoreReportNode.REPORTS_DIR);
            }
            updateProperties(reportNode, params);
        } catch (CoreNotFoundException e) {
            if (trace.general) trace.error("Update Report Error - CoreNotFoundException", e);
            throw new ReportConfigurationException("Database_node_not_found_error", e);
        } catch (CJDataValueException e) {
            if (trace.general) trace.error("Update Report Error - CJDataValueException", e);
            throw new ReportConfigurationException("Database_error", e);
        } catch (CoreDatabaseException e) {
            if (trace.general) trace.error("Update Report Error - CoreDatabaseException", e);
            throw new ReportConfigurationException("Database_error", e);
        } catch (IOException e) {
            if (trace.general) trace.error("Update Report Error - IOException", e);
            throw new ReportConfigurationException("Error_finding_or_reading_report_files", e);
        } catch (CoreXmlParsingException e) {
            if (trace.general) trace.error("Update Report Error - CoreXmlParsingException", e);
            throw new ReportConfigurationException("Error_parsing_report_xml", e);
        }
    }

    /**
     * Every definition that passes the license check, including the trend graph and system
     * reports.
     */
    public List<ReportDefinition> getAllReportDefsAllowedForLicense() {
        return getAllReportDefs(true, false, false);
    }

    /**
     * Licensed definitions without the trend graph; system reports are kept.
     */
    public List<ReportDefinition> getAllNonTrendReportDefs() {
        return getAllReportDefs(true, true, false);
    }

    /**
     * Licensed definitions without the trend graph, the four parent definitions or any definition
     * flagged as system.
     */
    public List<ReportDefinition> getAllUserInstalledReportDefs() {
        return getAllReportDefs(true, true, true);

    }

    /**
     *
     * @param excludeNonLicensedReports indicates if should limit return to just licensed reports
     * @param excludeTrendGraph indicates we want to remove the trend graph report from list
     * @param excludeSystemReports indicates we also remove system reports and the built in parent reports
     * @return the matching report definitions, sorted
     */
    private List<ReportDefinition> getAllReportDefs(boolean excludeNonLicensedReports,
                                                    boolean excludeTrendGraph,
                                                    boolean excludeSystemReports) {
        List result = new ArrayList();
        try {
            // Definitions are sorted with CoreNode.sort before filtering, so the result keeps that
            // order.
            List children = CoreNode.sort(CoreReportNode.getAllDefinitions(cds));
            for (Object aChildren : children) {
                CoreNode child = (CoreNode) aChildren;

                if (excludeTrendGraph && TRENDGRAPH.equals(child.getReferenceName())) {
                    continue;
                }

                if (excludeSystemReports) {
                    if (child.getReferenceName().equals("~equipment-summary") ||
                            child.getReferenceName().equals("~custom_clone_source_equipment") ||
                            child.getReferenceName().equals("~custom_clone_source_trend") ||
                            child.getReferenceName().equals("~custom_protocol_mapping")) {
                        continue; // skip these parent reports that are not the real reports.
                    }
                    try {
                        // ignore built in marked as system
                        CoreNode metaInf = child.getChild("~meta-inf");
                        CoreNode feature = metaInf.getChild("features");
                        // A missing link anywhere in ~meta-inf/features/system_report throws
                        // CoreNotFoundException, which counts as not a system report; only the
                        // exact string "true" marks one.
                        String system = feature.getChild(SYSTEM_REPORT).getValueString();
                        if (system != null && system.equals("true")) {
                            continue; // system is system - skip
                        }
                    } catch (CoreNotFoundException e) {
                        // missing - so not a system node.
                    }

                }
                // With the license filter off, every remaining definition is wrapped; none of the
                // three public callers passes false.
                if (excludeNonLicensedReports) {
                    if (isReportAllowedForLicense(child)) {
                        result.add(getReportBean(child));
                    }
                } else {
                    result.add(getReportBean(child));
                }

            }

        } catch (Exception e) {
            if (session == null)
                System.out.println("Why am I null");
            // Any exception, including a failure to build a bean, aborts the whole listing as an
            // unchecked CJRuntimeException that carries only the message text.
            throw new CJRuntimeException("Error getting all reports " + e.getMessage());
        }
        return result;
    }

    /**
     * Two checks in order. A definition whose ~meta-inf/features/requires_security_domains value
     * is true is refused while security domains are off, and a custom definition is refused
     * without advanced reporting.
     */
    public static boolean isReportAllowedForLicense(CoreNode reportDefNode) {
        // see if any license issues here
        try {
            // A missing feature node makes evalToNode throw CoreExpressionException, which is
            // taken as not requiring security domains.
            if (reportDefNode.evalToNode("~meta-inf/features/" + REQUIRES_SECURITY_DOMAINS).getBooleanAttribute(CoreNode.VALUE) &&
                    !Operator.securityDomainsEnabled()) {
                return false; // requires security domains, and they are not enabled - return false
            }
        } catch (CoreExpressionException e) {
            // missing - so not requiring
        }
        if (isReportCustom(reportDefNode)) {
            if (!CoreProduct.doesAdvReporting()) {  // the report is a custom report and you don't have the license to open it
                return false;
            }
        }
        return true;
    }

    /**
     * Delegates to CategoryHelper with the report's category node. Any CJException while reading
     * the category is logged and the report is treated as not allowed.
     */
    public static boolean isReportAllowedAtLocation(CoreNode testLocation, CoreReportNode reportNode) {
        try {
            CoreNode catNode = reportNode.getCategoryNode();
            return CategoryHelper.isOperatorPriviledgedForCategory(catNode, testLocation);
        }
        catch (CJException e) {
            trace.error("Error getting report category information", e);
            return false;
        }
    }

    /**
     * Returns false only for the ~network-status and ~module-version definitions, matched by path
     * ignoring case, at a location in category 1048576 while the SimpleNetTree feature is
     * supported. Every other combination returns true.
     */
    public static boolean isReportAllowedForProduct(CoreNode loc, CoreNode reportDefNode) {
        boolean result = true;
        // with the simple network tree, hide Network Status and Module Versions Reports at locations in this category
        if( Feature.SimpleNetTree.isSupported() && loc.isInCategory(1048576) &&
                (reportDefNode.getPath().equalsIgnoreCase("/defs/reports/~network-status") ||
                        reportDefNode.getPath().equalsIgnoreCase("/defs/reports/~module-version") ) ) {
            result = false;
        }

        return result;
    }

    /**
     * Returns exactly what isReportWebCustom returns.
     */
    public static boolean isReportCustom(CoreNode reportDefNode) {
        if (isReportWebCustom(reportDefNode)) {
            return true;
        }
        return false;
    }

    private static boolean isReportWebCustom(CoreNode reportDefNode) { //This method tells if a report is a "web" custom.
        // web custom reports have reference names starting with ~custom
        try {
            // Any exception while reading the reference name, such as calling startsWith on a null
            // name, yields false.
            return (reportDefNode.getReferenceName().startsWith("~custom"));
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Same as getAllowedReportDefs(false), so the trend graph stays eligible.
     */
    public List getAllowedReportDefs() throws CoreNotFoundException {
        return getAllowedReportDefs(false);
    }

    /**
     * Returns an empty list before reading any definitions when the location's node type is 0 or
     * not in category 65536. Otherwise each definition goes through isReportDefAllowed, which
     * repeats those two checks for each definition. Results keep getAllDefinitions order and are
     * not sorted, unlike in getAllReportDefs.
     */
    public List getAllowedReportDefs(boolean excludeTrendGraph) throws CoreNotFoundException {
        List reports = new ArrayList();
        CoreNode currentLoc = null;
        try {
            // Requires the session to be a PlatformUserSession. An InvalidLocationException from
            // this lookup becomes a CJRuntimeException.
            currentLoc = ((PlatformUserSession) session).getLocationObject().getTreeLocationNode(cds);

            short nodeType = currentLoc.getNodeType();

            if (nodeType == 0)
                return reports;

            if (!NodeType.isInCategory(nodeType, 65536))
                return reports;

            List children = CoreReportNode.getAllDefinitions(cds);
            for (Object aChildren : children) {
                CoreNode child = (CoreNode) aChildren;

                if (isReportDefAllowed(currentLoc, child, excludeTrendGraph)) {
                    ReportDefinition reportBean = getReportBean(child);
                    reports.add(reportBean);
                }
            }

        } catch (InvalidLocationException e) {
            throw new CJRuntimeException("Error getting allowed reports" + e.getMessage());
        }
        return reports;
    }

    /**
     * Cheap location and name checks come first and skip building the bean. Only when they all
     * pass is a ReportDefinition built and checked for the tree type, validForNode, persistence
     * and license, in that order. Example: with excludeTrendGraph false, ~trendgraph reaches the
     * bean checks and passes validForNode only at node types 5, 9, 207 or 302.
     */
    public static boolean isReportDefAllowed(CoreNode currentLoc, CoreNode child, boolean excludeTrendGraph) {
        boolean result = true;
        try {
            short nodeType = currentLoc.getNodeType();
            if (nodeType == 0) {
                result = false;
            } else if (!NodeType.isInCategory(nodeType, 65536)) {
                result = false;
            } else if (excludeTrendGraph && TRENDGRAPH.equals(child.getReferenceName())) { //hide the trend graph
                result = false;
            } else if (child.getReferenceName().equalsIgnoreCase(REPORT_CLONE_DIR)) {  //hide clone sources
                result = false;
            }

            if (result) {
                ReportDefinition reportBean = getReportBean(child);

                if (!reportBean.hasTree(currentLoc.getTreeType()) ||
                        !validForNode(currentLoc, child) ||
                        !reportBean.isPersistant() ||
                        !isReportAllowedForLicense(child)) {
                    result = false;
                }
            }
            return result;
        } catch (CoreNotFoundException e) {
            // A CoreNotFoundException while building the bean is wrapped, cause included, in an
            // unchecked exception, so callers handle no checked exception.
            throw new CJRuntimeException("Error getting report definigion", e);
        }
    }

    /**
     * Wraps each type 4 child of the location's #datasourcedefs node as a DatasourceSchemeBean
     * holding its reference and display names. An expression that fails to resolve throws
     * CoreExpressionException.
     */
    public static List getDatasourceDefs(CoreNode location) throws CoreExpressionException {
        CoreNode dataSourceDir = location.evalToNode("#datasourcedefs");
        List datasourceList = dataSourceDir.getChildrenByType((short) 4);
        List datasourceRefnames = new ArrayList();
        for (int i = 0; i < datasourceList.size(); i++) {
            datasourceRefnames.add(new SchemaElementBean.DatasourceSchemeBean(((CoreNode) datasourceList.get(i)).getReferenceName(), ((CoreNode) datasourceList.get(i)).getDisplayName()));
        }
        return datasourceRefnames;
    }

    /**
     * Walks #datasourcedefs/<datasource>/<itemId> and wraps the type 4 children there the same way
     * getDatasourceDefs does; a missing datasource or item node throws CoreNotFoundException.
     */
    private static List getSchemaItemDefs(String datasourceRefName, CoreNode location, String itemId) throws CoreExpressionException, CoreNotFoundException {
        CoreNode dataSourceDir = location.evalToNode("#datasourcedefs");
        CoreNode fieldSourceDir = dataSourceDir.getChild(datasourceRefName);
        CoreNode fieldsList = fieldSourceDir.getChild(itemId);
        List fieldDirsList = fieldsList.getChildrenByType((short) 4);
        List fieldsRefnames = new ArrayList();
        for (int i = 0; i < fieldDirsList.size(); i++) {
            fieldsRefnames.add(new SchemaElementBean.DatasourceSchemeBean(((CoreNode) fieldDirsList.get(i)).getReferenceName(), ((CoreNode) fieldDirsList.get(i)).getDisplayName()));
        }
        return fieldsRefnames;

    }

    /**
     * Lists the schema entries under the datasource's "fields" node.
     */
    public static List getFieldDefs(String referenceName, CoreNode location) throws CoreExpressionException, CoreNotFoundException {
        return getSchemaItemDefs(referenceName, location, "fields");

    }

    /**
     * Lists the schema entries under the datasource's "restrictions" node.
     */
    public static List getRestrictionDefs(String referenceName, CoreNode location) throws CoreExpressionException, CoreNotFoundException {
        return getSchemaItemDefs(referenceName, location, "restrictions");

    }

    /**
     * Keeps reports whose definition attribute contains type at an index above 0. Example: with
     * type "trend", "/defs/reports/~trendgraph" has "trend" at index 15, so it is kept. Every
     * child of the reports node is cast to CoreReportNode.
     */
    public static List getReportBeans(CoreNode location, String type) throws CoreNotFoundException {
        CoreNode report = location.getChild(RefName.REPORTS);
        List reports = report.getChildren();
        Iterator reportIter = reports.iterator();
        List returnList = new ArrayList(reports.size());
        while (reportIter.hasNext()) {
            CoreReportNode reportNode = (CoreReportNode) reportIter.next();
            if (reportNode.getAttribute(CoreNodeConstants.DEFINITION).indexOf(type) > 0) {
                returnList.add(getReportBean(reportNode));
            }
        }
        return returnList;
    }

    /**
     * Any definition other than ~trendgraph returns true without reading the node type.
     */
    public static boolean validForNode(CoreNode currentLoc, CoreNode reportDef) {
        // the trend graph is only valid for a few node types
        if (TRENDGRAPH.equals(reportDef.getReferenceName())) {
            short nodeType = currentLoc.getNodeType();
            if (nodeType != 5 && nodeType != 9 && nodeType != 207 &&
                    nodeType != 302) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * A new ReportDefinition is built on every call, so isReportDefAllowed and
     * getAllowedReportDefs may each wrap the same node separately.
     */
    public static ReportDefinition getReportBean(CoreNode reportDefNode) throws CoreNotFoundException {
        return new ReportDefinition(reportDefNode);
    }

    /**
     * @param node - location node - to be able make the instance specific.
     * @return the report node created with the report definition running under.
     */
    public static CoreReportNode createReportInstance(CoreNode node, ReportDefinition theNewReportDefinition) {
        // Any exception while creating, filling or auditing the node becomes a CJRuntimeException
        // carrying only the message.
        try {

            ReportCoreInstanceCreator reportCreator = new ReportCoreInstanceCreator();
            CoreReportNode reportInstanceCoreNode = reportCreator.createReportInstance(node, theNewReportDefinition);

            // Data series are added only when the definition lists at least one source.
            if (theNewReportDefinition.getSources().size() > 0) {
                addReportInstanceDataseries(node, reportInstanceCoreNode, theNewReportDefinition);
            }
            // The audit entry is written after the node and its data series, using the display and
            // reference names recorded by the creator.
            AuditLog.logComment(node.getSession().getOperator(),
                    node,
                    "Creating report / custom trend graph \"" + reportCreator.getDisplayName() + "\" (" + reportCreator.getRefName() + ")");

            return reportInstanceCoreNode;

        } catch (Exception e) {
            throw new CJRuntimeException("Error creating report node or setting definition or displayname " + e.getMessage());
        }
    }

    /**
     * Requires the new report to have a sub_graphs list whose definition has exactly one template
     * child, and a first subgraph whose data_series list has a one-child template as well; any
     * other shape throws CJRuntimeException. Each trend log group then fills one subgraph, and
     * each trend log in it gets a cloned data series pointing at that log.
     */
    private static void addReportInstanceDataseries(CoreNode location, CoreReportNode report, ReportDefinition reportBean) {
        TrendLogCollectionManager manager = ReportHelper.getTrendPathManager(report, reportBean);

        CoreNode subgraphsList = null;
        CoreNode subgraphCloneDef;

        try {
            subgraphsList = report.getChild("sub_graphs");
            subgraphCloneDef = null;
        } catch (CoreNotFoundException e) {
            trace.error("No subgraph list node available");
            throw new CJRuntimeException("No subgraph list node available");
        }

        try {
            subgraphCloneDef = subgraphsList.getCoreNodeAttribute(CoreNode.DEFINITION);
        } catch (CoreNotFoundException e) {
            trace.error("No subgraph definition node available");
            throw new CJRuntimeException("No subgraph definition node available");
        }
        List listElements;
        listElements = subgraphCloneDef.getChildren();
        if (listElements.size() != 1) {
            trace.error("Definition for \"subgraphs\" must have only one child");
            throw new CJRuntimeException("Definition for \"subgraphs\" must have at least one child");
        }
        CoreNode subgraphClone = (CoreNode) listElements.get(0);

        // The sub_graphs list must already hold a subgraph; if it is empty, get(0) throws
        // IndexOutOfBoundsException.
        CoreNode currentSubgraph = subgraphsList.getChildren().get(0);

        // The first subgraph already exists; its reference name is reused as the base name for any further subgraphs.
        String subgraphRefName = currentSubgraph.getReferenceName();

        CoreNode currentDataseriesList = null;
        CoreNode dataseriesCloneDef;
        try {
            currentDataseriesList = currentSubgraph.getChild("data_series");
            dataseriesCloneDef = null;
        } catch (CoreNotFoundException e) {
            trace.error("No dataseries list node available");
            throw new CJRuntimeException("No dataseries list node available");
        }

        try {
            dataseriesCloneDef = currentDataseriesList.getCoreNodeAttribute(CoreNode.DEFINITION);
        } catch (CoreNotFoundException e) {
            trace.error("No dataseries definition node available");
            throw new CJRuntimeException("No dataseries definition node available");
        }
        listElements = dataseriesCloneDef.getChildren();
        if (listElements.size() != 1) {
            trace.error("Definition for \"data_series\" must have only one child");
            throw new CJRuntimeException("Definition for \"data_series\" must have at least one child");
        }
        CoreNode dataseriesClone = (CoreNode) listElements.get(0);

        int subgraphIndex = 0;
        // Example: with three groups, group one fills the existing subgraph, and groups two and
        // three each clone subgraphClone under a unique name based on subgraphRefName.
        for (Object o : manager.getSubgraphs()) {
            if (subgraphIndex != 0) {
                // clone a further subgraph from the list definition
                currentSubgraph = cloneIntoList(subgraphsList, subgraphClone, subgraphRefName);
            }

            TrendLogCollection trendlogCollection = (TrendLogCollection) o;
            for (Iterator iter2 = trendlogCollection.getIterator(); iter2.hasNext(); ) {

                CoreNode trendlog = (CoreNode) iter2.next();
                try {
                    // Looked up again for each trend log because currentSubgraph may be a subgraph
                    // cloned just now.
                    currentDataseriesList = currentSubgraph.getChild("data_series");
                } catch (CoreNotFoundException e) {
                    trace.error("No dataseries list node available");
                    throw new CJRuntimeException("No dataseries list node available");
                }
                // clone a dataseries from the list definition
                CoreNode currentDataseries = cloneIntoList(currentDataseriesList, dataseriesClone, null);


                CoreNode dataSourceNode = null;
                try {
                    dataSourceNode = currentDataseries.getChild("data_source");
                } catch (CoreNotFoundException e) {
                    e.printStackTrace();
                }
                // The path is stored relative to the report's location node.
                dataSourceNode.setValueString(trendlog.getRelativePath(location));
            }
            subgraphIndex++;
        }

    }

    /**
     * Makes a name unique within listNode, based on cloneRefName or, when that is null, on the
     * template's own name. The name is checked with RefName.validate, and the template is cloned
     * under listNode with it. Subgraphs reuse the first subgraph's name as the base, while data
     * series use their template's name.
     */
    private static CoreNode cloneIntoList(CoreNode listNode, CoreNode cloneNode, String cloneRefName) {
        String newCloneRefName;
        // If no clone reference name desired, create one.
        if (cloneRefName == null) {
            newCloneRefName = listNode.makeUniqueRefName(cloneNode.getReferenceName());
        } else {
            newCloneRefName = listNode.makeUniqueRefName(cloneRefName);
        }

        try {
            RefName.validate(newCloneRefName);
        } catch (CJDataValueException e) {
            String msg = "Invalid reference name: " + e.getMessage();
            trace.error(msg, e);
            throw new CJRuntimeException(msg);
        }

        return cloneNode.clone(listNode, newCloneRefName);
    }


    /**
     * Looks up each source dbid in the node's session and adds the node to a fresh manager. A dbid
     * that cannot be found is traced, logged with code 3010 and skipped, so the report is built
     * from the remaining sources.
     */
    public static TrendLogCollectionManager getTrendPathManager(CoreNode node, ReportDefinition bean) {
        CoreDataSession cs = node.getSession();

        TrendLogCollectionManager manager = new TrendLogCollectionManager();
        for (Object o : bean.getSources()) {
            // Sources must be Long dbids; any other element type throws ClassCastException.
            Long dbidObject = (Long) o;
            try {
                manager.insertNode(cs.getNode(dbidObject));
            } catch (CoreNotFoundException e) {
                trace.error(e.getMessage());
                cs.logError(3010, "cannot find node with dbid=" + dbidObject, e);
            }
        }

        // Regrouping runs once, after all inserts, so the manager's subgraphs cover every source
        // that was found.
        manager.regroupByUnitType();

        return manager;
    }

    /**
     * Scans the type 35 children of the location's reports node; without that node the list is
     * empty. A report whose definition attribute no longer resolves is logged and skipped. The
     * rest must pass the license check, must not be a trend graph and must be allowed at the
     * location.
     */
    public List<ReportDefinition> getCustomReportDefsAllowedForUser(CoreNode loc) throws CoreNotFoundException {
        List<ReportDefinition> results = new ArrayList<>();

        if (loc.hasChild(RefName.REPORTS)) {
            CoreNode reports = loc.getExpectedChild(RefName.REPORTS);
            List<CoreNode> reportList = reports.getChildrenByType((short) 35);

            for (CoreNode node : reportList) {
                CoreReportNode report = (CoreReportNode) node;
                // skip reports whose definition can no longer be found
                try {
                    report.evalToNode(report.getAttribute(CoreNodeConstants.DEFINITION));
                } catch (CoreExpressionException e) {
                    trace.error("Failed to find the report definition for Report: " + report.toString());
                    continue;
                }
                if (isReportAllowedForLicense(report) &&
                        !report.isTrendGraph() &&
                        isReportAllowedAtLocation(loc, report)) {
                    results.add(getReportBean(report));
                }
            }
        }

        return results;
    }

    /**
     * Builds "<category>/<report>" from display names; category "Energy" with report "Daily" gives
     * "Energy/Daily". The category is left out when promote_instances is true, and a missing
     * category node is logged and yields just "Daily".
     */
    public static String getFullReportName(CoreReportNode reportNode) {
        StringBuilder result = new StringBuilder();
        // get the categoryName if any.
        try {
            CoreNode catNode = reportNode.getCategoryNode();
            // see if should include the category name in the display name
            boolean promote = false;
            if (catNode.hasChild("promote_instances")) {
                try {
                    // A promote_instances value that is not a boolean leaves promote false, so the
                    // category is still shown.
                    promote = catNode.getExpectedChild("promote_instances").asBoolean().getValue();
                } catch (CJDataValueException e) {
                    // expected boolean
                }
            }
            if (!promote) {
                result.append(catNode.getDisplayName()).append("/");
            }

        } catch (CoreNotFoundException e) {
            trace.error("Error looking up report category", e);
        }
        result.append(reportNode.getDisplayName());
        return result.toString();
    }

    /**
     * All four conditions must hold: the definition is ad hoc, it supports the location's tree
     * type and node type, and the requirements under its facets child are met at the location. The
     * facets check runs only when the first three pass.
     */
    public static boolean isAdhocReportAllowed(CoreNode locationNode, ReportDefinition def) {
        boolean result = false;
        if (def.isAdhoc() && def.hasTree(locationNode.getTreeType()) && def.hasNode(locationNode.getNodeType()) &&
                RequireHelper.checkLocationRequires(def.getReportNode().getExpectedChild("facets"), locationNode)) {
            result = true;
        }
        return result;
    }

    /**
     * Ad hoc definitions are listed by definition path and custom instances by instance path, both
     * labelled with getFullReportName. With onlyEnhanced, only entries that have a layout
     * definition are kept.
     */
    public List<SetDefinitionEntry> getReportChoices(CoreNode locationNode, boolean onlyEnhanced) throws CoreNotFoundException {
        List<SetDefinitionEntry> results = new ArrayList<SetDefinitionEntry>();

        // get any adhoc reports that are licensed and allowed at the location
        List<ReportDefinition> defs = getAllReportDefsAllowedForLicense();
        for (ReportDefinition def : defs) {
            if (isAdhocReportAllowed(locationNode, def)) {
                if (!onlyEnhanced || def.hasLayoutDefinition()) {
                    // Casts each licensed definition node to CoreReportNode.
                    results.add(new SetDefinitionEntry(def.getReportNode().getPath(), getFullReportName((CoreReportNode) def.getReportNode())));
                }
            }
        }

        // get all instances of any custom reports that the user can access
        defs = getCustomReportDefsAllowedForUser(locationNode);
        for (ReportDefinition def : defs) {
            if (onlyEnhanced && !def.hasLayoutDefinition()) {
                continue;
            }
            CoreReportNode reportNode = (CoreReportNode) def.getReportNode();
            results.add(new SetDefinitionEntry(reportNode.getPath(), getFullReportName(reportNode)));
        }

        // sort into a single list using the operator's locale
        Collections.sort(results, new SetDefinitionEntry.SetDefinitionEntryComparator(locationNode.getSession().getOperator().getUserLocale()));
        return results;
    }

    /**
     * Unlike getReportChoices, entries use reference and display names, are not filtered by
     * location and keep the order of getAllReportDefs.
     */
    public List<SetDefinitionEntry> getBuiltInReportChoices() {
        List<SetDefinitionEntry> results = new ArrayList<SetDefinitionEntry>();
        List<ReportDefinition> defList = getAllReportDefsAllowedForLicense();
        for (ReportDefinition def : defList) {
            results.add(new SetDefinitionEntry(def.getRefName(), def.getDisplayName()));
        }
        return results;
    }
    
    /**
     * Method that updates the report node using the param Map from the web app.
     * @param reportNode
     * @param params
     */
    private void updateProperties(CoreReportNode reportNode, Map params) throws CoreNotFoundException, CJDataValueException {
        String property;
        String type;

        // Only the keys description, type and category, matched ignoring case, change the node;
        // other keys such as fileUpd and reportProperties are passed over. Every key must be a
        // String, or the cast throws ClassCastException.
        for (Iterator it=params.keySet().iterator(); it.hasNext();) {
            property = (String) it.next();
            if (property.equalsIgnoreCase("description")) {
                reportNode.setDisplayName((String)params.get(property));
            }
            else if (property.equalsIgnoreCase("type")) {
                type = (String) params.get(property);

                if (type.equalsIgnoreCase("adhoc")) {
                    reportNode.getChild("~meta-inf").getChild("adhoc").setValueString("true");
                    reportNode.getChild("~meta-inf").getChild("create").setValueString("false");
                }
                else { //persist
                    reportNode.getChild("~meta-inf").getChild("create").setValueString("true");
                    reportNode.getChild("~meta-inf").getChild("adhoc").setValueString("false");
                }
            }
            else if (property.equalsIgnoreCase("category")) {
                // The category is written to the default_category child and to the action category
                // attribute, which keeps the two equal.
                reportNode.getChild("default_category").setValueString((String)params.get(property));
                reportNode.setAttribute(CoreNode.ACTION_CATEGORY, (String) params.get(property));
            }
        }

    }

    /**
     * Delegates to a new ReportCoreInstanceCreator with overwrite passed through unchanged; any
     * exception propagates to the caller.
     */
    public void saveReportDesignFile(CoreReportNode reportNode, boolean overwrite) throws Exception {
        new ReportCoreInstanceCreator().saveProxyFileForReportInstance(reportNode, overwrite);
    }

    /**
     * Returns what the reportdesign file type's helper finds available.
     */
    public Set<File> getReportDesignFiles() {
        return CJFileType.reportdesign.getHelper().findAvailable();
    }

}
