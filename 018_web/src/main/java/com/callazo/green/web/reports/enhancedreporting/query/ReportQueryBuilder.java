package com.callazo.green.web.reports.enhancedreporting.query;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.report.layout.ReportLayoutDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Builds the query of a report (see report.engine.ReportManager) from its layout: one request of
 * the kind the layout's data source names, with a where clause that holds every filter below the
 * layout's parameter "where" (a child per field, its value the value the field must equal). The
 * filters are also kept, as "field = value" texts, for the report's header.
 */
public class ReportQueryBuilder
{
    private final Locale locale;
    private final List<String> restrictions = new ArrayList<String>();

    public ReportQueryBuilder(Locale locale)
    {
        this.locale = locale;
    }

    public Document buildQuery(ReportLayoutDefinition layout, ReportMetadata metadata)
    {
        restrictions.clear();
        Element request = new Element(layout.getRootLevelDatasource().getDatasourceSchemaRef());
        CoreNode params = layout.getParamNode();
        if (params != null && params.hasChild("where"))
        {
            Element where = new Element("where");
            try
            {
                for (CoreNode filter : params.getChild("where").getSortedChildren())
                {
                    String field = filter.getReferenceName();
                    String value = filter.getValueString().trim();
                    where.addContent(new Element("equals").setAttribute("field", field).setAttribute("value", value));
                    restrictions.add(field + " = " + value);
                }
            }
            catch (com.callazo.green.core.data.CoreNotFoundException e)
            {
                // no filters
            }
            request.addContent(where);
        }
        return new Document(new Element("query").addContent(request));
    }

    /** The filters of the last query built, as texts for the report's header. */
    public List getQueryRestrictions()
    {
        return restrictions;
    }
}
