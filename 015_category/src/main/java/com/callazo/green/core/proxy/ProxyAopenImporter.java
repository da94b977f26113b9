package com.callazo.green.core.proxy;

import com.callazo.green.common.CJException;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.proxy.library.LibraryInvalidException;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.MetaDataObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Merges a clipping (see Clipping) into the system: first its nodes, then its trend samples.
 * A node the system lacks is added and one it has takes the clipping's value, but the system
 * keeps its identities: a site's or network's number, a device's id or MAC address that differs
 * from the clipping's is a conflict (the system's stays), and a number or device id the clipping
 * gives a node that another node of the system already has is a problem (not taken). Trend
 * samples go to trend logs the system has, those after the last it holds.
 */
public class ProxyAopenImporter {
    private final CoreDataSession session;
    private final File libraryFile;
    private final ProxyConflict conflicts;
    private final LongOperationInteractionInterface progress;
    private PasteContext context;

    public ProxyAopenImporter(CoreDataSession session, File libraryFile, ProxyConflict conflicts, LongOperationInteractionInterface progress) {
        this.session = session;
        this.libraryFile = libraryFile;
        this.conflicts = conflicts;
        this.progress = progress;
    }

    /** Imports nodes and trends of the clipping. */
    public void performImport() throws ProxyAopenExportFileDoesNotExistException, CJException {
        PasteContext read = initializeContext();
        performNodeImport(read);
        performTrendImport(read);
    }

    /**
     * Reads the clipping file.
     * @throws ProxyAopenExportFileDoesNotExistException when there is no such file
     * @throws LibraryInvalidException                   when it is no clipping
     */
    public PasteContext initializeContext() throws ProxyAopenExportFileDoesNotExistException, LibraryInvalidException {
        if (!libraryFile.isFile())
            throw new ProxyAopenExportFileDoesNotExistException("Export file " + libraryFile + " does not exist.");
        try (BufferedReader in = Files.newBufferedReader(libraryFile.toPath(), StandardCharsets.UTF_8)) {
            context = Clipping.read(in);
        } catch (IOException e) {
            throw new LibraryInvalidException("Cannot read " + libraryFile + ": " + e.getMessage());
        }
        return context;
    }

    /** The clipping last read (see initializeContext); null before. */
    public PasteContext getPasteContext() {
        return context;
    }

    /**
     * Pastes the clipping's nodes, a fragment at a time.
     * @throws PasteException          when no clipping was read
     * @throws CoreExpressionException when a node named in a conflict is gone
     */
    public void performNodeImport(PasteContext context) throws PasteException, CoreExpressionException {
        if (context == null)
            throw new PasteException("No clipping has been read");
        progress.addSteps(context.fragments.size());
        for (Map<String, String> fragment : context.fragments.values()) {
            Map<String, String> paste = new TreeMap<String, String>();
            List<String[]> problems = new ArrayList<String[]>();
            for (Map.Entry<String, String> node : fragment.entrySet()) {
                String path = node.getKey();
                String name = path.substring(path.lastIndexOf('/') + 1);
                if (name.equals("~dbid"))
                    continue;
                ProxyConflictConstant code = ProxyConflictConstant.forChild(name);
                if (code != null) {
                    String owner = path.substring(0, path.lastIndexOf('/'));
                    String existing = CoreDatabaseServer.getNodeValue(path);
                    if (existing != null) {
                        if (!existing.trim().equals(node.getValue().trim()))
                            conflicts.conflictFound(code, session.getRoot().evalToNode(owner), existing, node.getValue());
                        continue;
                    }
                    String other = code == ProxyConflictConstant.MAC_ADDRESS ? null : usedBy(name, node.getValue(), owner, paste);
                    if (other != null) {
                        problems.add(new String[] {code.name(), owner, name.substring(1) + " " + node.getValue() + " is " + other + "'s already"});
                        continue;
                    }
                }
                paste.put(path, node.getValue());
            }
            if (!paste.isEmpty())
                CoreDatabaseServer.putNodes(paste);
            for (String[] problem : problems)
                conflicts.problemFound(ProxyConflictConstant.valueOf(problem[0]), session.getRoot().evalToNode(problem[1]), problem[2]);
            progress.stepComplete();
        }
        context.nodesPasted = true;
        progress.endingOperation();
    }

    /**
     * Adds the clipping's trend samples to the trend database.
     * @throws PasteException when the clipping's nodes have not been pasted, or samples cannot be stored
     */
    public void performTrendImport(PasteContext context) throws PasteException {
        if (context == null || !context.nodesPasted)
            throw new PasteException("The nodes of the clipping have not been imported");
        TrendDB trendDB = com.callazo.green.core.data.CoreDatabaseServer.getTrendDB();
        progress.addSteps(context.trends.size());
        for (Map.Entry<String, List<CoreTrendRecord>> trend : context.trends.entrySet()) {
            if (CoreDatabaseServer.getNodeValue(trend.getKey()) == null) {
                conflicts.problemFound(ProxyConflictConstant.TREND, null, "No trend log " + trend.getKey() + " for the clipping's trends");
            } else {
                try {
                    MetaDataObject mdo = trendDB.selectMetaData(session, trend.getKey(), true);
                    List<CoreTrendRecord> newer = new ArrayList<CoreTrendRecord>();
                    for (CoreTrendRecord record : trend.getValue())
                        if (record.getSequenceNumber() > mdo.getLastSequenceNumber())
                            newer.add(record);
                    trendDB.addRecords(mdo, newer);
                    trendDB.commit();
                } catch (DatabaseException e) {
                    throw new PasteException("The trends of " + trend.getKey() + " cannot be stored: " + e.getMessage());
                }
            }
            progress.stepComplete();
        }
        progress.endingOperation();
    }

    /** Another node that has the identity (its hidden child name with the value), in the store or to be pasted; null when none has. */
    private static String usedBy(String name, String value, String owner, Map<String, String> paste) {
        for (Map.Entry<String, String> entry : CoreDatabaseServer.getNodesWithChild(name).entrySet())
            if (!entry.getKey().equals(owner) && entry.getValue().trim().equals(value.trim()))
                return entry.getKey();
        for (Map.Entry<String, String> entry : paste.entrySet())
            if (entry.getKey().endsWith("/" + name) && entry.getValue().trim().equals(value.trim()))
                return entry.getKey().substring(0, entry.getKey().lastIndexOf('/'));
        return null;
    }
}
