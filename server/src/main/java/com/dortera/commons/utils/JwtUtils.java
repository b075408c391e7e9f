/*
 * Reads the caller's identity from the bearer token of the current HTTP request. getToken takes
 * the token out of the Authorization header, decodeVerified checks its signature against the
 * public key in the classpath keystore and then its time claims, and getUserId and getTenantId
 * each read one claim from the verified payload. decode only parses a token of any of the three
 * JWT forms and returns its payload. Every failure on the verified path surfaces as a
 * WorkflowException with the unauthenticated code.
 */
package com.dortera.commons.utils;

import cn.hutool.core.text.CharSequenceUtil;

import com.dortera.commons.enums.ApiCode;
import com.dortera.workflow.exception.WorkflowException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.factories.DefaultJWSVerifierFactory;
import com.nimbusds.jwt.EncryptedJWT;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.text.ParseException;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class JwtUtils {
    private static final String AUTHORIZATION = "Authorization";
    private static final String AUTHORIZATION_PREFIX = "bearer ";
    private static final String USER_ID_V2 = "yst_ui";
    private static final String TENANT_ID_V2 = "yst_ti";
    //公钥
    public static PublicKey getPublicKeyV2() {
        // The keystore is reopened from the classpath on each call, so every verified token loads
        // it again; any failure here, including a missing file or alias, becomes the same
        // unauthenticated error.
        try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("yst-config.jks")) {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            // Load the KeyStore and get the certificate.
            keyStore.load(inputStream, "<keystore-password>".toCharArray());
            Certificate cert = keyStore.getCertificate("yst-config");
            return cert.getPublicKey();
        } catch (Exception e) {
            e.printStackTrace();
            throw new WorkflowException(
                    ApiCode.UNAUTHENTICATED_EXCEPTION.getCode(), "获取公钥失败");
        }
    }

    private static String getToken() {
        String header = SpringUtils.getRequest().getHeader(AUTHORIZATION);
        if (StringUtils.isBlank(header)) {
            throw new WorkflowException(ApiCode.UNAUTHENTICATED_EXCEPTION.getCode(), "请登录");
        }
        // The prefix check ignores case, so "Bearer x" and "BEARER x" both pass.
        if (!header.toLowerCase().startsWith(AUTHORIZATION_PREFIX)) {
            throw new WorkflowException(ApiCode.UNAUTHENTICATED_EXCEPTION.getCode(), "令牌格式不正确(非bearer开头)");
        }
        // Everything after the first space is the token; for "Bearer a b" that is "a b".
        String token = StringUtils.substringAfter(header, " ");
        if (StringUtils.isBlank(token)) {
            throw new WorkflowException(ApiCode.UNAUTHENTICATED_EXCEPTION.getCode(), "令牌格式不正确(bearer后没内容)");
        }
        return token;
    }
    /**
     * The token must be a signed JWT whose signature matches the keystore public key. Parse
     * errors, unsupported algorithms and bad signatures all raise the same unauthenticated error;
     * a token past its exp or before its nbf is refused as well.
     */
    private static Map<String, Object> decodeVerified(String token) {
        SignedJWT jwt;
        boolean valid;
        try {
            jwt = SignedJWT.parse(token);
            // The verifier is picked from the algorithm named in the token header and bound to the
            // keystore key; an algorithm the factory cannot pair with that key ends in
            // JOSEException.
            JWSVerifier verifier = new DefaultJWSVerifierFactory().createJWSVerifier(jwt.getHeader(), getPublicKeyV2());
            valid = jwt.verify(verifier);
        } catch (ParseException | JOSEException e) {
            throw new WorkflowException(ApiCode.UNAUTHENTICATED_EXCEPTION.getCode(), "令牌校验失败");
        }
        if (!valid) {
            throw new WorkflowException(ApiCode.UNAUTHENTICATED_EXCEPTION.getCode(), "令牌校验失败");
        }
        try {
            // With no exact-match or required claims given, the claims verifier only checks exp
            // and nbf against the current time, allowing its default clock skew.
            new DefaultJWTClaimsVerifier<>(null, null).verify(jwt.getJWTClaimsSet(), null);
        } catch (ParseException e) {
            throw new WorkflowException(ApiCode.UNAUTHENTICATED_EXCEPTION.getCode(), "令牌校验失败");
        } catch (BadJWTException e) {
            throw new WorkflowException(ApiCode.UNAUTHENTICATED_EXCEPTION.getCode(), "令牌已过期或尚未生效");
        }
        return jwt.getPayload().toJSONObject();
    }

    public static String getUserId() {
        Map<String, Object> body = decodeVerified(getToken());
        if (body.get(USER_ID_V2) == null) {
            throw new WorkflowException(ApiCode.UNAUTHENTICATED_EXCEPTION.getCode(), "令牌格式不正确,无用户ID信息");
        }
        return body.get(USER_ID_V2).toString();
    }

    /**
     * A missing tenant claim is not an error: the whole payload is printed to standard output and
     * the tenant "0" is returned.
     */
    public static String getTenantId() {
        Map<String, Object> body = decodeVerified(getToken());
        if (body.get(TENANT_ID_V2) == null) {
            System.out.println("没有获取请求中租户ID,默认设置为0,jwt信息:" + body);
            return "0";
        }
        return body.get(TENANT_ID_V2).toString();
    }
    /**
     * 解析payload部分，返回JSON对象
     *
     * @param jwtStr
     * @return
     */
    public static Map<String, Object> decode(String jwtStr) {
        if (CharSequenceUtil.isBlank(jwtStr)) {
            return Collections.emptyMap();
        }
        // 根据点号分隔的个数，判断JWT类型
        int partSize = jwtStr.split("\\.").length;
        try {
            if (partSize == 3) {
                // 签名的JWT
                return SignedJWT.parse(jwtStr).getPayload().toJSONObject();
            } else if (partSize == 2) {
                // 无签名的JWT
                return PlainJWT.parse(jwtStr).getPayload().toJSONObject();
            } else if (partSize == 5) {
                // 加密过的JWT
                return EncryptedJWT.parse(jwtStr).getPayload().toJSONObject();
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("解密jwt失败：", e);
        }
        throw new IllegalStateException("暂不支持的jwt格式");
    }
}
