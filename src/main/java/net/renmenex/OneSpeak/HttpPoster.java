/*
 * Posts a request's parameters as a UTF-8 form body to its URL with a new Apache HTTP client, then
 * stores the reply body and a success flag back on the request. send runs the exchange and calls
 * readBody for the reply text. The caller's HttpRequest object is both the input and the output,
 * and send also returns its success flag.
 */
package net.renmenex.OneSpeak;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public final class HttpPoster {

    /*
     * ****************************************************************************
     */
    /* Method(s) */
    /*
     * ****************************************************************************
     */
    public static boolean send(HttpRequest request) {
        // A new client is made on each call, and its connection manager is shut down in finally,
        // so no connections are shared between calls.
        HttpClient client = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(request.getUrl());
        List<NameValuePair> params = request.getParams();

        OneSpeakHelper.logDebug("URL=" + request.getUrl());
        // Clearing the flag first means a reused request that succeeded before reports false if
        // any later step throws; each caught exception is only printed, and the method falls
        // through to return false.
        request.setSuccess(false);
        try {
            httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            HttpResponse response = client.execute(httppost);
            // The body is read before the status is checked, so a non-200 reply still keeps its
            // body; a read failure stores null and is no success.
            request.setResponse(readBody(response));

            StatusLine status = response.getStatusLine();
            OneSpeakHelper.logDebug("HTTP Result Code=" + status.getStatusCode());
            // Only a 200 status with a readable body counts as success; a 404 that still has a
            // body returns false.
            if (status.getStatusCode() == 200 && request.getResponse() != null) {
                request.setSuccess(true);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not execute threw, so the request and the client's connections are
            // released on every path.
            httppost.abort();
            client.getConnectionManager().shutdown();
        }
        return request.isSuccess();
    }

    /**
     * Copies the entity stream into memory in 8 KB chunks and decodes it as UTF-8, so the whole
     * body must fit in memory; returns null on IOException.
     */
    private static final String readBody(HttpResponse response) {
        byte[] buf = new byte[8*1024];
        int n;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            
        	HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            // A count of -1 marks the end of the stream; a count of zero writes nothing and the
            // loop keeps reading.
            while ((n = is.read(buf, 0, buf.length)) != -1) {
                if (n > 0)
                    baos.write(buf, 0, n);
            }
            return baos.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}
