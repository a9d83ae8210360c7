/*
 * Registers a push registration id with the server by POSTing it to the news or interviews device
 * endpoint, chosen by isNews.
 */
package ru.dalterel.network;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RegisterGCMRequest extends BaseNetworkMethod<Boolean> {

	private String mGCMId;
	public RegisterGCMRequest(boolean isNews, String regId) {
		super(isNews ? ServerConstants.URL_GCM_NEWS :
			ServerConstants.URL_GCM_INTERVIEWS);
		mGCMId = regId;
	}
	
	@Override
	protected Boolean onParseResult(JsonElement result) {
		// The reply body is ignored; the method always returns null.
		return null;
	}

	@Override
	protected TypeMethod getMethod() {
		
		return TypeMethod.POST;
	}

	@Override
	protected List<NameValuePair> getParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The id is sent as the form field "registration_id".
		params.add(new BasicNameValuePair("registration_id", mGCMId));
		return params;
	}

}
