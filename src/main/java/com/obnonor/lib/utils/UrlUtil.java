/*
 * Builds and sends HTTP requests to URLs that may carry user info, and offers small string helpers
 * for paths, auth strings and image extensions. Each request method parses the URL, turns any user
 * info into a credentials provider limited to that host and port, rebuilds the URL without the
 * user info, and runs a GET, POST or PUT with Apache HttpClient. The InputStream methods return
 * the response body stream, or null on a caught failure, and the String methods read that stream
 * into text. The class has no fields, so calls share nothing except a client that a caller passes
 * to the GET methods.
 */
package com.obnonor.lib.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class UrlUtil {

	/**
	 * Percent-encodes each "/"-separated segment on its own and keeps the slashes. For example, "a
	 * b/c+d" becomes "a%20b/c%2Bd": URLEncoder turns the space into "+", which is then swapped for
	 * "%20", while a literal "+" is already "%2B" and is left alone. The path must not be null.
	 */
	public static String encodePath(String path) {
		LogUtil.v(path);
		String encodedPath = "";

		try {
			int slash = 0;
			// Each pass encodes the text between the previous slash and the next one, so "a//b"
			// keeps an empty segment and gives "a//b".
			for (int i = path.indexOf("/", slash); i != -1; i = path.indexOf(
					"/", slash)) {
				encodedPath += URLEncoder
						.encode(path.substring(slash, i), "UTF-8")
						.replaceAll("\\+", "%20") + "/";
				slash = i + 1;
			}
			// The text after the last slash is encoded here; an empty input yields "".
			encodedPath += URLEncoder.encode(path.substring(slash), "UTF-8")
					.replaceAll("\\+", "%20");
		} catch (UnsupportedEncodingException e) {
			LogUtil.e("UnsupportedEncodingException");
		}

		return encodedPath;
	}

	public static String getAuth(String url) {
		String auth = null;
		int slash = url.indexOf("://");
		if (slash != -1) {
			int at = url.indexOf("@", slash + 3);
			if (at != -1) {
				auth = url.substring(slash + 3, at);
			}
		}
		return auth;
	}

	public static String removeAuth(String url) {
		String auth = getAuth(url);
		if (auth != null) {
			return url.replace(auth + "@", "");
		}
		return url;
	}

	public static String getBasicAuth(String url) {

		try {
			URL urlObject = new URL(url);

			// A URL without user info has no basic auth, so null is returned.
			if (urlObject.getUserInfo() == null)
				return null;
			byte[] data = android.util.Base64.encode(android.net.Uri.decode(urlObject.getUserInfo())
					.getBytes("UTF-8"), android.util.Base64.NO_WRAP);
			return new String(data, "UTF-8");

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Base64-encodes "username:password" as UTF-8 without decoding either part. It returns null
	 * only if UTF-8 is not supported.
	 */
	public static String getBasicAuth(String username, String password) {

		try {
			byte[] data = android.util.Base64.encode((username + ":" + password)
					.getBytes("UTF-8"),android.util.Base64.NO_WRAP);
			return new String(data, "UTF-8");

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns null when the URL has no user info. Otherwise it builds a provider that holds one
	 * username and password pair.
	 */
	private static CredentialsProvider getCredentialsFromUrl(URL url) {
		CredentialsProvider credsProvider = null;
		String[] ss;

		if (url.getUserInfo() == null) {
			credsProvider = null;
		} else {
			// A password containing a plain ":" is cut at that colon, since only the first two
			// elements are used; NodeSite sends it encoded as "%3A".
			ss = url.getUserInfo().split(":");
			// "user" or "user:" yields no password element
			if (ss.length < 2) {
				// A missing password becomes "", so userInfo "user" gives the pair ("user", "").
				ss = new String[] { ss[0], "" };
			}
			if (ss[0] == null) {
				ss[0] = "";
			}
			if (ss[1] == null) {
				ss[1] = "";
			}
			LogUtil.v("User: " + ss[0]);
			// NodeSite percent-encodes both parts
			Credentials creds = new UsernamePasswordCredentials(android.net.Uri.decode(ss[0]), android.net.Uri.decode(ss[1]));
			// The credentials are offered only to the host and port of this URL, not to a
			// redirect target on another server.
			AuthScope scope = new AuthScope(url.getHost(),
					url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
			credsProvider = new BasicCredentialsProvider();
			credsProvider.setCredentials(scope, creds);
		}

		return credsProvider;
	}

	public static InputStream getInputStream(String _url) {
		return getInputStream(null, _url);
	}

	/**
	 * A null client gets a new one with 30000 ms connect and read timeouts. A client passed in
	 * keeps its own settings but has its credentials provider replaced. The caller owns the
	 * returned stream and must read and close it.
	 */
	public static InputStream getInputStream(AbstractHttpClient client, String _url) {
		InputStream content = null;

		try {
			URL url = new URL(_url);

			if (client == null) {
				client = new DefaultHttpClient();
				HttpParams params = client.getParams();
				HttpConnectionParams.setConnectionTimeout(params, 30000);
				HttpConnectionParams.setSoTimeout(params, 30000);
			}

			CredentialsProvider credsProvider = getCredentialsFromUrl(url);
			if (credsProvider != null) {
				client.setCredentialsProvider(credsProvider);
			}

			// Rebuild the URL without the user info
			String command;
			if (url.getPort() > 0) {
				command = url.getProtocol() + "://" + url.getHost() + ":"
						+ url.getPort() + url.getFile();
			} else {
				command = url.getProtocol() + "://" + url.getHost() + url.getFile();
			}

			LogUtil.v("getInputStream", command);
			HttpGet getMethod = new HttpGet(command);
			HttpResponse response = client.execute(getMethod);
			int status = response.getStatusLine().getStatusCode();
			// A status other than 200 throws instead of returning a body. The POST and PUT paths
			// only log the status.
			if (status != HttpStatus.SC_OK) {
				throw new HttpRuntimeException(status);
			}

			HttpEntity entity = response.getEntity();
			content = entity.getContent();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return content;
	}

	public static String getString(String url) {
		return getString(null, url);
	}

	/**
	 * Returns null when no stream was obtained or when reading it into a String fails.
	 */
	public static String getString(AbstractHttpClient client, String url) {
		InputStream is = getInputStream(client, url);
		if (is != null) {
			try {
				return StreamUtil.toString(is);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Shared by every POST overload. Each call makes a new client with the library's default
	 * timeouts, not the 30-second ones used for GET.
	 */
	private static InputStream postInputStream(String _url, HttpEntity entity) {
		InputStream content = null;

		try {
			URL url = new URL(_url);
			AbstractHttpClient client = new DefaultHttpClient();
			CredentialsProvider credsProvider = getCredentialsFromUrl(url);
			if (credsProvider != null) {
				client.setCredentialsProvider(credsProvider);
			}

			// Rebuild the URL without the user info
			String command;
			if (url.getPort() > 0) {
				command = url.getProtocol() + "://" + url.getHost() + ":"
						+ url.getPort() + url.getFile();
			} else {
				command = url.getProtocol() + "://" + url.getHost() + url.getFile();
			}

			LogUtil.v("postInputStream", command);
			HttpPost postMethod = new HttpPost(command);
			postMethod.setEntity(entity);
			HttpResponse response = client.execute(postMethod);
			int status = response.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK) {
				// The body of an error response is still returned to the caller as if the request
				// had succeeded.
				LogUtil.e("Post Status Error: " + status);
			}

			HttpEntity entityRes = response.getEntity();
			content = entityRes.getContent();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return content;
	}

	/**
	 * Sends the pairs as a form body encoded in UTF-8.
	 */
	public static InputStream postInputStream(String url, List<NameValuePair> nameValuePairs) {
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
			return postInputStream(url, entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Builds a multipart body: each text pair is a UTF-8 part, then each upload pair adds a file
	 * part whose value is a file path, in list order. Either list may be null.
	 */
	private static InputStream postInputStream(String url, List<NameValuePair> nameValuePairs, List<NameValuePair> uploadFiles) {

		try {
			MultipartEntity postEntity = new MultipartEntity();

			if (nameValuePairs != null) {
				for (NameValuePair pair : nameValuePairs) {
					postEntity.addPart(pair.getName(), new StringBody(pair.getValue(), Charset.forName(HTTP.UTF_8)));
				}
			}

			if (uploadFiles != null) {
				for (NameValuePair pair : uploadFiles) {
					postEntity.addPart(pair.getName(), new FileBody(new File(pair.getValue())));
				}
			}

			return postInputStream(url, postEntity);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return null;
	}

	public static InputStream postInputStream(String url, String body) {

		try {
			// "UTF8" is an accepted Java alias for the UTF-8 charset.
			StringEntity se = new StringEntity(body, "UTF8");
			return postInputStream(url, se);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return null;
	}

	public static String postString(String url, List<NameValuePair> nameValuePairs) {
		InputStream is = postInputStream(url, nameValuePairs);
		if (is != null) {
			try {
				return StreamUtil.toString(is);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Works like the POST path with a UTF-8 form body. An encoding failure while building the
	 * entity is an IOException, so it is caught below and yields null.
	 */
	private static InputStream putInputStream(String _url, List<NameValuePair> nameValuePairs) {

		InputStream content = null;

		try {
			URL url = new URL(_url);
			AbstractHttpClient client = new DefaultHttpClient();
			CredentialsProvider credsProvider = getCredentialsFromUrl(url);
			if (credsProvider != null) {
				client.setCredentialsProvider(credsProvider);
			}

			// Rebuild the URL without the user info
			String command;
			if (url.getPort() > 0) {
				command = url.getProtocol() + "://" + url.getHost() + ":"
						+ url.getPort() + url.getFile();
			} else {
				command = url.getProtocol() + "://" + url.getHost() + url.getFile();
			}

			LogUtil.v("putInputStream", command);
			HttpPut putMethod = new HttpPut(command);
			HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
			putMethod.setEntity(entity);
			HttpResponse response = client.execute(putMethod);
			int status = response.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK) {
				LogUtil.e("Put Status Error: " + status);
			}

			HttpEntity entityRes = response.getEntity();
			content = entityRes.getContent();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return content;
	}

	public static String putString(String url, List<NameValuePair> nameValuePairs) {
		InputStream is = putInputStream(url, nameValuePairs);
		if (is != null) {
			try {
				return StreamUtil.toString(is);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	public static String postString(String url, List<NameValuePair> nameValuePairs, List<NameValuePair> uploadFiles) {
		InputStream is = postInputStream(url, nameValuePairs, uploadFiles);
		if (is != null) {
			try {
				return StreamUtil.toString(is);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	public static String postString(String url, String body) {

		InputStream is = postInputStream(url, body);
		if (is != null) {
			try {
				return StreamUtil.toString(is);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Only .jpg, .jpeg and .gif count. The URL must end with the extension, so "a.jpg?x=1" is not
	 * an image.
	 */
	public static boolean isImage(String url) {
		return (isJpg(url) || isGif(url));
	}

	public static boolean isJpg(String url) {
		// Locale.US keeps lowercasing the same under every default locale.
		return (url.toLowerCase(Locale.US).endsWith(".jpg")
				|| url.toLowerCase(Locale.US).endsWith(".jpeg"));
	}

	public static boolean isGif(String url) {
		return (url.toLowerCase(Locale.US).endsWith(".gif"));
	}
}
