package com.callazo.salamander.foundation.modelnumber;

import com.callazo.salamander.foundation.project.ParseFile;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertNull;

class ParserLordTest {

    /** A parse file that can't be run is skipped, not thrown: with none valid there is no match. */
    @Test
    void parseFilesThatCannotRunGiveNoMatch() {
        ParserLord parserLord = new ParserLord();
        parserLord.add(Arrays.asList(new ParseFile("ahu", "2.1", new byte[] {1}), new ParseFile("ahu", "3.0", new byte[] {2})));

        assertNull(parserLord.parseModelNumber("48HC-A06", "1234X56789"));
        assertNull(parserLord.parseXmlOptions(null));
    }
}
