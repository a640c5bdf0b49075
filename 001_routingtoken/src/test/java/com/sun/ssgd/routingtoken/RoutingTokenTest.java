/*
 * Round-trips a token signed by two keys and encrypted for two recipients. Each recipient alone
 * must recover the route, the signing time and both verified signer certificates.
 */
package com.sun.ssgd.routingtoken;

import static com.sun.ssgd.routingtoken.TestKeys.cert;
import static com.sun.ssgd.routingtoken.TestKeys.entry;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.KeyStore.PrivateKeyEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RoutingTokenTest {

    @Test
    void tokenSignedByTwoAndEncryptedForTwoOpensWithEitherRecipient() throws Exception {
        PrivateKeyEntry signer1 = entry("CN=Signer One"), signer2 = entry("CN=Signer Two");
        PrivateKeyEntry rcpt1 = entry("CN=Recipient One"), rcpt2 = entry("CN=Recipient Two");
        // Drops milliseconds, so 1700000123456 becomes 1700000123000; the exact time comparison
        // after decode then does not rely on sub-second precision surviving.
        Date signingTime = new Date(System.currentTimeMillis() / 1000 * 1000);
        X509Certificate[] signers = {cert(signer1), cert(signer2)};

        byte[] bytes = new RoutingToken("host1:3144", signingTime)
            .encode(new PrivateKeyEntry[] {signer1, signer2}, new X509Certificate[] {cert(rcpt1), cert(rcpt2)});

        for (PrivateKeyEntry rcpt : new PrivateKeyEntry[] {rcpt1, rcpt2}) {
            RoutingToken token = new RoutingToken();
            X509Certificate[] verified = token.decode(bytes, signers, new PrivateKeyEntry[] {rcpt});
            assertEquals("host1:3144", token.getRoute());
            assertEquals(signingTime, token.getSigningTime());
            // Compared as sets because the test does not fix the order of the returned
            // certificates.
            assertEquals(Set.of(signers), Set.of(verified));
        }
    }
}
