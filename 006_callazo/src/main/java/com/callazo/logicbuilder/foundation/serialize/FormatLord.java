/*
 * Creates the serializers and keeps them in a map keyed by each serializer's concrete class.
 * initialize builds the native, compiled, native-compiled and symbol serializers, plus the xeikon
 * serializer only when the ImportFromEikonForWebCTRL feature is supported. The native-compiled
 * serializer also receives the xeikon serializer, which may be null. getSerializer finds one
 * serializer by exact class and iterator walks all of them. Both return nothing until initialize
 * has run.
 */
package com.callazo.logicbuilder.foundation.serialize;

import com.callazo.green.common.Feature;
import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.ResourceLookup;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledFormatConstants;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativecompiledformat.NativeCompiledConstants;
import com.callazo.logicbuilder.foundation.serialize.nativecompiledformat.NativeCompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeFormatConstants;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.symbolformat.SymbolFormatConstants;
import com.callazo.logicbuilder.foundation.serialize.symbolformat.SymbolSerializer;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;
import com.callazo.logicbuilder.foundation.services.GenerateImagesService;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;

public class FormatLord {

    /**
     * Keyed by getClass() of each instance, so a lookup by superclass or interface finds nothing,
     * and a second instance of the same class would replace the first.
     */
    private HashMap<Type, Object> serializers = new HashMap<Type, Object>();

    public void initialize(ServiceDirector services, PatternLord patternLord,
                Librarian librarian, ResourceLookup resourceLookup,
                LanguageFontRelations languageFontRelations, GlyphLord glyphLord,
                ControlProgramLord controlProgramLord, Foundation.ApplicationContext applicationContext) {


        // One image service instance is handed to both the compiled and the native-compiled
        // serializer.
        final GenerateImagesService generateImagesService = services.getService( GenerateImagesService.class );
        final NativeSerializer nativeSerializer = new NativeSerializer( NativeFormatConstants.SERIALIZER_INFO, services, patternLord, librarian, resourceLookup, languageFontRelations, glyphLord, controlProgramLord, applicationContext );
        XeikonSerializer xeikonSerializer = null;
        // When the feature is unsupported the null stays, is passed to the native-compiled
        // serializer and is skipped by addSerializer.
        if(Feature.ImportFromEikonForWebCTRL.isSupported()){
            xeikonSerializer = new XeikonSerializer( services, patternLord, librarian, resourceLookup, languageFontRelations, glyphLord, controlProgramLord, applicationContext );
        }
        final CompiledSerializer compiledSerializer =  new CompiledSerializer( CompiledFormatConstants.SERIALIZER_INFO, generateImagesService, services, applicationContext, librarian.getChoiceLord());

        addSerializer(new NativeCompiledSerializer( NativeCompiledConstants.SERIALIZER_INFO, services, patternLord, librarian, resourceLookup, languageFontRelations, generateImagesService, glyphLord, controlProgramLord, xeikonSerializer, applicationContext ));
        addSerializer( nativeSerializer );
        addSerializer( compiledSerializer );
        addSerializer(xeikonSerializer);
        addSerializer(new SymbolSerializer( SymbolFormatConstants.SERIALIZER_INFO, services, patternLord, librarian, resourceLookup, languageFontRelations, glyphLord, controlProgramLord, applicationContext ));

    }

    /**
     * Ignoring null keeps an unsupported xeikon format out of the map.
     */
    private void addSerializer(Object serializer) {
        if(serializer != null){
            serializers.put( serializer.getClass(), serializer );
        }
    }

    @SuppressWarnings("unchecked")
    public<T> T getSerializer(Class<T> serializerClass) {
        // The unchecked cast holds because each value is stored under its own class; an
        // unregistered class gives null.
        return (T) serializers.get( serializerClass );
    }

    /**
     * Iterates in HashMap order, so callers get no registration order.
     */
    public Iterator<? extends Object> iterator(){
        return serializers.values().iterator();
    }
}
