package com.callazo.green.common.foundation.languages;

/**
 * Finds the resources (texts, images) of a program's languages; validators and serializers are
 * handed one to resolve what they report.
 */
public interface ResourceLookup {
}
