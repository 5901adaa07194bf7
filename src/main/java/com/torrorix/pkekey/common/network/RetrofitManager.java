/*
 * Builds a single Retrofit for the app the first time it is asked for. The base URL comes from a
 * resource, bodies are read with Gson, and calls are returned as RxJava 2 Observables.
 */
package com.torrorix.pkekey.common.network;

import com.torrorix.pkekey.MApplication;
import com.torrorix.pkekey.R;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/** The server's Retrofit; its address is the string resource server_url. */
public class RetrofitManager {
    private static RetrofitManager instance;
    private final Retrofit retrofit;

    private RetrofitManager() {
        // Needs MApplication.getInstance() to be set, that is, after the application's onCreate.
        retrofit = new Retrofit.Builder()
                .baseUrl(MApplication.getInstance().getString(R.string.server_url))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    /**
     * Synchronized, so threads calling it first at the same time build only one instance.
     */
    public static synchronized RetrofitManager getInstance() {
        if (instance == null) {
            instance = new RetrofitManager();
        }
        return instance;
    }

    public <T> T create(Class<T> service) {
        return retrofit.create(service);
    }
}
