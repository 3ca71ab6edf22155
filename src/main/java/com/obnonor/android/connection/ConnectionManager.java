/*
 * Sends HTTP GET and POST requests through three Apache HttpClient instances, one for general
 * requests and one each for video and audio streams. All three are built with the same cookie
 * policy, user agent and timeouts. Each request URL is mUrl followed by the api path and, for GET,
 * the query string from Params, so setUrl has to be called before any request. Basic-auth
 * credentials are scoped to mUrl's host and port and may be set before or after the URL. Status
 * 200 yields a string, stream or bitmap, 401 and other statuses become ConnectionException, and
 * transport errors become BAD_CONNECTION.
 */
package com.obnonor.android.connection;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obnonor.lib.utils.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class ConnectionManager {

    private static final String TAG = "ConnectionManager";
    /**
     * Pixel limit for loadImage; an image is subsampled only while both its width and height
     * exceed it.
     */
    private static final int MAXIMUM_IMAGE_SIZE = 800;

    /**
     * Both timeouts are in milliseconds: 10 seconds to connect and 30 seconds of read inactivity.
     * The reset methods and getTextFromURL always use these values.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 10000;
    private static final int DEFAULT_SOCKET_TIMEOUT = 30000;

    /**
     * Kept so that setUrl and the three reset methods can rebuild credentials for clients created
     * later.
     */
    private String mUsername;
    private String mPassword;

    /**
     * Separate clients: replacing one of them before a stream request leaves the other two as they
     * are.
     */
    private AbstractHttpClient mConnection;
    private AbstractHttpClient mVideoChannel;
    private AbstractHttpClient mAudioChannel;
    private String mUrl;

    public ConnectionManager() {
        HttpParams params = new BasicHttpParams();

        HttpClientParams.setCookiePolicy(params, CookiePolicy.BROWSER_COMPATIBILITY);
        HttpProtocolParams.setUserAgent(params, " Android app 1.0.0");
        HttpConnectionParams.setConnectionTimeout(params, DEFAULT_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, DEFAULT_SOCKET_TIMEOUT);

        // All three clients start from the same timeouts, cookie policy and user agent.
        mConnection = new DefaultHttpClient(params);
        mVideoChannel = new DefaultHttpClient(params);
        mAudioChannel = new DefaultHttpClient(params);
    }

    public void setUrl(String u) {
        mUrl = u;
        // Credentials given before the URL are scoped to its host and port now
        if (mUsername != null)
            setBasicAuthentication(mUsername, mPassword);
    }

    /**
     * The host and port of mUrl, the only server the credentials are offered to; null while
     * mUrl is not a URL.
     */
    private AuthScope getAuthScope() {
        try {
            URL url = new URL(mUrl);
            return new AuthScope(url.getHost(), url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
        } catch (final MalformedURLException e) {
            return null;
        }
    }

    /**
     * One credentials provider for the host and port of mUrl is shared by all three clients; it
     * is set once mUrl is a URL.
     */
    public void setBasicAuthentication(String user, String password) {
        // Stored before the scope check, so setUrl can apply them later if mUrl is not yet a valid
        // URL.
        mUsername = user;
        mPassword = password;
        Credentials loginCredentials = new UsernamePasswordCredentials(user, password);
        AuthScope authScope = getAuthScope();
        // Without a parseable mUrl, the clients keep whatever credentials provider they had
        // before.
        if (authScope == null)
            return;

        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        credsProvider.setCredentials(authScope, loginCredentials);
        mConnection.setCredentialsProvider(credsProvider);
        mVideoChannel.setCredentialsProvider(credsProvider);
        mAudioChannel.setCredentialsProvider(credsProvider);
    }

    public void setTimeOut(int connectionTimeOut, int socketTimeOut) {
        // These params hold only the two timeouts. getInputStream, getVideoInputStream and
        // getAudioInputStream replace their client with one built from the default timeouts before
        // each request. After that, the value set here no longer applies to those clients.
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, connectionTimeOut);
        HttpConnectionParams.setSoTimeout(params, socketTimeOut);

        mConnection.setParams(params);
        mVideoChannel.setParams(params);
        mAudioChannel.setParams(params);
    }

    /**
     * Called by getInputStream before every request, so each stream comes from a fresh client with
     * no cookies. getString, postString and the image loaders reuse whatever mConnection currently
     * is, including its cookies.
     */
    private void resetChannel() {
        HttpParams params = new BasicHttpParams();
        HttpClientParams.setCookiePolicy(params, CookiePolicy.BROWSER_COMPATIBILITY);
        HttpProtocolParams.setUserAgent(params, " Android app 1.0.0");
        HttpConnectionParams.setConnectionTimeout(params, DEFAULT_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, DEFAULT_SOCKET_TIMEOUT);

        mConnection = new DefaultHttpClient(params); // Clear old channel
        // Uses the stored username and password, so setBasicAuthentication should run before
        // requests that need auth; without them the client gets no credentials.
        AuthScope authScope = getAuthScope();
        if (mUsername == null || authScope == null)
            return;
        Credentials loginCredentials = new UsernamePasswordCredentials(mUsername, mPassword);
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        credsProvider.setCredentials(authScope, loginCredentials);
        mConnection.setCredentialsProvider(credsProvider);
    }

    private void resetAudioChannel() {
        HttpParams params = new BasicHttpParams();
        HttpClientParams.setCookiePolicy(params, CookiePolicy.BROWSER_COMPATIBILITY);
        HttpProtocolParams.setUserAgent(params, " Android app 1.0.0");
        HttpConnectionParams.setConnectionTimeout(params, DEFAULT_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, DEFAULT_SOCKET_TIMEOUT);

        // Same rebuild as resetChannel, for the audio client only; run by getAudioInputStream
        // before each request.
        mAudioChannel = new DefaultHttpClient(params); // Clear old channel
        AuthScope authScope = getAuthScope();
        if (mUsername == null || authScope == null)
            return;
        Credentials loginCredentials = new UsernamePasswordCredentials(mUsername, mPassword);
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        credsProvider.setCredentials(authScope, loginCredentials);
        mAudioChannel.setCredentialsProvider(credsProvider);
    }

    private void resetVideoChannel() {
        HttpParams params = new BasicHttpParams();
        HttpClientParams.setCookiePolicy(params, CookiePolicy.BROWSER_COMPATIBILITY);
        HttpProtocolParams.setUserAgent(params, " Android app 1.0.0");
        HttpConnectionParams.setConnectionTimeout(params, DEFAULT_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, DEFAULT_SOCKET_TIMEOUT);

        // Clear old channel
        mVideoChannel = new DefaultHttpClient(params);
        // Same credential rebuild as resetChannel, applied only to the new video client.
        AuthScope authScope = getAuthScope();
        if (mUsername == null || authScope == null)
            return;
        Credentials loginCredentials = new UsernamePasswordCredentials(mUsername, mPassword);
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        credsProvider.setCredentials(authScope, loginCredentials);
        mVideoChannel.setCredentialsProvider(credsProvider);
    }

    public InputStream getInputStream(String api) throws ConnectionException {
        return getInputStream(api, null);
    }

    /**
     * Synchronized on this manager, like getString, postString and openHttpGet, so these never run
     * at the same time on one instance. The returned entity stream is read by the caller after the
     * lock is released.
     */
    public synchronized InputStream getInputStream(String api, Params p) throws ConnectionException {
        resetChannel();
        String url = mUrl + api;

        LogUtil.d("getString" + url);

        if (p != null) {
            // For example, pairs ("id","7") and ("q","a b") add "?id=7&q=a%20b".
            url += p.getHttpGetParams();
        }

        HttpGet httpget = new HttpGet(url);
        HttpResponse response;

        try {
            response = mConnection.execute(httpget);
            final int connectionStatus = response.getStatusLine().getStatusCode();

            // A 200 response returns the live body stream. 401 becomes BAD_AUTHENCATION, and any
            // other status, such as 404, becomes the no-argument exception, whose toString is
            // empty.
            if (connectionStatus == HttpStatus.SC_OK) {
                return response.getEntity().getContent();
            } else {
                if (connectionStatus == HttpStatus.SC_UNAUTHORIZED) {
                    throw new ConnectionException(ConnectionException.Type.BAD_AUTHENCATION, ConnectionManager.class);
                } else {
                    throw new ConnectionException();
                }
            }
        } catch (final ClientProtocolException e) {
            throw new ConnectionException(ConnectionException.Type.BAD_CONNECTION, ConnectionManager.class);
        } catch (final IOException e) {
            throw new ConnectionException(ConnectionException.Type.BAD_CONNECTION, ConnectionManager.class);
        }

    }

    /**
     * The whole body is read into a String using the charset named in the response's Content-Type.
     * Unlike getInputStream, the existing client is not reset.
     */
    public synchronized String getString(String api, Params p) throws ConnectionException {
        String url = mUrl + api;
        LogUtil.d("getString" + url);

        if (p != null) {
            url += p.getHttpGetParams();
        }

        HttpGet httpget = new HttpGet(url);
        HttpResponse response;

        try {
            response = mConnection.execute(httpget);

            int connectionStatus = response.getStatusLine().getStatusCode();
            if (connectionStatus == HttpStatus.SC_OK) {
                return EntityUtils.toString(response.getEntity());
            } else {
                // Consuming the body releases the connection for the next request
                if (response.getEntity() != null)
                    response.getEntity().consumeContent();
                if (connectionStatus == HttpStatus.SC_UNAUTHORIZED) {
                    throw new ConnectionException(ConnectionException.Type.BAD_AUTHENCATION, ConnectionManager.class);
                } else {
                    throw new ConnectionException();
                }

            }
        } catch (final ClientProtocolException e) {
            throw new ConnectionException(ConnectionException.Type.BAD_CONNECTION, ConnectionManager.class);
        } catch (final IOException e) {
            throw new ConnectionException(ConnectionException.Type.BAD_CONNECTION, ConnectionManager.class);
        }
    }

    /**
     * Params are sent as a UTF-8 form body rather than a query string. An encoding failure throws
     * BAD_PARAMETER before any request is sent.
     */
    public synchronized String postString(String api, Params p) throws ConnectionException {
        String url = mUrl + api;

        LogUtil.d(TAG, "postString: " + url);
        HttpPost httppost = new HttpPost(url);

        if (p != null) {
            try {
                UrlEncodedFormEntity entity = p.getHttpPostParams();
                httppost.setEntity(entity);
            } catch (final UnsupportedEncodingException e) {
                throw new ConnectionException(ConnectionException.Type.BAD_PARAMETER, ConnectionManager.class);
            }
        }

        HttpResponse response;

        try {
            response = mConnection.execute(httppost);
            int connectionStatus = response.getStatusLine().getStatusCode();
            if (connectionStatus == HttpStatus.SC_OK) {
                return EntityUtils.toString(response.getEntity());
            } else {
                // Consuming the body releases the connection for the next request
                if (response.getEntity() != null)
                    response.getEntity().consumeContent();
                if (connectionStatus == HttpStatus.SC_UNAUTHORIZED) {
                    throw new ConnectionException(ConnectionException.Type.BAD_AUTHENCATION, ConnectionManager.class);
                } else {
                    throw new ConnectionException();
                }

            }

        } catch (final ClientProtocolException e) {
            throw new ConnectionException(ConnectionException.Type.BAD_CONNECTION, ConnectionManager.class);
        } catch (final IOException e) {
            throw new ConnectionException(ConnectionException.Type.BAD_CONNECTION, ConnectionManager.class);
        }

    }

    public Bitmap loadImage(String api, Params p) throws ConnectionException {
        // Uses the 800-pixel limit.
        return loadImageWithConstraint(api, p, MAXIMUM_IMAGE_SIZE);
    }

    /**
     * Makes two GET requests to the same URL: the first only to read the image bounds, the second
     * to decode the pixels. It returns null when the bounds are unusable, when the second stream
     * is null or when decoding throws. Transport errors from either request propagate as
     * BAD_CONNECTION.
     */
    public Bitmap loadImageWithConstraint(String api, Params p, int maximumResolution)
            throws ConnectionException {
        Bitmap b = null;

        LogUtil.d("loadImageWithConstraint " + api);
        String u = mUrl + api;

        if (p != null) {
            u += p.getHttpGetParams();
        }

        BitmapFactory.Options option = loadImageParameter(u);
        // Bounds stay at zero or below when the first response was not decoded as an image, for
        // instance when openHttpGet returned null.
        if ((option == null) || (option.outWidth <= 0) || (option.outHeight <= 0)) {
            return null;
        }

        // Double the sample size while both sides still exceed the limit
        int resSampleSize = 1;
        int width = option.outWidth;
        int height = option.outHeight;
        // Example with a limit of 800: a 3000x2000 image goes to 1500x1000 (sample 2), then
        // 750x500 (sample 4), where the loop stops. A 3000x600 image keeps sample 1, because its
        // height is already within the limit.
        while ((width > maximumResolution) && (height > maximumResolution)) {
            resSampleSize *= 2;
            width /= 2;
            height /= 2;
        }

        // Must be switched back, or the second decode would again fill in only the bounds and
        // return no bitmap.
        option.inJustDecodeBounds = false;
        option.inSampleSize = resSampleSize;

        // The image is fetched again because the first stream was used up by the bounds pass.
        InputStream in = openHttpGet(u);

        if (in != null) {
            try {
                b = BitmapFactory.decodeStream(in, null, option);
                // Drains any bytes the decoder left unread, so the response is fully consumed
                // before mConnection sends its next request.
                consumeInputStream(in);
            } catch (final Exception ex) {
                LogUtil.e(TAG, ex);
            }
        }

        return b;
    }

    /**
     * Always returns an Options object. When the stream is null or decoding throws, outWidth and
     * outHeight keep their zero defaults, which the caller treats as "no image".
     */
    private BitmapFactory.Options loadImageParameter(String url) throws ConnectionException {
        LogUtil.d("loadImageParameter " + url);

        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;

        InputStream in = openHttpGet(url);

        if (in != null) {
            try {
                BitmapFactory.decodeStream(in, null, option);
                consumeInputStream(in);
            } catch (final Exception ex) {
                LogUtil.e("Exception on getting decoding option");
            }
        }

        return option;
    }

    /**
     * For a non-200 status, reads and discards the body before throwing, then maps 401 to
     * BAD_AUTHENCATION and every other status to the no-argument exception.
     */
    private void checkResponse(HttpResponse httpResponse) throws ConnectionException {
        final int connectionStatus = httpResponse.getStatusLine().getStatusCode();
        if (connectionStatus == HttpStatus.SC_OK) {
            return;
        } else {
            InputStream in = null;

            if (connectionStatus == HttpStatus.SC_UNAUTHORIZED) {
                try {
                    in = httpResponse.getEntity().getContent();
                } catch (final IllegalStateException e1) {
                    e1.printStackTrace();
                } catch (final IOException e1) {
                    e1.printStackTrace();
                }
                consumeInputStream(in);
                throw new ConnectionException(ConnectionException.Type.BAD_AUTHENCATION, ConnectionManager.class);
            } else {
                try {
                    in = httpResponse.getEntity().getContent();
                } catch (final IllegalStateException e1) {
                    e1.printStackTrace();
                } catch (final IOException e1) {
                    e1.printStackTrace();
                }
                consumeInputStream(in);
                throw new ConnectionException();
            }
        }
    }

    /**
     * The ConnectionException thrown by checkResponse is caught by the final Exception handler,
     * logged, and turned into a null return. For example, a 401 during image loading yields a null
     * Bitmap rather than an exception. Only IOExceptions from execute or getContent propagate as
     * BAD_CONNECTION.
     */
    private synchronized InputStream openHttpGet(String url) throws ConnectionException {
        InputStream in = null;
        HttpGet httpget = new HttpGet(url);
        HttpResponse response;

        try {
            response = mConnection.execute(httpget);
            checkResponse(response);
            in = response.getEntity().getContent();
        } catch (final ClientProtocolException e) {
            throw new ConnectionException(ConnectionException.Type.BAD_CONNECTION, ConnectionManager.class);
        } catch (final IOException e) {
            throw new ConnectionException(ConnectionException.Type.BAD_CONNECTION, ConnectionManager.class);
        } catch (final Exception e) {
            LogUtil.e(TAG, e);
        }

        return in;
    }

    // Reads the stream to its end so the response is fully consumed
    private void consumeInputStream(InputStream in) {
        try {
            while ((in.read()) != (-1)) {
                continue;
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static and independent of mUrl and the stored credentials. It builds a one-off client with
     * only the default timeouts. The body is returned whatever the status code is. Any exception,
     * including one from a response with no Content-Type header, leaves the result null.
     */
    public static String getTextFromURL(String location){

        String responseString = null;
        String domainName = URLGenerator.fixURL(location);
        LogUtil.d(TAG, "getTextFromURL Request: " + domainName);

        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = DEFAULT_CONNECTION_TIMEOUT;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = DEFAULT_SOCKET_TIMEOUT;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

        final HttpGet httpget = new HttpGet(domainName);
        HttpResponse response;
        try {
            response = httpclient.execute(httpget);
            LogUtil.d(response.getEntity().getContentType().getValue());
            responseString = getStringFromInputStream(response.getEntity().getContent());
        }catch (final IllegalStateException e) {
            e.printStackTrace();
        }catch (final IOException e) {
            e.printStackTrace();
        }catch(final Exception e){
            e.printStackTrace();
        }
        LogUtil.d(TAG, "getTextFromURL Resopnse from " + domainName + ": " + responseString);

        return responseString;
    }

    /**
     * Decodes the stream as UTF-8 and joins its lines without separators, so "a\nb" is returned as
     * "ab". If reading fails partway, the lines read so far are returned.
     */
    private static String getStringFromInputStream(InputStream in){
        StringBuilder responseString = new StringBuilder();

        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            LogUtil.d("getStringFromInputStream");
            String tmpString;
            while ( (tmpString = reader.readLine()) != null){
                LogUtil.d(tmpString);
                responseString.append(tmpString);
            }
        }catch (final IOException e) {
            e.printStackTrace();
        }

        return responseString.toString();
    }

    /**
     * Not synchronized: each call replaces mVideoChannel with a fresh client, and the Content-Type
     * header is only logged. Status mapping matches getInputStream.
     */
    public InputStream getVideoInputStream(String api, Params p) throws ConnectionException {
        resetVideoChannel();

        String url = mUrl + api;
        LogUtil.d("getVideoInputStream " + url);

        if (p != null) {
            url += p.getHttpGetParams();
        }

        HttpGet httpget = new HttpGet(url);

        try {
            HttpResponse response = mVideoChannel.execute(httpget);
            final int connectionStatus = response.getStatusLine().getStatusCode();

            Header header = response.getFirstHeader("Content-Type");
            if (header != null) {
                LogUtil.v("Test", "Got header " + header.getValue());
            }

            if (connectionStatus == HttpStatus.SC_OK) {
                return response.getEntity().getContent();
            } else {
                if (connectionStatus == HttpStatus.SC_UNAUTHORIZED) {
                    throw new ConnectionException(ConnectionException.Type.BAD_AUTHENCATION, ConnectionManager.class);
                } else {
                    throw new ConnectionException();

                }
            }
        } catch (final ClientProtocolException e) {
            throw new ConnectionException(ConnectionException.Type.BAD_CONNECTION, ConnectionManager.class);
        } catch (final IOException e) {
            throw new ConnectionException(ConnectionException.Type.BAD_CONNECTION, ConnectionManager.class);
        }
    }

    /**
     * Differs from the other stream methods in one way: statuses other than 200 and 401 are logged
     * and mapped to UNKNOWN_ERROR instead of the no-argument exception.
     */
    public InputStream getAudioInputStream(String api, Params p) throws ConnectionException {
        resetAudioChannel();

        String url = mUrl + api;
        LogUtil.d("getAudioInputStream " + url);

        if (p != null) {
            url += p.getHttpGetParams();
        }

        HttpGet httpget = new HttpGet(url);

        try {
            HttpResponse response = mAudioChannel.execute(httpget);
            final int connectionStatus = response.getStatusLine().getStatusCode();
            if (connectionStatus == HttpStatus.SC_OK) {
                return response.getEntity().getContent();
            } else {

                if (connectionStatus == HttpStatus.SC_UNAUTHORIZED) {
                    throw new ConnectionException(ConnectionException.Type.BAD_AUTHENCATION, ConnectionManager.class);
                } else {
                    LogUtil.e("Connection Error: " + Integer.toString(connectionStatus));
                    throw new ConnectionException(ConnectionException.Type.UNKNOWN_ERROR, ConnectionManager.class);
                }
            }
        } catch (final ClientProtocolException e) {
            throw new ConnectionException(ConnectionException.Type.BAD_CONNECTION, ConnectionManager.class);
        } catch (final IOException e) {
            throw new ConnectionException(ConnectionException.Type.BAD_CONNECTION, ConnectionManager.class);
        }
    }

}
