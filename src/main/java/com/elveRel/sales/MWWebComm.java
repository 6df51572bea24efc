/*
 * Sends GET and POST requests to one base web-service address and returns the response body as a
 * stream or a parsed JSONObject. Each request method builds a fresh HTTP client with a 15 second
 * connect and 30 second read timeout, attaches credentials when a user name was set, and appends
 * the given path to the base address. Failures are not thrown: the method returns null and leaves
 * the reason in the public lastError field, which each stream method resets at its start. The JSON
 * variants pass the stream to makeJson, so a null stream yields a null result and keeps the
 * earlier error.
 */
package com.elveRel.sales;

import com.elveRel.sales.Data.DBOptions;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class MWWebComm {

	/**
	 * Base address fixed at construction; request paths are concatenated to it with no separator
	 * added, so the caller supplies any leading slash.
	 */
	private   final String ws; 
	private   String wsUser;
	private   String wsPassword;
	public	 String lastError;
	
	public MWWebComm(String wsURL) {
		if(!wsURL.toLowerCase().startsWith("http://") && !wsURL.toLowerCase().startsWith("https://")){
			wsURL = "https://"+ wsURL;
		}
		ws = wsURL;
	}
	/**
	 * Builds the base from the service URL stored in DBOptions, with the same https default as the
	 * other constructor.
	 */
	public MWWebComm() {
		String site = DBOptions.options().getMWServiceURL();
		if(!site.toLowerCase().startsWith("http://") && !site.toLowerCase().startsWith("https://")){
			site = "https://"+ site;
		}
		ws = site;
	}
	
	public void setCompany(String company) {
	}
	public void setUserInfo(String user, String pass) {
		wsUser = user;
		wsPassword = pass;
	}
	
	public InputStream getUrl(String urlString) {
		InputStream is = null;
		
		try {
			lastError = null;
			String wsURL = this.ws + urlString;

			HttpParams myParams = new BasicHttpParams();

			HttpConnectionParams.setConnectionTimeout(myParams, 15*1000);
			HttpConnectionParams.setSoTimeout(myParams, 30*1000);

			DefaultHttpClient httpClient = getNewHttpClient(myParams);
			setClientCredentials(httpClient);

			HttpGet httpGet = new HttpGet(wsURL);
			HttpResponse response = httpClient.execute(httpGet);
			HttpEntity entity = response.getEntity();
			
			is = entity.getContent();
		}catch (SocketTimeoutException e) {
			lastError = "Time expired before receiving data!";
		} catch (Exception e) {
			lastError = e.getMessage();
		} 
		return is;
	}

	public JSONObject getJson(String urlString) {
		JSONObject json=null;
		
		try {
			InputStream stream = getUrl(urlString);
			json = makeJson(stream);
		} catch (Exception e) {
			lastError = e.getMessage();
		} 
		return json;
	}

	public InputStream postUrl(String urlString, String data, String type){
		InputStream is = null;
		
		try {
			lastError = null;
			String wsURL = this.ws + urlString;

			HttpParams myParams = new BasicHttpParams();

			HttpConnectionParams.setConnectionTimeout(myParams, 15*1000);
			HttpConnectionParams.setSoTimeout(myParams, 30*1000);

			DefaultHttpClient httpClient = getNewHttpClient(myParams);
			setClientCredentials(httpClient);

			HttpPost httpPost = new HttpPost(wsURL);
			if (data != null && data.length() > 0) {
				StringEntity se = new StringEntity(data);
				se.setContentType(type);
				httpPost.setEntity(se);
			}

			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
		} catch (Exception e) {
			lastError = e.getMessage();
		}
		return is;
	}
	
	/**
	 * Posts to the base address itself, with the payload carried in a custom request header rather
	 * than a body; a null or empty payload throws, so lastError reads "No Data" and null is
	 * returned.
	 */
	public InputStream postQBUrl(String data){
		InputStream is = null;
		
		try {
			lastError = null;
			String wsURL = this.ws;

			HttpParams myParams = new BasicHttpParams();

			HttpConnectionParams.setConnectionTimeout(myParams, 15*1000);
			HttpConnectionParams.setSoTimeout(myParams, 30*1000);

			DefaultHttpClient httpClient = getNewHttpClient(myParams);
			setClientCredentials(httpClient);

			HttpPost httpPost = new HttpPost(wsURL);
			if (data != null && data.length() > 0) {
				
				httpPost.setHeader("bMobileNow", data);
				
			}else {
				throw new Exception("No Data");
			}

			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
		} catch (Exception e) {
			lastError = e.getMessage();
		}
		return is;
	}
	
	public InputStream postUrlMW(String urlString, String data, String type, String soapAction){
		InputStream is = null;
		
		try {
			lastError = null;
			String wsURL = this.ws + urlString;

			HttpParams myParams = new BasicHttpParams();

			HttpConnectionParams.setConnectionTimeout(myParams, 15*1000);
			HttpConnectionParams.setSoTimeout(myParams, 30*1000);

			DefaultHttpClient httpClient = getNewHttpClient(myParams);
			setClientCredentials(httpClient);

			HttpPost httpPost = new HttpPost(wsURL);
			// The SOAPAction header and content type are set only when there is a body; an empty
			// payload posts with neither.
			if (data != null && data.length() > 0) {
				StringEntity se = new StringEntity(data);
				httpPost.setHeader("SOAPAction", soapAction);
			
				se.setContentType(type);
				httpPost.setEntity(se);
			}

			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
		} catch (Exception e) {
			lastError = e.getMessage();
		}
		return is;
	}
	
	public JSONObject postJson(String urlString, String data, String type){
		JSONObject json=null;
		
		try {
			InputStream stream = postUrl(urlString, data, type);
			json = makeJson(stream);
		} catch (Exception e) {
			lastError = e.getMessage();
		} 
		return json;
	}
	
	public JSONObject postQBJson(String data){
		JSONObject json=null;
		
		try {
			InputStream stream = postQBUrl(data);
			json = makeJson(stream);
		} catch (Exception e) {
			lastError = e.getMessage();
		} 
		return json;
	}
	/**
	 * An AuthScope with a null host and port -1 matches any host and port, so the credentials are
	 * offered to whichever server challenges; with no user name set, none are added.
	 */
	private void setClientCredentials(DefaultHttpClient httpClient) {
		if(wsUser!=null && wsUser.length()>0){
			UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(wsUser, wsPassword);
			httpClient.getCredentialsProvider().setCredentials(new AuthScope((String) null, -1), credentials);
		}
	}
	
	/**
	 * Reads the whole stream as UTF-8, one line at a time with a newline after each, and parses it
	 * as a JSON object; text that is not a JSON object sets lastError and returns null.
	 */
	private JSONObject makeJson(InputStream stream){
		JSONObject json = null;
		if(stream != null){
			try {
				StringBuilder sb = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
				String line = null;
				while ((line = reader.readLine()) != null){
					sb.append(line + "\n");
				}
				reader.close();
				stream.close();
				String result = sb.toString();
				json = new JSONObject(result);
		
			}catch(Exception e){
				lastError = e.getMessage();
				json = null;
			}finally{
				try {
					stream.close();
				} catch (Exception e) {
				}
			}
		}
		return json;
	}
	/**
	 * Registers http on port 80 and https on 443 with the browser-compatible hostname check,
	 * behind a thread-safe connection manager that shares myParams with the client. If setup
	 * throws, the fallback client is built without myParams, so the timeouts do not apply to it.
	 */
	private DefaultHttpClient getNewHttpClient(HttpParams myParams) {
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(myParams, registry);

			return new DefaultHttpClient(ccm, myParams);
		} catch (Exception e) {
			return new DefaultHttpClient();
		}
	}
}
