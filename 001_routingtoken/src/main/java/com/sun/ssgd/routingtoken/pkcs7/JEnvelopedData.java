package com.sun.ssgd.routingtoken.pkcs7;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import sun.security.pkcs.ParsingException;
import sun.security.util.DerEncoder;
import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;

/**
 * The EnvelopedData type.
 *
 * <pre>
 * EnvelopedData ::= SEQUENCE {
 *	version Version,
 *	recipientInfos RecipientInfos,
 *	encryptedContentInfo EncryptedContentInfo }
 * </pre>
 *
 * Version ::= INTEGER
 *
 * RecipientInfos ::= SET of RecipientInfo
 *
 */
public class JEnvelopedData implements DerEncoder {

	protected JRecipientInfo[] recipientInfos;
	protected JEncryptedContentInfo encContentInfo;

	/**
	 * Parsing rejects any version but 0, and encoding always writes 0.
	 */
	protected static final int VERSION = 0;

	/**
	 * Constructor.
	 *
	 * @param recipientInfos
	 *            The RecipientInfos of the owner of the private key
	 * @param encContentInfo
	 *            The EncryptedContentInfo
	 */
	public JEnvelopedData(JRecipientInfo[] recipientInfos, JEncryptedContentInfo encContentInfo) {
		this.recipientInfos = recipientInfos;
		this.encContentInfo = encContentInfo;
	}

	/**
	 * Constructor from the DER encoding of a PKCS#7 EnvelopedData
	 *
	 * @param in
	 *            DerInputStream containing the DER encoding of the EnvelopedData PKCS#7
	 */
	JEnvelopedData(DerInputStream in) throws IOException, ParsingException {
		// Reads version, the RecipientInfo SET and the EncryptedContentInfo in that order from one
		// inner stream. The last one is parsed from the stream that is left.
		DerValue seq = in.getDerValue();
		if (seq.getTag() != DerValue.tag_Sequence)
			throw new ParsingException("EnvelopedData sequence not found");
		DerInputStream ein = seq.toDerInputStream();

		// version
		int version = ein.getInteger();
		if (version != VERSION)
			throw new ParsingException("Wrong version for EnvelopedData. Need " + VERSION + ", got " + version);

		// recipientInfos
		DerValue recipientInfoSet = ein.getDerValue();
		if (recipientInfoSet.getTag() != DerValue.tag_Set)
			throw new ParsingException("Missing RecipientInfo set in EnvelopedData");
		DerInputStream ris = recipientInfoSet.toDerInputStream();
		Vector<JRecipientInfo> recipientInfoVector = new Vector<JRecipientInfo>();
		// Each RecipientInfo is parsed until the set's bytes run out. A truncated one fails the
		// parse. An empty set gives a zero-length array.
		try {
			while (ris.available() > 0) {
				recipientInfoVector.add(new JRecipientInfo(ris));
			}
		} catch (EOFException eofe) {
			throw new ParsingException("Truncated RecipientInfo in EnvelopedData");
		}
		this.recipientInfos = recipientInfoVector.toArray(new JRecipientInfo[0]);

		// Encrypted content info
		this.encContentInfo = new JEncryptedContentInfo(ein);
	}

	public JRecipientInfo[] getRecipientInfos() {
		return this.recipientInfos;
	}

	public JEncryptedContentInfo getEncryptedContentInfo() {
		return this.encContentInfo;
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
		// putOrderedSetOf sorts the encoded recipient infos, as DER requires for a SET OF, so the
		// written order can differ from the array order.
		DerOutputStream dos = new DerOutputStream();
		// version
		dos.putInteger(VERSION);
		// recipientInfos
		dos.putOrderedSetOf(DerValue.tag_Set, recipientInfos);
		// encrypted contents
		encContentInfo.encode(dos);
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
		DerOutputStream dos = new DerOutputStream();
		encode(dos);
		dos.derEncode(out);
	}

	public String toString() {
		String ret = "JEnvelopedData=\n[ version=" + VERSION + ",\n recipientInfos=[\n";
		// Expects recipientInfos and encContentInfo to be non-null; a null field throws
		// NullPointerException here.
		for (int i = 0; i < this.recipientInfos.length; i++) {
			ret = ret + "RecipientsInfo[" + i + "]=[ " + recipientInfos[i] + " ]\n";
		}
		ret = ret + this.encContentInfo.toString();
		return ret;
	}
}
