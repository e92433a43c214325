/*
 * Builds strings from 62 letters and digits using SecureRandom.
 */
package com.sytarix.tuktuk.utilities;

import java.security.SecureRandom;

/** A random key made anew each time Home starts. */
public class RandomStringUtility {
    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    /**
     * This five-character value is made once, when the class is first loaded.
     */
    public static String RANDOM = randomString(5);

    public static String randomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is one of 62, so a length of 5 gives 62^5, which is 916,132,832
            // possible strings.
            builder.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        }
        return builder.toString();
    }
}
