/*
 * Turns a device's core discovery state into the state shown on the BACnet discovery page, and
 * sorts each shown state into one of five types: ok, changing, actionable, resolvable or error. A
 * static table filled once at class load maps each CoreState to a UIState, and toUIState applies
 * one feature-dependent exception on top of it. The static helpers take either a UIDeviceData or a
 * CoreState and all go through toUIState. The instance predicates then read the type or the
 * identity of the chosen constant.
 */
package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.common.Feature;
import com.callazo.green.core.bacnet.discovery.UIDeviceData;
import com.callazo.green.core.bacnet.discovery.UIDeviceData.CoreState;

import java.util.Hashtable;

/**
 * The number after each constant is its type code (0 ok, 1 changing, 2 actionable, 3 resolvable, 4
 * error), matching the TYPE_ constants below. A second argument of true marks the state as
 * verbose.
 */
public enum UIState {
    UNSUPPORTED_DEVICE(4),                    //Device not supported
    NOT_UPLOADABLE(4),                        //Device not supported and cannot be uploaded
    NO_UPLOAD_PERMISSION(4),                  //Device could not be uploaded due to security settings
    NO_DOWNLOAD_PERMISSION(4),                //Device could not be downloaded due to security settings
    DOWNLOAD_FAILED(4),                       //Device could not be downloaded
    CONFIRMED(0),                             //Memory match, and Parameters match
    UNKNOWN(0, true),                          //Memory Match, but versions don't match
    NEW_DEVICE(0),                            //New Device check by user
    NEEDS_DISCOVERY(2, true),                 //Device needs discovery
    BLANK_MODULE(2),                          //Unassigned module, needs equipment creation
    BUSY(1),                                  //Some operation is performing
    NEEDS_DOWNLOAD_SCHEDS(2),               //Needs schedules downloaded
    NEEDS_DOWNLOAD_PARAMS(2),                 //Needs some action taken
    NEEDS_RESOLVE_EQUIP_PARAMS(3),                 //Needs some action taken
    NEEDS_RESOLVE_DRIVER_PARAMS(3),                 //Needs some action taken
    NEEDS_IMPORT(2),                          //Needs some action taken
    NEEDS_DOWNLOAD(2),                        //Needs some action taken
    NEEDS_RESOLVE_MEMORY(3),                        //Needs some action taken
    MODULE_REPLACED(3),                       //Module replaced
    UNPLUGGED(4),                             //Device not on the network
    NO_COMM(4),                               //Device not communicating due to wrong hw address?
    MODULE_OFFLINE(4),                                 //Device Disabled in NS?
    MODULE_DISABLED(4),                                //Module device online, but offline
    NO_CONNECTION(4),                                 //Device not parented by a connection - needs connection setup
    FAILED_CONNECTION(4),                         //Failed connection
    MISSING_FILES(4),                         //Could not download a device since source files are missing
    ERROR(4),                                 //Error communicating with the device
    CANCELED(0),                              //CANCELED
    PROCESSING_CLIPPING(1, true),             //Processing clipping
    PROCESSING(1, true),                      //Queued for processing
    DOWNLOADING(1),                           //Downloading
    UPLOADING(1),                             //Uploading
    ;

    /**
     * Lower-cased constant name, e.g. NEEDS_DOWNLOAD gives "needs_download".
     */
    String key;
    short type = TYPE_OK;
    /**
     * True only for UNKNOWN, NEEDS_DISCOVERY, PROCESSING_CLIPPING and PROCESSING, the constants
     * built with the two-argument constructor.
     */
    boolean verbose;

    /**
     * Type codes. Each constant holds exactly one, so at most one of isOk, isChanging,
     * isActionable, isResolvable and isError is true for a state.
     */
    private final static short TYPE_OK = 0;
    private final static short TYPE_CHANGING = 1;
    private final static short TYPE_ACTIONABLE = 2;
    private final static short TYPE_RESOLVABLE = 3;
    private final static short TYPE_ERROR = 4;

    /**
     * The int is narrowed to short. Only the values 0 to 4 are passed above.
     */
    UIState(int type){
        key = name().toLowerCase();
        this.type = (short)type;
    }

