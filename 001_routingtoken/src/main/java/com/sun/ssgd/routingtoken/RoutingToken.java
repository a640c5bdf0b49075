/*
 * Builds and reads a routing token: a route string is signed as PKCS#7 SignedData by one or more
 * RSA keys over SHA-1, and the result is wrapped as PKCS#7 EnvelopedData under a fresh AES key.
 * That AES key is RSA-wrapped once for each recipient certificate. encode runs signSHA1withRSA and
 * passes its DER bytes to envelopeWithAESandRSA; decode runs the reverse, unenvelopeWithAESandRSA
 * and then verifySHA1withRSA. The signing time travels as an authenticated attribute and must be
 * equal across all trusted signers. decode writes route and signingTime back into the object it is
 * called on.
 */
package com.sun.ssgd.routingtoken;

import com.sun.ssgd.routingtoken.pkcs7.JEncryptedContentInfo;
import com.sun.ssgd.routingtoken.pkcs7.JEnvelopedData;
import com.sun.ssgd.routingtoken.pkcs7.JPKCS7;
import com.sun.ssgd.routingtoken.pkcs7.JRecipientInfo;
import com.sun.ssgd.routingtoken.pkcs7.JSignedData;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashSet;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.pkcs.ParsingException;
import sun.security.pkcs.SignerInfo;
import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;

public class RoutingToken {
    /**
     * Route text, encoded as UTF-8 bytes for signing and rebuilt from the signed content on
     * decode.
     */
    private String route;
    /**
     * Written into every signer's signing-time attribute; verification sets it to null and then
     * replaces it with the verified time.
     */
    private Date signingTime;

    /**
     * Charset name used both by getBytes when signing and by Charset.forName when decoding, so the
     * two directions always agree.
     */
    private final static String ROUTE_ENCODING = "UTF-8";

    /*
     * We default the signing time to the current time.
     */
    public RoutingToken (String route) {
        this.route = route;
        this.signingTime = new Date();
    }

    /*
     * This constructor lets you set the signing time explicitly.
     */
    public RoutingToken (String route, Date signingTime) {
        this.route = route;
        this.signingTime = signingTime;
    }

    public String toString() {
        return "RoutingToken[" + route + "," + signingTime + "]";
    }

    /*
     * Empty token; route and signing time are filled in by decode().
     */
    public RoutingToken() {
    }

    /**
     * Null on a token built with the empty constructor until a decode succeeds.
     */
    public String getRoute() {
        return route;
    }

    /**
     * After decode, this is the signing time shared by the accepted signatures; a signer without
     * that attribute never sets it.
     */
    public Date getSigningTime() {
        return signingTime;
    }

    /**
     * Signs first and envelopes second, so the signature sits inside the encryption. Every entry
     * in sigEntries signs, and every certificate in encCerts can open the result. Any Exception is
     * rethrown as a RoutingTokenException that carries only e.toString().
     */
    public byte[] encode(KeyStore.PrivateKeyEntry[] sigEntries,
                         X509Certificate[] encCerts)
    throws RoutingTokenException {
        try {
            // A null route fails at getBytes in the signing step and surfaces here as a
            // RoutingTokenException.
            return envelopeWithAESandRSA(signSHA1withRSA(sigEntries), encCerts);
        } catch (Exception e) {
            throw new RoutingTokenException(e.toString());
        }
    }

    /*
     * @return trusted certificates we used to verify the token
     */
    public X509Certificate[] decode(byte[] tokenBytes,
                          X509Certificate[] authCerts,
                          KeyStore.PrivateKeyEntry[] decEntries)
    throws RoutingTokenException {
        // Decryption must come first because the signed token lies inside the envelope; on
        // success, this object's route and signingTime are overwritten.
        try {
            return verifySHA1withRSA(unenvelopeWithAESandRSA(
                                         tokenBytes, decEntries),
                                     authCerts);
        } catch (Exception e) {
            throw new RoutingTokenException(e.toString());
        }
    }

