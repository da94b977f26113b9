package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;

/**
 * The logic builder's foundation: what the editor stands on.
 */
public class Foundation {

    /**
     * The application the foundation runs in, and what it lets the user do.
     */
    public interface ApplicationContext {

        /**
         * @return true when the application lets the user have things of this restriction level.
         */
        boolean supports(RestrictionLevel restrictionLevel);
    }
}