    /**
     * Delegates first so that key and type are set before verbose.
     */
    UIState(int type, boolean verbose){
        this(type);
        this.verbose = verbose;
    }

    /**
     * Importance is the declaration position, e.g. UNSUPPORTED_DEVICE is 0 and UPLOADING is 31.
     * Reordering or inserting constants changes every importance after that point.
     */
    public int getImportance(){
        return ordinal();
    }
    
    public String getKey(){
        return key;
    }
    
    public String getName(){
        return name();
    }

    public boolean isVerbose() {
        return verbose;
    }

    /**
     * Filled once by the static block below and only read afterwards. Several core states share a
     * target: MISMATCH_UPLOAD_ONLY and NEW both give NEEDS_IMPORT, and ERROR and ROUTER_CONFLICT
     * both give ERROR. No core state maps to NEW_DEVICE, NEEDS_DISCOVERY or UNPLUGGED.
     */
    private final static Hashtable<CoreState, UIState> mapper = new Hashtable<CoreState, UIState>();

    static {
        mapper.put(CoreState.BLANK_MODULE, UIState.BLANK_MODULE);
        mapper.put(CoreState.CONFIRMED, UIState.CONFIRMED);
        mapper.put(CoreState.EXISTING, UIState.UNKNOWN);
        mapper.put(CoreState.MISMATCH_MEMORY, UIState.NEEDS_RESOLVE_MEMORY);
        mapper.put(CoreState.MISMATCH_PARAMETERS, UIState.NEEDS_RESOLVE_EQUIP_PARAMS);
        mapper.put(CoreState.MISMATCH_DOWNLOAD_ONLY, UIState.NEEDS_DOWNLOAD);
        mapper.put(CoreState.MISMATCH_UPLOAD_ONLY, UIState.NEEDS_IMPORT);
        mapper.put(CoreState.MISMATCH_MODULE_REPLACED, UIState.MODULE_REPLACED);
        mapper.put(CoreState.NEW, UIState.NEEDS_IMPORT);
        mapper.put(CoreState.NO_COMM, UIState.NO_COMM);
        mapper.put(CoreState.UNSUPPORTED, UIState.UNSUPPORTED_DEVICE);
        mapper.put(CoreState.ERROR, UIState.ERROR);
        mapper.put(CoreState.ROUTER_CONFLICT, ERROR);
        mapper.put(CoreState.BUSY, UIState.BUSY);
        mapper.put(CoreState.QUEUED, UIState.PROCESSING);
        mapper.put(CoreState.DOWNLOADING, UIState.DOWNLOADING);
        mapper.put(CoreState.UPLOADING, UIState.UPLOADING);
        mapper.put(CoreState.CANCELLED, UIState.CANCELED);
        mapper.put(CoreState.NO_UPLOAD_PERMISSION, UIState.NO_UPLOAD_PERMISSION);
        mapper.put(CoreState.NO_DOWNLOAD_PERMISSION, UIState.NO_DOWNLOAD_PERMISSION);
        mapper.put(CoreState.DOWNLOAD_FAILED, UIState.DOWNLOAD_FAILED);
        mapper.put(CoreState.NEEDS_DOWNLOAD_SCHEDS, UIState.NEEDS_DOWNLOAD_SCHEDS);
        mapper.put(CoreState.NEEDS_DOWNLOAD_PARAMS, UIState.NEEDS_DOWNLOAD_PARAMS);
        mapper.put(CoreState.MODULE_OFFLINE, UIState.MODULE_OFFLINE);
        mapper.put(CoreState.MODULE_DISABLED, UIState.MODULE_DISABLED);
        mapper.put(CoreState.NO_CONNECTION, UIState.NO_CONNECTION);
        mapper.put(CoreState.FAILED_CONNECTION, UIState.FAILED_CONNECTION);
        mapper.put(CoreState.MISMATCH_DRIVER_PARAMS, UIState.NEEDS_RESOLVE_DRIVER_PARAMS);
        mapper.put(CoreState.MISSING_SOURCE_FILES, UIState.MISSING_FILES);
        mapper.put(CoreState.PROCESSING_CLIPPING, UIState.PROCESSING_CLIPPING);
    }

