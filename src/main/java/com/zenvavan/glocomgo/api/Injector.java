/*
 * Builds UpdateApi clients with Retrofit, which parses JSON through Gson.
 */
package com.zenvavan.glocomgo.api;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Injector {

    /**
     * Builds a new Retrofit and a new service on each call; Retrofit rejects a base URL whose path
     * does not end in a slash.
     */
    public static UpdateApi provideUpdateApiService(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                // replies come on the main thread, where the callers show their dialogs
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build()
                .create(UpdateApi.class);
    }
}
