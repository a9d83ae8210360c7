/*
 * Fetches one page of broadcast episodes and stores its "objects" array through Broadcast.putToDb;
 * the request result is always null. The URL comes from settings, the caller, a start date with a
 * limit, or the first page. The settings-based and first-page requests also write the server's
 * next-page link back into settings, so the next settings-based request continues from there.
 */
package ru.dalterel.network;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;

import ru.dalterel.dao.BaseTableDao;
import ru.dalterel.dao.Broadcast;
import ru.dalterel.system.GMApplication;

public class LoadBroadcastsForTime extends BaseNetworkMethod<String> {

    /**
     * True only for the two constructors that take part in the paging chain kept in settings.
     */
    private boolean mIsSetAddressToSettings = false;

    public LoadBroadcastsForTime(Context context) {
        // Passes a null result class, which getResultType turns into Object.
        super(context, ((GMApplication) context.getApplicationContext()).getSettings().getBroadcastsUrl(), null);
        mIsSetAddressToSettings = true;
    }

    public LoadBroadcastsForTime(Context context, String url) {
        super(context, url);
        mIsSetAddressToSettings = false;
    }

    public LoadBroadcastsForTime(Context context, Date date, int limit) {
        super(context, "http://radio.example/api/v1/broadcast_episodes/?start_at__gte=" +
                BaseTableDao.DATE_FORMAT.format(date) + "&limit=" + limit);
        mIsSetAddressToSettings = false;
    }

    public LoadBroadcastsForTime(Context context, boolean start) {
        // With start true, fetches the first 100 episodes from offset 0 but still records the next
        // link, which starts the stored chain over.
        super(context, start ? "http://radio.example/api/v1/broadcast_episodes/?limit=100&offset=0" :
                ((GMApplication) context.getApplicationContext()).getSettings().getBroadcastsUrl());
        mIsSetAddressToSettings = true;
    }

    @Override
    protected String onParseResult(JsonElement element) {
        JsonObject jmain = element.getAsJsonObject();
        JsonArray jsarr = jmain.get("objects").getAsJsonArray();
        // The "next" value is a path and gets the host prefixed. A missing meta or a null next
        // leaves the stored URL as it was, so the next settings-based request fetches the same
        // page again.
        if (jmain.has("meta") && !jmain.get("meta").getAsJsonObject().get("next").isJsonNull()) {
            String res = "http://radio.example" + jmain.get("meta").getAsJsonObject().get("next").getAsString();
            if (mIsSetAddressToSettings) {
                ((GMApplication) mContext.getApplicationContext()).getSettings().setBroadcastsUrl(res);
            }
        }
        Broadcast.putToDb(mContext, jsarr);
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
