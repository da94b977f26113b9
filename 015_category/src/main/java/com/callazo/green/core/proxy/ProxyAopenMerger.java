package com.callazo.green.core.proxy;

import com.callazo.green.common.CJException;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.category.TrendCategory;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.MetaDataObject;
import com.callazo.green.core.trend.TrendAdapter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Exports the whole system as a clipping (see Clipping) for merging into another system: every
 * node of the store in fragments, and the samples the trend database holds of its trend logs. A
 * merge keeps the system's site and network numbers, so each site and network needs a valid one.
 */
public class ProxyAopenMerger {
    private final CoreDataSession session;
    private final boolean rootLevelOnly;
    private final File libraryFile;
    private final ProxyConflict conflicts;
    private final LongOperationInteractionInterface progress;
    private final boolean previewOnly;
    private Writer out;

    /**
     * @param rootLevelOnly whether the fragments are the subtrees of the root's children (else of their children)
     * @param previewOnly   whether the system is only checked, and no file written
     */
    public ProxyAopenMerger(CoreDataSession session, boolean rootLevelOnly, File libraryFile, ProxyConflict conflicts,
                            LongOperationInteractionInterface progress, boolean previewOnly) {
        this.session = session;
        this.rootLevelOnly = rootLevelOnly;
        this.libraryFile = libraryFile;
        this.conflicts = conflicts;
        this.progress = progress;
        this.previewOnly = previewOnly;
    }

    /**
     * Writes the clipping file.
     * @throws ProxyAopenMergerBadSiteException    when a site's number is no number (0 or more)
     * @throws ProxyAopenMergerBadNetworkException when a network's number is no number (0 or more)
     * @throws CJException                         when the file cannot be written
     */
    public void performExport() throws ProxyAopenMergerBadNetworkException, ProxyAopenMergerBadSiteException, CJException {
        String site = checkNumbered("~sitenumber", com.callazo.green.core.data.CoreSiteNode.class);
        if (site != null)
            throw new ProxyAopenMergerBadSiteException("Site " + site + " has no valid site number; a merge needs one.");
        String network = checkNumbered("~networknumber", com.callazo.green.core.data.CoreNetwork.class);
        if (network != null)
            throw new ProxyAopenMergerBadNetworkException("Network " + network + " has no valid network number; a merge needs one.");
        List<String> fragments = new ArrayList<String>();
        for (String top : CoreDatabaseServer.getChildPaths("/")) {
            if (isHidden(top))
                continue;
            if (rootLevelOnly) {
                fragments.add(top);
            } else {
                fragments.add(top);
                for (String child : CoreDatabaseServer.getChildPaths(top))
                    if (!isHidden(child))
                        fragments.add(child);
            }
        }
        progress.addSteps(fragments.size() + 1);
        if (previewOnly) {
            progress.endingOperation();
            return;
        }
        try {
            out = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(libraryFile.toPath()), StandardCharsets.UTF_8));
            out.write(Clipping.HEADER + "\n");
            List<String> trendLogs = new ArrayList<String>();
            for (String fragment : fragments) {
                Clipping.writeLine(out, "fragment", fragment);
                Clipping.writeLine(out, "node", fragment, CoreDatabaseServer.getNodeValue(fragment));
                for (Map.Entry<String, String> node : CoreDatabaseServer.getNodesBelow(fragment).entrySet()) {
                    String key = node.getKey();
                    if (key.endsWith("/~dbid") || (!rootLevelOnly && belowLaterFragment(key, fragment, fragments)))
                        continue;
                    Clipping.writeLine(out, "node", key, node.getValue());
                    if (key.endsWith("/~nodetype") && isTrendLog(key.substring(0, key.length() - "/~nodetype".length())))
                        trendLogs.add(key.substring(0, key.length() - "/~nodetype".length()));
                }
                progress.stepComplete();
            }
            TrendDB trendDB = com.callazo.green.core.data.CoreDatabaseServer.getTrendDB();
            for (String log : trendLogs) {
                try {
                    MetaDataObject mdo = trendDB.selectMetaData(session, log, false);
                    if (mdo == null)
                        continue;
                    List<CoreTrendRecord> records = trendDB.selectRecords(mdo);
                    Clipping.writeLine(out, "trend", log);
                    for (CoreTrendRecord record : records)
                        Clipping.writeSample(out, record);
                } catch (CJException e) {
                    conflicts.problemFound(ProxyConflictConstant.TREND, session.getRoot().evalToNode(log), "Trends not exported: " + e.getMessage());
                }
            }
            out.flush();
            progress.stepComplete();
            progress.endingOperation();
        } catch (IOException e) {
            throw new CJException("Cannot write " + libraryFile + ": " + e.getMessage(), e);
        }
    }

    /** Closes the clipping file. */
    public void close() {
        try {
            if (out != null)
                out.close();
        } catch (IOException e) {
            // nothing more can be written
        }
        out = null;
    }

    private static boolean isHidden(String path) {
        return path.charAt(path.lastIndexOf('/') + 1) == '~';
    }

    /** Whether the node is a trend log (see TrendAdapter) or of a trend type (see TrendCategory). */
    private boolean isTrendLog(String path) {
        try {
            CoreNode node = session.getRoot().evalToNode(path);
            return TrendAdapter.isTrendNode(node) || TrendCategory.isTrend(node.getNodeType());
        } catch (CJException e) {
            return false;
        }
    }

    /** Whether the node lies in a fragment of the list below the fragment (written with that one). */
    private static boolean belowLaterFragment(String key, String fragment, List<String> fragments) {
        for (String other : fragments)
            if (!other.equals(fragment) && other.startsWith(fragment + "/") && (key.equals(other) || key.startsWith(other + "/")))
                return true;
        return false;
    }

    /** The first node of the kind whose hidden child of that name is no number (0 or more); null when there is none. */
    private String checkNumbered(String child, Class<? extends CoreNode> kind) {
        for (Map.Entry<String, String> entry : CoreDatabaseServer.getNodesWithChild(child).entrySet()) {
            try {
                if (!kind.isInstance(session.getRoot().evalToNode(entry.getKey())))
                    continue;
            } catch (CJException e) {
                continue;
            }
            try {
                if (Integer.parseInt(entry.getValue().trim()) < 0)
                    return entry.getKey();
            } catch (NumberFormatException e) {
                return entry.getKey();
            }
        }
        return null;
    }
}