    /*
     * Token creation back end
     */
    private byte[] signSHA1withRSA(KeyStore.PrivateKeyEntry[] sigEntries) 
        throws Exception {

        // The same bytes are both the signed content and the digest input, so the digest attribute
        // always describes the carried content.
        byte[] routeBytes = route.getBytes(ROUTE_ENCODING);


        // Per-signer digest and signature algorithm ids for each SignerInfo; the top-level digest
        // algorithm set below is built separately from a fixed OID string.
        ObjectIdentifier digAl = AlgorithmId.SHA_oid;
        ObjectIdentifier encAl = AlgorithmId.RSAEncryption_oid;
        AlgorithmId[] digAlg = new AlgorithmId[]{
            new AlgorithmId(ObjectIdentifier.of("1.2.840.113549.1.1.5"))
        };

        // Carries the raw route bytes as the Data content, which decode later reads back as the
        // route.
        ContentInfo content = 
            new ContentInfo(routeBytes);

        MessageDigest md = MessageDigest.getInstance("SHA1");

        // Computed once and shared by all signers, since they all sign the same content.
        byte[] contentDigest = md.digest(routeBytes);

        /*
         * One SignerInfo per signing entry; each signs the DER encoding
         * of its authenticated attributes (content type, message digest
         * of the route, signing time).
         */
        Vector certs = new Vector();
        Vector sigs = new Vector();

        // With an empty sigEntries array the loop adds nothing, and the token is built with no
        // signers and no certificates.
        for (int i=0; i<sigEntries.length; i++) {
            KeyStore.PrivateKeyEntry entry = sigEntries[i];
            // The cast requires every entry to hold an X.509 certificate; any other type throws
            // ClassCastException, which encode wraps.
            X509Certificate cert = (X509Certificate)entry.getCertificate();
            // Only each signer's own certificate is collected here; no issuer certificates are
            // added to the token.
            certs.add(cert);

            PKCS9Attribute ctAttr = new PKCS9Attribute(
                PKCS9Attribute.CONTENT_TYPE_OID, 
                ContentInfo.DATA_OID);
            PKCS9Attribute mdAttr = new PKCS9Attribute(
                PKCS9Attribute.MESSAGE_DIGEST_OID, 
                contentDigest);
            // Uses the object's signingTime, so a token built with an explicit date carries that
            // date rather than the moment of encoding.
            PKCS9Attribute stAttr = new PKCS9Attribute(
                PKCS9Attribute.SIGNING_TIME_OID, 
                signingTime);

            PKCS9Attribute[] attrs = 
                new PKCS9Attribute[]{
                    ctAttr, mdAttr, stAttr
                };

            PKCS9Attributes authenticatedAttrs = 
                new PKCS9Attributes(attrs);
        
            /*
             * Let the PKCS9Attributes class do what it can
             * do best: encode, and let the Signature classes do
             * what they can do best; sign.
             */
            byte[] derEncodedAuthAttrs = 
                authenticatedAttrs.getDerEncoding();
                  
            // A new Signature for each entry, because initSign binds a single private key.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initSign(entry.getPrivateKey());
            // The signature covers the DER of the attributes, not the route itself; the route is
            // bound through the message-digest attribute.
            sig.update(derEncodedAuthAttrs);

            byte[] sigBytes = sig.sign();

            // Issuer name and serial number identify the signing certificate; verification later
            // looks the certificate up by this pair.
            String issuerName = 
                cert.getIssuerDN().toString();

            X500Name x500Name = new X500Name(issuerName);

            BigInteger sigSerialNum = cert.getSerialNumber();

            AlgorithmId digAlgId = new AlgorithmId(digAl);
            AlgorithmId encAlgId = new AlgorithmId(encAl);
            
            SignerInfo si = new SignerInfo(
                x500Name, 
                sigSerialNum, 
                digAlgId, 
                authenticatedAttrs,
                encAlgId,
                sigBytes, null);

            sigs.add(si);
        }

        // The Vectors are raw, so toArray with a typed array supplies the element types the
        // JSignedData constructor needs.
        SignerInfo[] signerInfos = 
            (SignerInfo [])(sigs.toArray(new SignerInfo[0]));

        X509Certificate[] allCerts =
            (X509Certificate [])(certs.toArray(new X509Certificate[0]));

        JSignedData jsd =
            new JSignedData(digAlg, content, allCerts, signerInfos);

        JPKCS7 token = new JPKCS7(jsd);
        
        // The DER bytes of the whole PKCS#7 structure become the plaintext handed to
        // envelopeWithAESandRSA.
        DerOutputStream dos = new DerOutputStream();
        token.encode(dos);
        return dos.toByteArray();
    }

    /*
     * Token verification front end
     */

