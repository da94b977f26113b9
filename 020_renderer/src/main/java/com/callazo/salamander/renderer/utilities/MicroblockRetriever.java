/*
 * Extracts microblock descriptors from logic symbols and narrows them by a set of criteria. A
 * symbol stream is either supplied directly or fetched from the SalConnection by equipment type,
 * version and reference names. It is loaded into a fresh control program from the logic renderer
 * API, whose microblock list is the starting point. The filtering overload applies each requested
 * filter in turn, each producing a new Vector, so the flags combine as a logical AND. The
 * remaining public methods print a list to standard output or test a single descriptor.
 */
package com.callazo.salamander.renderer.utilities;

import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.common.renderer.ControlProgramDescriptor;
import com.callazo.salamander.common.renderer.LogicRendererAPI;
import com.callazo.salamander.common.renderer.MicroblockDescriptor;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.types.identifier.LogicIdentifier;

import java.io.InputStream;
import java.util.List;
import java.util.Vector;

public class MicroblockRetriever {
    /**
     * Supplies logic symbol streams for the lookup overload; logicAPI creates the control programs
     * that parse them.
     */
    private SalConnection connection;
    private LogicRendererAPI logicAPI;

    public MicroblockRetriever(SalConnection connection, LogicRendererAPI logicAPI) {
        this.connection = connection;
        this.logicAPI = logicAPI;
    }

    public List<MicroblockDescriptor> getMicroblocks(String equipmentType, String equipmentVersion,
                                                     String iceReferenceName, String optionReferenceName,
                                                     boolean isGlobal) {
        // Always requests the base logic identifier; callers cannot choose another through this
        // method.
        LogicIdentifier identifier= LogicIdentifier.base;
        InputStream inputStream = connection.getLogicSymbol(equipmentType, equipmentVersion, iceReferenceName,
                optionReferenceName, identifier,isGlobal);

        return getMicroblocks(inputStream);
    }

    public List<MicroblockDescriptor> getMicroblocks(InputStream logicSymbol) {
        // Stays null when no stream is given, so callers of either overload must handle a null
        // result.
        List<MicroblockDescriptor> microblocks = null;
        if (logicSymbol != null) {
            ControlProgramDescriptor cp = logicAPI.createNewControlProgram();
            // Appended to a newly created program, so the list read below holds only this symbol's
            // microblocks.
            cp.appendSymbol(logicSymbol, 0);
            microblocks = cp.getMicroblocks();
        }
        return microblocks;
    }

    /**
     * Prints one line per descriptor with its names, description, definition name and flags. The
     * alarm and network-visibility queries are passed null here, not the default value set the
     * filters use.
     */
    public void dumpMicroblocks(List<MicroblockDescriptor> microblocks) {
        for (MicroblockDescriptor microblock : microblocks) {
            System.out.println(
                    microblock.getReferenceName() + " " +
                            microblock.getDisplayName() + " " +
                            microblock.getDescription() + " " +
                            microblock.getDefinitionName() + " " +
                            "trend=" + microblock.isTrendEnabled() +
                            " alarm=" + microblock.isAlarmEnable(null) +
                            " netvis=" + microblock.isNetworkVisible(null)
            );
        }
    }

    public List<MicroblockDescriptor> getMicroblocks(InputStream logicSymbol,
                                                     boolean userReferenceNames,
                                                     boolean points,
                                                     boolean networkVisible,
                                                     boolean alarmSource,
                                                     boolean trendEnabled) {
        // With every flag false, the unfiltered list is returned as is, which is null for a null
        // stream. Each enabled filter receives the previous filter's output, so with points and
        // trendEnabled set, only trend-enabled point microblocks remain.
        List<MicroblockDescriptor> filteredMicroblocks = getMicroblocks(logicSymbol);
        if (userReferenceNames) {
            filteredMicroblocks = filterByUserReferenceNames(filteredMicroblocks);
        }

        if (points) {
            filteredMicroblocks = filterByPoint(filteredMicroblocks);
        }

        if (networkVisible) {
            filteredMicroblocks = filterByNetworkVisible(filteredMicroblocks);
        }

        if (alarmSource) {
            filteredMicroblocks = filterByAlarmSource(filteredMicroblocks);
        }

        if (trendEnabled) {
            filteredMicroblocks = filterByTrendEnable(filteredMicroblocks);
        }

        return filteredMicroblocks;
    }

