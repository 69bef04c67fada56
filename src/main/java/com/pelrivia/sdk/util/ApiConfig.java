package com.pelrivia.sdk.util;

public final class ApiConfig {

    /**
     * Not final, so any code can reassign the endpoint while the app runs.
     */
    public static String BASE_URL = "https://api.service.example";
}
