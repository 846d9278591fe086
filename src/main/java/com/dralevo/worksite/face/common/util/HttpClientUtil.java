/*
 * Sends HTTP GET and POST requests with Apache HttpClient and returns the response body as a
 * string. Each request method builds its own client, runs one request, reads the body only on
 * status 200, and closes the response and then the client in its finally block. Any other status,
 * or an I/O failure, is logged and leaves the result null. Short overloads fill in UTF-8 and
 * delegate: GET parameters are folded into the query string by getURL, and POST bodies are JSON,
 * URL-encoded form pairs, or raw key=value text. Every log line is formatted by convertLog.
 */
package com.dralevo.worksite.face.common.util;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 采用Apache HttpClient 实现的请求工具类
 */
public class HttpClientUtil {
	private static final Logger logger = LoggerFactory.getLogger(HttpClientUtil.class);

	/**
	 * Default charset used when a caller passes an empty charset or uses an overload without one.
	 */
	private static final String CHARSET = "UTF-8";

	private static String getURL(String p_url, Map<String, Object> params, String charset) {
		StringBuilder url = new StringBuilder(p_url);
		// If the URL already holds a query such as "?k=v", no second '?' is added, and the new
		// pairs follow as "&x=1".
		if (url.indexOf("?") < 0) {
			url.append('?');
		}
		for (String name : params.keySet()) {
			url.append('&');
			url.append(name);
			url.append('=');
			url.append(UrlEncode(String.valueOf(params.get(name)), charset));
		}
		// Every occurrence of "?&" is collapsed, which removes the stray '&' left by the first
		// appended pair.
		return url.toString().replace("?&", "?");
	}

	/**
	 * On an unsupported charset the error is logged and the input string is returned unencoded, so
	 * getURL still produces a URL.
	 */
	private static String UrlEncode(String str, String charset) {
		try {
			str = URLEncoder.encode(str, charset);
		} catch (UnsupportedEncodingException e) {
			// Element 1 of the current stack trace is normally the running method, so the log line
			// is tagged with its name.
			logger.error(convertLog(Thread.currentThread().getStackTrace()[1].getMethodName(),
					"UnsupportedEncodingException", str, charset), e);
		}
		return str;
	}

