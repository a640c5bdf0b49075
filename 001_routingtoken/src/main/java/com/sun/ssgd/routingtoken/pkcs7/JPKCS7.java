package com.sun.ssgd.routingtoken.pkcs7;

import java.io.IOException;
import java.io.OutputStream;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.ParsingException;
import sun.security.util.DerEncoder;
import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

/**
 * PKCS #7 data, including signed data or enveloped data.
 */
public class JPKCS7 implements DerEncoder {

	// content type of this PKCS7
	protected ObjectIdentifier contentType;

	/**
	 * Only the field matching contentType is set by the constructors; the other stays null.
	 */
	protected JEnvelopedData envelopedData;
	protected JSignedData signedData;

	public JPKCS7(JSignedData signedData) {
		contentType = ContentInfo.SIGNED_DATA_OID;
		this.signedData = signedData;
	}

	public JPKCS7(JEnvelopedData envelopedData) {
		contentType = ContentInfo.ENVELOPED_DATA_OID;
		this.envelopedData = envelopedData;
	}

	public JPKCS7(DerInputStream derin) throws ParsingException, IOException {
		ContentInfo ci = new ContentInfo(derin);
		// check and set the contentType
		contentType = ci.getContentType();
		// The content bytes are parsed again by a fresh stream so JEnvelopedData starts at its own
		// SEQUENCE.
		byte[] inpb = ci.getContent().toByteArray();
		// initialize the contents if present

		DerInputStream ders = new DerInputStream(inpb);

		// JSignedData parses the whole ContentInfo itself, so derin is rewound first. This expects
		// derin to have started at the ContentInfo.
		if (isSignedData()) {
			// signed data is parsed from the whole ContentInfo again
			derin.reset();
			signedData = JSignedData.newInstanceFromPKCS7(derin);
		} else if (isEnvelopedData()) {
			envelopedData = new JEnvelopedData(ders);
		} else {
			throw new ParsingException("Unhandled content type for PKCS#7 data: " + ci);
		}
	}

	public boolean isSignedData() {
		return contentType.equals(ContentInfo.SIGNED_DATA_OID);
	}

	public boolean isEnvelopedData() {
		return contentType.equals(ContentInfo.ENVELOPED_DATA_OID);
	}

	/**
	 * Returns the signed data content.
	 * 
	 * @return the signed data content.
	 */
	public JSignedData getSignedData() {
		// Returns null unless the content type is signed data, even if the field was set.
		if (isSignedData())
			return signedData;
		else
			return null;
	}

	public JEnvelopedData getEnvelopedData() {
		if (isEnvelopedData())
			return envelopedData;
		else
			return null;
	}

	/**
	 * Encodes the signed or enveloped data to a DER output stream.
	 * 
	 * @param out
	 *            the DerOutputStream to write to
	 */

	public void encode(DerOutputStream out) throws IOException {
		// Signed data writes its own ContentInfo wrapper. Enveloped data is wrapped here. Any
		// other type throws IOException.
		if (isSignedData()) {
			signedData.encodeToPKCS7(out);
		} else if (isEnvelopedData()) {
			DerOutputStream dos = new DerOutputStream();
			this.envelopedData.derEncode(dos);
			new ContentInfo(contentType, new DerValue(dos.toByteArray())).encode(out);
		} else {
			throw new IOException("Unsupported ContentType: " + contentType);
		}
	}

	/**
	 * Encode the content info in DER form to the stream.
	 * 
	 * @param out
	 *            the outputstream to emit the encoded content info to
	 * @exception IOException
	 *                on encoding error
	 */
	@Override
	public void derEncode(OutputStream out) throws IOException {
		DerOutputStream dos = new DerOutputStream();
		encode(dos);
		dos.derEncode(out);
	}

	public String toString() {
		if (isSignedData()) {
			return "JPKCS7=[\n" + this.signedData.toString() + "\n]";
		} else if (isEnvelopedData()) {
			return "JPKCS7=[\n" + this.envelopedData.toString() + "\n]";
		} else {
			return "invalid";
		}
	}

}