    /*
     * @return trusted certificates we used to verify the token
     */
    private X509Certificate[] verifySHA1withRSA(byte[] tokenBytes,
        X509Certificate[] authCerts)
        throws Exception {

        // Parses the decrypted bytes; content that is not SignedData gives a null from
        // getSignedData and is rejected below.
        DerInputStream is = new DerInputStream(tokenBytes);
        JPKCS7 signedToken = new JPKCS7(is);
        
        JSignedData signedData = signedToken.getSignedData();

        if (signedData == null) {
            throw new ParsingException(
                "Not a PKCS#7 SignedData message");
        }

        SignerInfo[] si = signedData.verify();
            
        // A null result from verify is treated as no verifiable signature, and the method stops
        // before any trust check.
        if (si == null) {
            throw new RoutingTokenException(
                "Can't verify with any signature");
        }

        /*
         * The caller passes the certificates it means to trust,
         * so the trust anchors are built from them on the fly.
         */
        HashSet allCertAnchors = new HashSet();
        // Each caller certificate becomes a trust anchor without name constraints. An empty
        // authCerts array makes the PKIXParameters constructor throw, which decode reports as a
        // RoutingTokenException.
        for (int i=0; i<authCerts.length; i++) {
            allCertAnchors.add(
                new TrustAnchor(
                    authCerts[i],
                    null));
        }

        PKIXParameters pkixParams = new PKIXParameters(allCertAnchors);
        // Revocation checking is off, so validation rests only on the chain, the anchors and the
        // validity dates.
        pkixParams.setRevocationEnabled(false);

        CertificateFactory   certFactory = 
            CertificateFactory.getInstance("X.509");

        CertPathValidator certPathValidator = 
            CertPathValidator.getInstance(
                CertPathValidator.getDefaultType());

        Vector validSignerCerts = new Vector();
        // These two flags only choose the final error message when no signer is accepted.
        boolean expiredTrustedCertFound = false;
        boolean immatureTrustedCertFound = false;
        // Cleared so that the first accepted signer sets the time and each later one is compared
        // against it.
        signingTime = null;

        /* 
         * All trusted signatures must carry the same signing time.
         */
        for (int i=0; i<si.length; i++) {
            
            X500Name signerIdentifierIssuerName = 
                si[i].getIssuerName();
            BigInteger signerIdentifierCertificateSerialNumber = 
                si[i].getCertificateSerialNumber();


            /*
             * Validate the certificate chain of the signer against
             * the trusted certificates, not the signing certificate alone.
             */
            try {
                // The chain is built from certificates embedded in the token, so a signer whose
                // issuers are absent cannot reach an anchor.
                CertPath thisCertChain =
                    certFactory.generateCertPath(
                        signedData.getCertificateChain(si[i]));

                /* 
                 * Expired or not yet valid chains are recorded for
                 * error reporting and otherwise skipped.
                 */
                certPathValidator.validate(thisCertChain, pkixParams);
            } catch (Exception e) {
                // Any failure skips this signer. Only expiry and not-yet-valid causes of a
                // CertPathValidatorException are remembered; other errors leave no trace.
                Throwable cause = null;
                if (e instanceof CertPathValidatorException) {
                    CertPathValidatorException cpve = 
                        (CertPathValidatorException)e;

                    cause = cpve.getCause();
                    if (cause instanceof CertificateExpiredException) {
                        expiredTrustedCertFound = true;
                    } else if (cause instanceof CertificateNotYetValidException) {
                        immatureTrustedCertFound = true;
                    }

                }
                continue;
            }

            // Looks up the signer's certificate by serial number and issuer; a miss means this
            // signer is silently not counted.
            X509Certificate verifiedSigCert = 
                signedData.getCertificate(
                    signerIdentifierCertificateSerialNumber,
                    signerIdentifierIssuerName);

            if (verifiedSigCert != null) {
                PKCS9Attributes authAttrs = 
                    si[i].getAuthenticatedAttributes();

                // A signer needs authenticated attributes and a signing-time attribute to be
                // accepted; without them it passes chain validation yet is never added.
                if (authAttrs != null) {
                    PKCS9Attribute a = 
                        authAttrs.getAttribute(
                            PKCS9Attribute.SIGNING_TIME_OID);
                    if (a != null) {
                        Date signTime = (Date) a.getValue();
                        // Example: signers A and B are both valid and carry the same time, so they
                        // share one signingTime. If B's time differs by one second, the whole
                        // decode fails, even though A alone would have been accepted.
                        if (signingTime == null) {
                            signingTime = signTime;
                        } else 
                            if ( ! signTime.equals(signingTime)) {
                            StringBuffer message = 
                                new StringBuffer();
                            message.append("Multiple valid signatures with ");
                            message.append("different signing times: ");
                            message.append(signingTime);
                            message.append(", ");
                            message.append(signTime);
                            throw new RoutingTokenException(
                                message.toString());
                        }
                        // Reached only after the time check, so every returned certificate vouches
                        // for the same signing time.
                        validSignerCerts.add(verifiedSigCert);
                    }
                }
            }
        }

        // The order of the checks sets priority: with no accepted signer and both kinds of date
        // failure seen, the expiry message wins.
        if (validSignerCerts.isEmpty() && expiredTrustedCertFound) {
            throw new RoutingTokenException(
                "Trusted signing certificate expired");
        }

        if (validSignerCerts.isEmpty() && immatureTrustedCertFound) {
            throw new RoutingTokenException(
                "Trusted signing certificate not yet valid");
        }

        if (validSignerCerts.isEmpty()) {
            throw new RoutingTokenException(
                "No trusted signature found");
        }

        /* 
         * At least one trusted signature was found; take the route
         * from the signed content.
         */
        byte[] routeBytes = 
            signedToken.getSignedData().getContentBytes();
        

        // Set only after a signer is accepted, so a failed decode leaves route unchanged;
        // signingTime may already have been cleared or overwritten.
        this.route = new String(routeBytes, 
        Charset.forName(ROUTE_ENCODING)); 

        // Returns the accepted signers' own certificates, not the anchors they chain to.
        return (X509Certificate[]) 
            (validSignerCerts.toArray(new X509Certificate[0]));
    }

             


