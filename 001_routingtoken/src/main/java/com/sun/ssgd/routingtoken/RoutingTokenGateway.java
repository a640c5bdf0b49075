/*
 * Decides whether a decoded routing token may pass. Its signing time must lie within
 * issueTolerance minutes of the local clock, and at least one verified signer certificate must
 * match a permitted-route rule for the token's route. Each rule pairs a regular expression for the
 * sender id with one for the route. Rules and tolerance are set beforehand and read by
 * checkAdmission.
 */
package com.sun.ssgd.routingtoken;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RoutingTokenGateway {
   private int issueTolerance;

   /*
    * Pair of regular expressions: one for the sender certificate's
    * id (issuer name, ':', serial number), one for the routes it may use.
    */
    private static class PermittedRoute {
        String patternSenderCert;
        String patternAllowedRoute;
        PermittedRoute(String patternSenderCert, String patternAllowedRoute) {
            this.patternSenderCert = patternSenderCert;
            this.patternAllowedRoute = patternAllowedRoute;
        }
    }


    private ArrayList<PermittedRoute> permittedRoutes = 
        new ArrayList<PermittedRoute>();

    private HashMap<String, GregorianCalendar> lastTimeSeenMap =
        new HashMap<String, GregorianCalendar>();


    /**
     * Example: issuer name CN=Root with serial 42 gives CN=Root:42; hand-written sender patterns
     * must follow this format.
     */
    private static final String certToCertId(X509Certificate cert) {
        return cert.getIssuerX500Principal().getName() +
            ":" +
            cert.getSerialNumber();
    }

    public RoutingTokenGateway(int issueTolerance) {
        setIssueTolerance(issueTolerance);
    }

    public void setIssueTolerance(int issueTolerance) {
        this.issueTolerance = issueTolerance;
    }

    public void addPermittedRouteForSenderCertId(String patternSenderCert, 
                                                 String patternAllowedRoute) {
        permittedRoutes.add(new PermittedRoute(patternSenderCert, patternAllowedRoute));
    }

    public void addPermittedRouteForSenderCert(X509Certificate cert,
                                               String patternAllowedRoute) {
        // Pattern.quote makes the id match literally, so characters such as '.' in the issuer name
        // are not read as regex syntax.
        addPermittedRouteForSenderCertId(Pattern.quote(certToCertId(cert)),
                                         patternAllowedRoute);
    }

    /* 
     * Permits the route for any sender.
     */
    public void adPermittedRoute(String patternAllowedRoute) {
        permittedRoutes.add(new PermittedRoute(".*", patternAllowedRoute));
    }

    public void checkAdmission(RoutingToken routingToken, 
                               X509Certificate[] certs)
    throws RoutingTokenGatewayException {

        GregorianCalendar tokenTime = 
            new GregorianCalendar();
        tokenTime.setTime(routingToken.getSigningTime());

        GregorianCalendar lowEnd =
            new GregorianCalendar();
        // Example: with tolerance 5 at 12:00 the window is 11:55 to 12:05, and its bounds are
        // inclusive; a token signed at 11:50 is reported as expired.
        lowEnd.add(Calendar.MINUTE, -issueTolerance);

        GregorianCalendar highEnd = new GregorianCalendar();
        highEnd.add(Calendar.MINUTE, issueTolerance);

        if (tokenTime.before(lowEnd)) {
            throw new RoutingTokenGatewayException(
                    "Token time expired: " +
                         tokenTime);
        } else if (tokenTime.after(highEnd)) {
            throw new RoutingTokenGatewayException(
                    "Token time not yet valid: " +
                          tokenTime);
        }

        String route = routingToken.getRoute();

        boolean doesMatch = false;

        for (X509Certificate cert : certs) {
            String senderCertId = certToCertId(cert);
            for (PermittedRoute permitted : permittedRoutes) {
                try {
                    // String.matches needs the whole string to match: the route pattern app.*
                    // admits app1 but not myapp.
                    if (senderCertId.matches(permitted.patternSenderCert)) {
                        if (route.matches(permitted.patternAllowedRoute)) {
                            doesMatch = true;
                            break;
                        }
                    }
                } catch (PatternSyntaxException pse) {
                    /* invalid pattern, try the next permitted route */
                }
            }
            if (doesMatch) {
                break;
            }
        }

        // Always reached with an empty certs array or no rules.
        if (!doesMatch) {
            throw new RoutingTokenGatewayException(
                "Token not permitted for route " + route);
        }
    }
}
