package com.callazo.logicbuilder.foundation.palette;

import com.callazo.green.common.VendorIdentifier;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import org.jdom.Element;

import java.util.List;
import java.util.Map;

/**
 * Reads palettes whose microblock entries follow the channel: each entry switches to its channel's
 * definition of the same name, found in the map the librarian fills (definition name, then
 * channel).
 */
public class MultiChannelPaletteReader extends PaletteReader {
    private final Map<String, Map<VendorIdentifier, MicroblockDefinition>> paletteDefinitionsMap;

    public MultiChannelPaletteReader(Foundation.ApplicationContext applicationContext, Map<String, Map<VendorIdentifier, MicroblockDefinition>> paletteDefinitionsMap) {
        super(applicationContext);
        this.paletteDefinitionsMap = paletteDefinitionsMap;
    }

    /**
     * A microblock entry becomes a channel-following entry; other entries are read as usual.
     */
    @Override
    protected void addDefinition(Librarian librarian, Element imageElement, List<PaletteItemDescriptor> sections) {
        super.addDefinition(librarian, imageElement, sections);
        if (!sections.isEmpty() && sections.get(sections.size() - 1) instanceof MicroblockDefinitionPaletteItemDescriptor) {
            MicroblockDefinitionPaletteItemDescriptor item = (MicroblockDefinitionPaletteItemDescriptor) sections.remove(sections.size() - 1);
            sections.add(new MultiChannelItem(item.getDefinition()));
        }
    }

    /**
     * A microblock entry that takes the channel's definition of its name; a channel without one
     * keeps the entry's definition.
     */
    private class MultiChannelItem extends MicroblockDefinitionPaletteItemDescriptor {
        MultiChannelItem(MicroblockDefinition definition) {
            super(definition);
        }

        @Override
        public void switchToChannel(VendorIdentifier vendorIdentifier) {
            Map<VendorIdentifier, MicroblockDefinition> channels = paletteDefinitionsMap.get(definition.getDefinitionName());
            if (channels != null && channels.get(vendorIdentifier) != null)
                setDefinition(channels.get(vendorIdentifier));
        }
    }
}