    /*
     * Token encryption and decryption backend
     */
    private static byte[] 
    envelopeWithAESandRSA(byte[] content, X509Certificate[] encCerts) 
    throws GeneralSecurityException, IOException {

        /*
         * Fresh 128 bit AES content key, wrapped with RSA for
         * every recipient certificate.
         */
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        // 128-bit key; the same raw bytes serve as the AES key and as the plaintext wrapped for
        // every recipient.
        keyGen.init(128);

        byte[] secretKeyBytes = keyGen.generateKey().getEncoded();
 
        SecretKeySpec aesKey = new SecretKeySpec(secretKeyBytes, "AES");

        // The transformation is the bare algorithm name, and decryption uses the identical string;
        // the two must stay the same.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE , aesKey);

        byte[] encryptedContent = cipher.doFinal(content);

        // This OID string is repeated in unenvelopeWithAESandRSA, where the rebuilt AlgorithmId
        // must equal the one stored here or decryption is refused.
        ObjectIdentifier oid = ObjectIdentifier.of("2.16.840.1.101.3.4.1.1"); 
        // The cipher's parameters are part of the id, and the receiver compares against an id
        // built the same way.
        AlgorithmId 
            encryptedContentAlgId = new AlgorithmId(oid, cipher.getParameters());

        JEncryptedContentInfo encryptedContentInfo = new 
            JEncryptedContentInfo(ContentInfo.DATA_OID, 
                                  encryptedContentAlgId, 
                                  encryptedContent);

        Vector jRIs = new Vector();
        // One RecipientInfo per certificate, all wrapping the same AES key; an empty encCerts
        // array gives an envelope that decode rejects with no recipient available.
        for (int j=0; j< encCerts.length; j++) {

            // A new cipher for each recipient, because each is initialised with a different public
            // key.
            Cipher keyWrapCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            keyWrapCipher.init(Cipher.ENCRYPT_MODE, encCerts[j]);

            byte[] wrappedKey = keyWrapCipher.doFinal(secretKeyBytes);
            // A recipient is identified by issuer name from getIssuerX500Principal plus serial
            // number; unenvelope builds the same pair from its own certificates to find a match.
            String issuerStr = 
                encCerts[j].getIssuerX500Principal().getName();
            X500Name issuer = new X500Name(issuerStr);
            BigInteger serial = encCerts[j].getSerialNumber();
            AlgorithmId keyEncryptionAlgId =
                new AlgorithmId(AlgorithmId.RSAEncryption_oid);
            JRecipientInfo jRI = new JRecipientInfo(issuer, serial, 
                                         keyEncryptionAlgId, wrappedKey);            
            jRIs.add(jRI);
        }
        
        JRecipientInfo[] jRecipientInfos  = 
            (JRecipientInfo [])(jRIs.toArray(new JRecipientInfo[0]));

        JPKCS7 envelopedToken = 
            new JPKCS7(new JEnvelopedData(jRecipientInfos, 
                                          encryptedContentInfo)); 

        DerOutputStream dos = new DerOutputStream();
        envelopedToken.encode(dos);
        return dos.toByteArray();
    }

