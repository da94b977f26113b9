package com.callazo.green.core.gcp;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreNode;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writes the access specifiers of a node and the nodes below it to a text file, one line per node
 * that has one: its path, then method, object, offset, size and the specifier as written.
 */
public class MpxGcpDebugger {
    private MpxGcpDebugger() {
    }

    /**
     * @param filename the file, in the product's base directory
     * @throws CJException when the file can't be written
     */
    public static void GcpDebug(CoreNode node, String filename) throws CJException {
        File file = new File(CJProduct.getBaseDir(), filename);
        try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8.name())) {
            write(node, out);
        } catch (IOException e) {
            throw new CJException("Cannot write " + file + ": " + e.getMessage(), e);
        }
    }

    private static void write(CoreNode node, PrintWriter out) {
        if (node.getAccessString() != null) {
            AccessSpecifier a = node.getAccess();
            out.println(node.getPath() + "\t" + a.getMethod() + "\t" + a.getObject() + "\t" + a.getOffset() + "\t" + a.getSize() + "\t" + a);
        }
        for (CoreNode child : node.getChildren())
            write(child, out);
    }
}
