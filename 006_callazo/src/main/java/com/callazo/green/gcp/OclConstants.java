package com.callazo.green.gcp;

/**
 * Constants shared by the OCL pre-compiler and compiler.
 */
public class OclConstants
{
    /**
     * What went wrong in a piece of OCL code. Each value names the fault the pre-compiler found.
     */
    public enum ErrorCode
    {
        multipleTitles,
        endWithoutBegin,
        beginWithoutEnd,
        closeParenthesisWithOpenParenthesis,
        openParenthesisWithCloseParenthesis,
        missingClosingQuote,
        illegalParenthesisUsage
    }

    private OclConstants()
    {
    }
}
