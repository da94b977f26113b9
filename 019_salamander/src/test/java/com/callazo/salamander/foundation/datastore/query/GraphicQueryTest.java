package com.callazo.salamander.foundation.datastore.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.salamander.SalamanderExample;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.GraphicDefInstance;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The microblocks a library graphic (a signed view file) refers to. */
class GraphicQueryTest {

    private static GraphicDefInstance graphic(byte[] data) {
        GraphicDefInstance graphic = new GraphicDefInstance(null);
        graphic.setData(data);
        return graphic;
    }

    @Test
    void microblocksAreListedOnceInAttributeOrder() throws Exception {
        // expression, then microblock, then auto-expression; "FAN_STATUS" repeats "fan_status", the
        // empty hand-expression names none
        assertEquals(List.of("fan_status", "fan_start", "sat"),
                GraphicQuery.getCustomRefNames(graphic(SalamanderExample.signedView(SalamanderExample.FAN_GRAPHIC))));

        // a view without a namespace, as the view engine writes it; an absolute path names no microblock
        String plain = "<view><text expression=\"/defs/x\"/><text logistat-microblock=\"stat1\"/></view>";
        assertEquals(List.of("stat1"), GraphicQuery.getCustomRefNames(graphic(SalamanderExample.signedView(plain))));
    }

    @Test
    void graphicThatIsNoViewHasNoReferences() throws Exception {
        assertTrue(GraphicQuery.getCustomRefNames(graphic(SalamanderExample.signedView("<panel microblock=\"a\"/>"))).isEmpty());
        assertTrue(GraphicQuery.getCustomRefNames(graphic(new byte[]{1, 2, 3})).isEmpty());
        assertTrue(GraphicQuery.getCustomRefNames(null).isEmpty());
    }
}
