/*
 * Writes and reads the clipping text. writeLine and writeSample emit escaped lines, and read
 * parses them back into a PasteContext's fragments and trends, keyed by path. Order matters: each
 * node line joins the most recent fragment line and each sample the most recent trend line. escape
 * and unescape are inverses, so any value survives the round trip.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.core.proxy.library.LibraryInvalidException;
import com.callazo.green.core.trend.CoreTrendRecord;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The clipping file: UTF-8 text, one item a line, fields separated by tabs, values with
 * backslash, tab and line breaks escaped as \\, \t, \n and \r.
 * <pre>
 * clipping 1
 * fragment &lt;path of a subtree&gt;
 * node &lt;path&gt;	&lt;value&gt;                       (the fragment's nodes, hidden ones too, in path order)
 * trend &lt;path of a trend log&gt;
 * sample &lt;sequence&gt;	&lt;time ms&gt;	&lt;value type&gt;	&lt;status flags&gt;	&lt;value&gt;
 * </pre>
 */
final class Clipping {
    /**
     * read rejects text whose first line is not exactly this, including empty text, where readLine
     * returns null.
     */
    static final String HEADER = "clipping 1";

    private Clipping() {
    }

    /**
     * The first field follows the kind after a space, later ones after tabs; for example, ("node",
     * "/a", "x\ty") becomes "node /a", a tab, then "x\ty" with the tab escaped. With no fields,
     * only the kind and a line break are written.
     */
    static void writeLine(Writer out, String kind, String... fields) throws IOException {
        out.write(kind);
        for (int i = 0; i < fields.length; i++) {
            out.write(i == 0 ? ' ' : '\t');
            out.write(escape(fields[i]));
        }
        out.write('\n');
    }

    /**
     * The field order matches the parse order in read: sequence, time in ms, value type, status
     * flags, raw value.
     */
    static void writeSample(Writer out, CoreTrendRecord r) throws IOException {
        writeLine(out, "sample", String.valueOf(r.getSequenceNumber()), String.valueOf(r.getTimestamp().getTime()),
                String.valueOf(r.getValueType()), String.valueOf(r.getStatusFlags()), r.getRawValue());
    }

    /** The clipping of the text. */
    static PasteContext read(BufferedReader in) throws IOException, LibraryInvalidException {
        PasteContext context = new PasteContext();
        String line = in.readLine();
        if (!HEADER.equals(line))
            throw new LibraryInvalidException("line 1: no clipping header \"" + HEADER + "\"");
        // These hold the section most recently opened; while null, a node or sample line is
        // rejected.
        LinkedHashMap<String, String> fragment = null;
        List<CoreTrendRecord> samples = null;
        String fragmentPath = null;
        // Numbering starts at 2 after the header and counts blank lines, so messages give the real
        // file line.
        for (int number = 2; (line = in.readLine()) != null; number++) {
            if (line.isEmpty())
                continue;
            int space = line.indexOf(' ');
            String kind = space < 0 ? line : line.substring(0, space);
            // Fields are split on real tabs before unescaping, so escaped tabs stay inside a
            // value; limit -1 keeps trailing empty fields, so "node /a" followed by a tab gives an
            // empty value.
            String[] f = space < 0 ? new String[0] : line.substring(space + 1).split("\t", -1);
            for (int i = 0; i < f.length; i++)
                f[i] = unescape(f[i]);
            try {
                if (kind.equals("fragment") && f.length == 1 && f[0].startsWith("/")) {
                    fragmentPath = f[0];
                    fragment = new LinkedHashMap<String, String>();
                    context.fragments.put(fragmentPath, fragment);
                } else if (kind.equals("node") && f.length == 2 && fragment != null
                        && (f[0].equals(fragmentPath) || f[0].startsWith(fragmentPath + "/"))) {
                    // A node must be the fragment path itself or below it; "/a/bc" is not accepted
                    // under "/a/b" because of the appended slash. A repeated path keeps its first
                    // position but takes the later value.
                    fragment.put(f[0], f[1]);
                } else if (kind.equals("trend") && f.length == 1 && f[0].startsWith("/")) {
                    samples = new ArrayList<CoreTrendRecord>();
                    context.trends.put(f[0], samples);
                } else if (kind.equals("sample") && f.length == 5 && samples != null) {
                    CoreTrendRecord r = new CoreTrendRecord();
                    // A bad number raises NumberFormatException, reported below with its line
                    // number.
                    r.setSequenceNumber(Long.parseLong(f[0]));
                    r.setTimestamp(new Date(Long.parseLong(f[1])));
                    r.setValueType(Integer.parseInt(f[2]));
                    r.setStatusFlags(Integer.parseInt(f[3]));
                    r.setRawValue(f[4]);
                    samples.add(r);
                } else {
                    // An unknown kind, a wrong field count or a missing open section all end the
                    // read.
                    throw new LibraryInvalidException("line " + number + ": not an item of a clipping: " + line);
                }
            } catch (NumberFormatException e) {
                throw new LibraryInvalidException("line " + number + ": bad number in " + line);
            }
        }
        return context;
    }

    static String escape(String value) {
        StringBuilder b = new StringBuilder();
        for (char c : value.toCharArray()) {
            // Each character is handled once, so a backslash becomes two without re-escaping what
            // was added.
            if (c == '\\') b.append("\\\\");
            else if (c == '\t') b.append("\\t");
            else if (c == '\n') b.append("\\n");
            else if (c == '\r') b.append("\\r");
            else b.append(c);
        }
        return b.toString();
    }

    static String unescape(String value) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A backslash before t, n or r gives that control character; before anything else it
            // gives that character, so two backslashes give one. A lone trailing backslash is kept
            // as is.
            if (c == '\\' && i + 1 < value.length()) {
                char n = value.charAt(++i);
                b.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }
}
