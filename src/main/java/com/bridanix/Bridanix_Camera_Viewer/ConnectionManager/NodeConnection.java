/*
 * Fetches data from camera nodes with HTTP GET through one shared Apache HttpClient, turning each
 * reply into a key-value table, a bitmap, its size, text, a list of event log records or a raw
 * stream. Every public method goes through connect, which takes the user name and password from
 * the URL's user info, sends the request to a URL rebuilt without them, and maps network errors to
 * Exceptions whose message is one of the EXCEPTION_ codes. Each caller then sorts the status: 200
 * is parsed, 401 becomes the bad-auth code, and other codes become the fail code, with 404 getting
 * its own code only for XML and text. On success, bodies are read to the end before returning so
 * the client's connection is free for the next request; getInputStreamFromUrl instead hands the
 * open stream to its caller.
 */
package com.bridanix.Bridanix_Camera_Viewer.ConnectionManager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.util.Log;

import com.bridanix.Bridanix_Camera_Viewer.ListNodeEditView.ListNodeEditView;
import com.bridanix.Bridanix_Camera_Viewer.LogBrowser.DvrEventLog;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.DvrController;
import com.obnonor.lib.utils.StreamUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class NodeConnection
{
	private static final String TAG = "NodeConnection";

	/**
	 * Failures found in this class are thrown as plain Exception with one of these strings as
	 * message, so the message is what tells the failure kinds apart.
	 */
	public static final String EXCEPTION_CONNECTION_FAIL = "ExceptionConnectionFail";
	public static final String EXCEPTION_CONNECTION_NOT_FOUND = "ExceptionConnectionNotFound";
	public static final String EXCEPTION_CONNECTION_TIMEOUT = "ExceptionConnectionTimeOut";
	public static final String EXCEPTION_CONNECTION_BAD_AUTH = "ExceptionConnectionBadAuth";
	public static final String EXCEPTION_CONNECTION_IMAGE_DECODE_ERROR = "ExceptionConnectionImageDecodeError";

	/**
	 * In milliseconds: 15 s is how long a read may wait for data, while the 10 s connection
	 * timeout limits only setting up the connection.
	 */
	private static final int DEFAULT_SOCKET_TIMEOUT = 15 * 1000;
	private static final int DEFAULT_CONNECTION_TIMEOUT = 10 * 1000;

	/**
	 * One client serves every request of this instance, so credentials set on it by connect stay
	 * in place for later requests.
	 */
	private AbstractHttpClient mConnection;
	private ListNodeEditView mEditView;

	public NodeConnection()
	{
		// The timeouts go into the parameters the client is built with, so they apply to every
		// request it sends.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, DEFAULT_CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, DEFAULT_SOCKET_TIMEOUT);

		// instantiate DefaultHttpClient
		mConnection = new DefaultHttpClient(httpParameters);
	}

	/**
	 * Returns the URL with its user info (user name and password) removed, for logging.
	 */
	private static String hideUserInfo(String url)
	{
		try
		{
			String userInfo = new URL(url).getUserInfo();
			if (userInfo != null)
				return url.replace(userInfo + "@", "");
		}
		catch (MalformedURLException e)
		{
		}
		return url;
	}

	/**
	 * Get credential information
	 * 
	 * @param mNodeUrl
	 * @return
	 */
	private CredentialsProvider getCredentialsFromUrl(URL mNodeUrl)
	{
		CredentialsProvider credsProvider;

		// Credentials are set on the client only when the URL carries user info. A URL without
		// user info keeps the credentials set by an earlier call on this instance, which answer
		// only that URL's host and port.
		if (mNodeUrl.getUserInfo() == null)
			credsProvider = null;
		else
		{
			// if username and password is available in URL
			String[] info = mNodeUrl.getUserInfo().split(":");
			// A user info with no password, such as admin or admin: (split drops a trailing empty
			// part), gives one part, so the password becomes empty; only the first two parts are
			// ever used.
			if (info.length < 2)
				info = new String[] { info.length > 0 ? info[0] : "", "" };
			if (info[0] == null)
				info[0] = "";
			if (info[1] == null)
				info[1] = "";

			// NodeSite percent-encodes both parts
			Credentials loginCredentials = new UsernamePasswordCredentials(
					android.net.Uri.decode(info[0]), android.net.Uri.decode(info[1]));
			// The credentials are offered only to the host and port of this URL.
			AuthScope authScope = new AuthScope(mNodeUrl.getHost(),
					mNodeUrl.getPort() != -1 ? mNodeUrl.getPort() : mNodeUrl.getDefaultPort());
			credsProvider = new BasicCredentialsProvider();
			credsProvider.setCredentials(authScope, loginCredentials);
		}

		return credsProvider;
	}

	/**
	 * Build Connection.
	 * 
	 * @param UriToOpen
	 * @return HttpResponse
	 * @throws Exception
	 */
	private HttpResponse connect(String UriToOpen) throws Exception
	{
		URL mNodeUrl = null;

		try
		{
			// A string the URL class cannot parse, such as one without a protocol, becomes the
			// fail code before any request is sent.
			mNodeUrl = new URL(UriToOpen);
		}
		catch (MalformedURLException e)
		{
			throw new Exception(EXCEPTION_CONNECTION_FAIL);
		}

		// A NullPointerException while reading the user info is reported as the bad-auth code
		// rather than as a connection failure.
		try
		{
			CredentialsProvider credsProvider;
			credsProvider = getCredentialsFromUrl(mNodeUrl);

			if (credsProvider != null)
				mConnection.setCredentialsProvider(credsProvider);
		}
		catch (NullPointerException e)
		{
			throw new Exception(EXCEPTION_CONNECTION_BAD_AUTH);
		}

		// ---------------------------------------- build getter
		int port = mNodeUrl.getPort() != -1 ? mNodeUrl.getPort() : mNodeUrl.getDefaultPort();
		String mGetterUrl = mNodeUrl.getProtocol() + "://" + mNodeUrl.getHost()
				+ ":" + port + mNodeUrl.getFile();
		HttpGet connectHttpGet = new HttpGet(mGetterUrl);

		Log.d("test", "command = " + mGetterUrl);

		HttpResponse connection;
		// Socket errors and both timeouts map to the timeout code; protocol errors, illegal
		// arguments and any other IOException map to the fail code. The IOException clause must
		// stay last, because the IO exceptions above are its subclasses and Java rejects a catch
		// that can never be reached.
		try
		{
			connection = mConnection.execute(connectHttpGet);
			// Callers read only the status of a response other than OK; consuming its body
			// releases the client's single connection for the next request.
			if (connection.getStatusLine().getStatusCode() != HttpStatus.SC_OK && connection.getEntity() != null)
				connection.getEntity().consumeContent();
		}
		catch (SocketException e)
		{
			Log.e(TAG, "SocketException in Building Connection");
			throw new Exception(EXCEPTION_CONNECTION_TIMEOUT);
		}
		catch (ConnectTimeoutException e)
		{
			Log.e(TAG, "ConnectTimeoutException in Building Connection");
			throw new Exception(EXCEPTION_CONNECTION_TIMEOUT);
		}
		catch (SocketTimeoutException e)
		{
			Log.e(TAG, "SocketTimeoutException in Building Connection");
			throw new Exception(EXCEPTION_CONNECTION_TIMEOUT);
		}
		catch (IllegalArgumentException e)
		{
			Log.e(TAG, "IllegalArgumentException in Building Connection");
			throw new Exception(EXCEPTION_CONNECTION_FAIL);
		}
		catch (ClientProtocolException e)
		{
			Log.e(TAG, "ClientProtocolException in Building Connection");
			throw new Exception(EXCEPTION_CONNECTION_FAIL);
		}
		catch (IOException e)
		{
			Log.e(TAG, "UnknownException in Building Connection");
			throw new Exception(EXCEPTION_CONNECTION_FAIL);
		}

		// The response is returned whatever its status; each caller decides what a status means.
		return connection;
	}

	/**
	 * Returns the key-value pairs of a 200 reply whose lines hold key=value statements separated
	 * by <br>; 401 and 404 give their own codes, any other status the fail code.
	 */
	public Hashtable<String, String> openXmlUrl(String UriToOpen) throws Exception
	{
		Hashtable<String, String> result = new Hashtable<String, String>();

		Log.v(TAG, "openXmlUrl " + hideUserInfo(UriToOpen));

		HttpResponse mResponse = connect(UriToOpen);
		int connectionStatus = mResponse.getStatusLine().getStatusCode();

		// Parsing Result
		if (connectionStatus == HttpStatus.SC_OK)
		{
			// Retrieve XML from inputStream
			HttpEntity entity = mResponse.getEntity();
			InputStream inputStream = entity.getContent();

			String data = null;

			// ---------------------------------------- get all data
			BufferedReader input = new BufferedReader(new InputStreamReader(
					inputStream), 128);
			 // The reader decodes with the platform default charset, and each line is logged
			 // before it is split.
			 while ((data = input.readLine()) != null)
			 {
				Log.v(TAG, "Get " + data);

				// ---------------------------------------- get paramaters
				String[] des = data.split("<br>");
				for (String statement : des)
				{
					// Example: the line a=1<br>b=<br>c<br>x=y=z stores a as 1, b as empty (split
					// drops the trailing empty part), c as empty, and logs x=y=z as an error
					// because it splits into three. A key seen again overwrites its earlier value.
					String[] items = statement.split("=");
					if (items.length == 2)
						result.put(items[0], items[1]);
					else if (items.length == 1)
						result.put(items[0], "");
					else
						Log.e(TAG, "Error Decoding " + statement);
				}
			 }

			 while(inputStream.read() != -1);
			
			 return result;
		}
		else if (connectionStatus == HttpStatus.SC_UNAUTHORIZED)
		{
			throw new Exception(EXCEPTION_CONNECTION_BAD_AUTH);
		}
		else if (connectionStatus == HttpStatus.SC_NOT_FOUND)
		{
			Log.d(TAG, "HttpStatus = " + connectionStatus);
			throw new Exception(EXCEPTION_CONNECTION_NOT_FOUND);
		}
		else
		{
			Log.e(TAG, "Build Connection Error: "
					+ Integer.toString(connectionStatus));
			throw new Exception(EXCEPTION_CONNECTION_FAIL);
		}
	}

	/**
	 * Open URL, response = Bitmap
	 * 
	 * @param UriToOpen
	 * @throws Exception
	 */
	public Bitmap openImageUrl(String UriToOpen, int sampleSize) throws Exception
	{
		Bitmap bitmap;

		Log.v(TAG, "openImageUrl " + hideUserInfo(UriToOpen) + " sampleSize " + Integer.toString(sampleSize));

		HttpResponse mResponse = connect(UriToOpen);
		int connectionStatus = mResponse.getStatusLine().getStatusCode();
		if (connectionStatus == HttpStatus.SC_OK)
		{
			// Retrieve image from inputStream
			HttpEntity entity = mResponse.getEntity();
			InputStream inputStream = entity.getContent();
			
			Options opt = new Options();
			// BitmapFactory keeps every sampleSize-th pixel in each dimension, so 4 yields a
			// quarter of the width and of the height; values below 1 act as 1.
			opt.inSampleSize = sampleSize;

			// Decoding may stop before the end of the body, so the loop below reads what is left
			// to free the connection; a null result, when the data is not an image, is reported
			// only after that as the decode-error code.
			bitmap = BitmapFactory.decodeStream(inputStream, null, opt);

			// -------------------------------------------------- Read all remaining stream
			while (inputStream.read() != -1);
			// -------------------------------------------------- Read all remaining stream

			if (bitmap == null)
			{
				throw new Exception(EXCEPTION_CONNECTION_IMAGE_DECODE_ERROR);
			}
			else
			{
				return bitmap;
			}
		}
		else if (connectionStatus == HttpStatus.SC_UNAUTHORIZED)
		{
			throw new Exception(EXCEPTION_CONNECTION_BAD_AUTH);
		}
		else
		{
			Log.e(TAG, "Build Connection Error: " + Integer.toString(connectionStatus));
			throw new Exception(EXCEPTION_CONNECTION_FAIL);
		}
	}
	
	public Bitmap openImageUrl(String UriToOpen) throws Exception
	{
		return openImageUrl(UriToOpen, 1);
	}

	/**
	 * Downloads the image twice: first only its bounds, then the pixels with a sample size that
	 * brings both sides within constraint. Returns null, with no second request, when the bounds
	 * could not be read.
	 */
	public Bitmap openImageUrlWithConstraint(String UriToOpen, int constraint) throws Exception
	{
		int[] parameter = openImageUrlForParameter(UriToOpen);

		if (parameter[0] <= 0 || parameter[1] <= 0)
			return null;
		else
		{
			int width = parameter[0];
			int height = parameter[1];
			int sampleSize = 1;

			// Example: 1920x1080 with constraint 480 halves to 960x540 (size 2), then to 480x270
			// (size 4), and stops since neither side now exceeds 480, so the image is decoded with
			// sample size 4.
			while (width > constraint || height > constraint)
			{
				width /= 2;
				height /= 2;
				sampleSize *= 2;
			}

			return openImageUrl(UriToOpen, sampleSize);
		}
	}

	/**
	 * Returns {width, height} read from the image header alone.
	 */
	public int[] openImageUrlForParameter(String UriToOpen) throws Exception
	{
		int[] parameter = new int[2];

		Log.v(TAG, "openImageUrlForParameter " + hideUserInfo(UriToOpen));

		HttpResponse mResponse = connect(UriToOpen);
		int connectionStatus = mResponse.getStatusLine().getStatusCode();
		if (connectionStatus == HttpStatus.SC_OK)
		{
			// Read image bounds from inputStream
			HttpEntity entity = mResponse.getEntity();
			InputStream inputStream = entity.getContent();

			Options opt = new Options();
			// With inJustDecodeBounds no pixels are allocated and decodeStream returns null; only
			// outWidth and outHeight are filled, and they are -1 when the data can't be decoded,
			// which openImageUrlWithConstraint treats as no image.
			opt.inJustDecodeBounds = true;

			BitmapFactory.decodeStream(inputStream, null, opt);

			parameter[0] = opt.outWidth;
			parameter[1] = opt.outHeight;

			// -------------------------------------------------- Read all remaining stream
			while (inputStream.read() != -1);
			// -------------------------------------------------- Read all remaining stream

			return parameter;
		}
		else if (connectionStatus == HttpStatus.SC_UNAUTHORIZED)
		{
			throw new Exception(EXCEPTION_CONNECTION_BAD_AUTH);
		}
		else
		{
			Log.e(TAG, "Build Connection Error: " + Integer.toString(connectionStatus));
			throw new Exception(EXCEPTION_CONNECTION_FAIL);
		}
	}

	/**
	 * @param UriToOpen
	 * @throws Exception
	 */
	public void openUrl(String UriToOpen) throws Exception
	{
		// Sends a request only for its effect on the node: on 200 the body is read and thrown
		// away. The log line comes after connect, so a request that fails there is not logged
		// here.
		HttpResponse mResponse = connect(UriToOpen);
		int connectionStatus = mResponse.getStatusLine().getStatusCode();

		Log.v(TAG, "openUrl " + hideUserInfo(UriToOpen) + " connectionStatus : " + connectionStatus);

		if (connectionStatus == HttpStatus.SC_OK)
		{
			HttpEntity entity = mResponse.getEntity();
			InputStream input = entity.getContent();

			while (input.read() != -1);
		}
		else if (connectionStatus == HttpStatus.SC_UNAUTHORIZED)
		{
			throw new Exception(EXCEPTION_CONNECTION_BAD_AUTH);
		}
		else
		{
			Log.e(TAG, "Build Connection Error: " + Integer.toString(connectionStatus));
			throw new Exception(EXCEPTION_CONNECTION_FAIL);
		}

	}

	/**
	 * Unlike the image and log methods, this reports 404 as the not-found code rather than the
	 * fail code.
	 */
	public String getTextFromURL(String UriToOpen) throws Exception
	{

		Log.d(TAG, "getTextFromURL " + hideUserInfo(UriToOpen));

		HttpResponse mResponse = connect(UriToOpen);
		int connectionStatus = mResponse.getStatusLine().getStatusCode();

		String result;
		if (connectionStatus == HttpStatus.SC_OK)
		{
			HttpEntity entity = mResponse.getEntity();
			InputStream input = entity.getContent();

			// Lines are joined without separators, so a body of a, newline, b returns ab.
			result = getStringFromInputStream(input);

			while (input.read() != -1);
		}
		else if (connectionStatus == HttpStatus.SC_UNAUTHORIZED)
		{
			throw new Exception(EXCEPTION_CONNECTION_BAD_AUTH);
		}
		else if (connectionStatus == HttpStatus.SC_NOT_FOUND)
		{
			throw new Exception(EXCEPTION_CONNECTION_NOT_FOUND);
		}
		else
		{
			Log.e(TAG, "Build Connection Error: " + Integer.toString(connectionStatus));
			throw new Exception(EXCEPTION_CONNECTION_FAIL);
		}

		return result;
	}
	
	/**
	 * Returns the event records of a 200 body; a 404 is not told apart here and gives the fail
	 * code.
	 */
	public ArrayList<DvrEventLog> getDvrLogFromURL(String UriToOpen) throws Exception
	{

		Log.d(TAG, "getDvrLogFromURL " + hideUserInfo(UriToOpen));

		HttpResponse mResponse = connect(UriToOpen);
		int connectionStatus = mResponse.getStatusLine().getStatusCode();

		if (connectionStatus == HttpStatus.SC_OK)
		{
			HttpEntity entity = mResponse.getEntity();
			InputStream input = entity.getContent();

			ArrayList<DvrEventLog> result = getDvrLogFromInputStream(input);

			while (input.read() != -1);
			
			return result;
		}
		else if (connectionStatus == HttpStatus.SC_UNAUTHORIZED)
		{
			throw new Exception(EXCEPTION_CONNECTION_BAD_AUTH);
		}
		else
		{
			Log.e(TAG, "Build Connection Error: " + Integer.toString(connectionStatus));
			throw new Exception(EXCEPTION_CONNECTION_FAIL);
		}
	}	

	/**
	 * The caller owns the returned stream: until it is read to the end or closed it holds the
	 * shared client's connection, so it has to be finished before the next request on this
	 * instance.
	 */
	public InputStream getInputStreamFromUrl(String UrlToOpen) throws Exception
	{

		Log.d(TAG, "getInputStreamFromUrl " + hideUserInfo(UrlToOpen));

		HttpResponse mResponse = connect(UrlToOpen);
		int connectionStatus = mResponse.getStatusLine().getStatusCode();

		if (connectionStatus == HttpStatus.SC_OK)
		{
			HttpEntity entity = mResponse.getEntity();
			return entity.getContent();
		}
		else if (connectionStatus == HttpStatus.SC_UNAUTHORIZED)
		{
			throw new Exception(EXCEPTION_CONNECTION_BAD_AUTH);
		}
		else
		{
			Log.e(TAG, "Build Connection Error: " + Integer.toString(connectionStatus));
			throw new Exception(EXCEPTION_CONNECTION_FAIL);
		}
	}
	
	/**
	 * Reads the stream as UTF-8 line by line, logging each line at debug level. An IOException
	 * ends reading and returns the text gathered so far, so a broken transfer yields partial text
	 * rather than an error.
	 */
	private String getStringFromInputStream(InputStream is)
	{
		String tmpString = "";
		StringBuilder htmlContent = new StringBuilder();
		
		try
		{
			BufferedReader myReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

			Log.d(TAG, "getStringFromInputStream");
			while ((tmpString = myReader.readLine()) != null)
			{
				Log.d(TAG, tmpString);
				htmlContent.append(tmpString);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return htmlContent.toString();
	}
	
	private ArrayList<DvrEventLog> getDvrLogFromInputStream(InputStream is)
	{
		ArrayList<DvrEventLog> logList = new ArrayList<DvrEventLog>();
		
		try
		{
			// skip the 28-byte header before the log records
			StreamUtil.skipStream(is, 28);
            
			byte[] buffer;
			Log.d(TAG, "EventType = " + DvrController.Event_N1_CGI);
			// Record length follows the shared flag DvrController.Event_N1_CGI: 10 bytes when it
			// is set, 6 otherwise. Each record is passed to DvrEventLog as raw bytes.
			if(DvrController.Event_N1_CGI)
			{
				buffer = new byte[10];
			}
			else
			{
				buffer = new byte[6];
			}
			
			// The same array is passed for every record, and the loop runs while
			// StreamUtil.readStream returns true; with 6-byte records, for example, a body of 28 +
			// 3 × 6 = 46 bytes holds three records.
			while (StreamUtil.readStream(is, buffer, buffer.length))
			{
				DvrEventLog log = new DvrEventLog(buffer);
				// Records whose time is zero or negative are left out of the list.
				if (log.getTime() > 0L)
				{
					logList.add(log);
				}
			}
				
		}
		catch (IOException e)
		{
			// On an IOException the records gathered so far are returned.
			e.printStackTrace();
		}

		return logList;
	}	
}
