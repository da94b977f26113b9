/*
 * Unit tests of OclPreCompilerWorker's structural checks on OCL text: titles, parentheses,
 * begin/end pairing, string quotes and comment lines. Each failing case goes through fails, which
 * asserts that process throws an OclCompilerException and returns it. The test can then check the
 * error code and, where positions matter, the 1-based line and column.
 */
package com.callazo.green.gcp;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class OclPreCompilerWorkerTest
{
    private static OclCompilerException fails(String ocl)
    {
        return assertThrows(OclCompilerException.class, () -> new OclPreCompilerWorker().process(ocl));
    }

    @Test
    void wellFormedProgramPasses()
    {
        String ocl = "title Pump (Lead/Lag)\n"
                + "// a comment with ( and \" in it\n"
                + "begin\n"
                + "  if (a > 1) and (b < 2) then x = \"on\"\n"
                + "end\n";
        assertDoesNotThrow(() -> new OclPreCompilerWorker().process(ocl));
    }

    @Test
    void secondTitleIsReportedWhereItStands()
    {
        OclCompilerException e = fails("title One\nx = 1\n  title Two\n");
        assertEquals(OclConstants.ErrorCode.multipleTitles, e.getErrorCode());
        assertEquals(3, e.getLineNumber());
        assertEquals(3, e.getColumnNumber());
    }

    @Test
    void unclosedParenthesisPointsAtOutermostOpen()
    {
        // In "y = ((a + b)" the inner pair closes, which leaves the first '(' at column 5
        // unmatched.
        OclCompilerException e = fails("x = 1\ny = ((a + b)\n");
        assertEquals(OclConstants.ErrorCode.openParenthesisWithCloseParenthesis, e.getErrorCode());
        assertEquals(2, e.getLineNumber());
        assertEquals(5, e.getColumnNumber());
    }

    @Test
    void closeWithoutOpenFailsAtTheClose()
    {
        // The stray ')' is the sixth character of "y = a)".
        OclCompilerException e = fails("y = a)\n");
        assertEquals(OclConstants.ErrorCode.closeParenthesisWithOpenParenthesis, e.getErrorCode());
        assertEquals(6, e.getColumnNumber());
    }

    @Test
    void endWithoutBeginFailsButBeginWithoutEndOnlyWhenStrict() throws Exception
    {
        // A capitalized END still counts as an end.
        assertEquals(OclConstants.ErrorCode.endWithoutBegin, fails("x = 1\nEND\n").getErrorCode());

        // Without strict rules a missing end passes; the same text fails only after
        // setStrictRuleEnforcement(true).
        new OclPreCompilerWorker().process("begin\nx = 1\n");
        OclPreCompilerWorker strict = new OclPreCompilerWorker();
        strict.setStrictRuleEnforcement(true);
        OclCompilerException e = assertThrows(OclCompilerException.class, () -> strict.process("begin\nx = 1\n"));
        assertEquals(OclConstants.ErrorCode.beginWithoutEnd, e.getErrorCode());
    }

    @Test
    void stringMayNotCrossALine()
    {
        OclCompilerException e = fails("x = \"abc\ny = 2\n");
        assertEquals(OclConstants.ErrorCode.missingClosingQuote, e.getErrorCode());
        assertEquals(1, e.getLineNumber());
        assertEquals(5, e.getColumnNumber());
    }

    @Test
    void parenthesesHoldingOnlyAndOrAreIllegal()
    {
        assertEquals(OclConstants.ErrorCode.illegalParenthesisUsage, fails("if ( and ) then x = 1\n").getErrorCode());
        // Empty parentheses are illegal as well.
        assertEquals(OclConstants.ErrorCode.illegalParenthesisUsage, fails("x = f()\n").getErrorCode());
    }

    @Test
    void endAndParenthesesInsideAStringAreNotPaired()
    {
        // Words and brackets inside quotes are taken as text, so neither "end" nor "()" is paired.
        assertDoesNotThrow(() -> new OclPreCompilerWorker().process("x = \"the end\"\ny = \"()\"\n"));
    }

    @Test
    void commentLinesKeepLaterLineNumbers()
    {
        OclCompilerException e = fails("// only a comment\n\ny = (a\n");
        assertEquals(3, e.getLineNumber());
    }
}
