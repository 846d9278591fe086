/*
 * Small static helpers: the emptiness checks delegate to Commons Lang, where null and the empty
 * string both count as empty.
 */
package com.dralevo.worksite.face.common.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class MethodUtil {

    public static boolean isEmpty(String str) {
        return StringUtils.isEmpty(str);
    }

    public static boolean isNotEmpty(String str) {
        return StringUtils.isNotEmpty(str);
    }

    /**
     * 获取请求方ip: 连接的对端地址,不取请求方可随意填写的X-Forwarded-For
     */
    public static String getIpAddress(HttpServletRequest request) {
        // Behind a proxy this gives the proxy's address, not the client's.
        return request.getRemoteAddr();
    }
}
