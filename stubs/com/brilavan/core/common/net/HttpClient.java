// Stand-in for the core SDK, which can't be had here: a GET through HttpURLConnection.
package com.brilavan.core.common.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpClient {
    /**
     * A request that fails gives code -1 and an empty body.
     */
    public HttpResponse get(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                in.transferTo(out);
                in.close();
            }
            connection.disconnect();
            return new HttpResponse(code, out.toString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
            return new HttpResponse(-1, "");
        }
    }
}
