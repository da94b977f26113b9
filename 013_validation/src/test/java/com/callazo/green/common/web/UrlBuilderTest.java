package com.callazo.green.common.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Location URLs of the web UI. */
class UrlBuilderTest {
    @Test
    void currentLocationKeepsItsEmptyQuery() {
        // the server reads "/~relpath/" back as the path "."
        assertEquals("/~relpath/?", new UrlBuilder().getRelativeUrl(new UrlBean(".", null, null, null, null, null, false)));
    }
}
