/*
 * Opens HTTP connections that follow the current network type, downloads images and posts
 * multipart form bodies. openConnection reads the static NetworkState.status and
 * NetworkState.proxyAuth, so NetworkState.refreshStatus must run first or every request fails with
 * an IOException. On a mobile network it routes through the system default proxy. downloadBitmap
 * issues a GET with no timeouts and decodes the body. postMultipart writes text parts and then raw
 * byte parts on a chunked POST, and hands the connection to readResponse, which accepts only HTTP
 * 200 and unwraps gzip bodies.
 */
package com.sina.push.packet.state;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.push.util.Logger;
import com.sina.push.util.PushUtils;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * HTTP管理类
 * 下载和上传文件(多部件请求方式)
 */
public final class HttpUtil {

    private static final String TWO_HYPHENS = "--";
    /**
     * This boundary token is shared by the Content-Type header set in openConnection and by every
     * delimiter postMultipart writes, so the two must stay the same or the server cannot split the
     * parts.
     */
    private static final String BOUNDARY = "7cd4a6d158c";
    private static final String MP_BOUNDARY = TWO_HYPHENS + BOUNDARY;
    private static final String HTTP_POST = "POST";
    private static final String HTTP_CONTENT_TYPE = "Content-Type";
    private static final String MULTIPART_FORM_DATA = "multipart/form-data";
    private static final String LINE_END = "\r\n";
    // 超时
    private static final int MULTIPART_READ_TIMEOUTMS = 30000;
    private static final int MULTIPART_CONNECTIONMS = 10000;
    private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    private static final String ACCEPT_ENCODING = "gzip,deflate";
    private static final String HEADER_CONNECTION = "Connection";
    private static final String CONNECTION_KEEP_ALIVE = "Keep-Alive";
    // HTTP请求重试次数
    private static final int MULTIPART_RETRY_COUNT = 1;
    private static final String HEADER_PROXY_AUTHORIZATION = "Proxy-Authorization";

