/*
 * Holds one form POST: the target URL, the ordered name/value parameters, and the reply text and
 * success flag that HttpPoster.send fills in. Callers set the URL and add parameters before
 * sending, then read the response and success flag afterwards.
 */
package net.renmenex.OneSpeak;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class HttpRequest {
    private String url = null;
    private List<NameValuePair> params = null;
    private String response = null;
    private boolean success = false;

    public HttpRequest() {
        // The list is created here, so addParam works before setUrl; duplicate keys stay as
        // separate pairs in insertion order.
        params = new ArrayList<NameValuePair>();
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final String getUrl() {
        return url;
    }

    public final void addParam(String key, String value) {
        this.params.add(new BasicNameValuePair(key, value));
    }

    public final List<NameValuePair> getParams() {
        return params;
    }

    public final void setResponse(String res) {
        this.response = res;
    }

    public final String getResponse() {
        return response;
    }

    public final void setSuccess(boolean success) {
        this.success = success;
    }

    public final boolean isSuccess() {
        return success;
    }
}
