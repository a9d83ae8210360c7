/*
 * Base for RoboSpice requests that fetch a URL with GET, POST or DELETE through a new
 * DefaultHttpClient on each call, parse the body with Gson and pass the tree to the subclass's
 * onParseResult, whose return value is the request result. Subclasses choose the verb in getMethod
 * and supply pairs in getParams, which GET appends as a query string and POST sends as a JSON
 * object. An unaccepted status code or a caught I/O error yields a null stream. The reader
 * constructor then throws, and RoboSpice reports the request as failed.
 */
package ru.dalterel.network;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseNetworkMethod<T> extends SpiceRequest<T> implements RequestListener<T> {

    protected String mUrl;
    protected Context mContext;

    protected BaseNetworkMethod(Context context, String url, Class<T> clazz) {
        super(clazz);
        mContext = context;
        // The URL goes through String.format with no arguments, so it must hold no format
        // specifiers; a literal "%%" comes out as "%".
        mUrl = String.format(url);
    }

    protected BaseNetworkMethod(String url) {
        // The result class is null here, and getResultType substitutes Object for it.
        super(null);
        mUrl = String.format(url);
    }

    protected BaseNetworkMethod(Context context, String url) {
        super(null);
        mContext = context;
        mUrl = String.format(url);
    }

    protected BaseNetworkMethod(String url, Class<T> clazz) {
        super(clazz);
        mUrl = String.format(url);
    }

    protected abstract TypeMethod getMethod();

    /**
     * RoboSpice compares the result types of queued requests and fails on two null ones, so a
     * request made without a result class reports Object.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Class<T> getResultType() {
        return super.getResultType() != null ? super.getResultType() : (Class<T>) Object.class;
    }

    protected abstract List<NameValuePair> getParams();

    protected abstract T onParseResult(JsonElement element);

    @Override
    public T loadDataFromNetwork() throws Exception {
        // A null stream makes the InputStreamReader constructor throw a NullPointerException,
        // which fails the request before any parsing.
        InputStream source = retrieveStream(mUrl);
        // Decodes with the platform default charset. Closing the reader releases the response.
        try (Reader reader = new InputStreamReader(source)) {
            JsonParser jp = new JsonParser();
            JsonElement json = jp.parse(reader);
            return onParseResult(json);
        }
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
    }

    @Override
    public void onRequestSuccess(T result) {
    }

    protected boolean isLogged() {
        return true;
    }

    /**
     * Sends the request with the verb from getMethod and returns the response body stream, or null
     * when the status is not accepted for that verb or an exception is caught.
     */
    private InputStream retrieveStream(String url) {
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            switch (getMethod()) {
                case POST:
                    HttpPost httpPost = new HttpPost(url);

                    //set parametres
                    httpPost.setEntity(new UrlEncodedFormEntity(getParams()));
                    JSONObject jsonObj = new JSONObject();
                    try {
                        // Each pair becomes a string field of the JSON body; if a name repeats,
                        // JSONObject.put keeps the last value.
                        for (int i = 0; i < getParams().size(); i++) {
                            jsonObj.put(getParams().get(i).getName(), getParams().get(i).getValue());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    StringEntity entity = new StringEntity(jsonObj.toString(), "UTF-8");
                    entity.setContentType("application/json");
                    // This JSON entity replaces the form entity set above, so the body sent is
                    // JSON with a UTF-8 charset.
                    httpPost.setEntity(entity);
                    HttpResponse httpResponse = client.execute(httpPost);
                    int statusCode = httpResponse.getStatusLine().getStatusCode();
                    // A 400 response body is passed on like a success, so onParseResult also
                    // receives the server's error JSON.
                    if (statusCode == 200 || statusCode == 201 || statusCode == 400) {
                        HttpEntity httpEntity = httpResponse.getEntity();
                        return httpEntity.getContent();
                    }
                    return null;
                case DELETE:
                    HttpDelete httpDelete = new HttpDelete(url);
                    httpDelete.setHeader("Content-Type", "application/json");
                    httpResponse = client.execute(httpDelete);
                    statusCode = httpResponse.getStatusLine().getStatusCode();
                    if (statusCode != 200 && statusCode != 201 && statusCode != 204 && statusCode != 400) {
                        return null;
                    }
                    // No body is read: an empty one parses as JSON null, so a done DELETE succeeds
                    // rather than being retried later (which would delete a newer registration).
                    return new ByteArrayInputStream(new byte[0]);
                case GET:
                    // With null params the URL is used unchanged; otherwise the pairs are
                    // form-encoded, so a=1 and b="x y" append "?a=1&b=x+y".
                    if (getParams() != null) {
                        String paramString = URLEncodedUtils.format(getParams(), "UTF-8");
                        url += "?" + paramString;
                    }
                    HttpGet httpGet = new HttpGet(url);
                    httpResponse = client.execute(httpGet);
                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        HttpEntity httpEntity = httpResponse.getEntity();
                        return httpEntity.getContent();
                    }
                    return null;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after one of the caught exceptions, which are printed and then swallowed.
        return null;
    }

    public enum TypeMethod {
        POST,
        GET,
        DELETE
    }
}
