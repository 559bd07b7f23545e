/*
 * Builds an id from the prefix followed by the first 14 lowercase hex characters of a random UUID.
 */
package com.caldevik.util;

import java.util.UUID;

public class RandomIdGenerator {

    public static String generateRandomId(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 14);
    }
}
