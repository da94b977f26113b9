/*
 * Gathers the collaborators a NativeSerializer needs and plays both sides of its save and open
 * interactions, so every error the serializer reports lands in one list. The constructor hooks the
 * add and delete services to each other over one shared ordering service, puts them with the other
 * services in a map served by an anonymous ServiceDirector, and builds the serializer from that
 * director. saving() and opening() each return a new interaction; both append to errors and look
 * errors up by id in it, so the list grows over the host's whole life.
 */
package com.callazo.logicbuilder.foundation.serialize.nativeformat;

import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.ChoiceService;
import com.callazo.logicbuilder.foundation.services.DeleteService;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.services.MultiblockReceptacleShaper;
import com.callazo.logicbuilder.foundation.services.MultiblockShapeService;
import com.callazo.logicbuilder.foundation.services.OrderedMicroblockListService;
import com.callazo.logicbuilder.foundation.services.SizeService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Plays the logic builder's part for native files: the services a native serializer is made
 * with, and the interactions of saving and opening, which collect the errors reported.
 */
public final class NativeHost {
    /**
     * Shared by new programs and by both interactions.
     */
    public final LanguageInfo languageInfo = new LanguageInfo(Locale.ENGLISH);
    /**
     * Built over the root librarian; newProgram() builds on it, and CompiledProgramTest hands it
     * to its serializer too.
     */
    public final ControlProgramLord controlProgramLord;
    /**
     * Public so tests add blocks and wires with the same instance the director hands out for
     * AddService.
     */
    public final AddService addService = new AddService();
    public final NativeSerializer serializer;
    /** The services the serializers are made with. */
    public final ServiceDirector serviceDirector;
    /** The errors reported while saving and opening, in order. */
    public final List<ErrorHolder> errors = new ArrayList<>();

    public NativeHost(Librarian rootLibrarian, Foundation.ApplicationContext applicationContext) {
        controlProgramLord = new ControlProgramLord(rootLibrarian);
        DeleteService deleteService = new DeleteService();
        OrderedMicroblockListService orderService = new OrderedMicroblockListService();
        // Add and delete each get a reference to the other, and both share one ordering service
        // instance.
        addService.initialize(deleteService, orderService, new SizeService());
        deleteService.initialize(addService, orderService);
        // Keyed by the exact interface class asked for; a class not put here yields null from
        // getService, since Class.cast passes null through.
        Map<Class<?>, Object> services = new HashMap<>();
        services.put(AddService.class, addService);
        services.put(DeleteService.class, deleteService);
        services.put(ChoiceService.class, new ChoiceService());
        services.put(MultiblockShapeService.class, new MultiblockReceptacleShaper());
        // the graphic properties of views: none in these programs, so nothing may be asked of it
        services.put(GraphicPropertyService.class, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{GraphicPropertyService.class},
                (proxy, method, args) -> {
                    throw new UnsupportedOperationException(method.getName());
                }));
        serviceDirector = new ServiceDirector() {
            public <T> T getService(Class<T> serviceClass) {
                return serviceClass.cast(services.get(serviceClass));
            }
        };
        serializer = new NativeSerializer(NativeFormatConstants.SERIALIZER_INFO, serviceDirector, new PatternLord(), rootLibrarian, null, null,
                GlyphLordPlus.getInstance(), controlProgramLord, applicationContext);
    }

    /**
     * Linear search in report order, returning the first match or null; errorId must not be null,
     * as equals is called on it.
     */
    private ErrorHolder findError(String errorId) {
        for (ErrorHolder error : errors) {
            if (errorId.equals(error.getErrorId()))
                return error;
        }
        return null;
    }

    /** A new, empty program of the host's library. */
    public ControlProgram newProgram() {
        return new ControlProgram(controlProgramLord, null, languageInfo);
    }

    /** Saving the whole program, with a preview image, under its own name. */
    public NativeSerializer.NativeOutFileSerializerInteraction saving(ControlProgram program) {
        // Captures the program; the answers ask to update the current program, forbid pound signs,
        // include a preview, copy every meta microblock rather than only referenced ones, and
        // write the whole top-level block with all its value sets.
        return new NativeSerializer.NativeOutFileSerializerInteraction() {
            public void warnUserFileNameIsIllegal(String controlProgramName, String reason) {
                // An illegal name becomes a FATAL error carrying the program name and the reason,
                // so tests see it in errors.
                errors.add(new ErrorHolder(controlProgramName + ": " + reason, com.callazo.logicbuilder.foundation.ErrorLevel.FATAL));
            }

            public boolean shouldUpdateCurrentControlProgram() {
                return true;
            }

            public boolean allowPoundSignsInFileName() {
                return false;
            }

            public LogicBlock getTopLevelLogicBlockToWriteOut() {
                return program.getLogicBlock();
            }

            public LanguageInfo getLanguageInfo() {
                return languageInfo;
            }

            public List<ValueSetIdentifier> getValueSets() {
                return program.getValueSetLord().getValueSetIdentifiers();
            }

            public boolean shouldIncludePreviewImage() {
                return true;
            }

            public boolean shouldOnlyCopyReferencedControlProgramMetaMicroblocks() {
                return false;
            }

            public LogicList getTopLevelLogicListToWriteOut() {
                return program.getLogicBlock().getLogicList();
            }

            public void reportSerializationError(ErrorHolder errorHolder) {
                errors.add(errorHolder);
            }

            // Progress notifications are ignored; only errors are kept.
            public void notifySerializationStarted(String informationAboutSerialization) {
            }

            public void notifySerializationComplete(ControlProgram controlProgram) {
            }

            public ErrorHolder getErrorHolder(String errorId) {
                return findError(errorId);
            }
        };
    }

    /** Opening a file. */
    public NativeSerializer.NativeInSerializerInteraction opening() {
        return new NativeSerializer.NativeInSerializerInteraction() {
            // The import warning is ignored, and errors go to the same list as for saving.
            public void showEiwImportWarning() {
            }

            public LanguageInfo getLanguageInfo() {
                return languageInfo;
            }

            public void reportSerializationError(ErrorHolder errorHolder) {
                errors.add(errorHolder);
            }

            public void notifySerializationStarted(String informationAboutSerialization) {
            }

            public void notifySerializationComplete(ControlProgram controlProgram) {
            }

            public ErrorHolder getErrorHolder(String errorId) {
                return findError(errorId);
            }
        };
    }
}
