package com.pelrivia.sdk.util;

public final class ApiConfig {

    /**
     * Not final, so any code can reassign the endpoint while the app runs.
     */
    public static String BASE_URL = "https://api.service.example";

    /**
     * Base URL of the SDK's backend API, read when ApiClient is initialised.
     */
    public static String API_URL = "https://api.beacon-platform.example";
}
