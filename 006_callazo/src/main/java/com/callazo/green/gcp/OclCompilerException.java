package com.callazo.green.gcp;

/**
 * A fault in OCL code: what is wrong, the code it was found in, where (1-based line and column)
 * and its error code.
 */
public class OclCompilerException extends Exception
{
    private final String oclCode;
    private final int lineNumber;
    private final int columnNumber;
    private final OclConstants.ErrorCode errorCode;

    public OclCompilerException(String description, String oclCode, int lineNumber, int columnNumber, OclConstants.ErrorCode errorCode)
    {
        super(description + " (line " + lineNumber + ", column " + columnNumber + ")");
        this.oclCode = oclCode;
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
        this.errorCode = errorCode;
    }

    public String getOclCode()
    {
        return oclCode;
    }

    public int getLineNumber()
    {
        return lineNumber;
    }

    public int getColumnNumber()
    {
        return columnNumber;
    }

    public OclConstants.ErrorCode getErrorCode()
    {
        return errorCode;
    }
}
