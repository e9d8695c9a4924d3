/*
 * Sends JSON reports with POST and plain GET requests through HttpURLConnection, and wraps the
 * body, status and message in an HttpResponse. post stamps the report with a ts field, signs the
 * serialized text through DeviceInfo, adds the signature as an sg field, and gzips bodies longer
 * than 256 chars before writing. Both post and fetch read the body through readResponse and
 * disconnect on status 400 or above. If anything throws, they log it and return null.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.LogUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/**
 * Posts signed JSON payloads and performs GET requests over HTTP.
 */
public final class ReportUploader {
    /**
     * decode XORs each stored char with its index times this key, so changing the key changes
     * every decoded entry.
     */
    private static long xorKey = 2501781987662393026L;
    private static char[] encodedChars = {};

    public static HttpResponse post(JSONObject report, String address) {
        try {
            URL url = new URL(address);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(60000);
            urlConnection.setReadTimeout(60000);
            // This is set before serializing so that ts is part of the signed text; it replaces
            // any ts already in the caller's report.
            report.put("ts", DeviceInfo.getCurrentTimeMillis());
            String json = report.toString();
            String signature = DeviceInfo.signData(json);
            // The signature is inserted before the closing brace of the JSON object.
            String data = json.substring(0, json.lastIndexOf(125));
            // For example, {"a":1} becomes {"a":1,"sg":"<signature>"}, because only the text
            // before the last closing brace is kept.
            String body = data + ",\"sg\":\"" + signature + "\"}";
            byte[] buffer = body.getBytes("UTF-8");
            // The threshold counts String chars, not UTF-8 bytes. The header and the compressed
            // buffer are set together so the server can inflate the body.
            if (body.length() > 256) {
                urlConnection.setRequestProperty("Content-Encoding", "gzip");
                buffer = gzipCompress(buffer);
            }
            DataOutputStream out = null;
            try {
                // Connecting and writing happen in this inner block, so a failing stream is closed
                // before the error reaches the outer catch.
                urlConnection.connect();
                out = new DataOutputStream(urlConnection.getOutputStream());
                out.write(buffer);
                out.flush();
            } catch (Exception e) {
                throw e;
            } catch (Throwable t) {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e2) {
                    }
                }
                throw t;
            }
            try {
                // Closing here finishes the request body before the response is read; any error
                // from the close is ignored.
                out.close();
            } catch (Exception e) {
            }
            // The body is read first. getInputStream throws for error statuses, so the body comes
            // back null while the status is still reported.
            String result = readResponse(urlConnection);
            int responseCode = urlConnection.getResponseCode();
            String responseMessage = urlConnection.getResponseMessage();
            // Only error responses are disconnected; successful connections are left open.
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                urlConnection.disconnect();
            }
            return new HttpResponse(result, responseCode, responseMessage);
        } catch (Exception e) {
            LogUtils.LogError("ReportUploader", "Cannot post report: " + e.getLocalizedMessage(), e);
            // Any failure, including a malformed address, yields null after logging. Callers must
            // check for null, as extractBody does.
            return null;
        }
    }

    /**
     * Unlike post, this sets no timeouts, so the connection defaults apply.
     */
    public static HttpResponse fetch(String address) {
        try {
            URL url = new URL(address);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            String result = readResponse(urlConnection);
            int responseCode = urlConnection.getResponseCode();
            String responseMessage = urlConnection.getResponseMessage();
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                urlConnection.disconnect();
            }
            return new HttpResponse(result, responseCode, responseMessage);
        } catch (Exception e) {
            LogUtils.LogError("ReportUploader", "Cannot fetch: " + e.getLocalizedMessage(), e);
            return null;
        }
    }

    private static String readResponse(HttpURLConnection urlConnection) {
        InputStream stream = null;
        BufferedReader rd = null;
        try {
            stream = urlConnection.getInputStream();
            // An InputStreamReader without a charset decodes with the platform default.
            rd = new BufferedReader(new InputStreamReader(stream));
            StringBuffer responseBuffer = new StringBuffer();
            while (true) {
                String line = rd.readLine();
                if (line == null) {
                    return responseBuffer.toString();
                }
                if (responseBuffer.length() > 0) {
                    // Lines are joined with a carriage return and no trailing separator; for
                    // example, lines "a" and "b" become "a\rb".
                    responseBuffer.append('\r');
                }
                responseBuffer.append(line);
            }
        } catch (Exception e) {
            LogUtils.LogError("ReportUploader", "Cannot read response", e);
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e2) {
                }
            }
            if (rd != null) {
                try {
                    rd.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private static byte[] gzipCompress(byte[] content) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream zipstream = null;
        try {
            zipstream = new GZIPOutputStream(baos);
            zipstream.write(content);
            zipstream.flush();
            // close writes the gzip trailer, so it must come before toByteArray; the repeat close
            // in finally does nothing more.
            zipstream.close();
            return baos.toByteArray();
        } catch (Exception e) {
            // The failure surfaces as an unchecked exception, which post's catch logs and turns
            // into null.
            throw new RuntimeException(e);
        } finally {
            if (zipstream != null) {
                try {
                    zipstream.close();
                } catch (Exception ioe) {
                }
            }
        }
    }

    /**
     * This accessor tolerates null, so results from post or fetch can be passed straight in.
     */
    public static String extractBody(HttpResponse response) {
        if (response != null) {
            return response.getBody();
        }
        return null;
    }

    /**
     * Decodes an entry of the obfuscated string table.
     */
    private static String decode(int length, int offset, char key) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // i * xorKey is a long, so the XOR runs in 64 bits and the casts keep only the low 16
            // bits.
            chars[i] = (char) (int) (encodedChars[offset + i] ^ i * xorKey ^ key);
        }
        return new String(chars);
    }
}
