package com.callazo.logicbuilder.foundation.serialize;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ErrorHolder;

/**
 * Where reading, writing or compiling a control program reports its errors.
 */
public interface SerializeErrorInteraction {

    /**
     * @return the language error messages are made in.
     */
    LanguageInfo getLanguageInfo();

    void reportSerializationError(ErrorHolder errorHolder);
}
