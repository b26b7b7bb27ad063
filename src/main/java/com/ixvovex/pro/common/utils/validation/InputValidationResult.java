/*
 * Outcomes of input validation, each tied to the message that describes it to the user.
 */
package com.ixvovex.pro.common.utils.validation;

import com.ixvovex.pro.data.i18n.MessageSupport;

public enum InputValidationResult {
    FILENAME_OK(MessageSupport.Message.PROMSG_TOOLS_INPUT_OK), INVALID_SIZE(MessageSupport.Message.PROMSG_TOOLS_INVALID_SIZE), INVALID_CHARACTERS(
            MessageSupport.Message.PROMSG_TOOLS_INVALID_CHARACTERS), RESERVED_NAME(MessageSupport.Message.PROMSG_TOOLS_RESERVED_NAME);

    private final MessageSupport.Message description;

    InputValidationResult(MessageSupport.Message description) {
        this.description = description;
    }

    public MessageSupport.Message getDescription() {
        return description;
    }

    /**
     * return true if not successful
     * @return
     */
    public boolean failed() {
        // Every value except FILENAME_OK counts as failed; FILENAME_OK also stands for success on
        // IDs, versions and group names.
        return !this.equals(FILENAME_OK);
    }

}
