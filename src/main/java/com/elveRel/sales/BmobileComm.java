package com.elveRel.sales;

import com.elveRel.sales.Data.DBOptions;

import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Calls to the account portal at the site URL setting: an OAuth token for the account, then
 * requests signed with it.
 */
public class BmobileComm {
	private String token;

	public static OkHttpClient getNewHttpClient() {
		return new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
	}

	/** Asks the portal for a token with the account's e-mail and password; a refusal throws. */
	public void getOauth(String user, String pass) throws Exception {
		Request request = new Request.Builder().url(DBOptions.options().getBmobileSalesUrl() + "/token")
				.post(new FormBody.Builder().add("grant_type", "password").add("username", user).add("password", pass).build())
				.build();
		Response response = getNewHttpClient().newCall(request).execute();
		String body = response.body().string();
		if (response.code() != 200) {
			throw new Exception(body.length() > 0 ? body : response.message());
		}
		token = new JSONObject(body).getString("access_token");
	}

	/** A request for the path under the site URL, carrying the token. */
	public Request.Builder getSignedRequestBuilder(String path) {
		return new Request.Builder().url(DBOptions.options().getBmobileSalesUrl() + "/" + path)
				.addHeader("Authorization", "Bearer " + token).addHeader("Accept", "application/json");
	}
}
