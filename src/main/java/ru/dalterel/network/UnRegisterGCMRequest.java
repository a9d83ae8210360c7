/*
 * Removes a push registration by sending DELETE to the news or interviews device URL, with the
 * registration id appended and closed by a slash.
 */
package ru.dalterel.network;

import com.google.gson.JsonElement;

import java.util.List;

import org.apache.http.NameValuePair;

public class UnRegisterGCMRequest extends BaseNetworkMethod<Boolean> {

	public UnRegisterGCMRequest(boolean isNews, String gcmid) {
		super(isNews ? ServerConstants.URL_GCM_NEWS + gcmid+"/" :
			ServerConstants.URL_GCM_INTERVIEWS + gcmid +"/");
	}

	@Override
	protected Boolean onParseResult(JsonElement result) {
		 // Any reply body is ignored and null returned.
		 return null;
	}

	@Override
	protected TypeMethod getMethod() {
		return TypeMethod.DELETE;
	}

	@Override
	protected List<NameValuePair> getParams() {
		return null;
	}

}
