package com.callazo.green.web.reports.enhancedreporting.util;

import java.util.regex.Pattern;

/**
 * Turns a wildcard mask ("*" any run of characters, "?" one character) into a pattern that
 * matches a whole name, ignoring case.
 */
public class WildcardToPatternMatcher
{
    public static Pattern getCompiledPattern(String mask)
    {
        StringBuilder regex = new StringBuilder();
        for (char c : mask.toCharArray())
        {
            if (c == '*')
                regex.append(".*");
            else if (c == '?')
                regex.append('.');
            else
                regex.append(Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
    }
}
