/*
 * Follows a token from issue and opening to gateway admission. Also checks that a sender
 * certificate whose name contains regular-expression metacharacters is still matched.
 */
package com.sun.ssgd.routingtoken;

import static com.sun.ssgd.routingtoken.TestKeys.cert;
import static com.sun.ssgd.routingtoken.TestKeys.entry;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.KeyStore.PrivateKeyEntry;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.jupiter.api.Test;

/* Runs with 002's RoutingTokenGateway and JRecipientInfo over 001's RoutingToken. */
class RoutingTokenGatewayWholeTest {

    @Test
    void tokenIssuedAndOpenedRoundTripsAndIsAdmitted() throws Exception {
        PrivateKeyEntry signer = entry("CN=Signer"), recipient = entry("CN=Recipient");
        // Whole seconds only, so the signing time compares equal after the round trip.
        Date signingTime = new Date(System.currentTimeMillis() / 1000 * 1000);
        byte[] bytes = new RoutingToken("host1:3144", signingTime)
            .encode(new PrivateKeyEntry[] {signer}, new X509Certificate[] {cert(recipient)});

        RoutingToken token = new RoutingToken();
        X509Certificate[] verified = token.decode(bytes, new X509Certificate[] {cert(signer)},
                                                  new PrivateKeyEntry[] {recipient});
        assertEquals("host1:3144", token.getRoute());
        assertEquals(signingTime, token.getSigningTime());

        RoutingTokenGateway gateway = new RoutingTokenGateway(5);
        gateway.addPermittedRouteForSenderCert(cert(signer), "host1:.*");
        // The gateway checks the certificates returned by decode, not the trusted list passed in.
        gateway.checkAdmission(token, verified);
    }

    @Test
    void certificateIdIsMatchedLiterally() throws Exception {
        // Parentheses, plus signs and dots in the subject would change meaning inside a regular
        // expression; the test expects addPermittedRouteForSenderCert to match this certificate
        // exactly anyway.
        X509Certificate sender = cert(entry("CN=Gateway (test)+OU=a.b"));
        RoutingTokenGateway gateway = new RoutingTokenGateway(5);
        gateway.addPermittedRouteForSenderCert(sender, "host1:.*");
        gateway.checkAdmission(new RoutingToken("host1:3144"), new X509Certificate[] {sender});
    }
}
