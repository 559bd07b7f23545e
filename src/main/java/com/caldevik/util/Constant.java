/*
 * Holds the API addresses and one mutable status field shared across calls.
 */
package com.caldevik.util;

public class Constant {

    // The API's base address: a setting (system property "api.url"), on this machine by default.
    public static final String SERVER_URL = System.getProperty("api.url", "http://127.0.0.1:8085/");

    /**
     * These addresses are computed once, when Constant first loads, so changing api.url afterwards
     * has no effect.
     */
    public static final String UPDATE_PHONE_NUMBER = SERVER_URL + "api/user_phone_update";
    public static final String TRANSACTION_URL = SERVER_URL + "api/transaction_add";

    /**
     * Transaction sets this from each reply's success value.
     */
    public static int GET_SUCCESS_MSG;
}
