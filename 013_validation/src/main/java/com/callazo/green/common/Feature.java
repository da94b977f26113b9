package com.callazo.green.common;

/**
 * A product feature that the installed licence may enable. Most features are on or off; a few
 * carry a number (a limit). A licence is a signed file that this build has no way to verify, so
 * no licence is ever loaded: no feature is supported and every number is 0.
 */
public enum Feature {
    AddEquipment,
    AutoDeviceId,
    AutoDownload,
    AutoDownloadOnChange,
    AutoLogin,
    BundleResources,
    CcnDiscovery,
    CcnProtocol,
    ConfigOptionsDialog,
    CustomControlProgramIcon,
    CustomMicroblocks,
    DeleteControlDevice,
    EditCommonProperties,
    Embedding,
    EquipmentBuilder,
    ExternalDevices,
    ImportFromEikonForWebCTRL,
    InstanceOverrides,
    LinkingRouter,
    NetTree,
    OpenDiscovery,
    OptionsDialog,
    OverrideRestrictionLevelC,
    PreserveControlPrograms,
    RequiresPermissions,
    RnetListening,
    RouterDiscovery,
    SimpleNetTree,
    SortedNetworkTree,
    SuperSet,
    SupportsPMT,
    SuppressLogicPage,
    SystemDeviceLimit(false),
    TimeMachine,
    TreeSetupDialog,
    UseUnitaryNaming,
    ValueSets,
    WelcomeScreen;

    private final boolean bool;

    Feature() {
        this(true);
    }

    Feature(boolean bool) {
        this.bool = bool;
    }

    /**
     * True for an on/off feature, false for one that carries a number.
     */
    public boolean isBool() {
        return bool;
    }

    /**
     * True when the licence enables the feature; without a licence, never.
     */
    public boolean isSupported() {
        return false;
    }

    /**
     * The number the licence gives the feature; without a licence, 0.
     */
    public int intValue() {
        return 0;
    }
}
