/*
 * Models one selectable element under an equipment item: it holds selection and inclusion flags
 * and lazily fetches its sequence text, configuration text, help, program spec, BACview text and
 * alarms, points, links and engineering options from the equipment's connection, caching each in a
 * field. Content getters first ask the selected engineering option when hasEngineeringOptions is
 * set and the UI type allows it, and otherwise fall back to the cached default. Selecting an ICE
 * clears its category's selection unless the category is multi-select, then follows "include"
 * links to mark sibling ICEs included. Nearly every getter goes through getEquipment(), so
 * equipment must be set, from the category or via setEquipment, before content is requested.
 */
package com.callazo.salamander.foundation.project;

import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.connection.SalPreferences;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * PDD element for ICE.
 * Tracks ICE parameters including Own Category, ProgramSpec text, and selected engineering option.
 */
public class ICE extends Instance implements Cloneable {
    /**
     * Owning equipment, taken from the category in the constructor when one is given; it is the
     * route to the project, connection, metric setting and sibling ICEs.
     */
    private Equipment equipment;
    private ICECategory iceCategory;
    /**
     * isSelected is this ICE's own choice; isIncluded is set from outside by another ICE's include
     * link and is independent of it.
     */
    private boolean isSelected = false;
    private boolean isIncluded = false;
    private boolean isHidden = false;
    private boolean breaksZNRules = false;
    private boolean isUseInCtrlSpecBuilder = true;
    private boolean isUseInEngineering = true;
    /**
     * Null means not yet loaded; getEngineeringOptions fills it from the connection on first use.
     */
    private List<EngineeringOption> engineeringOptions = null;
    /**
     * Gates most option lookups; it is raised only by setEngineeringOptions with a non-empty list
     * or by setHasEngineeringOptions, and loading through getEngineeringOptions leaves it
     * unchanged.
     */
    private boolean hasEngineeringOptions= false;
    /**
     * Cache of the option found selected; cleared by setEngineeringOptions and refilled by
     * getSelectedEngineeringOption.
     */
    private EngineeringOption selectedOption = null;
    /**
     * The next four fields cache default content, filled lazily from the connection or replaced by
     * the matching setters.
     */
    private SequenceOfOperation iceSequence;
    private ConfigurationText iceConfigurationText;
    private IceHelp iceHelp;
    private ProgramSpec programSpec;
    /**
     * Grows as getBacviewText fetches screens from the connection, so each non-empty screen is
     * fetched once.
     */
    private List<BacviewText> bacviewTextList = new Vector<BacviewText>();
    private List<BacviewAlarm> bacviewAlarmsList;
    /**
     * Null until getIcePoints or setPoints fills it.
     */
    private PointList icePoints = null;
    /**
     * Null until loaded by getLinks; addLink and clearLinks create an empty list instead, after
     * which the connection is never asked.
     */
    private List<Link> links = null;
    private boolean isGlobalIce = false;

    /**
     * With a null category the equipment stays null until setEquipment is called, and setSelection
     * cannot run, since it reads the category.
     */
    public ICE(ICECategory iceCategory, String refName, String dispName, boolean selected,
               boolean hidden, boolean breaks, boolean inCtrlSpecBuilder, boolean inEngineeringTool, boolean isGlobal){
        setReferenceName(refName);
        setDisplayName(dispName);
        this.isSelected = selected;
        this.isHidden = hidden;
        this.breaksZNRules = breaks;
        this.setUseInCtrlSpecBuilder(inCtrlSpecBuilder);
        this.setUseInEngineering(inEngineeringTool);
        this.setGlobalIce(isGlobal);
        this.iceCategory = iceCategory;
        if (iceCategory != null)
            equipment = iceCategory.getEquipment();
    }

    @java.lang.Override
    protected Object clone() throws CloneNotSupportedException {
        // super.clone() only keeps the CloneNotSupportedException contract; its result is
        // discarded and a new ICE is built from the constructor, so cached texts, points, links
        // and isIncluded do not carry over.
        super.clone();
        ICE clonedIce = new ICE(iceCategory,
                this.getReferenceName(), this.getDisplayName(),
                isSelected, isHidden, breaksZNRules,
                isUseInCtrlSpecBuilder, isUseInEngineering, isGlobalIce);
        // Propagate engineering option information
        clonedIce.setEngineeringOptions(this.getEngineeringOptions());
        // setEngineeringOptions cleared the clone's cached selection, so the selection is
        // reapplied by reference name.
        EngineeringOption option = this.getSelectedEngineeringOption();
        if (option != null) {
            clonedIce.setSelectedEngineeringOption(option.getReferenceName());
        }
        return clonedIce;
    }

