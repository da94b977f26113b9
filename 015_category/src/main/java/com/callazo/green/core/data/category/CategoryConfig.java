package com.callazo.green.core.data.category;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * The categories of node types the application context serves.
 */
@Configuration
public class CategoryConfig {
    /** A trend category by its name in the node type table, e.g. for DelegatingTrendCategory. */
    @Bean
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public Category trendCategory(String categoryName) {
        return new NodeTypeCategory(categoryName);
    }
}
