/*
 * Fetches the list of broadcast types, turns each element of its "objects" array into
 * ContentValues through BroadcastType.parseFromJson and bulk-inserts them into the broadcast-types
 * table of the content provider; the request result is always null.
 */
package ru.dalterel.network;

import android.content.ContentValues;
import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.List;

import org.apache.http.NameValuePair;

import ru.dalterel.dao.BroadcastType;
import ru.dalterel.system.GMContentProvider;

public class LoadBroadcastTypesRequest extends BaseNetworkMethod<Void> {

    public LoadBroadcastTypesRequest(Context context) {
        super(context, "http://radio.example/api/v1/broadcasts/?format=json");
    }

    @Override
    protected Void onParseResult(JsonElement element) {
        JsonArray jsarr = element.getAsJsonObject().get("objects").getAsJsonArray();
        // The array is sized to the JSON list, so an empty list reaches bulkInsert as zero rows.
        ContentValues[] cvs = new ContentValues[jsarr.size()];
        for (int i = 0; i < jsarr.size(); i++) {
            cvs[i] = BroadcastType.parseFromJson(jsarr.get(i).getAsJsonObject());
        }
        mContext.getContentResolver().bulkInsert(GMContentProvider.CONTENT_BROADCAST_TYPES_URI, cvs);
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
