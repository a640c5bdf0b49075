/*
 * Decides whether a signed routing token may pass, based on its signing time and on which
 * certificates sent it. The constructor sets the time tolerance, and the add methods collect pairs
 * of regular expressions, one for a certificate id and one for a route. checkAdmission first
 * rejects a token whose signing time lies outside the tolerance window around the current time. It
 * then accepts the token only if some sender certificate's id and the token's route both match the
 * same registered pair.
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

    /**
     * The id is the issuer's X.500 name, a colon, then the serial number in decimal. Registration
     * and checking both build ids this way, so the patterns are matched against the same form.
     */
    private static final String certToCertId (X509Certificate xcert) {
        return xcert.getIssuerX500Principal().getName() + ":" + xcert.getSerialNumber();
    }

    private static class PermittedRoute {
        String patternSenderCert;
        String patternAllowedRoute;

        PermittedRoute (String patternSenderCert, String patternAllowedRoute){
            this.patternSenderCert = patternSenderCert;
            this.patternAllowedRoute = patternAllowedRoute;
        }
    }
    private ArrayList<PermittedRoute> permittedRoutes;
    private HashMap<String, GregorianCalendar> lastTimeSeenMap;
    /**
     * Tolerance in minutes, applied both backwards and forwards from the current time.
     */
    private int issueTolerance;

    public RoutingTokenGateway (int issueTolerance) {
        permittedRoutes = new ArrayList<PermittedRoute>();
        lastTimeSeenMap = new HashMap<String, GregorianCalendar>();
        this.setIssueTolerance(issueTolerance);
    }

    public void setIssueTolerance (int issueTolerance) {
        this.issueTolerance = issueTolerance;
    }

    public void addPermittedRouteForSenderCertId(String patternSenderCert, String patternAllowedRoute) {
                permittedRoutes.add(new PermittedRoute(patternSenderCert, patternAllowedRoute));
    }
    public void addPermittedRouteForSenderCert(X509Certificate senderCert, String patternAllowedRoute) {

                // Pattern.quote makes the id match only literally, so dots or other regex
                // characters in the issuer name act as no wildcards.
                addPermittedRouteForSenderCertId(Pattern.quote(certToCertId(senderCert)), patternAllowedRoute);
    }
    /**
     * The sender pattern ".*" matches every certificate id, so this route is open to any sender.
     */
    public void adPermittedRoute(String patternAllowedRoute) {
                // sender pattern matching any certificate
                permittedRoutes.add(new PermittedRoute(".*", patternAllowedRoute));
    }

    public void checkAdmission(RoutingToken token, X509Certificate[] senderCerts) throws RoutingTokenGatewayException{
        GregorianCalendar sigTime = new GregorianCalendar();
        sigTime.setTime(token.getSigningTime());
        // Example: with tolerance 5 and the time now 12:00, tokens signed from 11:55 to 12:05 pass
        // the time checks, and one signed at 11:50 is reported as expired.
        GregorianCalendar limitBack = new GregorianCalendar();
        limitBack.add(Calendar.MINUTE, -issueTolerance);
        GregorianCalendar limitFuture = new GregorianCalendar();
        limitFuture.add(Calendar.MINUTE, issueTolerance);
        if (sigTime.before(limitBack)) {
            throw new RoutingTokenGatewayException("Token has expired.\n\tSigning time: " + sigTime.getTime() + "\n\tRoute: " + token.getRoute());
        }
        if (sigTime.after(limitFuture)){
            throw new RoutingTokenGatewayException("Token is not yet valid.\n\tSigning time: " + sigTime.getTime() + "\n\tRoute: " + token.getRoute());

        }
        String tokenRoute = token.getRoute();
        boolean permitted = false;
        // Every certificate in the chain is tried, not just the first. An empty array or an empty
        // route list leaves permitted false, so the token is rejected.
        for (X509Certificate senderCert : senderCerts){
            String candidateId = certToCertId(senderCert);
            for (PermittedRoute permittedRoute : permittedRoutes) {
                try {
                    // String.matches needs the whole string to match. The sender and route
                    // patterns must match within the same entry.
                    if (candidateId.matches(permittedRoute.patternSenderCert) && tokenRoute.matches(permittedRoute.patternAllowedRoute)) {
                        permitted = true;
                        break;
                    }
                } catch (PatternSyntaxException ex) {
                    continue;
                }
            }
            if (permitted) {
                break;
            }
        }
        if (! permitted) {
            throw new RoutingTokenGatewayException("Token not permitted for route " + tokenRoute);
        }
    }

}
