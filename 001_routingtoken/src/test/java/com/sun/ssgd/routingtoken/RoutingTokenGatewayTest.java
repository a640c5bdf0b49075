/*
 * Exercises admission checks by a gateway that pairs sender certificates with route patterns and
 * bounds the signing time. Most tokens are built directly with a signing time offset from now, so
 * no encryption is involved. One test first opens a real encoded token and passes the certificates
 * returned by decode to checkAdmission. Refusals are recognised by the start of the exception
 * message.
 */
package com.sun.ssgd.routingtoken;

import static com.sun.ssgd.routingtoken.TestKeys.cert;
import static com.sun.ssgd.routingtoken.TestKeys.entry;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyStore.PrivateKeyEntry;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RoutingTokenGatewayTest {
    /**
     * Milliseconds in one minute.
     */
    static final long MINUTE = 60 * 1000;
    static PrivateKeyEntry signer;
    static X509Certificate[] senderCerts;

    @BeforeAll
    static void keys() throws Exception {
        signer = entry("CN=Signer (test)");
        senderCerts = new X509Certificate[] {cert(signer)};
    }

    /**
     * Builds an unencoded token whose signing time is now plus offsetMillis; a negative offset
     * means the past.
     */
    static RoutingToken token(String route, long offsetMillis) {
        return new RoutingToken(route, new Date(System.currentTimeMillis() + offsetMillis));
    }

    /**
     * Always presents the signer's certificate as the verified sender, so each refusal comes from
     * the route, sender or time rules alone.
     */
    static void assertRefused(String reason, RoutingTokenGateway gateway, RoutingToken token) {
        RoutingTokenGatewayException e = assertThrows(RoutingTokenGatewayException.class,
            () -> gateway.checkAdmission(token, senderCerts));
        assertTrue(e.getMessage().startsWith(reason), e.getMessage());
    }

    @Test
    void openedTokenIsAdmittedByRuleForItsSignersCertificate() throws Exception {
        PrivateKeyEntry recipient = entry("CN=Recipient");
        byte[] bytes = new RoutingToken("host1:3144")
            .encode(new PrivateKeyEntry[] {signer}, new X509Certificate[] {cert(recipient)});
        RoutingToken token = new RoutingToken();
        X509Certificate[] verified = token.decode(bytes, senderCerts, new PrivateKeyEntry[] {recipient});

        RoutingTokenGateway gateway = new RoutingTokenGateway(5);
        gateway.addPermittedRouteForSenderCert(cert(signer), "host1:.*");
        gateway.checkAdmission(token, verified);
    }

    @Test
    void tokensOutsideTheRulesAreRefused() throws Exception {
        RoutingTokenGateway gateway = new RoutingTokenGateway(5);
        gateway.addPermittedRouteForSenderCert(cert(signer), "host1:.*");
        assertRefused("Token not permitted for route host2:3144", gateway, token("host2:3144", 0));

        RoutingTokenGateway other = new RoutingTokenGateway(5);
        other.addPermittedRouteForSenderCert(cert(entry("CN=Other")), ".*");
        // The only rule is for another certificate, so even an any-route pattern does not admit
        // the signer's token.
        assertRefused("Token not permitted", other, token("host1:3144", 0));
    }

    @Test
    void tokensSignedOutsideTheToleranceAreRefused() {
        RoutingTokenGateway gateway = new RoutingTokenGateway(5);
        gateway.adPermittedRoute(".*");
        // The gateway is built with 5, and the test expects signing times six minutes old or six
        // minutes ahead to be refused.
        assertRefused("Token time expired", gateway, token("host1:3144", -6 * MINUTE));
        assertRefused("Token time not yet valid", gateway, token("host1:3144", 6 * MINUTE));
    }

    @Test
    void invalidPatternIsSkippedAndALaterRuleForAnySenderAdmits() throws Exception {
        RoutingTokenGateway gateway = new RoutingTokenGateway(5);
        // Neither malformed pattern may throw when it is added or checked; the test expects both
        // rules to be passed over until the any-sender rule below admits host1:3144.
        gateway.addPermittedRouteForSenderCertId("(", ".*");
        gateway.addPermittedRouteForSenderCertId(".*", "host1:(");
        gateway.adPermittedRoute("host1:.*");
        gateway.checkAdmission(token("host1:3144", 0), senderCerts);
    }
}
