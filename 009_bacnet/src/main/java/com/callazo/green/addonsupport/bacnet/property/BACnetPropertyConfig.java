/*
 * Spring configuration exposing one singleton IBACnetPropertyTypesFactory bean, backed by
 * IBACnetPropertyTypesFactoryImpl, for injection.
 */
package com.callazo.green.addonsupport.bacnet.property;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class BACnetPropertyConfig {

    @Bean
    @Scope("singleton")
    public IBACnetPropertyTypesFactory bacnetPropertyTypesFactory() {
        return new IBACnetPropertyTypesFactoryImpl();
    }
}
