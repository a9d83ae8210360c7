/*
 * Downloads the full rubric list, turns each object in "objects" into a row and writes them all in
 * one bulk insert. No paging is done, since "meta" is never read.
 */
package ru.dalterel.network;

import android.content.ContentValues;
import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import org.apache.http.NameValuePair;

import ru.dalterel.dao.Rubric;
import ru.dalterel.system.GMContentProvider;

public class LoadRubricsRequest extends BaseNetworkMethod<String> {
	

	public LoadRubricsRequest(Context context) {
        super(context, ServerConstants.GET_RUBRICS_URL);
	}

	@Override
    protected String onParseResult(JsonElement result) {

        JsonObject jmain = result.getAsJsonObject();
        	// The response must contain an "objects" array; an empty array leads to a bulk insert
        	// of zero rows.
        	JsonArray jsarr = jmain.get("objects").getAsJsonArray();
        	ContentValues[] cv =  new ContentValues[jsarr.size()];
        	for (int i= 0; i < jsarr.size(); i++){
        		JsonObject rubric = jsarr.get(i).getAsJsonObject();
        		cv[i] = Rubric.parseFromJson(rubric);
        	}
        	mContext.getContentResolver().bulkInsert(GMContentProvider.CONTENT_RUBRIC_URI, cv);
        // The data is delivered only through the content provider, so the returned value is always
        // null.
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
