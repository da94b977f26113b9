/*
 * Holds the inputs of one export run: the cross database, the renderer, the default and requested
 * locales, the appended name text and the product version. The constructor works out once whether
 * localized text is needed. The other exporters read these values and the per-equipment flag while
 * they build the output. That flag is the only value that changes after construction, so whoever
 * sets it controls how the next graphics are exported.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.foundation.datastore.definitions.i18n.SupportedLocaleDef;
import com.callazo.salamander.foundation.datastore.export.renderer.ExportRenderer;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.Sal;

import java.util.List;

public class ExportSettings {

    // properties
    private SALCrossDatabase salCrossDatabase;
    private ExportRenderer exportRenderer;
    private SupportedLocaleDef defaultLocale;
    private String appendedSalNameText;
    private List<SupportedLocaleDef> requestedLocales;
    /**
     * Fixed at construction, so replacing the requested locales list afterwards does not update
     * it.
     */
    private boolean shouldInternationalize;
    private String productVersion;

    // member variables
    private boolean isCurrentEquipmentMarkedForI18N = true;

    /**
     * Internationalization is on only when the requested locales are non-null and are something
     * other than just the default locale. With default en: [en] gives false, [en, fr] gives true,
     * [fr] gives true, an empty list gives true because its size is not 1, and null gives false.
     */
    public ExportSettings(SALCrossDatabase salCrossDatabase, ExportRenderer exportRenderer, String appendedSalNameText, SupportedLocaleDef defaultLocale, List<SupportedLocaleDef> requestedLocales, String productVersion) {
        this.salCrossDatabase = salCrossDatabase;
        this.exportRenderer = exportRenderer;
        this.defaultLocale = defaultLocale;
        this.appendedSalNameText = appendedSalNameText;
        this.requestedLocales = requestedLocales;
        this.productVersion = productVersion;
        // check whether any internationalization information needs to be used
        this.shouldInternationalize = ((requestedLocales != null) && ((requestedLocales.size() != 1) || (!requestedLocales.contains(defaultLocale))));
    }

    public SALCrossDatabase getSalCrossDatabase() {
        return salCrossDatabase;
    }

    public ExportRenderer getExportRenderer() {
        return exportRenderer;
    }

    /**
     * Fetches the Sal from the cross database on every call instead of keeping a copy.
     */
    public Sal getSal() {
        return salCrossDatabase.getSal();
    }

    public SupportedLocaleDef getDefaultLocale() {
        return defaultLocale;
    }

    public String getAppendedSalNameText() {
        return appendedSalNameText;
    }

    public List<SupportedLocaleDef> getRequestedLocales() {
        return requestedLocales;
    }

    public boolean shouldInternationalize() {
        return shouldInternationalize;
    }

    /**
     * The flag starts as true. GraphicExporter requires both this flag and shouldInternationalize
     * before it injects localized text, so set it before exporting an equipment's graphics.
     */
    public void setCurrentEquipmentMarkedForI18N(boolean currentEquipmentMarkedForI18N) {
        isCurrentEquipmentMarkedForI18N = currentEquipmentMarkedForI18N;
    }

    public boolean isCurrentEquipmentMarkedForI18N() {
        return isCurrentEquipmentMarkedForI18N;
    }

    public String getProductVersion() {
        return productVersion;
    }
}
