/*
 * Works on one parsed symbol held in a field, so setSymbolBytes must succeed before any other
 * method, since each of them reads that field. The display names gathered from the default value
 * set are the keys that insertLocalizedText looks up in the string manager, writing each
 * translation into the value set of the matching locale. removeAllButOneLanguage then trims value
 * sets, and getSymbolBytes writes the changed program back out in the symbol format. The
 * serializer is fetched from the service director on every read and write.
 */
package com.callazo.logicbuilder.foundation.equipmentbuilder;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.salamander.i18n.LocalizedStringInfo;
import com.callazo.green.common.salamander.i18n.LocalizedStringManager;
import com.callazo.green.common.salamander.i18n.SymbolLocalizer;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.serialize.symbolformat.SymbolSerializer;
import com.callazo.logicbuilder.foundation.services.BufferSerializationService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Translates a logic symbol (a program in the symbol format). Its texts are the display names of
 * its blocks; each language's translations live in the value set of that language's locale.
 */
public class LogicSymbolLocalizer implements SymbolLocalizer {
    private final InternationalizationLord internationalizationLord;
    private final ServiceDirector serviceDirector;
    private final SerializationContext serializationContext;
    /**
     * Set by each call to setSymbolBytes, even one that fails, so a failed read leaves it null and
     * drops any symbol read before.
     */
    private ControlProgram symbol;

    public LogicSymbolLocalizer(LogicRendererUtility logicRendererUtility, InternationalizationLord internationalizationLord, ServiceDirector serviceDirector,
                                SerializationContext serializationContext, Foundation.ApplicationContext applicationContext) {
        this.internationalizationLord = internationalizationLord;
        this.serviceDirector = serviceDirector;
        this.serializationContext = serializationContext;
    }

    private SymbolSerializer serializer() {
        return serviceDirector.getService(BufferSerializationService.class).getSerializerForClass(SymbolSerializer.class);
    }

    /** Reads the symbol; a symbol that can't be read throws with the first error's message. */
    public void setSymbolBytes(byte[] symbolBytes) throws Exception {
        ErrorList errors = new ErrorList();
        symbol = serializer().serializeInFromBuffer(symbolBytes, "symbol", false,
                new EquipmentBuilderSerializeInBufferInteraction(internationalizationLord.getCurrentApplicationLanguageInfo(), errors), internationalizationLord,
                serializationContext);
        // A null program marks a failed read; the message is the first reported error in the
        // current application language, or a fixed text when nothing was reported.
        if (symbol == null)
            throw new Exception(errors.isEmpty() ? "Not a logic symbol" : errors.get(0).getMessage(internationalizationLord.getCurrentApplicationLanguageInfo()));
    }

    public byte[] getSymbolBytes() throws Exception {
        return serializer().serializeOut("symbol", symbol,
                new SerializeOutNativeFileInteraction(symbol, internationalizationLord.getCurrentApplicationLanguageInfo()), internationalizationLord);
    }

    /** The display names of the blocks in the default value set, each once. */
    public Collection<String> getLocalizableText() throws Exception {
        // A LinkedHashSet keeps first-seen order and drops repeats, so three blocks named Fan,
        // Pump, Fan give Fan, Pump.
        Collection<String> texts = new LinkedHashSet<String>();
        ValueSetIdentifier defaultValueSet = symbol.getValueSetLord().getDefaultValueSetIdentifier();
        for (Microblock microblock : symbol.getLogicBlock().getLogicList().getMicroblocksAsFlatList()) {
            Path displayName = microblock.getWellKnownPropertyXPath(WellKnownPropertyConstants.DISPLAY_NAME);
            String text = displayName == null ? null : microblock.getPropertyValue(displayName, defaultValueSet);
            // Blocks without a display-name property, or with a null or empty name, add nothing.
            if (text != null && !text.isEmpty())
                texts.add(text);
        }
        return texts;
    }

    /**
     * Puts each supported locale's translations of the display names into the value set of that
     * locale, making the value set when the symbol has none.
     */
    public void insertLocalizedText(LocalizedStringManager localizedStringManager) throws Exception {
        // Translations are looked up by the default value set's text, the same text
        // getLocalizableText returned.
        ValueSetIdentifier defaultValueSet = symbol.getValueSetLord().getDefaultValueSetIdentifier();
        for (Locale locale : localizedStringManager.getSupportedLocales()) {
            ValueSetIdentifier valueSet = valueSetOf(locale);
            // A new value set is named by the locale's English display name, so Locale.FRENCH
            // gives French, and it copies the default value set's metric setting.
            if (valueSet == null)
                valueSet = symbol.getValueSetLord().createValueSet(locale.getDisplayName(Locale.ENGLISH), false, symbol, locale, defaultValueSet.isMetric());
            for (Microblock microblock : symbol.getLogicBlock().getLogicList().getMicroblocksAsFlatList()) {
                Path displayName = microblock.getWellKnownPropertyXPath(WellKnownPropertyConstants.DISPLAY_NAME);
                if (displayName == null)
                    continue;
                LocalizedStringInfo info = localizedStringManager.getStringInfo(microblock.getPropertyValue(displayName, defaultValueSet));
                String translation = info == null ? null : info.getLocalizedText(locale);
                // A name with no entry, or with no text for this locale, leaves the block's value
                // in this value set as it was.
                if (translation != null)
                    microblock.setNonUserEditablePropertyValue(displayName, translation, valueSet);
            }
        }
    }

    /** Removes the value sets of every other language; the default value set stays. */
    public void removeAllButOneLanguage(Locale locale) throws Exception {
        // Copied first so that removing value sets does not change the collection being walked.
        List<ValueSetIdentifier> valueSets = new ArrayList<ValueSetIdentifier>(symbol.getValueSetLord().getValueSetIdentifiers());
        for (ValueSetIdentifier valueSet : valueSets) {
            // Only the language is compared, and value sets with no locale are never removed, so
            // for Locale.CANADA_FRENCH a French value set stays and a German one goes.
            if (valueSet.getLocale() != null && !valueSet.getLocale().getLanguage().equals(locale.getLanguage()))
                symbol.getValueSetLord().remove(valueSet, symbol);
        }
    }

    private ValueSetIdentifier valueSetOf(Locale locale) {
        for (ValueSetIdentifier valueSet : symbol.getValueSetLord().getValueSetIdentifiers()) {
            // Matching is on the whole locale, so a value set for fr does not match fr_FR, and
            // insertLocalizedText would make a new one.
            if (locale.equals(valueSet.getLocale()))
                return valueSet;
        }
        return null;
    }
}
