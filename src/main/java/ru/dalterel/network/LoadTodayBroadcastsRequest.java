/*
 * Fetches today's broadcasts, stores them in the database and returns the list that the database
 * then yields.
 */
package ru.dalterel.network;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

import ru.dalterel.dao.Broadcast;

public class LoadTodayBroadcastsRequest extends BaseNetworkMethod<ArrayList<Broadcast>> {

	
	public LoadTodayBroadcastsRequest(Context context) {
		super(context, ServerConstants.GET_TODAY_BROADCASTS_URL);
	}
	
	@Override
	protected TypeMethod getMethod() {
		
		return TypeMethod.GET;
	}

	@Override
	protected List<NameValuePair> getParams() {
		return null;
	}

	@Override
	protected ArrayList<Broadcast> onParseResult(JsonElement result) {
		JsonArray broadcasts = result.getAsJsonObject().get("objects").getAsJsonArray();
		Broadcast.putToDb(mContext, broadcasts);
		// The result is read back from the database after the store, not built from the JSON. It
		// therefore reflects whatever getTodaysFromDb selects, including earlier rows.
		return Broadcast.getTodaysFromDb(mContext);
	}

}
