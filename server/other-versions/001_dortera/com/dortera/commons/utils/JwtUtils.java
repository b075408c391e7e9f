/*
 * Reads the bearer token from the current HTTP request's Authorization header and verifies its
 * signature against a public key from a JKS keystore on the classpath. It then returns the user ID
 * or tenant ID claim. A missing or malformed header, a keystore failure or a missing user claim
 * raises WorkflowException with the unauthenticated code. A missing tenant claim yields "0"
 * instead.
 */
package com.dortera.commons.utils;

import com.dortera.commons.enums.ApiCode;
import com.dortera.workflow.exception.WorkflowException;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;

import org.apache.commons.lang3.StringUtils;

/**
 * 获取jwt中的用户信息，租户信息
 */
public class JwtUtils {

    private static final String AUTHORIZATION = "Authorization";

    private static final String AUTHORIZATION_PREFIX = "bearer ";

    private static final String USER_ID_V2 = "yst_ui";

    private static final String TENANT_ID_V2 = "yst_ti";


    /**
     * 获取公钥
     * @return 返回公钥
     */
    public static PublicKey getPublicKeyV2() {
        // The keystore resource is opened and loaded again on every call, so each getUserId or
        // getTenantId call reads it anew.
        try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("yst-config.jks")){
            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(inputStream, "<keystore-password>".toCharArray());
            // 获取key
            Certificate cert = keyStore.getCertificate("yst-config");
            // If the alias is absent, cert is null and the resulting exception is caught below
            // like any other load failure.
            return cert.getPublicKey();
        } catch (Exception e) {
            e.printStackTrace();
            throw new WorkflowException(ApiCode.UNAUTHENTICATED_EXCEPTION.getCode(), "获取公钥失败");
        }
    }

    /**
     * Needs a servlet request bound to the current thread, obtained through
     * SpringUtils.getRequest.
     */
    private static String getToken() {
        String header = SpringUtils.getRequest().getHeader(AUTHORIZATION);
        if (StringUtils.isBlank(header)) {
            throw new WorkflowException(ApiCode.UNAUTHENTICATED_EXCEPTION.getCode(), "请登录");
        }
        // The prefix check ignores case, so "Bearer " and "BEARER " both pass.
        if (!header.toLowerCase().startsWith(AUTHORIZATION_PREFIX)) {
            throw new WorkflowException(ApiCode.UNAUTHENTICATED_EXCEPTION.getCode(), "令牌格式不正确(非bearer开头)");
        }
        // Takes everything after the first space, so "Bearer abc.def" gives "abc.def". A second
        // space after the prefix leaves a leading space in the token.
        String token = StringUtils.substringAfter(header, " ");
        if (StringUtils.isBlank(token)) {
            throw new WorkflowException(ApiCode.UNAUTHENTICATED_EXCEPTION.getCode(),"令牌格式不正确(bearer后没内容)");
        }
        return token;
    }

    /**
     * 获取请求中用户ID
     * @return 用户ID
     */
    public static String getUserId() {
        String token = getToken();
        // parseClaimsJws checks the signature with the public key. An invalid or expired token
        // throws the JWT library's own exception, not WorkflowException.
        Claims body = Jwts.parser().setSigningKey(getPublicKeyV2()).parseClaimsJws(token).getBody();
        if (body.get(USER_ID_V2) == null) {
            throw new WorkflowException(ApiCode.UNAUTHENTICATED_EXCEPTION.getCode(), "令牌格式不正确,无用户ID信息");
        }
        return body.get(USER_ID_V2).toString();
    }

    /**
     * 获取请求中中租户ID
     * @return 中租户ID
     */
    public static String getTenantId() {
        Claims body = Jwts.parser().setSigningKey(getPublicKeyV2()).parseClaimsJws(getToken()).getBody();
        if (body.get(TENANT_ID_V2) == null) {
            // A missing tenant claim is not treated as an error: the whole claim set is printed to
            // stdout and tenant "0" is returned.
            System.out.println("没有获取请求中租户ID,默认设置为0,jwt信息:" + body);
            return "0";
        }
        return body.get(TENANT_ID_V2).toString();
    }

}
