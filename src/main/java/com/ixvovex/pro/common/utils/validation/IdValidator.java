/*
 * Uses the same chain as for group names, but the size limit is 230 characters, so a 240-character
 * ID fails with INVALID_SIZE.
 */
package com.ixvovex.pro.common.utils.validation;

import com.ixvovex.pro.common.utils.validation.rules.InvalidCharIdRule;
import com.ixvovex.pro.common.utils.validation.rules.SizeIdRule;

/**
 * Specialized validator for IDs
 *
 */
public class IdValidator extends InputValidator {

    public IdValidator() {
        addRules(new SizeIdRule(), new RejectReservedNamesRule(), new InvalidCharIdRule());
    }
}
