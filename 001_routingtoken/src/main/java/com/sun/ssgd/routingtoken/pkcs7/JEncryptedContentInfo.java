package com.sun.ssgd.routingtoken.pkcs7;

import java.io.IOException;
import java.io.OutputStream;

import sun.security.pkcs.ParsingException;
import sun.security.util.DerEncoder;
import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.AlgorithmId;

/**
 * The EncryptedContentInfo type.
 * 
 * <pre>
 * EncryptedContentInfo ::= SEQUENCE {				
 * contentType ContentType,						
 * contentEncryptionAlgorithm ContentEncryptionAlgorithmIdentifier,
 *				
 * encryptedContent	
 * [0] IMPLICIT EncryptedContent OPTIONAL }
 * </pre>
 * 
 * ContentType ::=	OBJECT IDENTIFIER
 * 
 * ContentEncryptionAlgorithmIdentifier ::= AlgorithmIdentifier
 * 
 * EncryptedContent ::= OCTET STRING
 */
public class JEncryptedContentInfo implements DerEncoder {

	/**
	 * Object identifier naming the type of the data that was encrypted.
	 */
	protected ObjectIdentifier contentType;
	protected AlgorithmId encryptionAlgId;
	protected byte[] encryptedContent;

	/**
	 * 
	 * Constructor from the DER encoding of the EncryptedContentInfo
	 * 
	 * @param in
	 *            DerInputStream containing the DER encoding of the
	 *            EncryptedContentInfo
	 */
	JEncryptedContentInfo(DerInputStream in) throws IOException, ParsingException {
		// The outer value must be a SEQUENCE. Its body is read as contentType, then algorithm,
		// then content, the order of the ASN.1 definition, so these reads must not be reordered.
		DerValue ecival = in.getDerValue();
		if (ecival.getTag() != DerValue.tag_Sequence)
			throw new ParsingException("EncryptedContentInfo sequence not found");
		DerInputStream is = ecival.toDerInputStream();

		// Content Type
		contentType = is.getOID();

		// Content Encryption Algorithm
		encryptionAlgId = AlgorithmId.parse(is.getDerValue());

		// Encrypted Content: [0] IMPLICIT, primitive or constructed, and optional. A universal
		// OCTET STRING, as earlier versions wrote it, is read as well.
		if (is.available() > 0) {
			DerValue content = is.getDerValue();
			if (content.isContextSpecific((byte) 0))
				content = content.withTag(DerValue.createTag(DerValue.TAG_UNIVERSAL, content.isConstructed(), DerValue.tag_OctetString));
			this.encryptedContent = content.getOctetString();
		}
	}

	/**
	 * Constructor.
	 */
	public JEncryptedContentInfo(ObjectIdentifier contentType, AlgorithmId encryptionAlgId, byte[] encryptedContent) {
		this.contentType = contentType;
		this.encryptionAlgId = encryptionAlgId;
		this.encryptedContent = encryptedContent;
	}

	public ObjectIdentifier getContentType() {
		return contentType;
	}

	public AlgorithmId getEncryptionAlgId() {
		return encryptionAlgId;
	}

	/**
	 * Returns the stored array itself, so changes by the caller change what encode writes.
	 */
	public byte[] getEncryptedContent() {
		return encryptedContent;
	}

	/**
	 * Encode the content info in DER form to the stream.
	 * 
	 * @param out
	 *            the outputstrean to emit the encoded content info to
	 * @exception IOException
	 *                on encoding error
	 */
	public void encode(DerOutputStream out) throws IOException {
		// Fields go into a scratch stream first so their total length is known before the SEQUENCE
		// tag and length are written around them.
		DerOutputStream dos = new DerOutputStream();
		dos.putOID(contentType);
		encryptionAlgId.encode(dos);
		dos.write(DerValue.createTag(DerValue.TAG_CONTEXT, false, (byte) 0), encryptedContent);
		out.putDerValue(new DerValue(DerValue.tag_Sequence, dos.toByteArray()));
	}

	/**
	 * Encode the content info in DER form to the stream.
	 * 
	 * @param out
	 *            the outputstrean to emit the encoded content info to
	 * @exception IOException
	 *                on encoding error
	 */
	@Override
	public void derEncode(OutputStream out) throws IOException {
		// Delegates to encode so both entry points produce the same bytes.
		DerOutputStream dos = new DerOutputStream();
		encode(dos);
		dos.derEncode(out);
	}

	public String toString() {
		return "JEncryptedContentInfo=[ contentType=" + this.contentType + "\n encryptionAlgId=" + this.encryptionAlgId
				+ "\n encryptedContent=" + this.encryptedContent + " ]\n";
	}

}
