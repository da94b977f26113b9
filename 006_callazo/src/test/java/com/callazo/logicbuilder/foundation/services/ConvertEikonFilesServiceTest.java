package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.Feature;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.contexts.LogicBuilderApplicationContext;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Converting legacy (Eikon) files: the import is a licence feature, and without it the logic
 * builder has no reader of the legacy format for the conversion service to use.
 */
class ConvertEikonFilesServiceTest {
    @Test
    void withoutTheImportLicenceThereIsNoLegacyReader() {
        InternationalizationLord lord = new InternationalizationLord();
        Foundation foundation = new Foundation(new LogicBuilderApplicationContext());
        foundation.initialize(lord.getResourceLord(), lord.getLanguageFontRelations(), lord.getCurrentApplicationLanguageInfo(), false, null);

        assertFalse(Feature.ImportFromEikonForWebCTRL.isSupported());
        assertNull(foundation.getServiceDirector().getService(FileSerializationService.class).getSerializerForClass(XeikonSerializer.class));
    }
}
