/*
 * Checks OCL source text for structural mistakes and throws an OclCompilerException at the first
 * one found, carrying the untouched source and a 1-based line and column. process runs the steps
 * in a fixed order: it strips // comments and splits the text into tokens, merges the contents of
 * each title line into one token, checks that begin/end, parentheses and quotes pair up, and
 * finally rejects parentheses that hold only whitespace, and or or. The title step edits the
 * shared token list that the later checks read. Nothing is returned, and success means no
 * exception was thrown.
 */
package com.callazo.green.gcp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class OclPreCompilerWorker
{
    /**
     * The tokenizer is built with returnDelims true, so each of these characters comes back as its
     * own one-character token, including each space, tab and quote.
     */
    private static final String DELIMETERS = " \t\r\n,()^+-*/<>=\0\"";
    private static final String NEWLINE = "\n";
    /**
     * Every error goes through throwException, which attaches this text exactly as passed in, with
     * comments still present.
     */
    private String entireUnmodifiedOCL;
    /**
     * When true, a begin with no matching end also fails. Parentheses and quotes must balance
     * either way. The flag is read while process runs, so it has to be set before calling.
     */
    private boolean strictRuleEnforcement = false;

    public void process(String oclCode) throws OclCompilerException
    {
        // Stored first because any of the following steps may throw, and throwException reads this
        // field.
        entireUnmodifiedOCL = oclCode;
        List<Token> tokens = breakIntoTokens(oclCode);
        // Must run before the pairing checks, because it removes a title's tokens from the list so
        // that parentheses or quotes in a title are not counted.
        correctTitleTokens(tokens);
        verifyPairedItemsMatch(tokens);
        verifyParenthesizedSingledKeywords(tokens);
    }

    /**
     * One piece of normalized text with its 0-based line and column. tokenText is overwritten in
     * place when title contents are merged.
     */
    private class Token
    {
        String tokenText;
        int lineNumber;
        int columnNumber;

        private Token(String tokenText, int lineNumber, int columnNumber)
        {
            this.tokenText = tokenText;
            this.lineNumber = lineNumber;
            this.columnNumber = columnNumber;
        }

        public String getTokenText()
        {
            return tokenText;
        }

        public int getLineNumber()
        {
            return lineNumber;
        }

        public int getColumnNumber()
        {
            return columnNumber;
        }

        public String toString()
        {
            return "'" + tokenText + "' (" + lineNumber + ", " + columnNumber + ")";
        }

        /**
         * Tokens made only of whitespace, such as "\n", "\r" or " ", count as whitespace.
         */
        public boolean isWhitespace()
        {
            return tokenText.trim().isEmpty();
        }

        public boolean equalsIgnoreCase(String that)
        {
            return tokenText.equalsIgnoreCase(that);
        }
    }

    private List<Token> breakIntoTokens(String oclCode)
    {
        // Positions still match the source after normalizing, because newlines are kept and
        // comment stripping only removes text at line ends.
        oclCode = normalizeOcl(oclCode);
        int x = 0;
        int y = 0;
        List<Token> allTokens = new ArrayList<Token>();
        StringTokenizer st = new StringTokenizer(oclCode, DELIMETERS, true);
        while (st.hasMoreTokens())
        {
            String token = st.nextToken();
            // The token is recorded before the counters move, so a newline keeps the line it ends.
            // For "a =1\n", 'a' is at (0,0), ' ' at (0,1), '=' at (0,2), '1' at (0,3) and '\n' at
            // (0,4), and the next token starts at (1,0).
            allTokens.add(new Token(token, x, y));
            if (NEWLINE.equals(token))
            {
                x++;
                y = 0;
            }
            else
            {
                y += token.length();
            }
        }
        return allTokens;
    }

    private String normalizeOcl(String oclCode)
    {
        StringBuilder normalizedOcl = new StringBuilder();
        // Only "\n\r" is collapsed. In "\r\n" the "\r" survives and becomes a whitespace token at
        // the end of the line.
        oclCode = oclCode.replaceAll("\n\r", NEWLINE);
        // Each "\n" comes through as its own token, has no "//" and is not empty, so it is
        // appended unchanged and the line count is preserved.
        StringTokenizer st = new StringTokenizer(oclCode, NEWLINE, true);
        while (st.hasMoreTokens())
        {
            String singleLine = st.nextToken();
            normalizeSingleLine(singleLine, normalizedOcl);
        }
        return normalizedOcl.toString();
    }

    private void normalizeSingleLine(String singleLine, StringBuilder normalizedOcl)
    {
        // Drops everything from the first "//" to the end of the line. A line that holds only a
        // comment becomes empty and adds nothing, but its newline is still added.
        int indexOfComment = singleLine.indexOf("//");
        if (indexOfComment != -1)
        {
            singleLine = singleLine.substring(0, indexOfComment);
        }
        if (!singleLine.isEmpty())
        {
            normalizedOcl.append(singleLine);
        }
    }

    private void correctTitleTokens(List<Token> allTokens) throws OclCompilerException
    {
        Token secondTitle = null;
        int titleCount = 0;
        // Uses an indexed loop because merging removes later tokens from this same list, which
        // would make a for-each iterator throw ConcurrentModificationException. Every removed
        // token lies after index i.
        for (int i = 0; i < allTokens.size(); i++)
        {
            Token token = allTokens.get(i);
            if (token.equalsIgnoreCase("title"))
            {
                if (isAtBeginingOfLine(token, allTokens))
                {
                    mergeTitleContentsTokens(token, allTokens);
                    titleCount++;
                    // Scanning goes on after the second title is found, and the error is raised
                    // only after the loop, pointing at that second title.
                    if (titleCount == 2)
                    {
                        secondTitle = token;
                    }
                }
            }
        }

        if (secondTitle != null)
        {
            throwException("Multiple titles not allowed", secondTitle, OclConstants.ErrorCode.multipleTitles);
        }
    }

    private void throwException(String description, Token token, OclConstants.ErrorCode errorCode) throws OclCompilerException
    {
        // Token positions are 0-based, and the exception is given them as 1-based.
        throw new OclCompilerException(description, entireUnmodifiedOCL, token.getLineNumber() + 1, token.getColumnNumber() + 1, errorCode);
    }

    private boolean isAtBeginingOfLine(Token title, List<Token> allTokens)
    {
        List<Token> tokensOnSameLine = getAllTokensOnTheSameLine(title, allTokens);
        boolean keepSearching = true;
        boolean possible = true;
        // Stops at the title itself or at the first non-whitespace token before it. "  title X"
        // qualifies, while "x title" does not.
        for (Iterator<Token> iterator = tokensOnSameLine.iterator(); iterator.hasNext() && keepSearching && possible;)
        {
            Token current = iterator.next();
            if (current == title)
            {
                keepSearching = false;
            }
            else
            {
                possible = current.isWhitespace();
            }
        }
        return possible;

    }

    private void mergeTitleContentsTokens(Token title, List<Token> allTokens)
    {
        List<Token> tokensOnSameLine = getAllTokensOnTheSameLine(title, allTokens);
        int titleIndex = tokensOnSameLine.indexOf(title);
        // For "title My Plant\n" the same-line tokens are title, ' ', 'My', ' ', 'Plant', '\n', so
        // nextIndex is 2, the index of 'My'.
        int nextIndex = getIndexOfNextNonWhitespaceToken(tokensOnSameLine, titleIndex + 1);
        if (nextIndex == -1)
        {
            // got to end of list and still didn't find anything
            // leave the title alone
            return;
        }
        StringBuilder mergedTitleContents = new StringBuilder();
        // The merged token keeps the position of its first piece, so errors point to where the
        // title contents start.
        Token firstToken = tokensOnSameLine.get(nextIndex++);
        if (firstToken.getTokenText().equals(NEWLINE))
        {
            // there are no title contents. Ignore.
            return;
        }
        mergedTitleContents.append(firstToken.getTokenText());
        while (nextIndex < tokensOnSameLine.size())
        {
            Token remainingToken = tokensOnSameLine.get(nextIndex++);
            String tokenText = remainingToken.getTokenText();
            // Newline tokens are left in allTokens so that later checks still see line ends.
            // Trailing spaces before the newline are merged into the title.
            if (!tokenText.equals(NEWLINE))
            {
                allTokens.remove(remainingToken);
                mergedTitleContents.append(remainingToken.getTokenText());
            }
        }
        // In the example above this yields the single token "My Plant", and ' ' and 'Plant' are
        // gone from allTokens.
        firstToken.tokenText = mergedTitleContents.toString();
    }

    private int getIndexOfNextNonWhitespaceToken(List<Token> tokensOnSameLine, int nextIndex)
    {
        // Stops at the last index even if that token is whitespace, so a line ending in "\n"
        // yields the newline's index. The result is -1 only when the start lies past the end, that
        // is, when title is the last token of the text.
        while (nextIndex < tokensOnSameLine.size() - 1 && tokensOnSameLine.get(nextIndex).isWhitespace())
        {
            nextIndex++;
        }
        return nextIndex < tokensOnSameLine.size() ? nextIndex : -1;
    }

    private List<Token> getAllTokensOnTheSameLine(Token title, List<Token> allTokens)
    {
        int lineNumber = title.getLineNumber();
        List<Token> result = new ArrayList<Token>();
        for (Token token : allTokens)
        {
            if (token.getLineNumber() == lineNumber)
            {
                result.add(token);
            }
        }
        return result;
    }

    private void verifyPairedItemsMatch(List<Token> allTokens) throws OclCompilerException
    {
        List<PairedItem> pairedItems = new ArrayList<PairedItem>();
        // Matching ignores case. Since requiresClose is false, an unmatched begin passes unless
        // strict enforcement is on.
        pairedItems.add(new PairedItemWithSpecificOpenCloseTokens("begin", OclConstants.ErrorCode.endWithoutBegin,
                "end", OclConstants.ErrorCode.beginWithoutEnd, false));
        pairedItems.add(new PairedItemWithSpecificOpenCloseTokens("(", OclConstants.ErrorCode.closeParenthesisWithOpenParenthesis,
                ")", OclConstants.ErrorCode.openParenthesisWithCloseParenthesis, true));
        QuotePairedItem quotePairedItem = new QuotePairedItem();
        pairedItems.add(quotePairedItem);
        for(Token token : allTokens)
        {
            // Inside a string only the quote handler sees tokens, so its text is not paired.
            if (quotePairedItem.isInsideQuote)
            {
                quotePairedItem.handleToken(token);
            }
            else
            {
                // Outside strings, each token is offered to the items in order, and the first item
                // that claims it ends the search. The quote item comes last, so an opening quote
                // reaches it here.
                handleToken(token, pairedItems);
            }
        }

        verifyPairedItemResults(pairedItems);
    }

    private void handleToken(Token token, List<PairedItem> pairedItems) throws OclCompilerException
    {

        boolean wasHandled = false;
        for(Iterator<PairedItem> iterator = pairedItems.iterator(); iterator.hasNext() && !wasHandled;)
        {
            PairedItem pairedItem = iterator.next();
            wasHandled = pairedItem.handleToken(token);
        }
    }

    private void verifyPairedItemResults(List<PairedItem> pairedItems) throws OclCompilerException
    {
        for(PairedItem pairedItem : pairedItems)
        {
            pairedItem.verifyResults();
        }
    }

    private interface PairedItem
    {
        boolean handleToken(Token token) throws OclCompilerException;
        void verifyResults() throws OclCompilerException;
    }

    private class PairedItemWithSpecificOpenCloseTokens implements PairedItem
    {
        private String openToken;
        private OclConstants.ErrorCode missingOpenTokenErrorCode;
        private String closeToken;
        private OclConstants.ErrorCode missingCloseTokenErrorCode;
        private boolean requiresClose;
        private int nestedLevels = 0;
        private Token lastKnownPotentialProblemToken;

        private PairedItemWithSpecificOpenCloseTokens(String openToken, OclConstants.ErrorCode missingOpenTokenErrorCode,
                                                      String closeToken, OclConstants.ErrorCode missingCloseTokenErrorCode,
                                                      boolean requiresClose)
        {
            this.openToken = openToken;
            this.missingOpenTokenErrorCode = missingOpenTokenErrorCode;
            this.closeToken = closeToken;
            this.missingCloseTokenErrorCode = missingCloseTokenErrorCode;
            this.requiresClose = requiresClose;
        }

        @Override
        public boolean handleToken(Token token) throws OclCompilerException
        {
            if (token.equalsIgnoreCase(openToken))
            {
                // The token is recorded only at level zero, so it is the outermost opener of the
                // current group. In "(a(b)" the first "(" is recorded, the level ends at 1, and
                // the error points to that first "(".
                if (nestedLevels == 0)
                {
                    lastKnownPotentialProblemToken = token;
                }
                nestedLevels++;
                return true;
            }
            else if (token.equalsIgnoreCase(closeToken))
            {
                // An extra closer fails at once, at its own position. For example, "a)" fails at
                // the ")".
                nestedLevels--;
                if (nestedLevels < 0)
                {
                    throwException("'" + closeToken + "' without '" + openToken + "'", token, missingOpenTokenErrorCode);
                }
                return true;
            }
            return false;
        }

        @Override
        public void verifyResults() throws OclCompilerException
        {
            if (nestedLevels != 0)
            {
                if (nestedLevels > 0)
                {
                    // Parentheses always fail here. begin/end fails only in strict mode.
                    if (requiresClose || strictRuleEnforcement)
                    {
                        // missing closing token
                        throwException("Missing matching '" + closeToken + "'", lastKnownPotentialProblemToken, missingCloseTokenErrorCode);
                    }
                }
                else
                {
                    // missing opening token
                    throwException("Missing matching '" + openToken + "'", lastKnownPotentialProblemToken, missingOpenTokenErrorCode);
                }
            }
        }

        public boolean isInsidePair()
        {
            return nestedLevels > 1;
        }

        public String toString()
        {
            return "'" + openToken + "' - '" + closeToken + "' Zero Sum Count: " + nestedLevels;
        }
    }

    private class QuotePairedItem implements PairedItem
    {
        private boolean isInsideQuote = false;
        private Token lastKnownQuoteToken;

        @Override
        public boolean handleToken(Token token) throws OclCompilerException
        {
            // A string cannot span lines. The error points at the opening quote, because
            // lastKnownQuoteToken was last set when that quote opened.
            if (token.getTokenText().equals(NEWLINE) && isInsideQuote)
            {
                // end of line and still inside quotes
                throwException("Missing closing quote", lastKnownQuoteToken, OclConstants.ErrorCode.missingClosingQuote);
            }
            if (token.getTokenText().equals("\""))
            {
                lastKnownQuoteToken = token;
                isInsideQuote = !isInsideQuote;
                return true;
            }
            return false;
        }

        @Override
        public void verifyResults() throws OclCompilerException
        {
            // Catches a string that is still open at the end of the text when the last line has no
            // newline.
            if (isInsideQuote)
            {
                throwException("Missing closing quote", lastKnownQuoteToken, OclConstants.ErrorCode.missingClosingQuote);
            }
        }
    }

    private void verifyParenthesizedSingledKeywords(List<Token> allTokens) throws OclCompilerException
    {
        Token parenthesisToken = null;
        List<Token> tokensWithinParenthesis = new ArrayList<Token>();
        boolean insideQuote = false;
        for (Token token : allTokens)
        {
            String tokenText = token.getTokenText();
            if (tokenText.equals("\""))
            {
                // The toggle happens before the skip below, so the opening quote is skipped but
                // the closing quote falls through and is collected like any other token.
                insideQuote = !insideQuote;
            }
            if (insideQuote)
            {
                continue;
            }
            if (tokenText.equals("("))
            {
                parenthesisToken = token;
                // The list is reset at each "(" but not at ")", so a ")" checks the tokens since
                // the most recent "(". For "((a or b))" both closers check a, ' ', or, ' ', b,
                // which contains two counted tokens, so both pass.
                tokensWithinParenthesis.clear();
            }
            else if (tokenText.equals(")"))
            {
                validateOnlyWhiteSpaceOrKeywordTokens(parenthesisToken, tokensWithinParenthesis);
            }
            else
            {
                if (parenthesisToken != null)
                {
                    tokensWithinParenthesis.add(token);
                }
            }
        }
    }

    private void validateOnlyWhiteSpaceOrKeywordTokens(Token parenthesisToken, List<Token> tokensWithinParenthesis) throws OclCompilerException
    {
        int nonWhiteSpaceOrKeywordTokenCount = 0;
        for(Token token : tokensWithinParenthesis)
        {
            if (!token.isWhitespace() && !isIllegalParenthesizedKeyword(token.getTokenText()))
            {
                nonWhiteSpaceOrKeywordTokenCount++;
            }
        }
        // Throws when the parentheses hold only whitespace, and or or, as in "( )" or "(and)". The
        // error is reported at the "(".
        if (nonWhiteSpaceOrKeywordTokenCount == 0)
        {
            throwException("Illegal usage of parenthesis", parenthesisToken, OclConstants.ErrorCode.illegalParenthesisUsage);
        }
    }

    private boolean isIllegalParenthesizedKeyword(String token)
    {
        // Comparison ignores case, so "AND" and "Or" are also treated as keywords.
        return token.equalsIgnoreCase("and") || token.equalsIgnoreCase("or");
    }

    public boolean isStrictRuleEnforcement()
    {
        return strictRuleEnforcement;
    }

    public void setStrictRuleEnforcement(boolean strictRuleEnforcement)
    {
        this.strictRuleEnforcement = strictRuleEnforcement;
    }
}