    /**
     * Returns null for a core state that has no entry in mapper. A null coreState throws
     * NullPointerException at the equals call.
     */
    private final static UIState toUIState(CoreState coreState) {
        // UNSUPPORTED becomes NOT_UPLOADABLE instead of UNSUPPORTED_DEVICE when the OpenDiscovery
        // feature is off, so the result for that state can change at runtime with the feature
        // flag.
        if(coreState.equals(CoreState.UNSUPPORTED) && !Feature.OpenDiscovery.isSupported()){
            return NOT_UPLOADABLE;
        }
        return mapper.get(coreState);
    }

    /**
     * True only for PROCESSING, the state that toUIState gives for CoreState.QUEUED.
     */
    public boolean isUIOnlyState() {
        return this == PROCESSING;
    }

    /**
     * Covers the three states reached from MISMATCH_UPLOAD_ONLY or NEW, MISMATCH_MEMORY and
     * MISMATCH_DOWNLOAD_ONLY.
     */
    public boolean isMemoryMismatch() {
        return this == NEEDS_IMPORT || this == NEEDS_RESOLVE_MEMORY || this == NEEDS_DOWNLOAD;
    }

    /**
     * These five states all have the error type, but other error-type states such as NO_COMM or
     * UNPLUGGED are not included.
     */
    public boolean isCustomError(){
        return this == ERROR || this == MISSING_FILES || this == DOWNLOAD_FAILED || this == NO_UPLOAD_PERMISSION || this == NO_DOWNLOAD_PERMISSION;
    }

    /**
     * The type predicates below compare the stored type code with one constant each.
     */
    public boolean isOk(){
        return type == TYPE_OK;
    }

    public boolean isError(){
        return type == TYPE_ERROR;
    }

    public boolean isChanging(){
        return type == TYPE_CHANGING;
    }

    public boolean isResolvable(){
        return type == TYPE_RESOLVABLE;
    }

    public boolean isActionable(){
        return type == TYPE_ACTIONABLE;
    }


    /**
     * Goes through toUIState, so the OpenDiscovery rule for UNSUPPORTED applies here too.
     */
    public static boolean isChanging(UIDeviceData data){
        return getUIState(data).isChanging();
    }

    public final static UIState getUIState(UIDeviceData data){
        return toUIState(data.getCoreState());
    }

    public static UIState getUIState(CoreState coreState){
        return toUIState(coreState);
    }

    /**
     * True when the core reports a memory mismatch but the bean carries no mismatch entries.
     */
    public static boolean isQuickStatusMismatch(UIDeviceData bean) {
        return bean.getCoreState() == CoreState.MISMATCH_MEMORY
                && bean.getMismatchInfo().size() == 0;
    }

    /**
     * Returns false when the core state has no UIState mapping, instead of dereferencing null.
     */
    public static boolean isError(UIDeviceData bean){
        UIState uistate = getUIState(bean);
        if(uistate != null){
            return uistate.isError()&& !uistate.isChanging();
        }
        return false;
    }

    
    /**
     * Walks every constant and prints one console line for each type predicate whose answer
     * differs from a direct comparison of the stored type code.
     */
    public static void check(){
        for(UIState state : UIState.values()){
            if(state.isActionable() != (state.type == TYPE_ACTIONABLE)){
                System.out.println(state.name() + " actionable mismatch");
            }
            if(state.isChanging() != (state.type == TYPE_CHANGING)){
                System.out.println(state.name() + " changing mismatch");
            }
            if(state.isError() != (state.type == TYPE_ERROR)){
                System.out.println(state.name() + " error mismatch ");
            }
            if(state.isOk() != (state.type == TYPE_OK)){
                System.out.println(state.name() + " ok mismatch");
            }
            if(state.isResolvable() != (state.type == TYPE_RESOLVABLE)){
                System.out.println(state.name() + " resolvable mismatch");
            }
        }
    }

}