    /**
     * 下载图片
     *
     * @param urlStr
     * @return
     */
    public static Bitmap downloadBitmap(String urlStr) {
        Bitmap result = null;
        HttpURLConnection hc = null;
        try {
            if (TextUtils.isEmpty(urlStr)) {
                return null;
            }
            Map<String, String> headers = new HashMap<String, String>();
            headers.put(HEADER_CONNECTION, CONNECTION_KEEP_ALIVE);
            // 不设置超时
            hc = openConnection(urlStr, false, headers, 0, 0);
            int statusCode = hc.getResponseCode();
            // Any status other than 200 leaves result null without reading the body.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                final InputStream input = hc.getInputStream();
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // inPurgeable lets the decoded pixels be purged if the system needs to reclaim
                // memory.
                opts.inPurgeable = true;
                // decodeStream returns null when the bytes are not a decodable image, and then
                // nothing is saved.
                result = BitmapFactory.decodeStream(input, null, opts);
                //当下载成功后存储Bitmap
                if (null != result) {
                    PushUtils.saveIcon(urlStr, result);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // closes the picture's stream too
            if (hc != null)
                hc.disconnect();
        }
        return result;
    }

    /**
     * 通过Multipart方式上传
     *
     * @param urlStr
     * @param params
     * @return
     * @throws IOException
     */
    static String postMultipart(String urlStr, Bundle params) throws IOException {
        OutputStream outStream = null;
        HttpURLConnection hc = null;
        long postDataLength = 0;
        String postbody = null;
        // With the retry count of 1, an IOException drops i to 0 and is rethrown to the caller.
        // Any other exception also drops i to 0, which ends the loop and returns null.
        int i = MULTIPART_RETRY_COUNT;
        String result = null;

        while (i > 0) {
            try {
                Logger.verbose("retry:" + i);
                hc = openConnection(urlStr, true, null, MULTIPART_CONNECTIONMS, MULTIPART_READ_TIMEOUTMS);
                // Getting the output stream connects the request, so all headers must already be
                // set by openConnection.
                outStream = new BufferedOutputStream(hc.getOutputStream());

                Bundle bytes = new Bundle();// 存放二进制字节数据的Bundle
                Object param = null;
                // Only byte-array values are copied into a separate Bundle, so they can be written
                // as raw parts after the text body.
                for (String key : params.keySet()) {
                    param = params.get(key);
                    if (param != null && param instanceof byte[] && params.getByteArray(key) != null) {
                        bytes.putByteArray(key, params.getByteArray(key));
                    }
                }

                // The body starts with the opening delimiter, followed by the text built by
                // PushUtils.buildMultipartBody.
                outStream.write((MP_BOUNDARY + LINE_END).getBytes());
                postbody = PushUtils.buildMultipartBody(params, BOUNDARY);
                Logger.verbose("postbody:" + postbody);
                outStream.write(postbody.getBytes("UTF-8"));

                // Each part is followed by CRLF plus the boundary; the closing boundary, ending in
                // "--", is written after the last part.
                outStream.write((LINE_END + MP_BOUNDARY + LINE_END).getBytes());

                // postDataLength mirrors every write to total the body size. It is only logged,
                // since chunked mode sends no Content-Length.
                postDataLength += (MP_BOUNDARY + LINE_END).getBytes().length;
                postDataLength += postbody.getBytes("UTF-8").length;
                postDataLength += (LINE_END + MP_BOUNDARY + LINE_END).getBytes().length;

                if (!bytes.isEmpty()) {
                    // 发送二进制字节数据
                    for (String key : bytes.keySet()) {
                        Logger.verbose("byte key:" + key);
                        // Each byte part uses the key as both the field name and the filename, and
                        // a blank line separates these headers from the raw bytes.
                        outStream.write(("Content-Disposition: form-data;name=\"" + key + "\";filename=\""
                                + key + "\"" + LINE_END).getBytes());
                        outStream.write((HTTP_CONTENT_TYPE + ": " + MULTIPART_FORM_DATA + LINE_END)
                                .getBytes());
                        outStream.write(LINE_END.getBytes());

                        outStream.write(bytes.getByteArray(key));
                        Logger.verbose("byte len:" + bytes.getByteArray(key).length);
                        PushUtils.logBytes("zq", bytes.getByteArray(key));

                        outStream.write((LINE_END + MP_BOUNDARY + LINE_END).getBytes());

                        postDataLength += ("Content-Disposition: form-data;name=\"" + key + "\";filename=\""
                                + key + "\"" + LINE_END).getBytes().length;
                        postDataLength += (HTTP_CONTENT_TYPE + ": " + MULTIPART_FORM_DATA + LINE_END)
                                .getBytes().length;
                        postDataLength += (LINE_END.getBytes()).length;

                        postDataLength += bytes.getByteArray(key).length;
                        postDataLength += (LINE_END + MP_BOUNDARY + LINE_END).getBytes().length;
                    }
                }
                // The closing delimiter ends in two extra hyphens, which marks the end of the
                // multipart body.
                outStream.write((LINE_END + MP_BOUNDARY + TWO_HYPHENS + LINE_END).getBytes());
                postDataLength += (LINE_END + MP_BOUNDARY + TWO_HYPHENS + LINE_END).getBytes().length;
                outStream.flush();
                Logger.verbose("post postDataLength:" + postDataLength);
                // readResponse throws an IOException on a non-200 status, which reaches the catch
                // below in the same way as a write failure.
                result = readResponse(hc);
                Logger.verbose("post respone:" + result);
                break;
            } catch (IOException ex) {
                Logger.error("post io ex:" + ex.getMessage());
                i--;
                if (i <= 0) {
                    throw ex;
                }
            } catch (Exception ex) {
                Logger.error("post io ex:" + ex.getMessage());
                i--;
            } finally {
                // This cleanup runs after every attempt, including the one that breaks out with a
                // result.
                if (outStream != null)
                    try {
                        outStream.close();
                    } catch (Exception e) {
                        Logger.error("post err : " + e.toString());
                    }
                if (hc != null)
                    hc.disconnect();
            }
        }
        return result;
    }

    /**
     * 读取HttpURLConnection响应数据
     *
     * @param httpURLConnection
     * @return
     * @throws IOException
     */
    private static String readResponse(HttpURLConnection httpURLConnection) throws IOException {
        InputStream inputStream = null;
        try {
            int responseCode = httpURLConnection.getResponseCode();
            // A non-200 status becomes an IOException that carries the code; for example, a 500
            // reply gives the message "responseCode : 500".
            if (HttpURLConnection.HTTP_OK != responseCode) {
                throw new IOException("responseCode : " + responseCode);
            }
            inputStream = httpURLConnection.getInputStream();
            String encoding = httpURLConnection.getHeaderField("Content-Encoding");
            // The check ignores case and matches gzip anywhere in the header value.
            if (!TextUtils.isEmpty(encoding) && encoding.toLowerCase().indexOf("gzip") >= 0) {
                inputStream = new GZIPInputStream(inputStream);
            }
            return PushUtils.readStream(inputStream);

        } finally {
            // Closing the outer stream, which may be the gzip wrapper, also closes the
            // connection's stream. Close errors are swallowed so they cannot replace the returned
            // text.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * 判断手机网络状态 创建HttpURLConnection
     *
     * @param url
     * @param isPost
     * @param headers
     * @param connectTimeoutMs
     * @param readTimeoutMs
     * @return
     * @throws IOException
     */
    public static HttpURLConnection openConnection(String url, boolean isPost, Map<String, String> headers,
                                                    int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection httpURLConnection = null;
        Proxy proxy = null;

        // When no network is detected the call fails before any socket is opened, and callers see
        // an ordinary IOException.
        if (NetworkState.status == NetworkType.UNKNOW) {
            throw new IOException("NoSignalException");
        }

        if (NetworkState.status == NetworkType.WIFI) {
            proxy = null;
        } else if (NetworkState.status == NetworkType.MOBILE) {

            String host = null;
            int port = 0;

            // On mobile the system default proxy is used. When none is set, the connection goes
            // direct, the same as on Wi-Fi.
            host = android.net.Proxy.getDefaultHost();
            port = android.net.Proxy.getDefaultPort();

            if (!TextUtils.isEmpty(host)) {

                // A port of 0 or less falls back to 80.
                if (port <= 0) {
                    port = 80;
                }
                host = host.toLowerCase(Locale.ENGLISH);
                InetSocketAddress inetSocketAddress = new InetSocketAddress(host, port);
                proxy = new Proxy(java.net.Proxy.Type.HTTP, inetSocketAddress);
            }
        }

        if (null == proxy) {
            httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
        } else {
            httpURLConnection = (HttpURLConnection) new URL(url).openConnection(proxy);
        }

        Logger.debug("url : " + url);

        if (isPost) {
            httpURLConnection.setRequestMethod(HTTP_POST);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setUseCaches(false);
            // A chunk length of 0 selects the default chunk size, so the body streams without a
            // precomputed Content-Length.
            httpURLConnection.setChunkedStreamingMode(0);
            httpURLConnection.setRequestProperty(HTTP_CONTENT_TYPE, MULTIPART_FORM_DATA + ";boundary=" + BOUNDARY);
        }

        httpURLConnection.setConnectTimeout(connectTimeoutMs);
        httpURLConnection.setReadTimeout(readTimeoutMs);

        httpURLConnection.setRequestProperty(HEADER_ACCEPT_ENCODING, ACCEPT_ENCODING);

        // NetworkState.refreshStatus fills this value from the APN settings on mobile and sets it
        // to null on Wi-Fi.
        if (null != NetworkState.proxyAuth)
            httpURLConnection.setRequestProperty(HEADER_PROXY_AUTHORIZATION, NetworkState.proxyAuth);

        // Caller headers are applied last, so a header with the same name replaces the default set
        // above.
        if (headers != null && !headers.isEmpty()) {
            for (String name : headers.keySet()) {
                httpURLConnection.setRequestProperty(name, headers.get(name));
            }
        }

        // The connection is returned unconnected; the first call to getResponseCode or
        // getOutputStream opens it.
        return httpURLConnection;
    }
}
