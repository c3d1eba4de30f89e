/*
 * Fills each "{}" in str with args in order, using SLF4J message formatting.
 */
package com.ixrolio.gitea.releases.utils;

import org.slf4j.helpers.MessageFormatter;

public class StringUtils {
    public static String format(String str, Object... args) {
        return MessageFormatter.arrayFormat(str, args).getMessage();
    }
}
