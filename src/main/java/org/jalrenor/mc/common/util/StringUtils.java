package org.jalrenor.mc.common.util;

import lombok.experimental.UtilityClass;

@UtilityClass
public class StringUtils {

    /**
     * True for null, empty or whitespace only.
     */
    public static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
