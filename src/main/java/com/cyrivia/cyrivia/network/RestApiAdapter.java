package com.cyrivia.cyrivia.network;

import com.cyrivia.cyrivia.model.Constants;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the portal client. The base URL is Constants.ROOT_URL unless the system property
 * "cyrivia.portal.url" names another one (the tests and the run point it at the portal stand-in).
 */
public class RestApiAdapter {

    public static final String PORTAL_URL_PROPERTY = "cyrivia.portal.url";

    public Api getClientService() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty(PORTAL_URL_PROPERTY, Constants.ROOT_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(Api.class);
    }
}
