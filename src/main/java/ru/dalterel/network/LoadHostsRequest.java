/*
 * Fetches up to 100 hosts in one GET and stores the "objects" array through User.putToDb; the
 * result is always null, and no further pages are requested.
 */
package ru.dalterel.network;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.List;

import org.apache.http.NameValuePair;

import ru.dalterel.dao.User;

public class LoadHostsRequest extends BaseNetworkMethod<Void> {

    public LoadHostsRequest(Context context) {
        super(context, "http://radio.example/api/v1/hosts/?limit=100");
    }

    @Override
    protected Void onParseResult(JsonElement element) {
        JsonArray jsarr = element.getAsJsonObject().get("objects").getAsJsonArray();
        User.putToDb(mContext, jsarr);
        return null;
    }

    @Override
    protected TypeMethod getMethod() {
        return TypeMethod.GET;
    }

    @Override
    protected List<NameValuePair> getParams() {
        return null;
    }
}
