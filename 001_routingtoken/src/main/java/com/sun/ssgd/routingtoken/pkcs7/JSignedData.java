package com.sun.ssgd.routingtoken.pkcs7;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.ParsingException;
import sun.security.pkcs.SignerInfo;
import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;

/**
 * SignedData ::= SEQUENCE { version Version, digestAlgorithms DigestAlgorithmIdentifiers, contentInfo ContentInfo,
 * 
 * [0] IMPLICIT ExtendedCertificatesAndCertificates OPTIONAL, [1] IMPLICIT CertificateRevocationLists OPTIONAL,
 * signerInfos SignerInfos }
 * 
 */

public class JSignedData {

	/**
	 * Every method delegates to this field. After the default constructor it stays null until
	 * decodeFromPKCS7 sets it, and any call before that throws NullPointerException.
	 */
	protected PKCS7 pkcs7;

	/**
	 * Constructs an PKCS7 SignedData type from digest algorithm ids, the signed content, a set of certificates and
	 * signer information.
	 * 
	 * @param digestAlgorithmsIds
	 *            the digest algorithm ids for this SignedData
	 * @param contentInfo
	 *            the content that is signed
	 * @param certificates
	 *            an array of X.509 certificates
	 * @param signerInfos
	 *            an array of signer information
	 */
	public JSignedData(AlgorithmId[] digestAlgorithmsIds, ContentInfo contentInfo,
			X509Certificate[] certificates, SignerInfo[] signerInfos) {
		// The arrays are handed to PKCS7 as given; this class keeps no copies of its own.
		pkcs7 = new PKCS7(digestAlgorithmsIds, contentInfo, certificates, signerInfos);
	}

	/**
	 * Default constructor.
	 * 
	 */
	public JSignedData() {

	}

	/**
	 * Returns an array of signer information.
	 * 
	 * @return an array of signer information.
	 */
	public SignerInfo[] getSignerInfos() {
		return pkcs7.getSignerInfos();
	}

	/**
	 * Gets the content from this SignedData.
	 * 
	 * @return the content.
	 */
	public ContentInfo getContentInfo() {
		return pkcs7.getContentInfo();
	}

	/**
	 * Gets the (signed) content bytes from this SignedData.
	 * 
	 * @return the signed content.
	 * @throws java.io.IOException
	 *             on error
	 */
	public byte[] getContentBytes() throws IOException {
		// Reads the bytes from the inner ContentInfo of the signed data, not from the outer PKCS#7
		// wrapper.
		return pkcs7.getContentInfo().getContentBytes();
	}

	/**
	 * Get all certificates in this PKCS7 object.
	 * 
	 * @return an array of X509 certificates.
	 */
	public X509Certificate[] getCertificates() {
		return pkcs7.getCertificates();
	}

	/**
	 * Returns the X.509 certificate listed in this PKCS7 block whose issuer name and serial number match the given
	 * ones.
	 * 
	 * @param issuerName
	 *            the name of the CA issuer, in X500Name form.
	 * @param serialNumber
	 *            the serial number of a cert.
	 * @return the X509Certificate, or null if no such certificate is in this SignedData.
	 */
	public X509Certificate getCertificate(BigInteger serialNumber, X500Name issuerName) {
		// Arguments go in serial-then-issuer order, matching PKCS7.getCertificate.
		return pkcs7.getCertificate(serialNumber, issuerName);
	}

	/**
	 * Returns a chain of X509Certificates for a given SignerInfo, if possible.
	 * 
	 * @param info
	 *            SignerInfo
	 * @return chain of X509Certificates, in java.util.ArrayList, if it is possible to construct one, otherwise null.
	 */
	public ArrayList<X509Certificate> getCertificateChain(SignerInfo info) throws IOException {
		// The chain is built by SignerInfo from the certificates held in this pkcs7.
		return info.getCertificateChain(pkcs7);
	}

	/**
	 * Return any X.509 CRL's in this SignedData. An array of X509CRLs is returned.
	 * 
	 * @return an array of the X.509 CRL's.
	 */

	public X509CRL[] getCRLs() {
		return pkcs7.getCRLs();
	}

	/**
	 * Get digest alogrithm Ids for this SignedData.
	 * 
	 * @return an array of AlgorithmId for the SignedData.
	 */
	public AlgorithmId[] getDigestAlgorithmsIds() {
		return pkcs7.getDigestAlgorithmIds();
	}

	/**
	 * Returns null if verify fails for this SignedData.
	 * 
	 * @return SignerInfo array
	 * @exception NoSuchAlgorithmException
	 *                if an algorithm is not available
	 * @exception SignatureException
	 *                on signature error
	 */
	public SignerInfo[] verify() throws NoSuchAlgorithmException, SignatureException {
		// Result and exceptions come straight from PKCS7.verify.
		return pkcs7.verify();
	}

	/**
	 * Writes the ASN.1 encoding of this object to the stream.
	 * 
	 * @exception IOException
	 *                if an error occurs while encoding this PKCS7 SignedData block.
	 */
	void encodeToPKCS7(DerOutputStream out) throws IOException {
		// encodeSignedData writes the whole ContentInfo with the signed data inside, which is why
		// JPKCS7 does not wrap it again.
		pkcs7.encodeSignedData(out);
	}

	static JSignedData newInstanceFromPKCS7(DerInputStream in) throws ParsingException, IOException {
		// The package-private way to fill pkcs7 after the default constructor.
		JSignedData ret = new JSignedData();
		ret.decodeFromPKCS7(in);
		return ret;
	}

	/**
	 * Parses PKCS7 signed data.
	 * 
	 * @param in
	 *            the SignedData data
	 */
	private void decodeFromPKCS7(DerInputStream in) throws ParsingException, IOException {
		// PKCS7 expects the stream at the start of a ContentInfo, which JPKCS7 ensures by
		// rewinding before calling.
		pkcs7 = new PKCS7(in);
	}

	public String toString() {
		return "JSignedData = [ PKCS7\n[\n" + this.pkcs7 + "\n]]";
	}
}
