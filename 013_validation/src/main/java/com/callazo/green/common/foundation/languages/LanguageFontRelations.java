package com.callazo.green.common.foundation.languages;

/**
 * The fonts each language is drawn with; handed on to the code that draws and checks text.
 */
public class LanguageFontRelations {
}
