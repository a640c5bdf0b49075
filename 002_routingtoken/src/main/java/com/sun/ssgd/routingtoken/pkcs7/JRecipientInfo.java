/*
 * Holds a PKCS#7 RecipientInfo, which names the recipient certificate by issuer and serial number
 * and carries the content key encrypted for it. One constructor takes the values directly; the
 * other parses them from a DER stream. encode writes them back in the same layout: a SEQUENCE of
 * INTEGER version 0, then a SEQUENCE of issuer name and serial, then the AlgorithmIdentifier, then
 * the encrypted key as an OCTET STRING. derEncode wraps encode for callers holding a plain
 * OutputStream.
 */
package com.sun.ssgd.routingtoken.pkcs7;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

import sun.security.pkcs.ParsingException;
import sun.security.util.DerEncoder;
import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.X500Name;

/**
 * A RecipientInfo, representing which certificate was used
 * to encrypt the keys.
 */


public class JRecipientInfo implements DerEncoder {
        /* The RecipientInfo version.
         * This is a decimal 0.  */
        protected final static int VERSION = 0;
        protected X500Name issuer;
        protected BigInteger serialNumber;
        protected AlgorithmId keyEncryptionAlgId;
        protected byte[] encryptedKey;

    /**
     * Stores the given references as is; encode later fails if any of them is null.
     */
    public JRecipientInfo(X500Name issuer, BigInteger serialNumber,
                                        AlgorithmId keyEncryptionAlgId, byte[] encryptedKey) {
        this.issuer = issuer;
        this.serialNumber = serialNumber;
        this.keyEncryptionAlgId = keyEncryptionAlgId;
        this.encryptedKey = encryptedKey;
    }
    
    /**
     * Reads exactly one DER value from the caller's stream. A wrong outer tag, version or inner
     * tag raises ParsingException.
     */
    public JRecipientInfo(DerInputStream derin)
            throws IOException, ParsingException {
        DerValue recipientInfo = derin.getDerValue();
        if (recipientInfo.getTag() != DerValue.tag_Sequence)
            throw new ParsingException("RecipientInfo sequence not found");
        // Later reads come from inside the sequence, while the caller's stream is already past the
        // whole RecipientInfo.
        derin = recipientInfo.toDerInputStream();

        int version = derin.getInteger();
        if (version != VERSION)
            throw new ParsingException("Wrong version for RecipientInfo."
                                        + " Need "+ VERSION 
                                        + ", got " + version);
        DerValue issuerAndsn = derin.getDerValue();
        if (issuerAndsn.getTag() != DerValue.tag_Sequence)
            throw new ParsingException("RecipientInfo IssuerAndSerial sequence"
                                        + " not found");
        // Issuer and serial must appear in this order inside the inner sequence.
        DerInputStream dis = issuerAndsn.toDerInputStream();
        issuer = new X500Name(dis);

        CertificateSerialNumber cserial = new CertificateSerialNumber(dis);
        // The serial number is unwrapped to its BigInteger value.
        serialNumber = cserial.get(CertificateSerialNumber.NUMBER).getNumber();

        // The algorithm identifier and the octet string must follow the issuer-and-serial sequence
        // in this order, matching the order encode writes.
        keyEncryptionAlgId = AlgorithmId.parse(derin.getDerValue ());
        encryptedKey = derin.getOctetString ();
    }

    public X500Name getIssuer () {
        return issuer;
    }
    public BigInteger getSerialNumber () {
        return serialNumber;
    }
    public AlgorithmId getKeyEncryptionAlgId () {
        return keyEncryptionAlgId;
    }
    /**
     * Returns the stored array itself, so changes by the caller show up in later encodings.
     */
    public byte [] getEncryptedKey () {
        return encryptedKey;
    }

    /**
     * The inner SEQUENCE holds the issuer and serial. The outer SEQUENCE wraps every field.
     */
    public void encode (DerOutputStream ostr) throws IOException {
        // The fields go into a temporary stream first, because a SEQUENCE's DER length prefix
        // needs its content's byte length known in advance.
        DerOutputStream recipientInfo = new DerOutputStream();
        recipientInfo.putInteger(VERSION);

        DerOutputStream issuerAndsn = new DerOutputStream();
        issuer.encode(issuerAndsn);
        CertificateSerialNumber cserial =
                new CertificateSerialNumber(serialNumber);
        cserial.encode(issuerAndsn);
        // The issuer and serial get their own SEQUENCE tag before the remaining fields are
        // appended.
        recipientInfo.putDerValue(new DerValue(DerValue.tag_Sequence,
                                               issuerAndsn.toByteArray()));
        keyEncryptionAlgId.encode (recipientInfo);
        recipientInfo.putOctetString(encryptedKey);
        
        DerValue recipientInfoSeq = new DerValue(DerValue.tag_Sequence,
                                                 recipientInfo.toByteArray());
        ostr.putDerValue(recipientInfoSeq);
    }

    /**
     * Builds the encoding in a DerOutputStream, then copies it to the plain stream that the
     * DerEncoder interface expects.
     */
    public void derEncode (OutputStream ostr) throws IOException {
        DerOutputStream dos = new DerOutputStream();
        this.encode (dos);
        dos.derEncode(ostr);
    }

    public String toString() {
        return new StringBuilder("JRecipientInfo=[")
                .append(" version=").append(VERSION)
                .append("\n issuer=").append(issuer)
                .append("\n serial=").append(serialNumber)
                .append("\n keyEncryptionAlgId=").append(keyEncryptionAlgId)
                .append("\n encryptedKey=").append(encryptedKey)
                .append(" ]\n")
                .toString();
    }
}
