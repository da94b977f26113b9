package com.callazo.green.addonsupport.web.auth;

import com.callazo.green.core.data.Operator;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * Web operators as beans of the application context.
 */
@Configuration
public class WebOperatorConfig {
    /** The web operator of a core operator. */
    @Bean
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public WebOperator webOperator(Operator operator) {
        return WebOperatorFactory.createFromCoreOperator(operator);
    }
}
