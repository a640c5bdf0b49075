/*
 * Checks how JEncryptedContentInfo writes and reads its encrypted content field. parse builds a
 * DER SEQUENCE of the data content type, the algorithm from aes() and an optional tagged content
 * field. It then hands that sequence to the reading constructor.
 */
package com.sun.ssgd.routingtoken.pkcs7;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import sun.security.pkcs.ContentInfo;
import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.AlgorithmId;

class JEncryptedContentInfoTest {

    static AlgorithmId aes() throws Exception {
        return new AlgorithmId(ObjectIdentifier.of("2.16.840.1.101.3.4.1.1"));
    }

    static JEncryptedContentInfo parse(byte tag, byte[] content) throws Exception {
        DerOutputStream fields = new DerOutputStream();
        fields.putOID(ContentInfo.DATA_OID);
        aes().encode(fields);
        // A null content omits the field entirely, and reading must then give a null result.
        if (content != null) {
            fields.write(tag, content);
        }
        DerOutputStream sequence = new DerOutputStream();
        sequence.write(DerValue.tag_Sequence, fields);
        return new JEncryptedContentInfo(new DerInputStream(sequence.toByteArray()));
    }

    @Test
    void contentIsWrittenUnderImplicitTagZero() throws Exception {
        DerOutputStream out = new DerOutputStream();
        new JEncryptedContentInfo(ContentInfo.DATA_OID, aes(), new byte[] {1, 2, 3}).encode(out);
        byte[] bytes = out.toByteArray();
        // The last five bytes are tag 0x80 (context-specific primitive tag zero), then length 3
        // and the three content bytes.
        assertArrayEquals(new byte[] {(byte) 0x80, 3, 1, 2, 3}, Arrays.copyOfRange(bytes, bytes.length - 5, bytes.length));
    }

    @Test
    void contentIsReadUnderImplicitTagZeroPrimitiveOrConstructedOrOmitted() throws Exception {
        assertArrayEquals(new byte[] {1, 2, 3}, parse((byte) 0x80, new byte[] {1, 2, 3}).getEncryptedContent());
        DerOutputStream pieces = new DerOutputStream();
        pieces.putOctetString(new byte[] {1, 2});
        pieces.putOctetString(new byte[] {3});
        // Tag 0xA0 is the constructed form; its two OCTET STRING pieces {1,2} and {3} are expected
        // to be joined into one array.
        assertArrayEquals(new byte[] {1, 2, 3}, parse((byte) 0xA0, pieces.toByteArray()).getEncryptedContent());
        assertNull(parse((byte) 0x80, null).getEncryptedContent());
    }
}
