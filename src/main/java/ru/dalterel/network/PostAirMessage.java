/*
 * Posts a listener message to the messages endpoint as two form fields, author and content. The
 * server's reply is turned into a text for display.
 */
package ru.dalterel.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PostAirMessage extends BaseNetworkMethod<String>{
	
	private String mUserName;
	private String mMessage;
	
	public PostAirMessage(String userName, String message) {
		// This constructor takes the URL and a result class and no Context.
		super(ServerConstants.POST_MESSAGE_URL, String.class);
		mUserName = userName;
		mMessage = message;
	}

	@Override
	protected String onParseResult(JsonElement result) {
		String answer;
		// An empty (JSON null) reply counts as success and yields a fixed confirmation text.
		if (result.isJsonNull()){
			answer = "сообщение отправлено";
		} else {
			JsonObject jmain = result.getAsJsonObject();
			// toString serialises the "messages" element as JSON, so strings arrive quoted. A
			// reply object without that key gives "error".
			if (jmain.has("messages"))
				answer = jmain.get("messages").toString();
			else
				answer = "error";
		}
		return answer;
	}

	@Override
	protected TypeMethod getMethod() {
		
		return TypeMethod.POST;
	}

	@Override
	protected List<NameValuePair> getParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("author", mUserName));
			params.add(new BasicNameValuePair("content", mMessage));
		return params;
	}

}
