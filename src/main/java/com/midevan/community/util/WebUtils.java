package com.midevan.community.util;

import android.util.Patterns;

/**
 * Checks on what a user types in the sign-up and sign-in forms.
 */
public class WebUtils {

    public static boolean isValidEmailAddress(String aEmail) {
        return aEmail != null && Patterns.EMAIL_ADDRESS.matcher(aEmail).matches();
    }

    /**
     * Letters, digits or underscores only, at least one.
     */
    public static boolean isValidUsername(String aUsername) {
        return aUsername != null && aUsername.matches("[A-Za-z0-9_]+");
    }
}