    public ICECategory getIceCategory() {
        return iceCategory;
    }

    public void setSelection(boolean selection) {
        // Passing true makes selection follow include links to sibling ICEs.
        setSelection(selection, true);
    }

    /**
     * Needs a non-null category, and equipment when usePDDLink is true. Targets of include links
     * that are not in this equipment are skipped.
     */
    public void setSelection(boolean selection, boolean usePDDLink) {
        // Default is that selection can contain only one selection
        ICECategory iceCat = getIceCategory();
        // If multiple selection allowed, then this doesn't override a previous selection
        if (selection && !iceCat.isMultiSelect())
            iceCat.clearSelection();
        isSelected = selection;
        // When found "include" links will include other ICE
        // under same Equipment
        if (usePDDLink) {
            Equipment equipment = getEquipment();
            List<Link> includes = getIncludes();
            for (Link include : includes) {
                ICE linkIce = equipment.getIce(include.getTargetReferenceName());
                if (linkIce != null) {
                    if (selection) {
                        // In this case there may be a multiple from one
                        // but that's OK
                        linkIce.setIncluded(true);
                    } else {
                        // In the case of unselection, there may be more than one
                        // include to this ICE & need to consider if the other
                        // include ICEs allow inclusion
                        // Get a list of all ICE elements that include this ICE
                        List<ICE> sources = equipment.getWhoIncludes(linkIce);
                        // If only one, then easy
                        if (sources.size() == 1) {
                            // A single includer is this ICE, so the target drops out.
                            linkIce.setIncluded(false);
                        } else {
                            // Else, if any one of them is selected then this ICE must stay included
                            boolean keepSelected = false;
                            // isSelected was already set false above, so this ICE never counts
                            // itself; example: A and B include C, and A is unselected while B
                            // stays selected, so C stays included. The loop stops at the first
                            // selected source.
                            for(Iterator iterator = sources.iterator(); iterator.hasNext() && !keepSelected;) {
                                ICE sourceICE = (ICE)iterator.next();
                                if (sourceICE.isSelected)
                                    keepSelected = true;
                            }
                            linkIce.setIncluded(keepSelected);
                        }
                    }
                }
            }
        }
    }

    public boolean isSelected() {
        return isSelected;
    }

    public boolean isIncluded() {
        return isIncluded;
    }

