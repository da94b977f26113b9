package com.callazo.green.web.servlets.lvl5.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class JscriptSimpleTest {

    /** A quoted argument cannot end its string literal or the script element it is sent in. */
    @Test
    void quotedArgumentsStayInsideTheirStringLiteral() {
        JscriptSimple js = new JscriptSimple();
        js.startMethod("alert");
        js.addQuotedArg("say \"hi\"</script>\\");
        js.addArg(7);
        js.endMethod(false);
        assertEquals("alert( \"say \\\"hi\\\"\\x3C/script>\\\\\", 7 )", js.getText());
    }
}
