/*
 * Supplies the answers the foundation layer asks of the "Snap" application through
 * Foundation.ApplicationContext: its names, the restriction levels and features it accepts, the
 * serializers allowed for reading and writing files, and the default equipment classification.
 * Only canOpenThisFile has real logic. In the EndUser serialization context it rejects a file made
 * by anyone other than the end user, unless the file is a carrier PSM program or a carrier-channel
 * program at version 2.0 or later. Every other method returns a constant or a freshly built list,
 * so an instance holds no state.
 */
package com.callazo.logicbuilder.foundation.contexts;

import com.callazo.green.common.Feature;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.permissions.VendorId;
import com.callazo.green.common.foundation.permissions.Version;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;
import com.callazo.logicbuilder.foundation.serialize.FileSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativecompiledformat.NativeCompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.serialize.symbolformat.SymbolSerializer;

import java.util.ArrayList;
import java.util.List;

public class SnapApplicationContext implements Foundation.ApplicationContext {
    public static final String SNAP_APPLICATION_NAME = "Snap";

    @Override
    public String getApplicationName() {
        return SNAP_APPLICATION_NAME;
    }

    @Override
    public String getMicroblockDefinitionDefaultOverridesName() {
        return "express";
    }

    @Override
    public boolean supports(RestrictionLevel restrictionLevel) {
        // Only LevelB, LevelC and None are accepted. Any other RestrictionLevel value, including
        // null, gives false.
        return RestrictionLevel.LevelB == restrictionLevel || RestrictionLevel.LevelC == restrictionLevel || RestrictionLevel.None == restrictionLevel;
    }

    public String getApplicationType(){ return "open-program"; }

    @Override
    public boolean supports(Feature feature) {
        // Defers entirely to the feature's own flag, so this context adds no restriction of its
        // own.
        return feature.isSupported();
    }

    @Override
    public String getEndUserName() {
        return "LBE End User";
    }

    @Override
    public ErrorHolder canOpenThisFile(ControlProgram controlProgram, SerializationContext serializationContext) {
        // The check applies only when loading in the EndUser context and only to programs whose
        // creator differs from getEndUserName(). In every other case the method falls through to
        // null, which means no error.
        if( serializationContext==SerializationContext.EndUser && !controlProgram.getCreatedBy().equals(getEndUserName()) ) {

            // Carrier PSM programs are accepted whatever their channel or version, so this test
            // has to run before the version test below would reject them.
            if( isCarrierPSM(controlProgram) ) {
                return null;
            }

            // Rejected if either condition holds. A program not from the carrier channel fails at
            // any version. A carrier-channel program fails only if its marker version is earlier
            // than 2.0, so version 2.0 itself passes. The error is FATAL and typed
            // VersionNotSupported.
            if (!controlProgram.getEquipmentClassification().isFromCarrierChannel() || controlProgram.getMarker().getVersion().isEarlierVersion(Version.TWO_ZERO)) {
                return new ErrorHolder("Cannot open this file. The version of this file is not supported by " + getApplicationName() + ".", ErrorLevel.FATAL, NativeSerializer.ErrorType.VersionNotSupported);
            }
        }
        return null;
    }

    private boolean isCarrierPSM(ControlProgram controlProgram) {
        // Both parts must hold: the classification is the PSM constant (compared with ==), and the
        // marker's supported vendor list contains the carrier vendor id.
        return controlProgram.getEquipmentClassification()== EquipmentClassification.EQUIPMENT_CLASSIFICATION_PSM &&
               controlProgram.getMarker().getSupportedVendors().inList(VendorId.makeCarrier());
    }

    /*
     * Default to the Compiled Serializer
     */
    @Override
    public Class getDefaultFileSerializerClass(FormatVersion fileFormatVersion) {
        // The fileFormatVersion argument is ignored, so every format version gets
        // NativeCompiledSerializer.
        return NativeCompiledSerializer.class;
    }

    @Override
    public List<Class<? extends FileSerializer>> getInFileSerializers() {
        // A new list is built on each call, so a caller may change it without affecting later
        // calls. The in and out lists hold the same two serializers in the same order, and
        // NativeSerializer is in neither.
        List<Class<? extends FileSerializer>> allowedSerializers = new ArrayList<Class<? extends FileSerializer>>();
        allowedSerializers.add(NativeCompiledSerializer.class);
        allowedSerializers.add(SymbolSerializer.class);
        return allowedSerializers;
    }

    @Override
    public List<Class<? extends FileSerializer>> getOutFileSerializers() {
        List<Class<? extends FileSerializer>> allowedSerializers = new ArrayList<Class<? extends FileSerializer>>();
        allowedSerializers.add(NativeCompiledSerializer.class);
        allowedSerializers.add(SymbolSerializer.class);
        return allowedSerializers;
    }

    @Override
    public boolean showThirdPartyBACnetMicroblockButton() {
        return false;
    }

    @Override
    public EquipmentClassification getDefaultEquipmentClassification() {
        return EquipmentClassification.EQUIPMENT_CLASSIFICATION_UNIVERSAL_CONTROLLER_OPEN;
    }
}
