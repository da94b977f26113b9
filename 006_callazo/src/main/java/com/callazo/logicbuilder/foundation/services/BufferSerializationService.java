package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.serialize.FormatLord;

/**
 * Reads and writes control programs as byte buffers, through the serializers of the foundation's
 * formats.
 */
public class BufferSerializationService {
    private final FormatLord formatLord;

    public BufferSerializationService(FormatLord formatLord) {
        this.formatLord = formatLord;
    }

    /**
     * @return the serializer of exactly this class, or null when the foundation made none (a
     *         format the licence does not offer)
     */
    public <T> T getSerializerForClass(Class<T> serializerClass) {
        return formatLord.getSerializer(serializerClass);
    }
}