    private static byte[] unenvelopeWithAESandRSA(byte[] tokenBytes, 
           KeyStore.PrivateKeyEntry[] decEntries) 
    throws IOException, ParsingException, GeneralSecurityException, RoutingTokenException {

        // Accepts only EnvelopedData; anything else fails as a ParsingException.
        DerInputStream dis = new DerInputStream(tokenBytes);

        JPKCS7 pkcs7 = 
            new JPKCS7(dis);

        JEnvelopedData enveloped = pkcs7.getEnvelopedData();

        if (enveloped == null) {
            throw new ParsingException("Not PKCS#7 enveloped data");
        }
        
        /* 
         * We have to find a recipient info that matches one
         * of our decryption certificates.
         */
        JRecipientInfo decRinfo = null;
        KeyStore.PrivateKeyEntry decEntry = null;

        // The outer loop walks recipients in token order and the inner loop walks our entries. The
        // first recipient matching any entry is used, and later recipients are never tried.
        for (JRecipientInfo rinfo : enveloped.getRecipientInfos()) {

            X500Name issuer = rinfo.getIssuer();
            BigInteger serial = rinfo.getSerialNumber();

            for (KeyStore.PrivateKeyEntry entry : decEntries) {
                
                X509Certificate cert = (X509Certificate) entry.getCertificate();
                String issuerStr = 
                    cert.getIssuerX500Principal().getName();
                X500Name rissuer = new X500Name(issuerStr);
                BigInteger rserial = cert.getSerialNumber();

                // Issuer and serial must both match; equal serials under different issuers do not
                // count.
                if (issuer.equals(rissuer) && serial.equals(rserial)) {
                    decEntry = entry;
                    break;
                }
            }

            /* found certificate ? */
            if (decEntry != null) {
                /* yes, remember match and bail out */
                decRinfo = rinfo;
                break;
            }
        }

        // decRinfo is set in the same step as decEntry, so a non-null decEntry means decRinfo is
        // non-null below.
        if (decEntry == null) {
            throw new RoutingTokenException(
                "No recipient available to decrypt token");
        }
        
        PrivateKey key = decEntry.getPrivateKey();

        ObjectIdentifier key_enc_alg = 
            decRinfo.getKeyEncryptionAlgId().getOID();
        // Only RSA key transport is accepted; any other key encryption algorithm falls through to
        // the final ParsingException.
        if (key_enc_alg.equals(AlgorithmId.RSAEncryption_oid)) {

            byte[] wrappedKey = decRinfo.getEncryptedKey();

            Cipher keyUnwrapCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            keyUnwrapCipher.init(Cipher.DECRYPT_MODE, key);

            byte[] unwrappedKey = keyUnwrapCipher.doFinal(wrappedKey);
            
            // The unwrapped bytes become the AES key directly.
            SecretKeySpec aesKey = new SecretKeySpec(unwrappedKey, "AES");

            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE , aesKey);

            JEncryptedContentInfo encryptedContentInfo = 
                enveloped.getEncryptedContentInfo();
            ObjectIdentifier oid = encryptedContentInfo.getContentType();

            // The content type must be Data, which is what envelopeWithAESandRSA writes.
            if (!oid.equals(ContentInfo.DATA_OID)) {
                throw new ParsingException("Content type OID isn't Data");
            }

            // Rebuilds the expected algorithm id the way the sender did; a mismatch in OID or
            // parameters rejects the token before any content is decrypted.
            AlgorithmId cea = new AlgorithmId(ObjectIdentifier.of("2.16.840.1.101.3.4.1.1"), cipher.getParameters());
            AlgorithmId cea2 = encryptedContentInfo.getEncryptionAlgId();
            if (!cea2.equals(cea)) {
                throw new ParsingException("Wrong content encryption algorithm");
            }

            // Returns the decrypted DER of the SignedData token, ready for verifySHA1withRSA.
            return cipher.doFinal(encryptedContentInfo.getEncryptedContent());
        }

        throw new ParsingException("Wrong key encryption algorithm");
    }

}
