/*
 * Tests ReportDefinition's enhanced layout read from a definition node that setup writes straight
 * into the core database. That node holds a datasource schema naming audit-record, two columns
 * (a_who with a header and an operator-name xpath, b_what with a description xpath and a multiline
 * formatter) and one error number. The first test logs one audit comment and runs an audit-record
 * query through ReportManager into a SAXHandler. It then evaluates each column field's xpath over
 * the rows. The second test shows that a definition without a layout subtree throws.
 */
package com.callazo.green.report.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.report.engine.ReportManager;

import java.io.StringReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.input.SAXHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A report's enhanced layout read from its definition node, its fields resolved over the rows of the audit report. */
class ReportLayoutDefinitionTest {
    private static final String SITE = "/trees/geographic/site";
    private static final String DEF = "/defs/reports/audit";

    @TempDir
    Path base;

    @BeforeEach
    void startCore() throws Exception {
        System.setProperty(CJProductDirectories.BASE_DIR_PROPERTY, base.toString());
        CoreDatabaseServer.start(CJProductDirectories.getDataDir());
        CoreDatabaseServer.putNode(SITE, "");
        CoreDatabaseServer.putNode(DEF + "/~nodetype", "35");
        CoreDatabaseServer.putNode(DEF + "/layout/datasource/schema", "audit-record");
        // Both columns end up counted in the layout, in a_who, b_what order, as the expected
        // values below show.
        String who = DEF + "/layout/datasource/columns/a_who";
        CoreDatabaseServer.putNode(who + "/header", "Operator");
        CoreDatabaseServer.putNode(who + "/fields/name/xpath", "string[@name='operator-name']");
        String what = DEF + "/layout/datasource/columns/b_what";
        CoreDatabaseServer.putNode(what + "/fields/text/xpath", "string[@name='description']");
        CoreDatabaseServer.putNode(what + "/formatter", "multiline");
        CoreDatabaseServer.putNode(DEF + "/layout/errors/missing_locations", "3050");
    }

    @AfterEach
    void stopCore() {
        CoreDatabaseServer.stop();
        System.clearProperty(CJProductDirectories.BASE_DIR_PROPERTY);
    }

    @Test
    void fieldsResolveOverTheAuditReportsRows() throws Exception {
        CoreDataSession session = CoreDataSession.open();
        AuditLog.logComment(Operator.getRootOperator(), session.getExpectedNode(SITE), "changed the setpoint", "");
        ReportLayoutDefinition layout = new ReportDefinition(session.getExpectedNode(DEF)).getLayoutDefinition();
        DatasourceLayout datasource = layout.getRootLevelDatasource();
        assertEquals(2, datasource.getColumnCount());
        // Column 0 has no formatter node in setup, and getFormatter gives "char" for it.
        assertEquals("char", datasource.getReportColumn(0).getFormatter());
        assertEquals(3050, layout.getErrorNumber("missing_locations"));
        // An error name with no node under layout/errors gives 0.
        assertEquals(0, layout.getErrorNumber("bad_definition"));

        SAXHandler out = new SAXHandler();
        // The schema reference becomes the query element's name, so the query parses only because
        // it is audit-record and matches the closing tag. The report runs at SITE.
        new ReportManager().process(new SAXBuilder().build(new StringReader("<query><" + datasource.getDatasourceSchemaRef()
                + "><where><equals field='allow-location' value='true'/></where></audit-record></query>")), null, List.of(SITE), out, null);
        List<String> shown = new ArrayList<String>();
        // Rows are the report root's children named by the schema.
        for (Object row : out.getDocument().getRootElement().getChildren(datasource.getDatasourceSchemaRef())) {
            for (ReportColumn column : datasource.getColumnList()) {
                for (Field field : column.getDsFields())
                    shown.add(((Element) field.getFieldXpath().selectSingleNode(row)).getText());
            }
        }
        // The root operator's name is "root". The one record yields its operator, then its
        // description, in column order.
        assertEquals(List.of("root", "changed the setpoint"), shown);
        Element first = (Element) out.getDocument().getRootElement().getChildren().get(0);
        // Column 1 (b_what) has no operator-name field, yet getColumnFieldXpath with that name
        // still selects the first row's operator-name string.
        assertEquals("root", ((Element) datasource.getReportColumn(1).getColumnFieldXpath("operator-name").selectSingleNode(first)).getText());
    }

    @Test
    void aReportWithoutLayoutHasNone() throws Exception {
        // This definition has a type but no layout subtree below it.
        CoreDatabaseServer.putNode("/defs/reports/plain/~nodetype", "35");
        ReportDefinition plain = new ReportDefinition(CoreDataSession.open().getExpectedNode("/defs/reports/plain"));
        assertThrows(CoreNotFoundException.class, plain::getLayoutDefinition);
    }
}
