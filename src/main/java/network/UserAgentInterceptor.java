/*
 * OkHttp interceptor that rewrites each outgoing request before passing it on.
 */
package network;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Sets the app's User-Agent header on every request.
 */
public class UserAgentInterceptor implements Interceptor {

    private final String userAgent;

    public UserAgentInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces any User-Agent already on the request rather than adding a second one.
        Request request = chain.request().newBuilder().header("User-Agent", userAgent).build();
        // Hands the rewritten request to the rest of the chain and returns its response unchanged.
        return chain.proceed(request);
    }
}
