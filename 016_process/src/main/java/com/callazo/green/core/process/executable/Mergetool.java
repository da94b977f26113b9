/*
 * Runs the `mergetool` console command, which exports the system to a clipping file or merges a
 * clipping back in, either all at once or in two steps. `builtinMain` reads the first argument and
 * sends it to one of four handlers, or to the help text. The two-step import is split across two
 * runs of the command. `nodes` stores its `ProxyAopenImporter` in the user session under
 * "importer", and `trends` later takes that importer, imports the trends and removes the key. The
 * inner collector and progress classes are handed to every merger and importer so that conflicts
 * and progress appear on stdout.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.proxy.PasteException;
import com.callazo.green.core.proxy.ProxyAopenExportFileDoesNotExistException;
import com.callazo.green.core.proxy.ProxyAopenImporter;
import com.callazo.green.core.proxy.ProxyAopenMerger;
import com.callazo.green.core.proxy.ProxyAopenMergerBadNetworkException;
import com.callazo.green.core.proxy.ProxyAopenMergerBadSiteException;
import com.callazo.green.core.proxy.ProxyConflict;
import com.callazo.green.core.proxy.ProxyConflictConstant;
import com.callazo.green.core.proxy.library.LibraryInvalidException;

import java.io.File;
import java.text.DecimalFormat;
import java.text.MessageFormat;

public class Mergetool extends CoreBuiltinBase
{
    private static final CJTrace trace = new CJTrace(Mergetool.class);
    /**
     * Filled once by the static block below, and returned unchanged by `getProcInfo`.
     */
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv = 0xfc;
        info.description = "Perform merge related operations on an iVu system: " + 
            "export, merge, veriport, preview.";
        // The registered usage is always built for a normal user; only `performHelp` asks for the
        // developer variant.
        info.usage = getMergetoolHelp(CoreProcInfo.USERTYPE_NORMAL);
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }


    /**
     * Builds the usage text for the given user type, starting from the same four-command block for
     * every type.
     */
    static String getMergetoolHelp(CoreProcInfo.UserType type)
    {
        StringBuffer buf = new StringBuffer();
        buf.append("mergetool export [<export file>] ...... exports system as a clipping with all root level fragments.\r\n" +
                   "mergetool import <clipping file> ............ merges the clipping contents into the current system.\r\n" +
                   "mergetool nodes <clipping file> . imports nodes as an initial step. There can be no pending import.\r\n" +
                   "mergetool trends ... imports trends as a separate step, but only if there is a pending node import.\r\n" +
                   "\r\n" +
                   "    The export file is resolved relative to the system directory,\r\n" +
                   "    If no export file is given the file is defaulted to fullsys.clipping\r\n");
        if (type == CoreProcInfo.USERTYPE_DEVELOPER)
        {
           buf.append("");
        }
        return buf.toString();
    }

    /**
     * Always returns 0, even when a handler fails. Failures show up only as messages on stdout or
     * stderr.
     */
    public int builtinMain()
    {
        try
        {
            long startTime = System.currentTimeMillis();
            // The first argument picks the subcommand, compared without regard to case. A missing
            // or unrecognised word falls through to the help text.
            String command = nextStringArg(null);

            if ("export".equalsIgnoreCase(command))
            {
                // Unlike the import commands, export fills in "fullsys.clipping" when no file
                // argument is given.
                performExport(nextStringArg("fullsys.clipping"));
            }
            else if ("import".equalsIgnoreCase(command))
            {
                performImport(nextStringArg(null));
            }
            else if ("nodes".equalsIgnoreCase(command))
            {
                performNodeImport(nextStringArg(null));
            }
            else if ("trends".equalsIgnoreCase(command))
            {
                performTrendImport();
            }
            else
            {
                performHelp();
            }
            long endTime = System.currentTimeMillis();

            // The elapsed time is printed only when the handler returns normally. For example,
            // 90000 ms gives 90000 / 60000 = 1.5, which prints as "1.5 (min).".
            float minutes = ((endTime - startTime) / (1000.0f * 60.0f));

            stdout.println(new DecimalFormat("0.##").format(minutes) + " (min).");

        }
        catch(Exception e)
        {
            // Any exception thrown out of a handler ends here, so the duration line is skipped.
            if (trace.general)
                trace.error("Invoke failed.", e);
            stderr.println("Invoke failed: " + e);
        }

        return 0;
    }

    /**
     * Prints each conflict or problem reported by a merger or importer as a single stdout line,
     * showing "<null>" when no node is involved.
     */
    private class ManualCommandProxyConflictCollector implements ProxyConflict
    {
        public void conflictFound(final ProxyConflictConstant code, final CoreNode node, final String oldValue, final String newValue)
        {
            stdout.println("Conflict found: code=[" + code +"] path=["+ ((node == null) ? "<null>" : node.getPath()) + "] oldValue=[" + oldValue + "] newValue=[" + newValue + "]");
        }

        public void problemFound(final ProxyConflictConstant code, final CoreNode node, final String message)
        {
            stdout.println("Problem found: code=[" + code +"] path=["+ ((node == null) ? "<null>" : node.getPath()) + "] msg=[" + message + "]");
        }
    }

    /**
     * Turns step notifications into percent-complete lines on stdout. It never reports a
     * cancellation.
     */
    private class ManualCommandLongOperationInteractionInterface implements LongOperationInteractionInterface
    {
        double totalSteps = 0.0d;
        double remainingSteps = 0.0d;

        public void addSteps(final int numberOfSteps)
        {
            totalSteps += numberOfSteps;
            // Adding steps resets the remaining count to the new total. So after `addSteps(4)`,
            // one step, then `addSteps(2)`, six steps remain out of six.
            remainingSteps = totalSteps;
        }

        public void stepComplete()
        {
            remainingSteps--;
            // For example, with a total of 4 and 3 steps left, this gives (1 - 3/4) * 100 = 25,
            // printed as "025.00%".
            String pctComplete = MessageFormat.format("{0,number,000.00}%", (1.0d - (remainingSteps / totalSteps)) * 100.0d);
            stdout.println("Percent complete: " + pctComplete);
        }

        public void endingOperation()
        {
        }

        public boolean hasCancelled()
        {
            return false;
        }

        public void operationHasBeenCanceled()
        {
        }
    }


    /**
     * Writes the current system to a clipping file through `ProxyAopenMerger`, but only when the
     * session has no uncommitted changes.
     */
    private void performExport(final String filename)
    {
        final CoreDataSession session = getCurrentNode().getSession();

        // Pending edits would not be part of the export, so the command stops here instead.
        if (session.hasModifiedNode())
        {
            stdout.println("Pending changes detected. Commit the current session before exporting.");
            return;
        }
        
        try
        {
            File libraryFile;
            if (filename == null)
                libraryFile = new File("fullsys.clipping");
            else
                libraryFile = new File(filename);

            // A relative name is placed under the system directory, while an absolute path is used
            // as given.
            if (!libraryFile.isAbsolute())
                libraryFile = new File(Core.getSystemDirectory(), filename);

            ProxyAopenMerger exportForMergeWorker = null;
            try
            {
                exportForMergeWorker = new ProxyAopenMerger(session, true, libraryFile, new ManualCommandProxyConflictCollector(), new ManualCommandLongOperationInteractionInterface(), false);  // root level only
                exportForMergeWorker.performExport();
            } finally {
                if (exportForMergeWorker != null) {
                    exportForMergeWorker.close();
                }
            }
        }
        catch (ProxyAopenMergerBadNetworkException e)
        {
            stdout.println(e.getMessage());
        }
        catch (ProxyAopenMergerBadSiteException e)
        {
            stdout.println(e.getMessage());
        }
        catch (CJException e)
        {
            stdout.println(e.getMessage());
        }
    }

    /**
     * Merges a whole clipping into the current system in one step, with no importer kept in the
     * session afterwards.
     */
    private void performImport(final String filename)
    {
        final CoreDataSession session = getCurrentNode().getSession();

        if (session.hasModifiedNode())
        {
            stdout.println("Pending changes detected. Commit the current session before importing.");
            return;
        }

        try
        {
            File libraryFile;
            if (filename == null)
                libraryFile = new File("fullsys.clipping");
            else
                libraryFile = new File(filename);

            // A relative path is resolved against the system directory, the same as for `nodes`.
            if (!libraryFile.isAbsolute())
                libraryFile = new File(Core.getSystemDirectory(), libraryFile.getPath());

            ProxyAopenImporter importForMergeWorker = new ProxyAopenImporter(session, libraryFile, new ManualCommandProxyConflictCollector(), new ManualCommandLongOperationInteractionInterface());
            importForMergeWorker.performImport();
        }
        catch (ProxyAopenExportFileDoesNotExistException e)
        {
            stdout.println(e.getMessage());
        }
        catch (CJException e)
        {
            stdout.println(e.getMessage());
        }
    }

    /**
     * First half of the two-step import. It imports only the nodes and leaves the importer pending
     * for a later `trends` run.
     */
    private void performNodeImport(final String filename)
    {
        final CoreDataSession session = getCurrentNode().getSession();

        if (session.hasModifiedNode())
        {
            stdout.println("Pending changes detected. Commit the current session before importing nodes.");
            return;
        }

        // Refuses to start while an earlier node import still waits for its trends, so only one
        // importer is ever pending per user session.
        if (session.getUserSession() != null && session.getUserSession().get("importer") != null)
        {
            stdout.println("A node import is already pending. Import its trends before importing nodes again.");
            return;
        }

        try
        {
            File libraryFile;
            if (filename == null)
                libraryFile = new File("fullsys.clipping");
            else
                libraryFile = new File(filename);

            if (!libraryFile.isAbsolute())
                libraryFile = new File(Core.getSystemDirectory(), libraryFile.getPath());

            ProxyAopenImporter importForMergeWorker = new ProxyAopenImporter(session, libraryFile, new ManualCommandProxyConflictCollector(), new ManualCommandLongOperationInteractionInterface());

            // The importer is stored only if the node import returns normally. Any of the caught
            // exceptions leaves nothing pending, so `nodes` can simply be run again.
            importForMergeWorker.performNodeImport(importForMergeWorker.initializeContext());
            session.getUserSession().put("importer", importForMergeWorker);

        }
        catch (ProxyAopenExportFileDoesNotExistException e)
        {
            stdout.println("Export file does not exist.");
        }
        catch (LibraryInvalidException e)
        {
            stdout.println("The specified library file is invalid. [" + e.getMessage() + "]");
        }
        catch (PasteException e)
        {
            stdout.println("Paste exception on import. [" + e.getMessage() + "]");
        }
        catch (CoreExpressionException e)
        {
            stdout.println("Core exception on import. [" + e.getMessage() + "]");
        }

    }

    /**
     * Second half of the two-step import. It reuses the pending importer and its paste context,
     * and it does not check for uncommitted changes.
     */
    public void performTrendImport()
    {
        final CoreDataSession session = getCurrentNode().getSession();

        ProxyAopenImporter importForMergeWorker = (ProxyAopenImporter) session.getUserSession().get("importer");

        if (importForMergeWorker == null)
        {
            stdout.println("Must first import node portion of clipping before importing only trends.");
        }
        else
        {
            try
            {
                importForMergeWorker.performTrendImport(importForMergeWorker.getPasteContext());
                // The key is removed only after a successful trend import. After a
                // `PasteException` the importer stays pending, so `trends` can be retried while
                // `nodes` stays blocked.
                session.getUserSession().remove("importer");
            }
            catch (PasteException e)
            {
                stdout.println("Paste exception on trend import. [" + e.getMessage() + "]");
            }
        }

    }


    /**
     * Shows the developer variant of the usage text when the current user is a developer, and the
     * normal one otherwise.
     */
    private void performHelp()
    {
        CoreProcInfo.UserType type = CoreProcInfo.USERTYPE_NORMAL;
        if (CoreProduct.isDeveloper(getUser()))
            type = CoreProcInfo.USERTYPE_DEVELOPER;
        stdout.println(getMergetoolHelp(type));
    }

}
