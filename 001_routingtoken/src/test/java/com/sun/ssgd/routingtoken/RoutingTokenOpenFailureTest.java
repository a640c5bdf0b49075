/*
 * Checks that opening a token fails with a RoutingTokenException whose message names the cause.
 * The causes are no matching decryption key, no trusted signer, a trusted signer outside its
 * validity period, or bytes that are not a token. Each token is signed by one key and encrypted
 * for one recipient, and each case breaks exactly one of those links.
 */
package com.sun.ssgd.routingtoken;

import static com.sun.ssgd.routingtoken.TestKeys.DAY;
import static com.sun.ssgd.routingtoken.TestKeys.cert;
import static com.sun.ssgd.routingtoken.TestKeys.entry;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyStore.PrivateKeyEntry;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RoutingTokenOpenFailureTest {
    static PrivateKeyEntry signer, recipient;

    @BeforeAll
    static void keys() throws Exception {
        signer = entry("CN=Signer");
        recipient = entry("CN=Recipient");
    }

    static byte[] issue(PrivateKeyEntry by) throws Exception {
        return new RoutingToken("host1:3144")
            .encode(new PrivateKeyEntry[] {by}, new X509Certificate[] {cert(recipient)});
    }

    /**
     * Matches the reason as a substring, so extra detail in the message does not break the test.
     */
    static void assertOpenFails(String reason, byte[] bytes, X509Certificate trusted, PrivateKeyEntry key) {
        RoutingTokenException e = assertThrows(RoutingTokenException.class, () -> new RoutingToken()
            .decode(bytes, new X509Certificate[] {trusted}, new PrivateKeyEntry[] {key}));
        assertTrue(e.getMessage().contains(reason), e.getMessage());
    }

    @Test
    void noDecryptionKeyMatchesARecipient() throws Exception {
        assertOpenFails("No recipient available to decrypt token", issue(signer), cert(signer), entry("CN=Other"));
    }

    @Test
    void noSignerIsTrusted() throws Exception {
        assertOpenFails("No trusted signature found", issue(signer), cert(entry("CN=Other")), recipient);
    }

    @Test
    void trustedSignerHasExpired() throws Exception {
        // Valid for one day starting ten days ago, so the certificate expired nine days before the
        // token is opened.
        PrivateKeyEntry expired = entry("CN=Expired", new Date(System.currentTimeMillis() - 10 * DAY), DAY);
        assertOpenFails("Trusted signing certificate expired", issue(expired), cert(expired), recipient);
    }

    @Test
    void trustedSignerIsNotYetValid() throws Exception {
        // Validity begins ten days from now, so the certificate is not yet valid when the token is
        // opened.
        PrivateKeyEntry immature = entry("CN=Immature", new Date(System.currentTimeMillis() + 10 * DAY), DAY);
        assertOpenFails("Trusted signing certificate not yet valid", issue(immature), cert(immature), recipient);
    }

    @Test
    void bytesThatAreNotAToken() {
        // Plain text cannot be parsed as a token; the test expects the failure message to mention
        // EOFException.
        assertOpenFails("EOFException", "not a token".getBytes(), cert(signer), recipient);
    }
}
