package com.ixvovex.pro.common.utils.validation.rules;

/**
 * Max length is 230 for ID.
 *
 */
public class SizeIdRule extends SizeRule {

    /**
     * Example: a 231-character ID fails here but would pass the 255 limit of SizeRule.
     */
    private static final int MAX_LENGTH = 230;

    @Override
    protected int getMaxLength() {
        return MAX_LENGTH;
    }

}
