/*
 * Carries header values, an optional client IP and a parameter payload meant to be a Map or a
 * List. The typed getters read the payload only when it is a Map, turning missing or empty values
 * into null, and putParam builds a Map lazily.
 */
package com.dralevo.worksite.face.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dralevo.worksite.face.common.util.MethodUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * 请求基础参数实体类
 */
public class RequestVo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String Token;
	private String Platform;

	/**
	 * Binds the JSON key "App-Version", which cannot be a Java field name, to this field.
	 */
	@JsonProperty("App-Version")
	private String AppVersion;

	private Object param = null;

	private String ip;

	public RequestVo() {
	}

	/**
	 * The two constructors taking an HttpServletRequest derive ip from it via MethodUtil; the
	 * third leaves ip null. All three store param without the Map/List check that setParam
	 * applies.
	 */
	public RequestVo(String token, String appVersion, String platform, HttpServletRequest request, Object param) {
		this.Token = token;
		this.AppVersion = appVersion;
		this.Platform = platform;
		this.param = param;
		ip = MethodUtil.getIpAddress(request);
	}

	public RequestVo(String token, String appVersion, HttpServletRequest request, Object param) {
		this.Token = token;
		this.AppVersion = appVersion;
		this.param = param;
		ip = MethodUtil.getIpAddress(request);
	}

	public RequestVo(String token, String appVersion, Object param) {
		this.Token = token;
		this.AppVersion = appVersion;
		this.param = param;
	}

	public String getToken() {
		return Token;
	}

	public void setToken(String token) {
		Token = token;
	}

	public String getPlatform() {
		return Platform;
	}

	public void setPlatform(String platform) {
		Platform = platform;
	}

	public String getAppVersion() {
		return AppVersion;
	}

	public void setAppVersion(String appVersion) {
		AppVersion = appVersion;
	}

	public Object getParam() {
		return param;
	}

	/**
	 * Throws ClassCastException if param holds a List or any other non-Map object.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getMapParam() {
		return (Map<String, Object>) param;
	}

	/**
	 * Null and any value that is neither a Map nor a List are ignored, leaving the previous
	 * payload in place.
	 */
	public void setParam(Object param) {
		if (param == null) {
			return;
		}
		if (param instanceof Map || param instanceof List) {
			this.param = param;
		}
	}

	@SuppressWarnings("unchecked")
	public void putParam(String key, Object value) {
		if (param == null) {
			param = new HashMap<String, Object>();
		}
		if (param instanceof Map) {
			// A null value or one whose toString is empty is dropped rather than stored; when
			// param is a List, nothing is stored at all.
			if (value == null || StringUtils.isEmpty(value.toString())) {
				return;
			}
			((Map<String, Object>) param).put(key, value);
		}
	}

	@SuppressWarnings("unchecked")
	public String getStringValue(String key) {
		if (param == null) {
			return null;
		}
		if (param instanceof Map) {
			Map<String, Object> p = (Map<String, Object>) param;
			Object value = p.get(key);
			if (value == null || StringUtils.isEmpty(value.toString())) {
				return null;
			}
			return value.toString();
		}
		return null;
	}

	/**
	 * Throws NumberFormatException when the stored text is not an integer, e.g. "12a"; "42" gives
	 * 42.
	 */
	public Integer getIntegerValue(String key) {
		String value = getStringValue(key);
		if (value == null) {
			return null;
		}
		return Integer.valueOf(value);
	}

	@SuppressWarnings("unchecked")
	public Object getObjectValue(String key) {
		if (param == null) {
			return null;
		}
		if (param instanceof Map) {
			return ((Map<String, Object>) param).get(key);
		}
		return null;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

}