    private List<MicroblockDescriptor> filterByUserReferenceNames(List<MicroblockDescriptor> microblocks) {
        List<MicroblockDescriptor> filteredMicroblocks = new Vector<MicroblockDescriptor>();

        for (MicroblockDescriptor microblock : microblocks) {
            String mbReferenceName = microblock.getReferenceName();
            if (isCustomRefName(mbReferenceName)) {
                filteredMicroblocks.add(microblock);
            }
        }

        return filteredMicroblocks;
    }

    /**
     * A reference name counts as custom unless it is exactly four characters, starts with an
     * uppercase M, and its last three characters pass StringUtility.isStringAnInteger. So M012 is
     * standard if that check accepts 012, while AHU1 and M0123 are custom.
     */
    private boolean isCustomRefName(String mbReferenceName) {
        return mbReferenceName.length() != 4
                || !mbReferenceName.startsWith("M")
                || !StringUtility.isStringAnInteger(mbReferenceName.substring(1));
    }

    private List<MicroblockDescriptor> filterByTrendEnable(List<MicroblockDescriptor> microblocks) {

        List<MicroblockDescriptor> filteredMicroblocks = new Vector<MicroblockDescriptor>();

        for (MicroblockDescriptor microblock : microblocks) {
            // The trend check takes no value set, unlike the alarm and visibility checks.
            if (microblock.isTrendEnabled()) {
                filteredMicroblocks.add(microblock);
            }
        }

        return filteredMicroblocks;
    }

    private List<MicroblockDescriptor> filterByAlarmSource(List<MicroblockDescriptor> microblocks) {
        List<MicroblockDescriptor> filteredMicroblocks = new Vector<MicroblockDescriptor>();

        for (MicroblockDescriptor microblock : microblocks) {
            // Alarm state is judged against the block's own default value set, not a
            // caller-supplied one.
            if (microblock.isAlarmEnable(microblock.getDefaultValueSet())) {
                filteredMicroblocks.add(microblock);
            }
        }

        return filteredMicroblocks;
    }

    private List<MicroblockDescriptor> filterByNetworkVisible(List<MicroblockDescriptor> microblocks) {
        List<MicroblockDescriptor> filteredMicroblocks = new Vector<MicroblockDescriptor>();

        for (MicroblockDescriptor microblock : microblocks) {
            // Visibility, like alarm state, is judged with the block's default value set.
            if (microblock.isNetworkVisible(microblock.getDefaultValueSet())) {
                filteredMicroblocks.add(microblock);
            }
        }

        return filteredMicroblocks;
    }

    private List<MicroblockDescriptor> filterByPoint(List<MicroblockDescriptor> microblocks) {
        List<MicroblockDescriptor> filteredMicroblocks = new Vector<MicroblockDescriptor>();

        for (MicroblockDescriptor microblock : microblocks) {
            if (isPointMicroblock(microblock)) {
                filteredMicroblocks.add(microblock);
            }
        }

        return filteredMicroblocks;
    }

    private boolean isPointMicroblock(MicroblockDescriptor microblock) {

        String type = microblock.getDefinitionName();
        // Point blocks are recognized only by one of these four definition names, compared
        // ignoring case; any other definition is excluded.
        return "M$BAIX1".equalsIgnoreCase(type)
                || "M$BBIX1".equalsIgnoreCase(type)
                || "M$BAOX1".equalsIgnoreCase(type)
                || "M$BBOX1".equalsIgnoreCase(type);

    }

    public boolean isCustomMicroblock(MicroblockDescriptor microblock) {
        // The prefix check is case-sensitive, so a definition name starting with Custom does not
        // match; none of the filters above call this method.
        return microblock.getDefinitionName().startsWith("custom");
    }

}
