/*
 * Builds one shared Retrofit client for the app's REST API, backed by an OkHttp client with
 * 30-second connect, read and write timeouts and Gson conversion of bodies. Callers reach it
 * through getInstance() and then getRetrofitBo_ke() to create service interfaces.
 */
package com.clj.teaiyang.retrofit;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Retrofit_ay {
    private Retrofit retrofit;
    private static Retrofit_ay instance;
    private OkHttpClient mHttpClient;

    /**
     * The constructor is private, so getInstance is the only way to build the client.
     */
    private Retrofit_ay() {
        mHttpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        retrofit= new Retrofit.Builder()
                .baseUrl("http://api.vendor.example/api/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(mHttpClient)
                .build();
    }
    /**
     * The first call creates the instance and later calls return that same object, so every caller
     * shares one connection pool and configuration.
     */
    public static Retrofit_ay getInstance() {
        if (instance == null) {
            instance = new Retrofit_ay();
        }
        return instance;
    }

    public Retrofit getRetrofitBo_ke() {
        return retrofit;
    }

}
