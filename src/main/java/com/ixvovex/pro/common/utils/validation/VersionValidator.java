/*
 * The IdValidator constructor runs first, so the whitespace rule is checked after its three rules.
 */
package com.ixvovex.pro.common.utils.validation;

import com.ixvovex.pro.common.utils.validation.rules.NoWhiteSpacesRule;

/**
 * Specialized validator for versions
 */
public class VersionValidator extends IdValidator {

    public VersionValidator() {
        addRules(new NoWhiteSpacesRule());
    }
}
