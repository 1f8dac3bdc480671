/*
 * Holds the X509Data form of XML-signature key info: an issuer name paired with a serial number, a
 * subject name, a subject key identifier, a CRL and a list of certificates. generateKeyInfo writes
 * whichever fields are set into an X509Data DOM element, with DER data Base64-encoded and byte
 * strings hex-encoded, and parseKeyInfo reads those child elements back into the fields.
 * getCertificates returns the stored list or, when none is stored, queries a CertJ database by
 * issuer and serial, then subject name, then SKI, and caches the result in the certificates field
 * so later calls skip the database. Issuer name and serial number are required to be set together
 * when generating and when looking up.
 */
package com.rsa.certj.xml;

import com.rsa.certj.CertJ;
import com.rsa.certj.CertJException;
import com.rsa.certj.DatabaseService;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509CRL;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.cert.X509V3Extensions;
import com.rsa.certj.cert.extensions.SubjectKeyID;
import com.rsa.jsafe.JSAFE_PublicKey;

import java.io.Serializable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class X509Data
extends KeyInfo
implements Cloneable, Serializable
{
	/**
	 * Null means no certificates were supplied, which makes getCertificates fall back to a
	 * database lookup; getCertificates and clone cast each element to X509Certificate.
	 */
	private Vector certificates = null;
	private X500Name issuerName = null;
	/**
	 * Written and read as a hex string; only emitted or used in a lookup together with issuerName.
	 */
	private byte[] serialNum = null;
	private X500Name subjectName = null;
	private SubjectKeyID subjectKeyID = null;
	private X509CRL crl = null;
	
	public X509Data()
	{
	}
	
	public X509Data(X500Name issuerName, byte[] serialNum, X500Name subjectName,
		SubjectKeyID subjectKeyID, X509Certificate[] certificates,
		X509CRL crl)
	{
		this.issuerName = issuerName;
		this.serialNum = serialNum;
		this.subjectName = subjectName;
		this.subjectKeyID = subjectKeyID;

		// The array is copied into a new Vector, so later changes to the caller's array slots do
		// not reach this object; a null array leaves the field null, so getCertificates will query
		// a database.
		if (certificates != null) {
			this.certificates = new Vector(certificates.length);
			for (int i = 0; i < certificates.length; i++) {
				this.certificates.addElement(certificates[i]);
			}
		}

		this.crl = crl;
	}
	
	public int getKeyInfoType() 
	{
		return 2;
	}
	
	public String getKeyInfoName() 
	{
		return "X509Data";
	}
	
	protected Element generateKeyInfo(Document document) throws XMLException 
	{
		if (document == null) {
			throw new XMLException("Error in generating X509Data element: root document not available");
		}
		
		// Generate X509Data element 
		Element x509DataNode = document.createElement("X509Data");
		
		// Each newline-plus-six-spaces text node indents the next child; after the final
		// certificate a newline plus four spaces is written instead so the closing tag sits one
		// level out.
		x509DataNode.appendChild(document.createTextNode("\n      "));

		// Generate X509IssuerSerial and X509SerialNumber elements	
		if (this.issuerName != null) {
			// An issuer without a serial fails here, but a serial without an issuer is simply not
			// written, since it is only checked inside this branch.
			if (this.serialNum == null) {
				throw new XMLException("Error in generating X509Data element: Serial number and issuer name must be present together");
			}
			Node x509IssuerSerialNode = document.createElement("X509IssuerSerial");
			x509DataNode.appendChild(x509IssuerSerialNode);
			x509DataNode.appendChild(document.createTextNode("\n      "));

			Node x509IssuerNameNode = document.createElement("X509IssuerName");
			x509IssuerNameNode.appendChild(document.createTextNode(this.issuerName.toString()));

			Node x509SerialNode = document.createElement("X509SerialNumber");
			// The whole serial array is written as hex, from offset 0 to its full length.
			x509SerialNode.appendChild(document.createTextNode(ParserHandler.byteArrayToHexString(this.serialNum, 0, this.serialNum.length)));

			x509IssuerSerialNode.appendChild(document.createTextNode("\n        "));
			x509IssuerSerialNode.appendChild(x509IssuerNameNode);
			x509IssuerSerialNode.appendChild(document.createTextNode("\n        "));
			x509IssuerSerialNode.appendChild(x509SerialNode);
			x509IssuerSerialNode.appendChild(document.createTextNode("\n      "));
		}
		
		// Generate X509SubjectName
		if (this.subjectName != null) {
			Node x509SubjectNameNode = document.createElement("X509SubjectName");
			x509SubjectNameNode.appendChild(document.createTextNode(this.subjectName.toString()));
			x509DataNode.appendChild(x509SubjectNameNode);
			x509DataNode.appendChild(document.createTextNode("\n      "));
		}

		// Generate X509SKI
		if (this.subjectKeyID != null) {
			Node x509SKINode = document.createElement("X509SKI");
			// An SKI whose key ID is null still produces an X509SKI element, just an empty one.
			if (this.subjectKeyID.getKeyID() != null) {
				x509SKINode.appendChild(document.createTextNode(ParserHandler.byteArrayToHexString(this.subjectKeyID.getKeyID(), 0, this.subjectKeyID.getKeyID().length)));
			}
			x509DataNode.appendChild(x509SKINode);
			x509DataNode.appendChild(document.createTextNode("\n      "));
		}

		// Add X509CRL element
		try {
			if (this.crl != null) {
				Node x509CRLNode = document.createElement("X509CRL");
				// The buffer is sized from getDERLen so that getDEREncoding fills it exactly; the
				// DER bytes are then Base64-encoded into the element's text.
				byte[] encCRL = new byte[this.crl.getDERLen(0)];
				this.crl.getDEREncoding(encCRL, 0, 0);
				byte[] encCRL_base64 = Base64Transformer.encodeBase64(encCRL, 0, encCRL.length);
				x509CRLNode.appendChild(document.createTextNode(new String(encCRL_base64)));
				x509DataNode.appendChild(x509CRLNode);
				x509DataNode.appendChild(document.createTextNode("\n      "));
			}
			
			// Add one or more X509Certificate elements
			if ((this.certificates != null) && (this.certificates.size() > 0)){
				for (int i = 0; i < certificates.size(); i++) {
					Node x509CertificatesNode = document.createElement("X509Certificate");
					// A null entry creates no element and no indent text, so it is dropped from
					// the output entirely.
					if (this.certificates.elementAt(i) != null) {
						byte[] encCert = new byte[((X509Certificate)this.certificates.elementAt(i)).getDERLen(0)];
						((X509Certificate)this.certificates.elementAt(i)).getDEREncoding(encCert, 0, 0);
						byte[] encCert_base64 = Base64Transformer.encodeBase64(encCert, 0, encCert.length);
						x509CertificatesNode.appendChild(document.createTextNode(new String(encCert_base64)));
						x509DataNode.appendChild(x509CertificatesNode);
						if (i == this.certificates.size()-1) { // it's the end of the certificate parts
							x509DataNode.appendChild(document.createTextNode("\n    "));
						}
						else {
							x509DataNode.appendChild(document.createTextNode("\n      "));
						}
					}
				}
			}
		}
		catch (CertificateException ce) {
			// Encoding failures from either the CRL or any certificate end up here and abort the
			// whole element.
			throw new XMLException("Error in generating X509Data element:Can't load X509Certificate data: " + ce.getMessage());
		}

		return x509DataNode;
	}
	
	/**
	 * A null element does nothing. Fields whose child elements are absent keep their earlier
	 * values; getElementsByTagName searches all descendants and only the first match is used,
	 * except for X509Certificate where every match is read. Any failure, including the
	 * missing-serial XMLException thrown inside the try, is caught below and rewrapped with a
	 * certificate-loading message.
	 */
	protected void parseKeyInfo(Element element) throws XMLException
	{
		byte[] encCRL = null;
		byte[] encCert = null;

		if (element != null) {
			try {
				// Convert encoded X509CRL data into X509CRL object
				NodeList crlNodes = element.getElementsByTagName("X509CRL");
				if (crlNodes.getLength() > 0) {
					NodeList crlChildren = crlNodes.item(0).getChildNodes();
					if (crlChildren.getLength() > 0) {
						String nodeValue = crlChildren.item(0).getNodeValue();
						// Only the first child node's text is decoded, using the platform default
						// charset for the bytes.
						encCRL = Base64Transformer.decodeBase64Data(nodeValue.getBytes(), 0, nodeValue.getBytes().length);
						this.crl = new X509CRL(encCRL, 0, 0);
					}
				}

				// Set X509SubjectName
				NodeList subjectNameNodes = element.getElementsByTagName("X509SubjectName");
				if (subjectNameNodes.getLength() > 0) {
					NodeList subjectNameChildren = subjectNameNodes.item(0).getChildNodes();
					if (subjectNameChildren.getLength() > 0) {
						// Strip the any extra spaces added to the end of DN
						String subjectName_str = subjectNameChildren.item(0).getNodeValue().replace('\n', ' ');
						subjectName_str = removeEndSpaces(subjectName_str);
						this.subjectName = new X500Name(subjectName_str);
					}
				}

				// Set X509SKI
				NodeList skiNodes = element.getElementsByTagName("X509SKI");
				if (skiNodes.getLength() > 0) {
					NodeList skiChildren = skiNodes.item(0).getChildNodes();
					if (skiChildren.getLength() > 0) {
						byte[] keyID = ParserHandler.hexStringToByteArray(skiChildren.item(0).getNodeValue());
						this.subjectKeyID = new SubjectKeyID(keyID, 0, keyID.length, false);
					}
				}

				// Set X509IssuerSerial
				NodeList issuerNameNodes = element.getElementsByTagName("X509IssuerName");
				if (issuerNameNodes.getLength() > 0) {
					NodeList serialNumberNodes = element.getElementsByTagName("X509SerialNumber");
					// The serial element is required whenever an issuer element exists; if it is
					// present but empty, serialNum keeps its earlier value.
					if  (serialNumberNodes.getLength() == 0) {
						throw new XMLException("IssuerName and serial number both are needed");
					}

					NodeList serialNumberChildren = serialNumberNodes.item(0).getChildNodes();
					if (serialNumberChildren.getLength() > 0) {
						this.serialNum = ParserHandler.hexStringToByteArray(serialNumberChildren.item(0).getNodeValue());
					}

					NodeList issuerNameChildren = issuerNameNodes.item(0).getChildNodes();
					if (issuerNameChildren.getLength() > 0) {					
						// Strip the any extra spaces added to the end of DN
						String issuerName_str = issuerNameChildren.item(0).getNodeValue().replace('\n', ' ');
						issuerName_str = removeEndSpaces(issuerName_str);
						this.issuerName = new X500Name(issuerName_str);
					}
				}

				// Set X509Certificates
				NodeList certificateNodes = element.getElementsByTagName("X509Certificate");
				// The stored list is cleared only when at least one X509Certificate element
				// exists; otherwise earlier certificates are kept and the loop below runs zero
				// times.
				if (certificateNodes.getLength() > 0) {
					if (this.certificates == null) {
						this.certificates = new Vector(certificateNodes.getLength());
					}
					else {
						this.certificates.ensureCapacity(certificateNodes.getLength());
						this.certificates.removeAllElements();
					}
				}

				NodeList certificateChildren = null;
				X509Certificate cert;
				
				for (int i = 0; i < certificateNodes.getLength(); i++) {
					certificateChildren = certificateNodes.item(i).getChildNodes();
					if (certificateChildren.getLength() > 0) {
						String nodeValue = certificateChildren.item(0).getNodeValue();
						// Entries with no text, or whose Base64 decoding yields null, are skipped
						// instead of failing.
						if (nodeValue != null) {
							encCert = Base64Transformer.decodeBase64Data(nodeValue.getBytes(), 0, nodeValue.getBytes().length);
							if (encCert != null) {
								cert = new X509Certificate(encCert, 0, 0);
								this.certificates.addElement(cert);
							}
						}
					}
				}
			}
			catch (Exception e) {
				throw new XMLException("Error in loading X509Certificate: " + e.getMessage());
			}
		}
	}

	/**
	 * Scans back from the end and returns the prefix up to the last non-space character; only the
	 * space character is trimmed. Example: "ab  " checks length 4 and 3 (spaces), stops at 2 ("b")
	 * and returns "ab"; an empty or all-space string returns "".
	 */
	private String removeEndSpaces(String s) 
	{
		for (int length = s.length(); length > 0; length--) {
			String last = s.substring(length-1, length);
			if (last.equals(" ")) {
				continue;
			}
			else {
				return s.substring(0, length);
			}
		}

		return s.substring(0, 0);
	}

	// Set the fields that the apps can change on the fly
	public void setX509SubjectName(X500Name subjectName)
	{
		this.subjectName = subjectName;	
	}

	/**
	 * No pairing check happens here; a mismatch only surfaces in generateKeyInfo or
	 * getCertificates.
	 */
	public void setX509IssuerSerial(X500Name issuerName, byte[] serialNum)
	{
		this.issuerName = issuerName;
		this.serialNum = serialNum;
	}

	public void setX509SKI(SubjectKeyID subjectKeyID)
	{
		this.subjectKeyID = subjectKeyID;
	}

	public void setX509CRL(X509CRL crl)
	{
		this.crl = crl;
	}

	public void setKey(JSAFE_PublicKey key) throws XMLException
	{
		// Always fails: this key info carries certificates rather than a bare key, matching hasKey
		// returning false and getKey returning null.
		throw new XMLException("X509Data should not store key");
	}

	public void setCertificates(Certificate[] certs)
	{
		// A null array leaves the current list untouched; otherwise the list's contents are
		// replaced and the certificates are stored by reference.
		if (certs != null) {

			if (this.certificates == null) {
				this.certificates = new Vector(certs.length);
			}
			else {
				this.certificates.ensureCapacity(certs.length);
				this.certificates.removeAllElements();
			}

			for (int i = 0; i < certs.length; i++) {
				this.certificates.addElement(certs[i]);
			}
		}
	}

	/**
	 * This method only retrieves X509Certificate, instead of generic Certficate type,
	 * from the key info data.
	 */
	public Certificate[] getCertificates(CertJ certj) throws XMLException
	{
		// A stored list, even an empty one, is returned as an array without touching the database.
		if (this.certificates != null) {
			X509Certificate[] certs = new X509Certificate[this.certificates.size()];
			this.certificates.copyInto(certs);
			return certs;
		}
		else { // Try to retrieve certificates from CertJ database
			if (certj == null) {
				throw new XMLException("Can't retrieve certificates: certj object is null");
			}

			try {
				DatabaseService dbLookup = (DatabaseService)certj.bindServices(1);
				
				// The CRL, when set, is inserted into the database before any certificate query
				// runs.
				if (this.crl != null) {
					dbLookup.insertCRL(this.crl);
				}

				// Find all certificates matching both serial numbers and issuer name
				Vector certificates = new Vector();
				// Exactly one of the two being set is rejected; this XMLException is not caught by
				// the handlers below and propagates unchanged.
				if (((this.issuerName != null) && (this.serialNum == null)) || ((this.serialNum != null) && (this.issuerName == null))) {
					throw new XMLException("Serial number and issuer name must be present at the same time");
				}
				else {
					if (this.issuerName != null) {
						dbLookup.selectCertificateByIssuerAndSerialNumber(this.issuerName, this.serialNum, certificates);
					}
				}

				// Find the certificates matching the subject name
				if (this.subjectName != null) {
					// With earlier candidates, the subject name only filters them into
					// this.certificates, which the SKI then filters in turn. With none, it becomes
					// the database query.
					if (certificates.size() != 0) {
						// Need to match it with the previous found certificates
						this.certificates = new Vector();
						for (int i = 0; i < certificates.size(); i++) {
							// Only candidates whose subject matches through compareSubjectName
							// survive into the new list.
							if (((X509Certificate)certificates.elementAt(i)).compareSubjectName(this.subjectName)) {
								this.certificates.addElement((X509Certificate)certificates.elementAt(i));
							}
						}	
						certificates = this.certificates;
					}
					else {
						dbLookup.selectCertificateBySubject(this.subjectName, certificates);
					}
				}

				// Find the certificate by subject key id
				if (this.subjectKeyID != null) {
					SubjectKeyID ski = null;

					// Compares the whole key ID byte by byte; IDs of different lengths never
					// match. Candidates that the subject name filtered out are not looked up again.
					if (certificates.size() != 0 || this.certificates != null) {
						// The list is rebuilt from scratch, so only candidates whose SKI extension
						// matches are kept.
						this.certificates = new Vector();
						for (int i = 0; i < certificates.size(); i++) {
							X509V3Extensions exts = ((X509Certificate)certificates.elementAt(i)).getExtensions();	
							if (exts != null) {
								// 14 is the subject key identifier extension type
								ski = (SubjectKeyID)exts.getExtensionByType(14);
								if (ski != null) {
									byte[] keyIdFromExts = ski.getKeyID();
									byte[] keyIdFromUserSuppliedSKI = this.subjectKeyID.getKeyID();
									if (keyIdFromExts != null && 
										keyIdFromUserSuppliedSKI != null &&
										keyIdFromExts.length == keyIdFromUserSuppliedSKI.length) {
										int j;
										for (j = 0; j < keyIdFromExts.length; j++) {
											if (keyIdFromExts[j] != keyIdFromUserSuppliedSKI[j]) {
												break;
											}
										}

										// Example: keys {1,2,3} and {1,2,4} break at j = 2, so j
										// is not 3 and the certificate is skipped; only a
										// full-length match reaches this add.
										if (j == keyIdFromExts.length) {
											this.certificates.addElement((X509Certificate)certificates.elementAt(i));
										}
									}
								}
							}
						}
					}
					else {
						// With no earlier candidates, the supplied SKI is wrapped as the sole
						// extension and used as the database query; the block below then caches
						// the results.
						X509V3Extensions exts = new X509V3Extensions(1);
						exts.addV3Extension(this.subjectKeyID);
						dbLookup.selectCertificateByExtensions(null, exts, certificates);
					}
				}
			
				// Reached only if no filter step ran. The raw candidates are then cached and
				// returned, so later calls skip the database.
				if (this.certificates == null) {
					this.certificates = new Vector(certificates.size());
					for (int i = 0; i < certificates.size(); i++) {
						this.certificates.addElement((X509Certificate)certificates.elementAt(i));
					}

					X509Certificate[] certs = new X509Certificate[this.certificates.size()];
					this.certificates.copyInto(certs);
					return certs;
				}
			}
			catch (CertJException cje) {
				// Database and certificate errors are both rewrapped as XMLException with the
				// underlying message.
				throw new XMLException("Can't retrieve certificate: " + cje.getMessage());
			}
			catch (CertificateException ce) {
				throw new XMLException("Can't retrieve certificate: " + ce.getMessage());
			}
		}

		// Reached when a subject or SKI filter has already filled this.certificates, with its
		// matches only.
		X509Certificate[] certs = new X509Certificate[this.certificates.size()];
		this.certificates.copyInto(certs);
		return certs;
	}

	public X509CRL getX509CRL()
	{
		return this.crl;
	}

	public SubjectKeyID getX509SKI()
	{
		return this.subjectKeyID;
	}

	public X500Name getX509SubjectName()
	{
		return this.subjectName;
	}
	
	public X500Name getX509IssuerName()
	{
		return this.issuerName;
	}

	public byte[] getSerialNum()
	{
		return this.serialNum;
	}

	/**
	 * Fixed answers: hasKey is always false and hasCertificate always true, whether or not any
	 * certificates are stored.
	 */
	public boolean hasKey()
	{
		return false;
	}
	
	public JSAFE_PublicKey getKey()
	{
		return null;	
	}
	
	public boolean hasCertificate()
	{
		return true;
	}

	public Object clone() throws CloneNotSupportedException
	{
		// Every field of this class is replaced with its own copy, including each certificate and
		// the serial array, so changing the clone does not alter the original's objects.
		X509Data x509data = (X509Data)super.clone();

		if (this.issuerName != null) {
			x509data.issuerName = (X500Name)(this.issuerName).clone();
		}

		if (this.serialNum != null) {
			x509data.serialNum = this.serialNum.clone();
		}

		if (this.subjectName != null) {
			x509data.subjectName = (X500Name)(this.subjectName).clone();
		}

		if (this.subjectKeyID != null) {
			x509data.subjectKeyID = (SubjectKeyID)(this.subjectKeyID).clone();
		}

		if (this.certificates != null) {
			x509data.certificates = new Vector(this.certificates.size());
			for (int i = 0; i < this.certificates.size(); i++) {
				x509data.certificates.addElement(((X509Certificate)this.certificates.elementAt(i)).clone());
			}
		}
		
		if (this.crl != null) {
			x509data.crl = (X509CRL)(this.crl).clone();
		}

		return x509data;
	}
}
