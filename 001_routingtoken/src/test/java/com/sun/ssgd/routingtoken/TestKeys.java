/*
 * Generates a fresh key pair on each call and wraps it as a PrivateKeyEntry whose chain holds one
 * certificate, its own self-signed one.
 */
package com.sun.ssgd.routingtoken;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import sun.security.tools.keytool.CertAndKeyGen;
import sun.security.x509.X500Name;

/* Test helper: RSA key pairs with self-signed certificates. */
public class TestKeys {
    public static final long DAY = 24L * 60 * 60 * 1000;

    public static KeyStore.PrivateKeyEntry entry(String dn) throws Exception {
        // Valid from one day ago for thirty days, so the certificate is current when the tests
        // run.
        return entry(dn, new Date(System.currentTimeMillis() - DAY), 30 * DAY);
    }

    public static KeyStore.PrivateKeyEntry entry(String dn, Date notBefore, long validityMillis)
            throws Exception {
        CertAndKeyGen gen = new CertAndKeyGen("RSA", "SHA256withRSA");
        gen.generate(2048);
        // getSelfCertificate takes validity in seconds, so DAY becomes 86400.
        X509Certificate cert = gen.getSelfCertificate(new X500Name(dn), notBefore, validityMillis / 1000);
        return new KeyStore.PrivateKeyEntry(gen.getPrivateKey(), new Certificate[] {cert});
    }

    public static X509Certificate cert(KeyStore.PrivateKeyEntry entry) {
        // Returns the first certificate of the chain, which is the self-signed one built above.
        return (X509Certificate) entry.getCertificate();
    }
}
