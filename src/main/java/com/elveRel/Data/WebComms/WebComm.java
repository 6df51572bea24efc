/*
 * Sends JSON and file requests over HTTP to a configured web service and keeps the settings in
 * static fields shared by every instance: both service addresses, credentials, company name and
 * read timeout. Each instance fixes its base address once, optionally with the host swapped for
 * its resolved IP. getUrlString joins that base with a relative path and the company parameter.
 * The GET and POST helpers hand back the body stream, and makeJson parses it. Failures are not
 * thrown but leave null or an error string, with the reason in lastError.
 */
package com.elveRel.Data.WebComms;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.elveRel.Data.GlobalMethods;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class WebComm
{
	/**
	 * Read timeout in seconds, used by every request; a value below 1 makes each method use its
	 * own fallback (5 minutes for GET, 30 seconds elsewhere).
	 */
	public static int webTimeout = 30;
	public static String webService;
	public static String webService2;
	public static String wsUser;
	public static String wsPassword;
	public static String wsCompany;
	/**
	 * Connection timeout in milliseconds for the HttpClient requests.
	 */
	public static final int webCheckTimeout = 15000;
	/**
	 * Tries webService, then webService2, skipping empty ones, and returns the first whose
	 * data/testweb reply has a non-empty "Result" field; returns null when neither answers that
	 * way.
	 */
	public static WebComm GetActiveWeb() {
    	String[] webs = new String[2];
    	webs[0] = WebComm.webService;
    	webs[1] = WebComm.webService2;
		
    	for (String web : webs) {
			if (web == null || web.length() == 0)
				continue;
		
			WebComm wc = new WebComm(web);				
			int savedTimeout = WebComm.webTimeout;
			// The short 3-second timeout is set on the shared static field, and the finally block
			// restores it even if the request throws.
			WebComm.webTimeout = 3;
			
			JSONObject jo;
			try { jo = wc.getJson("data/testweb"); }
			finally { WebComm.webTimeout = savedTimeout; }
			if (jo != null && jo.optString("Result").length() > 0)
				return wc;
		}
		
		return null;
	}
	
	private final String ws;
	public void setUserInfo(String userName, String password) { wsUser = userName; wsPassword = password; }	
	public String getWs() { return ws; }
	public void setCompany(String company) { WebComm.wsCompany = company; }
	
	public WebComm(String url) {
		String ws;
		if (url != null && url.length() > 0)
			ws = url.trim();
		else
			ws = WebComm.webService.trim();
			
		if (!ws.toLowerCase().startsWith("http://") && !ws.toLowerCase().startsWith("https://"))
			ws = "http://" + ws;
		
		// Replace the host name with its resolved address
		try {
			String domain = new URL(ws).getHost();

			InetAddress a = InetAddress.getByName(new URL(ws).getHost());
			String ip = a.getHostAddress();
			
			// Replacement happens only when the resolved address reports a name differing from the
			// URL host, ignoring case; it is a plain text replace of every occurrence of the host.
			// A lookup failure is printed and the unmodified URL is kept.
			if (!domain.equalsIgnoreCase(a.getHostName()))
				ws = ws.replace(domain, ip);
		} catch (Exception e) { e.printStackTrace(); }
		
		this.ws = ws;
	}
	
	/**
	 * Set only by getUrl, and reset to 0 by getJson, postJson and setJson; POST and upload methods
	 * leave it at 0.
	 */
	public int responseCode;
	/**
	 * Holds the message of the last failure; the JSON methods clear it first, so null after a call
	 * means no error was recorded.
	 */
	public String lastError;
	
	public String getUrlString(String file) {
		String urlString;
		
		// Adds a slash only when neither side supplies one, e.g. base ending "api" and file
		// "data/x?a=1" give "api/data/x?a=1"; if both supply one, the result has two.
		if (ws.endsWith("/") || file.startsWith("/"))
			urlString = ws + file;
		else
			urlString = ws + "/" + file;
		
		if (WebComm.wsCompany != null && WebComm.wsCompany.length() > 0)
		{
			// With company "C" the example above becomes "api/data/x?a=1&dbname=C"; a URL already
			// containing "dbname" anywhere is left as it is.
			if (!urlString.contains("dbname"))
			{
				String company = "dbname=" + WebComm.wsCompany;
		
				if (urlString.contains("?")) urlString += "&" + company; else urlString += "?" + company;
			}
		}
		
		return urlString;
	}
		
	/**
	 * Returns the response body stream for a GET, or null with lastError set on timeout, network
	 * error or a status outside 200–206.
	 */
	public InputStream getUrl(String file) {
		String urlString;
		try
		{
			urlString = getUrlString(file);
			
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, webCheckTimeout);
			int timeout = webTimeout * 1000;
			// For example, webTimeout 30 gives 30000 ms, while webTimeout 0 gives 0, which is
			// below 1000, so 300000 ms is used.
			HttpConnectionParams.setSoTimeout(httpParameters, timeout < 1000 ? 1000 * 60 * 5 : timeout);
			
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
			setClientCredentials(httpclient);
			
			HttpResponse response = httpclient.execute(new HttpGet(urlString));
			responseCode = response.getStatusLine().getStatusCode();
			// The two tests together accept only 200 through 206: 204 gives 4, which passes both,
			// while 207 gives 7, which fails the first.
			if (response.getStatusLine().getStatusCode() - 200 < 7)
				if (response.getStatusLine().getStatusCode() - 200 > -1)
					return response.getEntity().getContent();
			// On success the client is left open because the caller still reads the returned
			// stream; here it is shut down before the error is thrown to the catch below.
			httpclient.getConnectionManager().shutdown();
			
			throw new Exception(String.format("Response with error %d, %s", response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase()));
		}
		catch (SocketTimeoutException e) { lastError = "Time expired before receiving data!"; }
		catch (Exception e) { lastError = e.getMessage(); }
		
		return null;
	}
	
	public JSONObject getJson(String file) {
		lastError = null;
		responseCode = 0;
		
		// makeJson returns null for a null stream, so a failed GET yields null while keeping the
		// lastError that getUrl set.
		try { return makeJson(getUrl(file), file); }
		catch (Exception e) {
			lastError = e.getMessage();
			return null;
		}
	}
	
	public JSONObject postJson(String file, String message, String encoding) {
		lastError = null;
		responseCode = 0;
		
		try { return makeJson(postUrl(file, message, encoding), file); }
		catch (Exception e) {
			lastError = e.getMessage();
			return null;
		}
	}
	
	/**
	 * Same as postJson but the parsed reply is thrown away; callers learn of failure only through
	 * lastError.
	 */
	public void setJson(String file, String message, String encoding) {
		lastError = null;
		responseCode = 0;
		
		try { makeJson(postUrl(file, message, encoding), file); }
		catch (Exception e) { lastError = e.getMessage(); }
	}
	
	/**
	 * Like getUrl but sends a POST and does not set responseCode. An empty or null message sends
	 * no body. encoding is used as both the content type and the content encoding of the body.
	 */
	public InputStream postUrl(String file, String message, String encoding) {
		String urlString;
		try
		{
			urlString = getUrlString(file);
			
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, webCheckTimeout);
			int timeout = webTimeout * 1000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeout < 1000 ? 30000 : timeout);
			
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
			setClientCredentials(httpclient);
			
			HttpPost request = new HttpPost(urlString);
			if (message != null && message.length() > 0)
			{
				StringEntity se = new StringEntity(message);
				se.setContentType(encoding);
				se.setContentEncoding(encoding);
				request.setEntity(se);
			}
			
			HttpResponse response = httpclient.execute(request);
			if (response.getStatusLine().getStatusCode() - 200 < 7)
				if (response.getStatusLine().getStatusCode() - 200 > -1)
					return response.getEntity().getContent();
			httpclient.getConnectionManager().shutdown();
			
			throw new Exception(String.format("Response with error %d, %s", response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase()));
		} catch (Exception e) {
			lastError = e.getMessage();
		}
		
		return null;
	}
	
	private static void closeQuietly(java.io.Closeable c)
	{
		if (c == null) return;
		try { c.close(); } catch (IOException e) { e.printStackTrace(); }
	}
	
	private void setClientCredentials(DefaultHttpClient httpclient)
	{
		if (WebComm.wsUser != null && WebComm.wsUser.length() > 0)
		{
			UsernamePasswordCredentials creds = new UsernamePasswordCredentials(WebComm.wsUser, WebComm.wsPassword);
		    httpclient.getCredentialsProvider().setCredentials(new AuthScope(null, -1), creds);
		}
	}
	
	/**
	 * Reads the whole stream as UTF-8 and parses it as one JSON object. Closes the stream in both
	 * outcomes, and on failure appends the requested path to lastError.
	 */
	private JSONObject makeJson(InputStream webStream, String file) {
		if (webStream != null) {	
			try
			{
				StringBuilder sb = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(webStream, "UTF-8"));
				String line;
	
				// Lines are joined without their line breaks, which JSON parsing tolerates; an
				// empty body becomes the "No result returned!" error.
				while ((line = reader.readLine()) != null) { sb.append(line); }
				reader.close();
				webStream.close();
				
				String result = sb.toString();
				if (result.length() == 0) throw new Exception("No result returned!");
	
				return new JSONObject(result);
			} catch (Exception e) {
				lastError = e.getMessage() + "\nCommand: " + file;
				closeQuietly(webStream);
			}
		}
		
		return null;
	}
	
	/**
	 * Reads the whole file into memory, posts it as Base64 text and parses the reply as JSON
	 * whatever the status code; returns null with lastError set on any exception.
	 */
	public JSONObject uploadFile(String file, File uploadFile) {
		String urlString;
		try {
			urlString = getUrlString(file);
			
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, webCheckTimeout);
			int timeout = webTimeout * 1000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeout < 1000 ? 30000 : timeout);
			
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
			setClientCredentials(httpclient);
			
			HttpPost request = new HttpPost(urlString);
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
		    InputStream is = new FileInputStream(uploadFile);
		    int byteRead = 0;
		    int bytesToRead = 1024;
		    // The buffer is exactly the file size, so the reads below fill it and bos receives a
		    // copy that is not otherwise used.
		    int size = (int)uploadFile.length();
		    byte b[] = new byte[size];

		    while ((byteRead = is.read(b)) != -1) { bos.write(b, 0, byteRead); }
	        is.close();
	        bos.close();
	        
	        try
	        {
	        	StringBuilder sb = new StringBuilder();
	        	
	        	// Each 1024-byte block is encoded on its own, so padding can appear mid-text: a
	        	// 2500-byte file gives blocks of 1024, 1024 and 452 bytes, encoded as 1368 + 1368
	        	// + 604 characters.
	        	for (int i = 0; i < size; i += bytesToRead) {
	        		int count = size - i;
	        		if (count >= bytesToRead)
	        			sb.append(Base64.encodeToString(Arrays.copyOfRange(b, i, i + bytesToRead), Base64.NO_WRAP | Base64.NO_CLOSE));
	        		else
	        			sb.append(Base64.encodeToString(Arrays.copyOfRange(b, i, i + count), Base64.NO_WRAP));
	        	}
	        	
		        if (sb.length() > 0)
				{
		        	StringEntity se = new StringEntity(sb.toString());
					se.setContentType("application/text");
					request.setEntity(se);
				}
	        }
	        catch (IllegalArgumentException ex) { ex.printStackTrace(); }
			
			HttpResponse response = httpclient.execute(request);
			
			InputStream webStream = response.getEntity().getContent();
			if (webStream != null) {				
				StringBuilder sb = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(webStream, "UTF-8"));
				String line = null;
	
				while ((line = reader.readLine()) != null) { sb.append(line); }
				reader.close();
				webStream.close();					
				
				httpclient.getConnectionManager().shutdown();
				return new JSONObject(sb.toString());
			}
		} catch (Exception e) {
			lastError = e.getMessage();
		}
		
		return null;
	}
	
	/**
	 * PUTs the file as Base64 text in 16 KB reads through HttpURLConnection; returns "true" for
	 * status 200, "outofmemoryerror" if encoding runs out of memory, and "error" otherwise.
	 */
	public String sendFileToServer(String srcFileName, String file, String encoding) {
		String result = "error";
		String urlString = getUrlString(file);
		FileInputStream myInput = null;
		HttpURLConnection conn = null;
		DataOutputStream myOutput = null;
		
		try
		{
			myInput = new FileInputStream(new File(srcFileName));
	    	java.net.URL url = new java.net.URL(urlString);
	    	conn = (HttpURLConnection) url.openConnection();

	    	//Allow inputs and outputs
	        conn.setDoInput(true);
	        conn.setDoOutput(true);
	        conn.setUseCaches(false);
	        // Each read of up to 16 KB goes out as its own Base64 text, 4 characters for every 3 bytes begun
	        long fileLength = myInput.available();
	        // For 40000 bytes, two full 16384-byte blocks give 2 × 21848 = 43696 characters, and
	        // the last 7232 bytes give (7234 / 3) × 4 = 9644, so 53340 in all; this holds only
	        // when every read but the last returns a full 16 KB.
	        conn.setFixedLengthStreamingMode(fileLength / (1024 * 16) * ((1024 * 16 + 2) / 3 * 4) + (fileLength % (1024 * 16) + 2) / 3 * 4);

	        //Set HTTP method to PUT
	        conn.setRequestMethod("PUT");
	        conn.setRequestProperty("Connection", "Keep-Alive");
	        conn.setRequestProperty("Content-Type", "application/text");

	        myOutput = new DataOutputStream(
	        		conn.getOutputStream());

	        // available() is used as the bytes left in the file; reading stops when a read returns
	        // 0 or -1.
	        int bufferSize = Math.min(myInput.available(), 1024 * 16);
	        byte[] buffer = new byte[bufferSize];

	        //Read file
			int bytesRead = myInput.read(buffer, 0, bufferSize);

			while (bytesRead > 0)
	        {
	            try
	            {
	                try
	                {
	                    myOutput.write(Base64.encode(buffer, 0, bytesRead, Base64.NO_WRAP | Base64.NO_CLOSE));
	                }
	                catch (OutOfMemoryError e)
	                {
	                    e.printStackTrace();
	                    return "outofmemoryerror";
	                }
	                bufferSize = Math.min(myInput.available(), 1024 * 16);
	                bytesRead = myInput.read(buffer, 0, bufferSize);
	            }
	            catch (Exception e)
	            {
	                e.printStackTrace();
	                return "error";
	            }
	        }

	        //Responses from the server (code and message)
	        int serverResponseCode = conn.getResponseCode();
	        // The response has to be fetched before the streams are closed; the message itself is
	        // not used.
	        conn.getResponseMessage();

	        myInput.close();

	        myOutput.flush();
	        myOutput.close();

	        result = serverResponseCode == 200 ? "true" : "error";
		}
		catch (Exception e) { e.printStackTrace(); }
		finally
		{
			closeQuietly(myOutput);
			closeQuietly(myInput);
			if (conn != null) conn.disconnect();
		}
		
		return result;		
	}
	
	/**
	 * Uploads the file as raw 1 MB pieces with one PUT per piece, reporting each piece to ph,
	 * which must not be null. Returns "200" when the last piece is accepted, the status code of
	 * the first rejected piece, or an exception message.
	 */
	public String uploadFileToServer(String srcFileName, String file, ProgressHandler ph) {		
		final int BUFFER_SIZE = 1024 * 1024;
		
		HttpParams httpParameters = new BasicHttpParams();
	    HttpConnectionParams.setConnectionTimeout(httpParameters, webCheckTimeout);
	    int timeout = webTimeout * 1000;
	    HttpConnectionParams.setSoTimeout(httpParameters, timeout < 1000 ? 30000 : timeout);
	    HttpConnectionParams.setSocketBufferSize(httpParameters, BUFFER_SIZE);
	    
        DefaultHttpClient client = new DefaultHttpClient(httpParameters);
        
        HttpPut httpPut;
        HttpResponse response;
        BufferedInputStream bis = null;
        
		try
		{
	        setClientCredentials(client);
	        
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH)
				System.gc();
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			File mainFile = new File(srcFileName);
			long fileLength = mainFile.length();
			// Pieces run from 0 to endPiece inclusive, e.g. a 2.5 MB file gives endPiece 4 and
			// five PUTs of 1 MB, 1 MB, 0.5 MB, 0 and 0 bytes; the same count is the progress
			// maximum.
			long endPiece = (fileLength / BUFFER_SIZE) + 2;
			
			ph.changeMaximum("Uploading Database", (int)endPiece);
			
			bis = new BufferedInputStream(new FileInputStream(mainFile));
			
			long cnt = 0;
			
			while (cnt <= endPiece) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH)
					System.gc();
				ph.setProgress((int)cnt);
				
				int previousBytesRead = bis.available();
				// seek is the number of bytes already sent, taken as file length minus the bytes
				// still available; the extra parameters are appended with "&" directly to the
				// given path.
				httpPut = new HttpPut(GlobalMethods.urlEncode(getUrlString(String.format(Locale.US, "%s&piece=%d&endpiece=%d&seek=%d", file, cnt, endPiece, fileLength - previousBytesRead))));
				int sizeOfBuffer = previousBytesRead >= BUFFER_SIZE ? BUFFER_SIZE : previousBytesRead;
				
				byte[] buffer = new byte[sizeOfBuffer];
				bis.read(buffer);

				ByteArrayEntity byteArrayEntity = new ByteArrayEntity(buffer);
				byteArrayEntity.setChunked(false);
				// Copies each piece into bos as well as sending it.
				byteArrayEntity.writeTo(bos);
				
				byteArrayEntity.setContentEncoding("application/octet-stream");
				httpPut.setEntity(byteArrayEntity);
				
				response = client.execute(httpPut);
							
				// Only the final piece with status 200 ends the upload successfully; any earlier
				// non-200 reply stops it and returns that code.
				if (cnt == endPiece && response.getStatusLine().getStatusCode() == 200)
					return "200";
				if (response.getStatusLine().getStatusCode() != 200)
					return String.valueOf(response.getStatusLine().getStatusCode());
				
				cnt++;
			}
			
			return "404";
		}
		catch (ParseException e) {
			Log.e("ParseException", e.getMessage());
			return e.getMessage();
		}
		catch (IllegalStateException e) {
			Log.e("IllegalStateException ", e.getMessage());
			return e.getMessage();
		}
		catch (IOException e) {
			Log.e(" IOException ", String.valueOf(e.getMessage()));
			return e.getMessage();
		}
		finally
		{
			// Closes the file and shuts down the client on every exit, including the early
			// returns.
			closeQuietly(bis);
			client.getConnectionManager().shutdown();
		}
	}
	
	public int getResponseCode() {
		return responseCode;
	}
}
