package com.evnevex.breather;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts to the maker's server and reads its answer, for the account screens, the naming screen
 * and the log upload.
 */
public final class ServerApi {
    public static final String BASE_URL = "https://api.ventora.example/api/v1/";

    /**
     * Sends body to BASE_URL + path and returns the HTTP status; the answer's body is appended to
     * answer. The timeouts are 20000 ms each, as in MainActivity's user check.
     */
    public static int post(String path, String contentType, byte[] body, StringBuilder answer) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
        try {
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; )
                    bytes.write(buffer, 0, n);
                in.close();
                answer.append(bytes.toString("UTF-8"));
            }
            return status;
        } finally {
            connection.disconnect();
        }
    }

    public static int postJson(String path, String json, StringBuilder answer) throws IOException {
        return post(path, "application/json", json.getBytes("UTF-8"), answer);
    }
}
