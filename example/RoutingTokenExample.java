/*
 * Command-line walk through the whole token flow. It loads signer and recipient entries from one
 * keystore, issues a token, opens it, prints the verified signers and checks the token against a
 * gateway. The signers' own certificates serve as the trusted list when opening and as the senders
 * in the gateway rules. A run therefore fails only through key, encoding or rule problems. Any
 * exception prints its message and exits with status 1.
 */
import com.sun.ssgd.routingtoken.RoutingToken;
import com.sun.ssgd.routingtoken.RoutingTokenGateway;

import java.io.File;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

/*
 * Issues a token for ROUTE signed by SIGNERS and encrypted for RECIPIENTS,
 * opens it again and runs it through a gateway.
 * Usage: RoutingTokenExample KEYSTORE PASSWORD SIGNERS RECIPIENTS ROUTE
 */
public class RoutingTokenExample {

    public static void main(String[] args) {
        try {
            char[] password = args[1].toCharArray();
            // One password unlocks both the keystore and every entry read from it; the keystore
            // type is detected from the file.
            KeyStore keyStore = KeyStore.getInstance(new File(args[0]), password);
            KeyStore.PrivateKeyEntry[] signers = entries(keyStore, args[2], password);
            KeyStore.PrivateKeyEntry[] recipients = entries(keyStore, args[3], password);
            String route = args[4];

            byte[] token = new RoutingToken(route).encode(signers, certs(recipients));
            System.out.println("Token issued: " + token.length + " bytes");

            RoutingToken opened = new RoutingToken();
            X509Certificate[] verified = opened.decode(token, certs(signers), recipients);
            System.out.println("Token opened: " + opened);
            for (X509Certificate cert : verified) {
                System.out.println("Verified certificate: " + cert.getSubjectX500Principal());
            }

            RoutingTokenGateway gateway = new RoutingTokenGateway(5);
            for (X509Certificate cert : certs(signers)) {
                // The route itself is given as the permitted pattern. The tests pass regular
                // expressions in this position, so characters such as dots can match more than
                // themselves.
                gateway.addPermittedRouteForSenderCert(cert, route);
            }
            gateway.checkAdmission(opened, verified);
            System.out.println("admitted");
        } catch (Exception e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
    }

    static KeyStore.PrivateKeyEntry[] entries(KeyStore keyStore, String aliases, char[] password)
            throws Exception {
        // Aliases are comma-separated; each must name a private-key entry or the cast throws,
        // which ends the run through main's handler.
        String[] names = aliases.split(",");
        KeyStore.PrivateKeyEntry[] entries = new KeyStore.PrivateKeyEntry[names.length];
        for (int i = 0; i < names.length; i++) {
            entries[i] = (KeyStore.PrivateKeyEntry) keyStore.getEntry(
                names[i], new KeyStore.PasswordProtection(password));
        }
        return entries;
    }

    static X509Certificate[] certs(KeyStore.PrivateKeyEntry[] entries) {
        X509Certificate[] certs = new X509Certificate[entries.length];
        for (int i = 0; i < entries.length; i++) {
            certs[i] = (X509Certificate) entries[i].getCertificate();
        }
        return certs;
    }
}