    public void setIncluded(boolean isIncluded) {
        this.isIncluded = isIncluded;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public boolean breaksZNRules() {
        return breaksZNRules;
    }

    public boolean isUseInCtrlSpecBuilder() {
        return isUseInCtrlSpecBuilder;
    }

    public void setUseInCtrlSpecBuilder(boolean useInCtrlSpecBuilder) {
        this.isUseInCtrlSpecBuilder = useInCtrlSpecBuilder;
    }

    public boolean isUseInEngineering() {
        return isUseInEngineering;
    }

    public void setUseInEngineering(boolean useInEngineering) {
        this.isUseInEngineering = useInEngineering;
    }

    public Equipment getEquipment(){
        return equipment;
    }

    public void setEquipment(Equipment equipment) {
        this.equipment = equipment;
    }

    /**
     * These three delegates need equipment to be set.
     */
    public Project getProject() {
        return getEquipment().getProject();
    }

    public SalConnection getConnection() {
        return getEquipment().getConnection();
    }

    public boolean isMetric() {
        return getEquipment().isMetric();
    }

    /**
     * A new sequence is built on each call, seeded with the equipment's overrides and flagged as
     * not user-defined. It receives only this ICE's own text, because addSequenceText asks for no
     * linked text.
     */
    public SequenceOfOperation getSequenceOfOperation() {
        List overrides = getEquipment().getOverrides();
        SequenceOfOperation sequence = new SequenceOfOperation(getConnection());
        sequence.setOverrides(overrides);
        sequence.setUserDefined(false);
        boolean isMetric = isMetric();
        addSequenceText(sequence, isMetric);
        return sequence;
    }

    /**
     * Concatenates the sequence text of every included sibling, each followed by "<br/>", and
     * skips unknown targets and empty texts. Example: includes B with "x" and C with "" give
     * "x<br/>".
     */
    private String getLinkedSequenceText(){
        StringBuffer buffer = new StringBuffer();
        List<Link> myIncludedLinks = getIncludes();
        for (Link link : myIncludedLinks) {
            String linkedIceReferenceName = link.getTargetReferenceName();
            ICE linkedIce = getEquipment().getIce(linkedIceReferenceName);
            if (linkedIce != null) {
                // Last boolean put false to allow recursion to stop
                String linkedSequence = linkedIce.getSequenceText(false);
                if (!"".equalsIgnoreCase(linkedSequence)) {
                    buffer.append(linkedSequence);
                    buffer.append("<br/>");
                }
            }
        }

        return buffer.toString();
    }

    public String getSequenceText(boolean getLinkedICESequence) {
        String sequenceText = "";
        SalPreferences salPreferences = getConnection().getSalPreferences();
        // Option content is considered only when the connection's UI type is ENGINEERING.
        boolean handlesEngineering = salPreferences.getUiType()== SalPreferences.UiType.ENGINEERING;
        sequenceText = getEngineeringSequenceText(handlesEngineering, sequenceText);
        // An absent or empty option text leaves "" here, so the default text from the connection
        // is used.
        if ("".equalsIgnoreCase(sequenceText)) {
            sequenceText = getDefaultSequenceText();
        }
        // If true, append the sequence text of the included ICEs
        if (getLinkedICESequence) {
            // Linked text is appended directly, with no separator between this ICE's text and the
            // first linked one.
            sequenceText = sequenceText + getLinkedSequenceText();
        }
        return sequenceText;
    }

    public ConfigurationText getConfigurationText() {
        ConfigurationText configurationText;
        SalPreferences salPreferences = getConnection().getSalPreferences();
        boolean handlesEngineering = salPreferences.getUiType() == SalPreferences.UiType.ENGINEERING;
        // Null from the option lookup means no option content, and the cached default is used.
        configurationText = getOptionConfigurationText(handlesEngineering);
        if (configurationText == null) {
            configurationText = getDefaultConfigurationText();
        }
        return configurationText;
    }

    public String getConfigurationTextAsString(){
        ConfigurationText configurationText = getConfigurationText();
        // Safe to dereference only because the default path always builds a ConfigurationText
        // object.
        return configurationText.getConfigurationTextAsString();
    }

    public IceHelp getHelpText() {
        IceHelp iceHelp;
        SalPreferences salPreferences = getConnection().getSalPreferences();
        boolean handlesEngineering = salPreferences.getUiType() == SalPreferences.UiType.ENGINEERING;
        iceHelp = getOptionHelpText(handlesEngineering);
        if (iceHelp == null) {
            iceHelp = getDefaultHelpText();
        }
        return iceHelp;
    }

    public boolean hasHelpText() {
        // This may fetch help from the connection. The result is true only when the help text is
        // non-empty.
        IceHelp iceHelp = getHelpText();
        return iceHelp != null && iceHelp.getHelpText().length() > 0;
    }

    public ProgramSpec getProgramSpec() {
        ProgramSpec programSpec;
        SalPreferences salPreferences = getConnection().getSalPreferences();
        boolean handlesEngineering = salPreferences.getUiType() == SalPreferences.UiType.ENGINEERING;
        programSpec = getOptionProgramSpec(handlesEngineering);
        if (programSpec == null) {
            programSpec = getDefaultProgramSpec();
        }
        return programSpec;
    }

    public boolean hasProgramSpec() {
        // As with help, this may trigger a fetch, and it is true only for non-empty spec text.
        ProgramSpec programSpec = getProgramSpec();
        return programSpec != null && programSpec.getProgramSpecText().length() > 0;
    }

    public void addBacviewText(BacviewText bacviewText){
        // No duplicate check; findBacviewText returns the first entry whose screen name matches.
        bacviewTextList.add(bacviewText);
    }

    /**
     * Gets the BacviewText for a screen named name
     * This method will look to the selected engineering option or
     * look to the supplied pre-built list of BacviewText or if neither
     * will make a call to the connection
     */
    public BacviewText getBacviewText(String screenName){
        // The option is asked first regardless of UI type, then the local list, then the
        // connection. Non-empty fetched text is cached for the screen, but an empty or null result
        // is not, so the next call asks the connection again.
        BacviewText bacviewText = getEngineeringOptionsBacviewText(screenName);
        if(bacviewText == null){
            bacviewText = findBacviewText(screenName);
            if(bacviewText == null){
                String text = getConnection().getBacviewText(getEquipment().getType(),
                        getEquipment().getVersion(), getReferenceName(), null, screenName);
                if(text!=null && text.length()>0){
                    bacviewText = BacviewText.createBacviewText(screenName, text);
                    addBacviewText(bacviewText);
                }
            }
        }
        return bacviewText;
    }

    private BacviewText findBacviewText(String screenName){
        for(BacviewText bacviewText : bacviewTextList){
            // Screen names match ignoring case.
            if(screenName.equalsIgnoreCase(bacviewText.getScreenName()))
                return bacviewText;
        }
        return null;
    }

    /**
     * If ICE has engineering options, check selected for bacview text.
     */
    private BacviewText getEngineeringOptionsBacviewText(String screenName) {
        BacviewText bacviewText = null;
        if (hasEngineeringOptions) {
            EngineeringOption engineeringOption = getSelectedEngineeringOption();
            if (engineeringOption != null && engineeringOption.hasBacview()) {
                bacviewText = engineeringOption.getBacviewText(screenName);
            }
        }
        return bacviewText;
    }

    public void addBacviewAlarms(List<BacviewAlarm> bacviewAlarms){
        // Replaces the cached list rather than appending to it.
        bacviewAlarmsList = bacviewAlarms;
    }

    public List<BacviewAlarm> getBacviewAlarms(){
        // Option alarms are returned without being cached, and they bypass the local list.
        List<BacviewAlarm> bacviewAlarms = getEngineeringOptionsBacviewAlarms();
        if(bacviewAlarms != null)
            return bacviewAlarms;
        // The connection is asked only while nothing is cached. A null answer leaves the cache
        // null, so later calls retry and this call returns null.
        if(bacviewAlarmsList == null){
            bacviewAlarms = getConnection().getBacviewAlarms(getEquipment().getType(),
                    getEquipment().getVersion(), getReferenceName(), null);
            if(bacviewAlarms != null){
                bacviewAlarmsList = bacviewAlarms;
            }
        }
        return bacviewAlarmsList;
    }

    private List<BacviewAlarm> getEngineeringOptionsBacviewAlarms() {
        List<BacviewAlarm> bacviewAlarms = null;
        if (hasEngineeringOptions) {
            EngineeringOption engineeringOption = getSelectedEngineeringOption();
            if (engineeringOption != null && engineeringOption.hasBacviewAlarm()) {
                bacviewAlarms = engineeringOption.getBacviewAlarms();
            }
        }
        return bacviewAlarms;
    }

    private String getDefaultSequenceText() {
        // Fetched once with the equipment's metric setting at that moment; setSequenceText
        // replaces the cache.
        if (iceSequence == null) {
            // connection will have information on engineering but will only get default
            String iceSequenceText = getConnection().getSequenceText(getEquipment().getType(), getEquipment().getVersion(), getReferenceName(), null);
            iceSequence = new SequenceOfOperation(iceSequenceText, getEquipment().isMetric(), getConnection());
        }
        return iceSequence.getSequenceAsString();
    }

    /**
     * If ICE has engineering options, check selected for sequence text.
     * Translated engineering Sequence of Operations will be returned if UI tool resolves to Engineering
     */
    private String getEngineeringSequenceText(boolean handlesEngineering, String sequenceText) {
        // The incoming sequenceText is returned unchanged unless this is the ENGINEERING UI,
        // options are flagged, and the selected option has non-empty text.
        if (handlesEngineering && hasEngineeringOptions) {
            EngineeringOption engineeringOption = getSelectedEngineeringOption();
            if (engineeringOption != null && engineeringOption.hasSequenceOfOperation()) {
                String optionSequenceText = engineeringOption.getSequenceText();
                if (!"".equalsIgnoreCase(optionSequenceText)) {
                    sequenceText = optionSequenceText;
                }
            }
        }
        return sequenceText;
    }

    private ConfigurationText getDefaultConfigurationText() {
        if (iceConfigurationText == null) {
            // connection will have information on engineering but will only get default
            String iceConfigText = getConnection().getConfigurationText(getEquipment().getType(), getEquipment().getVersion(), getReferenceName(), null, isGlobalIce);
            iceConfigurationText = new ConfigurationText(iceConfigText, getEquipment().isMetric(), getConnection());
        }
        return iceConfigurationText;
    }

    /**
     * This method merely returns optional Configuration text.
     */
    private ConfigurationText getOptionConfigurationText(boolean handlesEngineering) {
        // Returns null when any condition fails, which makes getConfigurationText use the default.
        if (handlesEngineering && hasEngineeringOptions) {
            EngineeringOption engineeringOption = getSelectedEngineeringOption();
            if (engineeringOption != null && engineeringOption.hasConfigurationText()) {
                return engineeringOption.getConfigurationText();
            }
        }
        return null;
    }

    public IceHelp getDefaultHelpText() {
        // Fetched once and cached; setHelpText replaces the cache, so later calls return the set
        // text.
        if (iceHelp == null) {
            // connection will have information on engineering but will only get default
            String iceHelpText = getConnection().getHelpText(getEquipment().getType(),
                    getEquipment().getVersion(), getReferenceName(), null, isGlobalIce);
            iceHelp = new IceHelp(iceHelpText);
        }
        return iceHelp;
    }


    /**
     * This method is used to set help text by setting a text string.
     */
    public void setHelpText(String helpText) {
        iceHelp = new IceHelp(helpText);
    }

    /**
     * This method merely returns optional help text.
     */
    private IceHelp getOptionHelpText(boolean handlesEngineering) {
        // Null means no option help, so getHelpText falls back to getDefaultHelpText.
        if (handlesEngineering && hasEngineeringOptions) {
            EngineeringOption engineeringOption = getSelectedEngineeringOption();
            if (engineeringOption != null && engineeringOption.hasHelpText()) {
                return engineeringOption.getIceHelp();
            }
        }
        return null;
    }

    public ProgramSpec getDefaultProgramSpec() {
        // Fetched once and cached, with isGlobalIce passed; setProgramSpecText replaces the cache.
        if (programSpec == null) {
            // connection will have information on engineering but will only get default
            String programSpecText = getConnection().getProgramSpecText(getEquipment().getType(),
                    getEquipment().getVersion(), getReferenceName(), null, isGlobalIce);
            programSpec = new ProgramSpec(programSpecText);
        }
        return programSpec;
    }


    /**
     * This method is used to set programSpec info by setting a text string.
     */
    public void setProgramSpecText(String programSpecText) {
        programSpec = new ProgramSpec(programSpecText);
    }

    /**
     * Checks for optional programSpec and if found it will returns it.  Otherwise null is
     * returned.
     */
    private ProgramSpec getOptionProgramSpec(boolean handlesEngineering) {
        // A null return sends getProgramSpec to the cached default.
        if (handlesEngineering && hasEngineeringOptions) {
            EngineeringOption engineeringOption = getSelectedEngineeringOption();
            if (engineeringOption != null && engineeringOption.hasProgramSpec()) {
                return engineeringOption.getProgramSpec();
            }
        }
        return null;
    }

    /**
     * This will add the sequence text from this ICE to the accumulated sequence of operation for control specification
     * @param makeMetric when true will make text metric as it is accumulated
     */
    public void addSequenceText(SequenceOfOperation sequence, boolean makeMetric) {
        // False keeps included ICEs' text out, so each ICE adds only its own text to the
        // accumulated sequence.
        String sequenceText = getSequenceText(false);
        sequence.addSequenceText(sequenceText, makeMetric);
    }

    /**
     * Sets the text for Sequence of operations in metric or english equivalent
     */
    public void setSequenceText(String iceSequenceText, boolean makeMetric) {
        // Replaces the default cache, so getDefaultSequenceText no longer asks the connection.
        iceSequence = new SequenceOfOperation(iceSequenceText, makeMetric, getConnection());
    }

    public void setConfigurationText(String iceConfigurationText, boolean makeMetric) {
        this.iceConfigurationText = new ConfigurationText(iceConfigurationText, makeMetric, getConnection());
    }

    /**
     * Finds an ICE by reference name within the same equipment
     * @return ICE
     */
    public ICE findSiblingICE(String referenceName){
        Equipment equipment = getEquipment();
        // Returns null when no ICE in the equipment has that name.
        return equipment.getIce(referenceName);
    }

    private PointList getIcePoints(){
        // Loaded once; setPoints replaces the cache.
        if(icePoints == null){
            icePoints =  getConnection().getPointList(getEquipment().getType(), getEquipment().getVersion(), getReferenceName(), null);
        }
        return icePoints;
    }

    /**
     * Get point list associated selected engineering option, if available.  Otherwise will return default
     * point list from Foundation
     */
    public PointList getPoints() {
        PointList points;

        // Unlike the text getters, option points apply in every UI type except SPEC.
        boolean isSpecTool = (getConnection().getSalPreferences().getUiType() == SalPreferences.UiType.SPEC);
        if(!isSpecTool && hasEngineeringOptions){
            EngineeringOption option = getSelectedEngineeringOption();
            // An option without a point list falls back to the default points.
            if(option != null && option.hasPointList()){
                points = option.getPoints();
            }else{
                points = getIcePoints();
            }
        }else{
            points = getIcePoints();
        }
        return points;
    }

    public void setPoints(PointList points){
        icePoints = points;
    }

    public void addPoints(PointList pointList){
        // Appends this ICE's effective points into the caller's list.
        pointList.addPoints(getPoints());
    }

    public boolean hasLinks() {
        // Triggers loading links from the connection on first use.
        List myLinks = getLinks();
        return myLinks.size() > 0;
    }

    public boolean hasLinks(String type) {
        List myLinks = getLinks(type);
        return myLinks.size() > 0;
    }

    public List<Link> getExcludes() {
        List<Link> excludes = new Vector<Link>();
        excludes.addAll(getLinks("exclude"));
        return excludes;
    }

    public List<Link> getIncludes() {
        return getLinks("include");
    }

    public List<Link> getLinks() {
        // Loaded once. The cached list object itself is returned, so changes a caller makes to it
        // change this ICE's links.
        if (links == null) {
            links = getConnection().getLinks(getEquipment().getType(), getEquipment().getVersion(), getReferenceName());
        }
        return links;
    }

    private List<Link> getLinks(String linkType) {
        // Returns a new list on each call, with types matched ignoring case; changes to it do not
        // touch the cache.
        if (links == null) {
            links = getLinks();
        }
        List<Link> linkTypes = new Vector<Link>();
        for (Link link: links) {
            if (link.getType().equalsIgnoreCase(linkType))
                linkTypes.add(link);
        }
        return linkTypes;
    }

    public void addLink(Link link) {
        // When links were never loaded, this starts an empty list, so the connection's links are
        // never fetched afterwards.
        if (links == null)
            links = new Vector<Link>();
        links.add(link);
    }

    public void clearLinks() {
        // Leaves an empty, non-null list, so getLinks will not refill it from the connection.
        if (links == null)
            links = new Vector<Link>();
        else
            links.clear();
    }

    @java.lang.Override
    public boolean equals(Object obj) {
        if (obj instanceof ICE) {
            ICE other = (ICE)obj;
            // Equality needs both the reference name and the raw, untrimmed display name to match;
            // a null name on the other ICE gives false.
            return (other.referenceName != null && other.referenceName.equals(referenceName) &&
                    other.displayName != null && other.displayName.equals(displayName));
        }
        return false;
    }

    public void setHasEngineeringOptions(boolean val) {
        hasEngineeringOptions = val;
    }

    public boolean hasEngineeringOptions() {
        return hasEngineeringOptions;
    }

    public boolean hasPointListOption() {
        // These option checks test only the flag and the selected option, not the UI type.
        if (hasEngineeringOptions) {
            EngineeringOption option = getSelectedEngineeringOption();
            return option != null && option.hasPointList();
        }
        return false;
    }

    public boolean hasSequenceOfOperationOption() {
        if (hasEngineeringOptions) {
            EngineeringOption option = getSelectedEngineeringOption();
            return option != null && option.hasSequenceOfOperation();
        }
        return false;
    }

    public boolean hasConfigurationTextOption() {
        if (hasEngineeringOptions) {
            EngineeringOption option = getSelectedEngineeringOption();
            return option != null && option.hasConfigurationText();
        }
        return false;
    }

    public boolean hasLogicOption() {
        if (hasEngineeringOptions) {
            EngineeringOption option = getSelectedEngineeringOption();
            return option != null && option.hasLogic();
        }
        return false;
    }

    public boolean hasGraphicOption() {
        if (hasEngineeringOptions) {
            EngineeringOption option = getSelectedEngineeringOption();
            return option != null && option.hasGraphic();
        }
        return false;
    }

    public List<EngineeringOption> getEngineeringOptions() {
        // Loaded once. hasEngineeringOptions is left as it was, and every call re-marks this ICE
        // as owner of each option.
        if (engineeringOptions == null) {
            // return list from connection to get all associated options
            engineeringOptions = getConnection().getEngineeringOptions(getEquipment().getType(), getEquipment().getVersion(), getReferenceName());
        }
        setAsOwner(engineeringOptions);
        return engineeringOptions;
    }

    public void setEngineeringOptions(List<EngineeringOption> options) {
        engineeringOptions = options;
        // Any cached selection is dropped because it may not belong to the new list.
        selectedOption = null;
        // The flag is only raised here; a null or empty list leaves it as it was.
        if (engineeringOptions != null && engineeringOptions.size() > 0) {
            hasEngineeringOptions = true;
        }
        setAsOwner(options);
    }

    private void setAsOwner(List<EngineeringOption> engineeringOptions) {
        if (engineeringOptions != null) {
            for (EngineeringOption engineeringOption : engineeringOptions) {
                engineeringOption.setIce(this);
            }
        }
    }

    public EngineeringOption getSelectedEngineeringOption() {
        // A found option is cached, but a null result is not, so a later call scans again. This
        // works even when hasEngineeringOptions is false.
        if (selectedOption != null) {
            return selectedOption;
        }
        if (engineeringOptions == null) {
            getEngineeringOptions();
        }
        if (engineeringOptions != null) {
            // Returns the first option flagged selected and stops there.
            for (Iterator iterator = engineeringOptions.iterator(); iterator.hasNext() && selectedOption == null;) {
                EngineeringOption engineeringOption = (EngineeringOption) iterator.next();
                if (engineeringOption.isSelected())
                    selectedOption = engineeringOption;
            }
        }
        return selectedOption;
    }


    public boolean setSelectedEngineeringOption(String optionReferenceName) {
        boolean result = true;
        // This call also loads the option list if needed, which getEngineeringOption relies on.
        EngineeringOption oldSelectedOption = getSelectedEngineeringOption();
        // When the name already matches the selected option, nothing changes and true is returned.
        if (oldSelectedOption == null || !oldSelectedOption.getReferenceName().equals(optionReferenceName)){
                // Example: with "A" selected, requesting an existing "B" deselects A, selects B
                // and returns true; requesting a missing "Z" returns false and keeps A.
                EngineeringOption newSelectedOption = getEngineeringOption(optionReferenceName);
                if(newSelectedOption != null){
                    if (oldSelectedOption != null)
                        oldSelectedOption.setSelected(false);
                    newSelectedOption.setSelected(true);
                    selectedOption = newSelectedOption;
                }else
                    result = false;
        }
        return result;
    }

    public EngineeringOption getEngineeringOption(String optionReferenceName) {
        EngineeringOption option = null;
        // Searches only an already-loaded list and skips null entries.
        if (engineeringOptions != null) {
            for (Iterator iterator = engineeringOptions.iterator(); iterator.hasNext() && option == null; ) {
                EngineeringOption engineeringOption = (EngineeringOption) iterator.next();
                if (engineeringOption != null && engineeringOption.getReferenceName().equals(optionReferenceName)) {
                    option = engineeringOption;
                }
            }
        }
        return option;
    }

    public boolean selectedEngineeringOptionHasGraphic() {
        // Unlike hasGraphicOption, this ignores the hasEngineeringOptions flag.
        EngineeringOption selectedOption = getSelectedEngineeringOption();
        if (selectedOption != null) {
            return selectedOption.hasGraphic();
        }
        return false;
    }

    @java.lang.Override
    public String toString(){
        String displayName = getDisplayName();
        // Display text turns the escaped ampersand back into a plain one, so "Heat &amp; Cool"
        // becomes "Heat & Cool", trimmed by getDisplayName.
        return displayName.replaceAll("&amp;", "&");
    }

    public boolean isGlobalIce() {
        return isGlobalIce;
    }

    public void setGlobalIce(boolean isGlobalIce) {
        this.isGlobalIce = isGlobalIce;
    }

}
