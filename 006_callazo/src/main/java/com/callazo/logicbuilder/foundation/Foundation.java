package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.Feature;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;
import com.callazo.logicbuilder.foundation.serialize.FileSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;

import java.io.File;
import java.util.List;

/**
 * The logic builder's foundation: what the editor stands on.
 */
public class Foundation {

    /**
     * The folder the application keeps its files in: the setting logicbuilder.home, else the
     * working directory.
     */
    private static final File APPLICATION_DIRECTORY = new File(System.getProperty("logicbuilder.home", System.getProperty("user.dir")));

    /**
     * The application's own resources (multiblock-base.xml among them).
     */
    public static final File RESOURCES_DIRECTORY = new File(APPLICATION_DIRECTORY, "resources");

    /**
     * The microblock libraries (*.mbs) loaded at start.
     */
    public static final File MICROBLOCK_LIBRARY_DIRECTORY = new File(APPLICATION_DIRECTORY, "microblocks");

    /**
     * The application the foundation runs in, and what it lets the user do.
     */
    public interface ApplicationContext {

        /**
         * @return true when the application lets the user have things of this restriction level.
         */
        boolean supports(RestrictionLevel restrictionLevel);

        /**
         * @return true when the application lets the user have the feature.
         */
        boolean supports(Feature feature);

        /**
         * @return the name of the application the user sees (in messages, for example).
         */
        String getApplicationName();

        /**
         * @return the name of the microblock definition default overrides the application uses,
         *         or null for none.
         */
        String getMicroblockDefinitionDefaultOverridesName();

        /**
         * @return the name files created by the application's end user are stamped with.
         */
        String getEndUserName();

        /**
         * @return null when the program just read may be opened, else the error that refuses it.
         */
        ErrorHolder canOpenThisFile(ControlProgram controlProgram, SerializationContext serializationContext);

        /**
         * @return the serializer files of the given format version are saved with by default.
         */
        Class getDefaultFileSerializerClass(FormatVersion fileFormatVersion);

        /**
         * @return the serializers files may be opened with.
         */
        List<Class<? extends FileSerializer>> getInFileSerializers();

        /**
         * @return the serializers files may be saved with.
         */
        List<Class<? extends FileSerializer>> getOutFileSerializers();

        boolean showThirdPartyBACnetMicroblockButton();

        /**
         * @return the classification new programs start with.
         */
        EquipmentClassification getDefaultEquipmentClassification();
    }
}