	/**
	 * Core GET. It returns null for an empty URL, a non-200 status or any IOException, and returns
	 * the body otherwise. Unlike the POST methods, it sets no RequestConfig, so the client's
	 * default timeouts apply.
	 */
	public static String doGet(String url, String charset) {
		if (MethodUtil.isEmpty(url)) {
			return null;
		}
		if (MethodUtil.isEmpty(charset)) {
			charset = CHARSET;
		}
		// A new client is created per call and closed in finally, so no connections are reused
		// between calls.
		CloseableHttpClient httpclient = HttpClients.createDefault();
		HttpGet method = new HttpGet(url);
		CloseableHttpResponse response = null;
		String content = null;
		try {
			response = httpclient.execute(method);
			// Only an exact 200 is read; other 2xx codes such as 204 are treated like failures and
			// yield null.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream ins = response.getEntity().getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(ins, charset));
				StringBuffer sbf = new StringBuffer();
				String line = null;
				// readLine drops line terminators, so a multi-line body comes back as one string
				// with its lines joined directly.
				while ((line = br.readLine()) != null) {
					sbf.append(line);
				}
				br.close();
				content = sbf.toString();
			} else {
				// A non-200 status is logged at info level with the URL, the status code and the
				// charset.
				logger.info(convertLog(Thread.currentThread().getStackTrace()[1].getMethodName(), "exception",
						url, response.getStatusLine().getStatusCode(), charset));
			}
		} catch (ClientProtocolException e) {
			logger.error(convertLog(Thread.currentThread().getStackTrace()[1].getMethodName(),
					"ClientProtocolException", url, charset), e);
			url = null;
			method = null;
		} catch (IOException e) {
			logger.error(convertLog(Thread.currentThread().getStackTrace()[1].getMethodName(),
					"IOException", url, charset), e);
			url = null;
			method = null;
		} finally {
			// The response is closed before the client; a close failure is only logged and does
			// not change the returned content.
			url = null;
			method = null;
			try {
				if (response != null) {
					response.close();
				}
			} catch (IOException e) {
				logger.error(convertLog(Thread.currentThread().getStackTrace()[1].getMethodName(),
						"response close IOException", url, charset), e);
			}
			try {
				if (httpclient != null) {
					httpclient.close();
				}
			} catch (IOException e) {
				logger.error(convertLog(Thread.currentThread().getStackTrace()[1].getMethodName(),
						"httpclient close IOException", url, charset), e);
			}
		}
		return content;
	}

	public static String doGet(String url) {
		if (MethodUtil.isEmpty(url)) {
			return null;
		}
		return doGet(url, CHARSET);
	}

	/**
	 * Builds the query string in UTF-8 when params are present, then delegates; a null or empty
	 * map sends the URL unchanged.
	 */
	public static String doGet(String url, Map<String, Object> params) {
		if (MethodUtil.isEmpty(url)) {
			return null;
		}
		if (params != null && !params.isEmpty()) {
			url = getURL(url, params, CHARSET);
		}
		return doGet(url, CHARSET);
	}

	/**
	 * Same as the UTF-8 variant, but the given charset is used both for encoding the parameter
	 * values and for decoding the response.
	 */
	public static String doGet(String url, Map<String, Object> params, String charset) {
		if (MethodUtil.isEmpty(url)) {
			return null;
		}
		if (params != null && !params.isEmpty()) {
			url = getURL(url, params, charset);
		}
		return doGet(url, charset);
	}

	/**
	 * Posts reqJson as the request body with a JSON content type carrying the charset, optionally
	 * adding headers, and returns the 200 body or null. For example, charset "GBK" yields the
	 * content type "application/json;charset=GBK".
	 */
	public static String doPostForJson(String url, String reqJson, String charset, Map<String, String> header) {
		if (MethodUtil.isEmpty(url)) {
			return null;
		}
		if (MethodUtil.isEmpty(charset)) {
			charset = CHARSET;
		}
		CloseableHttpClient httpclient = HttpClients.createDefault();
		HttpPost method = new HttpPost(url);
		CloseableHttpResponse response = null;
		String content = null;
		// Connect, connection-request and socket timeouts are each 15000 ms; a timeout surfaces as
		// an IOException and the method returns null.
		RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(15000).setConnectionRequestTimeout(15000)
				.setSocketTimeout(15000).build();
		try {
			StringEntity entity = new StringEntity(reqJson, charset);
			entity.setContentType("application/json;charset=" + charset);
			if (header != null && header.size() > 0) {
				Set<String> set = header.keySet();
				Iterator<String> it = set.iterator();
				while (it.hasNext()) {
					String key = it.next();
					String value = header.get(key);
					// Headers whose key or value is empty are skipped; setHeader replaces any
					// earlier header of the same name.
					if (MethodUtil.isNotEmpty(key) && MethodUtil.isNotEmpty(value)) {
						method.setHeader(key, value);
					}
				}
			}
			method.setEntity(entity);
			method.setConfig(requestConfig);
			response = httpclient.execute(method);
			// The response is decoded with the same charset as the request body.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream ins = response.getEntity().getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(ins, charset));
				StringBuffer sbf = new StringBuffer();
				String line = null;
				while ((line = br.readLine()) != null) {
					sbf.append(line);
				}
				br.close();
				content = sbf.toString();
			} else {
				logger.info(convertLog(Thread.currentThread().getStackTrace()[1].getMethodName(), "exception",
						url, reqJson, response.getStatusLine().getStatusCode(), charset));
			}
		} catch (ClientProtocolException e) {
			logger.error(convertLog(Thread.currentThread().getStackTrace()[1].getMethodName(),
					"ClientProtocolException", url, reqJson, charset), e);
			url = null;
			method = null;
		} catch (IOException e) {
			logger.error(convertLog(Thread.currentThread().getStackTrace()[1].getMethodName(),
					"IOException", url, reqJson, charset), e);
			url = null;
			method = null;
		} finally {
			url = null;
			method = null;
			try {
				if (response != null) {
					response.close();
				}
			} catch (IOException e) {
				logger.error(convertLog(Thread.currentThread().getStackTrace()[1].getMethodName(),
						"response close IOException", url, reqJson, charset), e);
			}
			try {
				if (httpclient != null) {
					httpclient.close();
				}
			} catch (IOException e) {
				logger.error(convertLog(Thread.currentThread().getStackTrace()[1].getMethodName(),
						"httpclient close IOException", url, reqJson, charset), e);
			}
		}
		return content;
	}

	/**
	 * Uses UTF-8 and delegates; a null header map means no extra headers are set.
	 */
	public static String doPostForJson(String url, String reqJson, Map<String, String> header) {
		if (MethodUtil.isEmpty(url)) {
			return null;
		}
		return doPostForJson(url, reqJson, CHARSET, header);
	}

	public static String doPostForJson(String url, String reqJson) {
		if (MethodUtil.isEmpty(url)) {
			return null;
		}
		return doPostForJson(url, reqJson, CHARSET, null);
	}

	/**
	 * Sends the map as an application/x-www-form-urlencoded body whose keys and values are encoded
	 * by UrlEncodedFormEntity in the given charset.
	 */
	public static String doPostForPram(String url, Map<String, String> map, String charset) {
		if (MethodUtil.isEmpty(url)) {
			return null;
		}
		if (MethodUtil.isEmpty(charset)) {
			charset = CHARSET;
		}
		CloseableHttpClient httpclient = HttpClients.createDefault();
		HttpPost method = new HttpPost(url);
		CloseableHttpResponse response = null;
		String content = null;
		RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(15000).setConnectionRequestTimeout(15000)
				.setSocketTimeout(15000).build();
		try {
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			Iterator<Entry<String, String>> iterator = map.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<String, String> elem = iterator.next();
				list.add(new BasicNameValuePair(elem.getKey(), elem.getValue()));
			}
			// An empty map sends a POST with no entity at all rather than an empty form.
			if (list.size() > 0) {
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(list, charset);
				method.setEntity(entity);
			}
			method.setConfig(requestConfig);
			response = httpclient.execute(method);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream ins = response.getEntity().getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(ins, charset));
				StringBuffer sbf = new StringBuffer();
				String line = null;
				while ((line = br.readLine()) != null) {
					sbf.append(line);
				}
				br.close();
				content = sbf.toString();
			} else {
				logger.info(convertLog(Thread.currentThread().getStackTrace()[1].getMethodName(), "exception",
						url, map, response.getStatusLine().getStatusCode(), charset));
			}
		} catch (ClientProtocolException e) {
			logger.error(convertLog(Thread.currentThread().getStackTrace()[1].getMethodName(),
					"ClientProtocolException", url, map, charset), e);
			url = null;
			method = null;
		} catch (IOException e) {
			logger.error(convertLog(Thread.currentThread().getStackTrace()[1].getMethodName(), "IOException",
					url, map, charset), e);
			url = null;
			method = null;
		} finally {
			url = null;
			method = null;
			try {
				if (response != null) {
					response.close();
				}
			} catch (IOException e) {
				logger.error(convertLog(Thread.currentThread().getStackTrace()[1].getMethodName(),
						"response close IOException", url, map, charset), e);
			}
			try {
				if (httpclient != null) {
					httpclient.close();
				}
			} catch (IOException e) {
				logger.error(convertLog(Thread.currentThread().getStackTrace()[1].getMethodName(),
						"httpclient close IOException", url, charset), e);
			}
		}
		return content;
	}

	public static String doPostForPram(String url, Map<String, String> map) {
		if (MethodUtil.isEmpty(url)) {
			return null;
		}
		return doPostForPram(url, map, CHARSET);
	}

	/**
	 * Sends the pairs as "k1=v1&k2=v2" without encoding them, so values must already be in a form
	 * the server accepts. Unlike the other core methods, this one does not check for an empty URL.
	 * The charset argument is used only in log messages; the body is always encoded and the
	 * response decoded as UTF-8.
	 */
	public static String doPostForPramNotUrlEncode(String url, Map<String, String> map, String charset) {
		CloseableHttpClient httpclient = HttpClients.createDefault();
		HttpPost method = new HttpPost(url);
		CloseableHttpResponse response = null;
		String xmlContent = null;
		RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(15000).setConnectionRequestTimeout(15000)
				.setSocketTimeout(15000).build();
		try {
			StringBuilder sb = new StringBuilder();
			Iterator<Entry<String, String>> iterator = map.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<String, String> elem = iterator.next();
				sb.append(elem.getKey()).append("=");
				// Every pair ends with '&', e.g. {a:1,b:2} gives "a=1&b=2&" before trimming. Pair
				// order follows the map's iteration order.
				sb.append(elem.getValue()).append("&");
			}
			String content = sb.toString();
			// strip the trailing '&'
			if (content.length() > 0) {
				content = content.substring(0, content.length() - 1);
			}
			// The content type is fixed to utf-8 to match the UTF-8 encoding of the body on this
			// line.
			StringEntity entity = new StringEntity(content, CHARSET);
			entity.setContentType("application/x-www-form-urlencoded;charset=utf-8");
			method.setEntity(entity);
			method.setConfig(requestConfig);
			response = httpclient.execute(method);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream ins = response.getEntity().getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(ins, CHARSET));
				StringBuffer sbf = new StringBuffer();
				String line = null;
				while ((line = br.readLine()) != null) {
					sbf.append(line);
				}
				br.close();
				xmlContent = sbf.toString();
			} else {
				logger.info(convertLog(Thread.currentThread().getStackTrace()[1].getMethodName(), "exception",
						url, map, response.getStatusLine().getStatusCode(), charset));
			}
		} catch (ClientProtocolException e) {
			logger.error(convertLog(Thread.currentThread().getStackTrace()[1].getMethodName(),
					"ClientProtocolException", url, map, charset), e);
			url = null;
			method = null;
		} catch (IOException e) {
			logger.error(convertLog(Thread.currentThread().getStackTrace()[1].getMethodName(), "IOException",
					url, map, charset), e);
			url = null;
			method = null;
		} finally {
			url = null;
			method = null;
			try {
				if (response != null) {
					response.close();
				}
			} catch (IOException e) {
				logger.error(convertLog(Thread.currentThread().getStackTrace()[1].getMethodName(),
						"response close IOException", url, map, charset), e);
			}
			try {
				if (httpclient != null) {
					httpclient.close();
				}
			} catch (IOException e) {
				logger.error(convertLog(Thread.currentThread().getStackTrace()[1].getMethodName(),
						"httpclient close IOException", url, charset), e);
			}
		}
		return xmlContent;
	}

	/**
	 * The empty-URL check happens here, before the three-argument method is called with UTF-8.
	 */
	public static String doPostForPramNotUrlEncode(String url, Map<String, String> map) {
		if (MethodUtil.isEmpty(url)) {
			return null;
		}
		return doPostForPramNotUrlEncode(url, map, CHARSET);
	}

	public static String convertLog(String methodName, String msg, Object... values) {
		if (msg == null) {
			msg = "";
		}
		StringBuffer bf = new StringBuffer();
		bf.append(methodName);
		bf.append(":");
		bf.append(msg);
		bf.append("[");
		// With no values the brackets stay empty, giving "method:msg[]". A comma is added only
		// between values, never after the last one.
		if (values.length > 0) {
			for (int i = 0; i < values.length; i++) {
				bf.append(JSON.toJSONString(values[i]));
				if (i != (values.length - 1)) {
					bf.append(",");
				}
			}
		}
		bf.append("]");
		return bf.toString();
	}
}
