/*
 * 替身（stand-in）：平台的登录，签发 JwtUtils 校验的令牌。
 * 用同目录 yst-config.jks（也是替身，keytool 生成，别名 yst-config）的私钥签 RS256 JWT，
 * 载荷 yst_ui（用户ID）与 yst_ti（租户ID）。只用于测试和本地运行，不进服务端的 jar。
 *
 *   java stubs/signin/TokenIssuer.java <userId> <tenantId> [exp（过期时刻，秒）]
 */
package com.dortera.stubs.signin;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

public class TokenIssuer {

    /** JwtUtils 中 keyStore.load 的密码，私钥密码相同 */
    private static final char[] PASSWORD = "<keystore-password>".toCharArray();

    public static String token(String userId, String tenantId) throws Exception {
        return token(userId, tenantId, null);
    }

    /** exp 不为空时载荷带过期时刻 exp（自1970年起的秒数） */
    public static String token(String userId, String tenantId, Long exp) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = open()) {
            keyStore.load(in, PASSWORD);
        }
        PrivateKey key = (PrivateKey) keyStore.getKey("yst-config", PASSWORD);
        String header = b64("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        // Without exp the payload carries no expiry claim, so the token never lapses, unlike a
        // login-issued one; pass exp to exercise expiry handling.
        String payload = b64(("{\"yst_ui\":\"" + json(userId) + "\",\"yst_ti\":\"" + json(tenantId) + "\""
                + (exp == null ? "" : ",\"exp\":" + exp) + "}")
                .getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update((header + "." + payload).getBytes(StandardCharsets.US_ASCII));
        return header + "." + payload + "." + b64(signature.sign());
    }

    /** 先从 classpath 取 yst-config.jks（测试），否则取工作目录下 stubs/signin 中的文件 */
    private static InputStream open() throws Exception {
        InputStream in = TokenIssuer.class.getClassLoader().getResourceAsStream("yst-config.jks");
        if (in != null) {
            return in;
        }
        Path path = Path.of("stubs", "signin", "yst-config.jks");
        return Files.newInputStream(Files.exists(path) ? path : Path.of("yst-config.jks"));
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String json(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2 && args.length != 3) {
            System.err.println("usage: java stubs/signin/TokenIssuer.java <userId> <tenantId> [exp]");
            System.exit(2);
        }
        System.out.println(token(args[0], args[1], args.length == 3 ? Long.valueOf(args[2]) : null));
    }
}
