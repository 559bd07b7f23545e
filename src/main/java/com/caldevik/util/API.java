/*
 * Supplies the shared request envelope and the Base64 step used for every request's data field.
 */
package com.caldevik.util;

import android.util.Base64;

import com.caldevik.appbul.MyApplication;

import java.nio.charset.StandardCharsets;

/**
 * The envelope every request starts from: Gson turns it into the JSON object that each call adds
 * its own fields to, before the whole is sent Base64-encoded as {@code data}.
 */
public class API {

    /**
     * Read on every new API(), so MyApplication must already exist.
     */
    private final String package_name = MyApplication.getInstance().getPackageName();

    public static String toBase64(String input) {
        // NO_WRAP keeps the output free of line breaks, so it fits in one form field.
        return Base64.encodeToString(input.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
