package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.Feature;
import com.callazo.green.common.foundation.RemoteAuthentication;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.languages.ResourceLord;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.choice.ChoicesFilterLord;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;
import com.callazo.logicbuilder.foundation.serialize.FileSerializer;
import com.callazo.logicbuilder.foundation.serialize.FormatLord;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.services.CompileTypeService;
import com.callazo.logicbuilder.foundation.services.FindReplaceService;
import com.callazo.logicbuilder.foundation.services.LinkService;
import com.callazo.logicbuilder.foundation.services.ReorderFigureService;
import com.callazo.logicbuilder.foundation.services.SelectionService;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.BasicValueSetService;
import com.callazo.logicbuilder.foundation.services.AppendService;
import com.callazo.logicbuilder.foundation.services.BufferSerializationService;
import com.callazo.logicbuilder.foundation.services.ChoiceService;
import com.callazo.logicbuilder.foundation.services.CloseControlProgramService;
import com.callazo.logicbuilder.foundation.services.CopyService;
import com.callazo.logicbuilder.foundation.services.DeleteService;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyInstance;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.services.LockedControlProgramService;
import com.callazo.logicbuilder.foundation.services.OrderedMicroblockListService;
import com.callazo.logicbuilder.foundation.services.MergeService;
import com.callazo.logicbuilder.foundation.services.MoveService;
import com.callazo.logicbuilder.foundation.services.MultiblockReceptacleShaper;
import com.callazo.logicbuilder.foundation.services.MultiblockShapeService;
import com.callazo.logicbuilder.foundation.services.NewService;
import com.callazo.logicbuilder.foundation.services.PasteService;
import com.callazo.logicbuilder.foundation.services.SizeService;
import com.callazo.logicbuilder.foundation.services.SourceFileSizeReducerService;
import com.callazo.logicbuilder.foundation.services.ValueSetService;
import com.callazo.logicbuilder.foundation.services.utils.MicroblockRestrictionStrategy;
import com.callazo.logicbuilder.foundation.validation.ValidationService;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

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

    private final ApplicationContext applicationContext;
    private final Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();
    private final ServiceDirector serviceDirector = new ServiceDirector() {
        public <T> T getService(Class<T> serviceClass) {
            return serviceClass.cast(services.get(serviceClass));
        }
    };
    private LibrarianInstance rootLibrarian;
    private ControlProgramLord controlProgramLord;
    private final FormatLord formatLord = new FormatLord();
    private final SerializerVersion defaultSerializerVersion = new SerializerVersion();
    private final ChoicesFilterLord choicesFilterLord = new ChoicesFilterLord();

    public Foundation(ApplicationContext applicationContext) {
        this(applicationContext, null, false);
    }

    /**
     * @param rootLibrarian a library already loaded to build on (its definitions are not read
     *                      again), or null to load the library directory's
     * @param interactive   unused by the headless foundation (it asks nobody anything)
     */
    public Foundation(ApplicationContext applicationContext, LibrarianInstance rootLibrarian, boolean interactive) {
        this.applicationContext = applicationContext;
        this.rootLibrarian = rootLibrarian;
    }

    /**
     * Loads the microblock libraries of the library directory and makes the services and the file
     * formats. Graphic properties of views are kept by the logic builder's window, which a
     * headless foundation has not: a file that carries them is refused.
     * @param interactive unused by the headless foundation (it asks nobody anything)
     */
    public void initialize(ResourceLord resourceLord, LanguageFontRelations languageFontRelations, LanguageInfo languageInfo, boolean interactive,
                           RemoteAuthentication remoteAuthentication) {
        if (rootLibrarian == null) {
            rootLibrarian = new LibrarianInstance(GlyphLordPlus.getInstance(), applicationContext);
            rootLibrarian.loadDefinitions(resourceLord, languageInfo);
        }
        controlProgramLord = new ControlProgramLord(rootLibrarian);
        services.put(NewService.class, new NewService(controlProgramLord, defaultSerializerVersion));

        AddService addService = new AddService();
        DeleteService deleteService = new DeleteService();
        OrderedMicroblockListService orderService = new OrderedMicroblockListService();
        SizeService sizeService = new SizeService();
        addService.initialize(deleteService, orderService, sizeService);
        deleteService.initialize(addService, orderService);
        services.put(AddService.class, addService);
        services.put(DeleteService.class, deleteService);
        services.put(OrderedMicroblockListService.class, orderService);
        MoveService moveService = new MoveService(sizeService);
        services.put(MoveService.class, moveService);
        services.put(MultiblockShapeService.class, new MultiblockReceptacleShaper());
        services.put(ChoiceService.class, new ChoiceService());
        services.put(ValidationService.class, new ValidationService());
        services.put(LockedControlProgramService.class, new LockedControlProgramService());
        services.put(ValueSetService.class, new BasicValueSetService());
        services.put(GraphicPropertyService.class, (GraphicPropertyService) (path, type, viewBuilderControl, microblockReferenceName, id, controlProgram,
                                                                             multiblockHeritage, comment) -> {
            // the microblock is found by its id, else its name, in the innermost multiblock given
            LogicBlock logicBlock = multiblockHeritage.isEmpty() ? controlProgram.getLogicBlock()
                    : multiblockHeritage.get(multiblockHeritage.size() - 1).getLogicBlock();
            Microblock microblock = logicBlock.getMicroblock(id);
            if (microblock == null)
                microblock = logicBlock.getMicroblock(microblockReferenceName);
            if (microblock != null)
                controlProgram.getGraphicInfo().getGraphicProperties().add(new GraphicPropertyInstance(microblock, multiblockHeritage, path, type,
                        viewBuilderControl, comment));
        });
        formatLord.initialize(serviceDirector, new PatternLord(), rootLibrarian, null, languageFontRelations, GlyphLordPlus.getInstance(), controlProgramLord,
                applicationContext);
        FileSerializationService fileSerializationService = new FileSerializationService(formatLord, applicationContext);
        services.put(FileSerializationService.class, fileSerializationService);
        BufferSerializationService bufferSerializationService = new BufferSerializationService(formatLord);
        services.put(BufferSerializationService.class, bufferSerializationService);
        services.put(CopyService.class, new CopyService(bufferSerializationService, new MicroblockRestrictionStrategy(applicationContext)));
        MergeService mergeService = new MergeService(serviceDirector, addService, moveService);
        services.put(MergeService.class, mergeService);
        services.put(PasteService.class, new PasteService(bufferSerializationService, mergeService));
        services.put(SourceFileSizeReducerService.class, new SourceFileSizeReducerService(fileSerializationService));
        services.put(AppendService.class, new AppendService(addService));
        services.put(SelectionService.class, new SelectionService());
        services.put(FindReplaceService.class, new FindReplaceService(serviceDirector));
        services.put(LinkService.class, new LinkService());
        services.put(CompileTypeService.class, new CompileTypeService());
        services.put(ReorderFigureService.class, new ReorderFigureService());
    }

    public ServiceDirector getServiceDirector() {
        return serviceDirector;
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public Librarian getRootLibrarian() {
        return rootLibrarian;
    }

    /**
     * Shuts the foundation down: every open program is closed through the close service, when the
     * application offers one (a headless foundation has none: nothing is asked).
     */
    public void shutdown(CloseControlProgramService.CloseAllInteraction closeAllInteraction, Modifiable modifiable) {
        CloseControlProgramService closeService = serviceDirector.getService(CloseControlProgramService.class);
        if (closeService != null)
            closeService.closeAll(closeAllInteraction, modifiable);
    }

    /** The format new programs are saved in. */
    public SerializerVersion getDefaultSerializerVersion() {
        return defaultSerializerVersion;
    }

    /** The choice lists of the root library. */
    public ChoiceLord getChoiceLord() {
        return rootLibrarian.getChoiceLord();
    }

    public ChoicesFilterLord getChoicesFilterLord() {
        return choicesFilterLord;
    }

    /** The marker new programs start with: a new one each call, granting nothing. */
    public static Marker getTemplateMarker() {
        return new Marker();
    }

    /** The file format version new programs are saved in (with or without permissions). */
    public static class SerializerVersion {
        private FormatVersion formatVersion = FormatVersion.WithoutPermissions;

        public FormatVersion getFormatVersion() {
            return formatVersion;
        }

        public void setFormatVersion(FormatVersion formatVersion) {
            this.formatVersion = formatVersion;
        }
    }

    public ControlProgramLord getControlProgramLord() {
        return controlProgramLord;
    }

    public FormatLord getFormatLord() {
        return formatLord;
    }

    /** The log the foundation's messages go to. */
    public static Logger getFileLogger() {
        return Logger.getLogger("com.callazo.logicbuilder");
    }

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
