/*
 * Checks group names with the 255-character size rule first, so empty input fails before the
 * character rule reads its first character.
 */
package com.ixvovex.pro.common.utils.validation;

import com.ixvovex.pro.common.utils.validation.rules.InvalidCharIdRule;
import com.ixvovex.pro.common.utils.validation.rules.SizeRule;

/**
 * Specialized validator for group names
 *
 */
public class GroupNameValidator extends InputValidator {

    public GroupNameValidator() {
        addRules(new SizeRule(), new RejectReservedNamesRule(), new InvalidCharIdRule());
    }
}
