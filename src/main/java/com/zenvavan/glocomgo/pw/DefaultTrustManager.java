/*
 * Implements X509TrustManager so that no certificate chain, client or server, is ever rejected.
 * Both check methods return without throwing, and no issuer is listed as accepted.
 */
package com.zenvavan.glocomgo.pw;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Accepts any server certificate; PBX servers commonly use self-signed ones.
 */
public class DefaultTrustManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // An empty array rather than null.
        return new X509Certificate[0];
    }
}
