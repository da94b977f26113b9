/*
 * Implements Category by forwarding each call to a "trendCategory" bean, fetched lazily from the
 * application context with the category name as its argument.
 */
package com.callazo.green.core.data.category;

import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import java.util.concurrent.atomic.AtomicReference;

public class DelegatingTrendCategory implements Category {

    private String categoryName;

    public DelegatingTrendCategory(String categoryName)
    {
        this.categoryName=categoryName;
    }

    /**
     * Stays null until the first forwarded call.
     */
    private AtomicReference<Category> delegateRef = new AtomicReference<>();

    // Looks up the delegate bean on first use; if threads race, the first one stored is kept.
    private Category ensureDelegate()
    {
        Category delegate = delegateRef.get();
        if (delegate != null)
            return delegate;

        delegateRef.compareAndSet(null, ApplicationContextFactory.getBean(Category.class, "trendCategory", new Object[]{categoryName}));
        // Re-reads the reference so a thread whose compareAndSet lost returns the stored winner,
        // not the bean it fetched.
        return delegateRef.get();
    }

    @Override
    public short[] getNodeTypes() {
        // Can trigger the context lookup on first use.
        return ensureDelegate().getNodeTypes();
    }

    @Override
    public boolean contains(short type) {
        return ensureDelegate().contains(type);
    }
}
