package com.callazo.green.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callazo.green.common.web.UrlBean;

import org.junit.jupiter.api.Test;

class LocationRequestTest {

    /** A location URI reads back to its parts, an escaped '&' or '=' staying in its value. */
    @Test
    void aLocationUriReadsBackToItsPartsWithEscapedSeparatorsInTheValues() throws Exception {
        String uri = LocationRequest.encodeLocationUri("/trees/geographic/hall", "action-set", "r&d", "a=b", "default", "main");
        UrlBean bean = new LocationRequest(uri).getUrlBean();
        assertEquals("/trees/geographic/hall", bean.getGqlPath());
        assertEquals("r&d", bean.getAction());
        assertEquals("a=b", bean.getActionCategory());
        assertEquals("main", bean.getFacet());
    }
}
