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
 * The RecipientInfo type.
 * 
 * <pre>
 * RecipientInfo ::= SEQUENCE {
 *		version Version,
 *		issuerAndSerialNumber IssuerAndSerialNumber,
 *		keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
 *		encryptedKey EncryptedKey }
 * </pre>
 * 
 * Version ::= INTEGER
 * 
 * IssuerAndSerialNumber ::= SEQUENCE {
 * 
 * issuer Name, serialNumber CertificateSerialNumber }
 * 
 * KeyEncryptionAlgorithmIdentifier ::= AlgorithmIdentifier
 * 
 * EncryptedKey ::= OCTET STRING
 * 
 */
public class JRecipientInfo implements DerEncoder {

	/**
	 * Issuer and serial number together identify the recipient certificate.
	 */
	protected X500Name issuer;
	protected BigInteger serialNumber;
	protected AlgorithmId keyEncryptionAlgId;
	protected byte[] encryptedKey;

	/**
	 * Parsing rejects any version but 0, and encoding always writes 0.
	 */
	protected static final int VERSION = 0;

	/**
	 * Constructor.
	 * 
	 * @param issuer
	 *            The X500Name of the Issuer of the recipient certificate
	 * @param serialNumber
	 *            The serial number of the recipient certificate
	 * @param keyEncryptionAlgId
	 *            The public key algorithm
	 * @param encryptedKey
	 *            The encrypted content-encryption key
	 */
	public JRecipientInfo(X500Name issuer, BigInteger serialNumber, AlgorithmId keyEncryptionAlgId, byte[] encryptedKey) {
		this.issuer = issuer;
		this.serialNumber = serialNumber;
		this.keyEncryptionAlgId = keyEncryptionAlgId;
		this.encryptedKey = encryptedKey;
	}

	/**
	 * Constructor from the DER encoding of the RecipientInfo.
	 * 
	 * @param in
	 *            DerInputStream containing the DER encoding of the RecipientInfo PKCS#7
	 */
	public JRecipientInfo(DerInputStream in) throws IOException, ParsingException {
		// The body is read as version, IssuerAndSerialNumber, key algorithm, then encrypted key.
		// encode writes the same order, and neither may be reordered alone.
		DerValue seq = in.getDerValue();
		if (seq.getTag() != DerValue.tag_Sequence)
			throw new ParsingException("RecipientInfo sequence not found");
		DerInputStream rin = seq.toDerInputStream();

		// Version
		int version = rin.getInteger();
		if (version != VERSION)
			throw new ParsingException("Wrong version for RecipientInfo. Need " + VERSION + ", got " + version);

		// IssuerAndSerialNumber
		DerValue isns = rin.getDerValue();
		if (isns.getTag() != DerValue.tag_Sequence)
			throw new ParsingException("RecipientInfo IssuerAndSerial sequence not found");
		// Issuer name and serial number are read one after the other from the same nested
		// SEQUENCE, name first.
		DerInputStream isis = isns.toDerInputStream();
		this.issuer = new X500Name(isis);
		// CertificateSerialNumber yields a SerialNumber under NUMBER, which is unwrapped to a
		// BigInteger.
		this.serialNumber = new CertificateSerialNumber(isis).get(CertificateSerialNumber.NUMBER).getNumber();

		// Key Encryption Algorithm
		this.keyEncryptionAlgId = AlgorithmId.parse(rin.getDerValue());

		// Encrypted Key
		this.encryptedKey = rin.getOctetString();
	}

	public X500Name getIssuer() {
		return this.issuer;
	}

	public BigInteger getSerialNumber() {
		return this.serialNumber;
	}

	public AlgorithmId getKeyEncryptionAlgId() {
		return this.keyEncryptionAlgId;
	}

	/**
	 * Returns the stored array itself, so changes by the caller change what encode writes.
	 */
	public byte[] getEncryptedKey() {
		return this.encryptedKey;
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
		DerOutputStream dos = new DerOutputStream();
		// version
		dos.putInteger(VERSION);

		// put IssuerAndSerialNumber
		DerOutputStream isns = new DerOutputStream();
		this.issuer.encode(isns);
		(new CertificateSerialNumber(this.serialNumber)).encode(isns);
		dos.putDerValue(new DerValue(DerValue.tag_Sequence, isns.toByteArray()));

		// put KeyEncryptionAlgId
		keyEncryptionAlgId.encode(dos);

		// put EncryptedKey
		dos.putOctetString(encryptedKey);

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
		return "JRecipientInfo=[ version=" + VERSION + "\n issuer=" + this.issuer + "\n serial=" + this.serialNumber
				+ "\n keyEncryptionAlgId=" + this.keyEncryptionAlgId + "\n encryptedKey=" + this.encryptedKey
				+ " ]\n";
	}

}
