/*
 * getInstance creates the single instance under the class lock on its first call and ignores its
 * Context argument. Every call made on the client passes through one interceptor. The interceptor
 * reads the property again for each request, so a change applies to the next request.
 */
package com.fk.base;

import android.content.Context;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * 共用一个 OkHttpClient。设置了系统属性 api.server（例如 http://127.0.0.1:8080）时，
 * 请求改发到该地址，路径和内容不变。
 */
public class HttpUtil {
    private static HttpUtil instance;
    private final OkHttpClient httpClient = new OkHttpClient();

    private HttpUtil() {
        httpClient.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                // When the property is unset, the empty default does not parse, parse returns
                // null, and the request goes out unchanged.
                HttpUrl server = HttpUrl.parse(System.getProperty("api.server", ""));
                if (server != null) {
                    HttpUrl url = request.httpUrl().newBuilder()
                            .scheme(server.scheme()).host(server.host()).port(server.port()).build();
                    request = request.newBuilder().url(url).build();
                }
                return chain.proceed(request);
            }
        });
    }

    public static synchronized HttpUtil getInstance(Context context) {
        if (instance == null) {
            instance = new HttpUtil();
        }
        return instance;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }
}
