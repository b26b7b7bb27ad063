package com.ixvovex.pro.data.i18n;

import java.util.Locale;

/**
 * Supports translated messages.
 * It uses the enum Message or a string as key for the messages.
 * After the message is found it will be optionally formatted with the supplied args.
 * If the locale is supplied the messages will be given back in that locale.
 */
public interface IMessageSupport {

    /**
     * Overloads taking a Locale return the message in that locale, and args, when given, fill the
     * message's placeholders.
     */
    String getMessage(MessageSupport.Message msg);

    String getMessage(MessageSupport.Message msg, Object... args);

    String getMessage(MessageSupport.Message msg, Locale langLocale, Object... args);

    String getMessage(String msg, Object... args);

    String getMessage(String msg, Locale langLocale, Object... args);
}
