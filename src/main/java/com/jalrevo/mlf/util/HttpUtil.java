/*
 * Blocking HTTP helpers built on HttpURLConnection that return the response body as one string,
 * read as UTF-8 with line breaks dropped. On any exception both methods log the error and return
 * the HTTP_EXCEPTION marker instead of throwing, so callers must compare the result with it. Each
 * method closes its streams and disconnects in finally, ignoring errors raised while closing.
 */
package com.jalrevo.mlf.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtil {
	private static Logger logger = LoggerFactory.getLogger(HttpUtil.class);
	
	public static final String ENPTY_STRING = "";
	public static final String HTTP_EXCEPTION = "HTTP_EXCEPTION";
	private static final String CHARSET = "UTF-8";
	/**
	 * 发送post请求，k-v传参，失败返回常量HttpUtil.HTTP_EXCEPTION
	 * @param url
	 * @param param eg:A=a&C=c
	 * @return resultStr
	 */
	public static String sendPost(String url, String param) {
		
		// These are declared outside try so the finally block can close whatever was opened before
		// a failure.
		HttpURLConnection conn = null;
		PrintWriter writer = null;
		BufferedReader bufferedReader = null;
		InputStreamReader streamReader = null;
		
		try {
			URL reqUrl = new URL(url);
	        conn = (HttpURLConnection) reqUrl.openConnection();
	        // The body is sent as form data, so param must already be URL-encoded.
	        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	        conn.setDoInput(true);//设置是否从httpUrlConnection读入，默认情况下是true;
			conn.setDoOutput(true);//设置是否向httpUrlConnection输出，因为这个是post请求，参数要写在httpUrlConnection的正文，因此要设置为true, 默认情况下也是false;
			conn.setConnectTimeout(5000);//连接超时
			conn.setReadTimeout(10000);//请求超时
			
			//writer的close方法内部调用了out的close方
			writer = new PrintWriter(conn.getOutputStream());		
			// PrintWriter encodes the body with the platform default charset, while the response
			// is decoded as UTF-8.
			writer.print(param);
			// PrintWriter buffers output, so the flush must come before getInputStream or the
			// request body may not be sent.
			writer.flush();
			
			// HttpURLConnection throws here for error statuses (400 and above), so such responses
			// come back as HTTP_EXCEPTION.
			streamReader = new InputStreamReader(conn.getInputStream(), CHARSET);
			bufferedReader = new BufferedReader(streamReader);
			
			StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
		} catch (Exception e) {
			logger.error("发送http请求失败,reqUrl=[{}],param={}, exception=[{}]", new Object[]{url, param, e});
			return HTTP_EXCEPTION;
		} finally {
			//关闭所有资源和连接
			try {
				// Closing the reader and then its wrapper is harmless, because a second close on
				// the same stream is ignored by these classes.
				if (streamReader != null){
					streamReader.close();
				}
			} catch (Exception e) {
			} finally {
				streamReader = null;
			}
			try {
				if (bufferedReader != null) {
					bufferedReader.close();
				}
			} catch (Exception e) {
			} finally {
				bufferedReader = null;
			}
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (Exception e) {
			} finally {
				writer = null;
			}
			try {
				if (conn != null) {
					conn.disconnect();
				}
			} catch (Exception e) {
			} finally {
				conn = null;
			}			
		}
	}
	
	/**
	 * 发送get请求，content-text格式，结果字符串
	 * @param requrl
	 * @return
	 */
	public static String sendGet(String requrl) {
		
		HttpURLConnection conn = null;
		InputStream input = null;
		BufferedReader br = null;
		try {
			URL url = new URL(requrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			// GET waits at most 5 seconds for data, while POST allows 10.
			conn.setReadTimeout(5000);
			conn.connect();
			input = conn.getInputStream();
			br = new BufferedReader(new InputStreamReader(input, CHARSET));
           	StringBuilder sb = new StringBuilder();
           	String line;
           	while ((line = br.readLine()) != null) {
           		sb.append(line);
           	}
			// The finally block still runs after this return, closing the stream and
			// disconnecting.
			return sb.toString();
		} catch (Exception e) {
			// Only the exception message is logged, not the stack trace.
			logger.error("发送请求失败,requrl = [{}], exception=[{}]", requrl, e.getMessage());
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (Exception e) {
			} finally {
				input = null;
			}
			try {
				if (br != null) {
					br.close();
				}
			} catch (Exception e) {
			} finally {
				br = null;
			}
			try {
				if (conn != null) {
					conn.disconnect();
				}
			} catch (Exception e) {
			} finally {
				conn = null;
			}
		}
		// Reached only when the try block threw.
		return HTTP_EXCEPTION;
	}
}
