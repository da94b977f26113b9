package com.callazo.green.report.engine;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.report.engine.predicate.After;
import com.callazo.green.report.engine.predicate.And;
import com.callazo.green.report.engine.predicate.Before;
import com.callazo.green.report.engine.predicate.FieldEquals;
import com.callazo.green.report.engine.predicate.Or;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A source of report rows. A request declares its fields, reads its part of the report query
 * (init) and, run at a tree location (doOutput), sets its fields for each record it finds and
 * hands the row to testAndOutput, which outputs it when the query's where clause holds.
 * <p>
 * The query element of a request may hold one where clause, e.g.
 * <pre>
 * &lt;where&gt;
 *   &lt;and&gt;
 *     &lt;after field="date" value="2026-01-01T00:00"/&gt;
 *     &lt;or&gt;
 *       &lt;equals field="operator-name" value="ann"/&gt;
 *       &lt;equals field="operator-name" value="bob"/&gt;
 *     &lt;/or&gt;
 *   &lt;/and&gt;
 * &lt;/where&gt;
 * </pre>
 * Several predicates directly in "where" must all hold; without a where clause every row passes.
 * "before" and "after" take date and time fields (see DateTimeField) and are strict.
 * <p>
 * A row is output as an element with one child element per field that has a value, named by the
 * field's type ("string", or "datetime" for a DateTimeField) with the field's name in "name", as
 * the web UI's report formatter reads them, e.g.
 * {@code <audit-record node="/trees/geographic/site"><string name="operator-name">ann</string>...</audit-record>}.
 */
public abstract class Request {
    /** Field type: text. */
    protected static final int STRING = 0;
    /** Field type: a point in time, a DateTimeField. */
    protected static final int DATETIME = 1;

    /** The query's where clause; it holds for every row until init reads one. */
    protected Predicate where = new And(Collections.<Predicate>emptyList());

    private final Map<String, Field> fields = new LinkedHashMap<String, Field>();

    /**
     * Declares a field of this request's rows. Rows output their fields in the order declared.
     * @param type STRING or DATETIME
     * @param cost how costly the field is to test, so cheap tests run first
     * @param label the field's name for a report designer, null for the name; no part of this
     *              engine shows it
     * @param description the field's help text for a report designer, null for none; no part of
     *                    this engine shows it
     */
    protected Field createField(String name, int type, EvaluationCost cost, String label, String description) {
        Field field;
        if (type == DATETIME)
            field = new DateTimeField(name, cost);
        else if (type == STRING)
            field = new Field(name, cost);
        else
            throw new IllegalArgumentException("Unknown field type " + type + " for " + name);
        if (fields.put(name, field) != null)
            throw new IllegalArgumentException("Field " + name + " declared twice");
        return field;
    }

    /**
     * Reads this request's element of the query: its where clause.
     * @throws MalformedQueryException when the where clause names an unknown predicate or field,
     *                                 lacks an attribute, or has a date that cannot be read
     */
    protected void init(Element elem) throws MalformedQueryException {
        List<?> whereElems = elem.getChildren("where");
        if (whereElems.size() > 1)
            throw new MalformedQueryException("More than one where clause in " + elem.getName());
        if (whereElems.size() == 1) {
            List<Predicate> operands = parseAll((Element) whereElems.get(0));
            where = operands.size() == 1 ? operands.get(0) : new And(operands);
        }
    }

    /**
     * Finds this request's records at the location and hands each row to testAndOutput.
     * @param targetObject what the report runs for at the location; null for the location itself
     */
    public abstract void doOutput(Context context, CoreNode location, Object targetObject) throws Exception;

    /**
     * Outputs the current row as an element of the given name when the where clause holds, then
     * clears the fields for the next row.
     * @param location the node the row belongs to, written as the element's "node" attribute; may
     *                 be null
     * @param target the object the row is about; this engine outputs only its fields
     * @throws MaxCountExceededException when the row would exceed the context's row limit
     */
    protected void testAndOutput(Context context, String elementName, CoreNode location, Object target)
            throws SAXException, MaxCountExceededException {
        try {
            if (!where.evaluate())
                return;
            context.countRow();
            ContentHandler out = context.getOutput();
            AttributesImpl attrs = new AttributesImpl();
            if (location != null)
                attrs.addAttribute("", "node", "node", "CDATA", location.getPath());
            out.startElement("", elementName, elementName, attrs);
            for (Field field : fields.values()) {
                String text = field.getText();
                if (text == null)
                    continue;
                String type = field instanceof DateTimeField ? "datetime" : "string";
                AttributesImpl fieldAttrs = new AttributesImpl();
                fieldAttrs.addAttribute("", "name", "name", "CDATA", field.getName());
                out.startElement("", type, type, fieldAttrs);
                out.characters(text.toCharArray(), 0, text.length());
                out.endElement("", type, type);
            }
            out.endElement("", elementName, elementName);
        } finally {
            reset();
        }
    }

    /** Clears every field's value. */
    protected void reset() {
        for (Field field : fields.values())
            field.setValue(null);
    }

    private List<Predicate> parseAll(Element parent) throws MalformedQueryException {
        List<Predicate> result = new ArrayList<Predicate>();
        for (Object child : parent.getChildren())
            result.add(parse((Element) child));
        return result;
    }

    private Predicate parse(Element elem) throws MalformedQueryException {
        String name = elem.getName();
        if (name.equals("and"))
            return new And(parseAll(elem));
        if (name.equals("or"))
            return new Or(parseAll(elem));
        if (!name.equals("equals") && !name.equals("before") && !name.equals("after"))
            throw new MalformedQueryException("Unknown predicate <" + name + "> in the where clause");
        Field field = fields.get(attribute(elem, "field"));
        if (field == null)
            throw new MalformedQueryException("Unknown field \"" + elem.getAttributeValue("field") + "\" in <" + name + ">");
        String value = attribute(elem, "value");
        if (name.equals("equals"))
            return new FieldEquals(field, value);
        if (!(field instanceof DateTimeField))
            throw new MalformedQueryException("<" + name + "> needs a date and time field, not \"" + field.getName() + "\"");
        Date date;
        try {
            date = DateTimeField.parse(value);
        } catch (ParseException e) {
            throw new MalformedQueryException("Bad date in <" + name + " field=\"" + field.getName() + "\">", e);
        }
        return name.equals("before") ? new Before((DateTimeField) field, date) : new After((DateTimeField) field, date);
    }

    private static String attribute(Element elem, String attr) throws MalformedQueryException {
        String value = elem.getAttributeValue(attr);
        if (value == null)
            throw new MalformedQueryException("<" + elem.getName() + "> lacks the attribute \"" + attr + "\"");
        return value;
    }
}
