package com.rsa.certj.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.BaseMarkupSerializer;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ParserHandler
{
	/**
	 * Declared as the output encoding by write.
	 */
	public static String PRINTWRITER_ENCODING = "UTF-8";
	public static String DTD_LOCATION = "C:/xmldsig-core-schema.dtd";

	private static boolean setValidation = false;
	private static boolean setNameSpaces = true;
	private static boolean setSchemaSupport = true;


	/**
	 * Reads and parses a URL or file path into XMLSignature objects.
	 * @param documentURL A <code>String</code> representing the URL of the file
	 * @return XMLSignature[]
	 * @exception XMLException If IO errors occurrs during reading of the file.
	 */

	public static XMLSignature[] read(String documentURL) throws XMLException
	{
		if ( documentURL == null ) throw new XMLException("Can't read a null file");

		InputSource inp_src=null;
		try
		{
			// A string that parses as a URL is opened as one. Only a MalformedURLException falls
			// back to a file path, and the message then reports both failures. An I/O error on a
			// well-formed URL does not fall back.
			URL url = new URL(documentURL);
			InputStream is = url.openStream();
			inp_src = new InputSource(is);
		}catch(MalformedURLException mae)
		{
			try
			{
				FileInputStream fin = new FileInputStream(documentURL);
				inp_src = new InputSource(fin);
			}catch(IOException e)
			{
				throw new XMLException("Can't read file: "+mae.getMessage()+"\n or "+e.getMessage());
			}
		}catch(IOException e)
		{
			throw new XMLException("Can't read file "+e.getMessage());
		}

		return read(inp_src);

	}


	/**
	 * The <code>read</code> method reads an XML signature file, parses it into a DOM Document and
	 * instantiates an XMLSignature object.
	 * @param XMLSignatureFile A <code>File</code> object representing the signature file.
	 * @return XMLSignature[]
	 * @exception XMLException if IO errors occur.
	 * @see org.w3c.dom.Document org.w3c.dom.Document
	 */

	public static XMLSignature[] read( File XMLSignatureFile ) throws XMLException
	{
		if (XMLSignatureFile == null)
			throw new XMLException("Error in reading XML document: File object is null");
		InputSource inp_src = null;
		try
		{
			FileInputStream fin = new FileInputStream(XMLSignatureFile);
			inp_src = new InputSource(fin);
		}catch(IOException e)
		{
			throw new XMLException("Can't read file: "+e.getMessage());
		}
		return(read(inp_src));
	}

	/**
	 * The <code>read</code> method reads an XML signature document from an <code>InputStream</code>
	 * and parses it into a Document object.
	 * @param inputStream An input steam representing the signature document
	 * @return XMLSignature[]
	 * @exception XMLException if IO errors occur.
	 */
	public static XMLSignature[] read( InputStream inputStream ) throws XMLException
	{
		if ( inputStream == null ) throw new XMLException("inputStream is null");
		InputSource inp_src = new InputSource(inputStream);
		return read(inp_src);
	}

	/**
	 * The protected <code>read</code> method gets a DOM document from an InputSource.
	 */
	protected static XMLSignature[] read( InputSource inputSource ) throws XMLException
	{
		if (inputSource == null)
			throw new XMLException("Can't read the file: file is null");

		Document document = null;
		DOMParser parser = null;
		try
		{
			parser = new DOMParser();
			parser.setFeature("http://xml.org/sax/features/validation", setValidation);
			parser.setFeature("http://xml.org/sax/features/namespaces", setNameSpaces);
			parser.setFeature("http://apache.org/xml/features/validation/schema", setSchemaSupport);
			// External entities and external DTDs are not loaded, so parsing reads only the given
			// input. Validation, namespaces and schema support follow the static flags.
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.parse(inputSource);
			document = parser.getDocument();
		}catch (SAXException se)
		{
			throw new XMLException("Error in parsing: "+se.getMessage());
		}catch(IOException ioe)
		{
			throw new XMLException("Error in reading: "+ioe.getMessage());
		}

        // getElementsByTagName matches the full tag name across all descendants in document order.
        // Nested Signature elements each get an entry, and prefixed names are not matched.
        NodeList sig_nodeList =	document.getElementsByTagName("Signature");
        if (sig_nodeList.getLength() == 0)
			throw new XMLException("This document does not contain XML signature.");

    	XMLSignature XS[] = new XMLSignature[sig_nodeList.getLength()];

		// Parse all the signatures and stores them in the XS array

     	for (int i=0;i<sig_nodeList.getLength();i++)
		{
        	XS[i] = new XMLSignature();
        	XS[i].setDocument(document);

			/** Get the signature element */

			XS[i].setSignatureElement((Element)sig_nodeList.item(i));
        	Element sig_el = (Element) sig_nodeList.item(i);

			/** check  whether the signature element has the XML namespace attribute set */

            if (sig_el.hasAttribute("xmlns"))
            	XS[i].setXMLNamespace(sig_el.getAttribute("xmlns"));

			/** Get the signature ID */

            if (sig_el.hasAttribute("Id"))
            	XS[i].setSignatureID(sig_el.getAttribute("Id"));

			/** Get the canonicalization element */

			NodeList canonEls = sig_el.getElementsByTagName("CanonicalizationMethod");
			if(canonEls.getLength()==0)
				throw new XMLException("Error in reading XML Signature document:"+
								   "Canonicalization required");
			// Only the first descendant CanonicalizationMethod is used.
			Element canonEl = (Element)canonEls.item(0);
			String canonMethodStr = canonEl.getAttribute("Algorithm");
			if(canonMethodStr.length() == 0)
				throw new XMLException("Error in reading XML Signature document:"+
							"Canonicalization required");
			XS[i].setCanonicalizationMethod(canonMethodStr);

			/** get the SignedInfo element */

			NodeList signedInfoEl = sig_el.getElementsByTagName("SignedInfo");
			if(signedInfoEl.getLength()==0)
                 throw new XMLException("Error in reading XML signature document:"+
                                     "SignedInfo not available");


			// SignedInfo is searched among all descendants, so a nested signature's SignedInfo may
			// come first. The loop stops at the one whose parent is this Signature.
			int signedInfoNum;
			for (signedInfoNum = 0; signedInfoNum < signedInfoEl.getLength(); signedInfoNum++)
			{
				/*
				 * Make sure the SignedInfo element we pick up is in fact a direct child of the
				 * signature element.
				 */
				if (signedInfoEl.item(signedInfoNum).getParentNode() == sig_el)
					break;
			}

 			XS[i].setSignedInfo(signedInfoEl.item(signedInfoNum));

			/* get the SignatureMethod element */

			NodeList signatureMethodEls = sig_el.getElementsByTagName("SignatureMethod");

			if(signatureMethodEls.getLength()==0)
				throw new XMLException("Error in reading XML signature document:"+
                                         "SignatureMethod not available");

			// Only the first descendant SignatureMethod is used.
			Element signatureMethodEl = (Element)signatureMethodEls.item(0);
		    String signature_method = signatureMethodEl.getAttribute("Algorithm");

			if(signature_method.length() == 0)
		       throw new XMLException("Error in reading XML signature document: SignaureMethod not set");

			 // HMACOutputLength is read only for algorithms in SUPPORTED_MAC_ALGORITHMS, and the
			 // text of its first child is parsed as a decimal int. Without that element the length
			 // on XS is left as it was.
			 for (int k=0;k<XMLSignature.SUPPORTED_MAC_ALGORITHMS.length;k++)
               if (signature_method.equals(XMLSignature.SUPPORTED_MAC_ALGORITHMS[k]))
               {
                   NodeList hmacLenEls = signatureMethodEl.getElementsByTagName("HMACOutputLength");
                   if (hmacLenEls.getLength() > 0)
                   {
                       Element  hmacLenEl = (Element) hmacLenEls.item(0);
                       int n = Integer.parseInt(hmacLenEl.getChildNodes().item(0).getNodeValue());
                       XS[i].setHMACOutputLen(n);
                   }
                   break;
               }

             XS[i].setSignatureMethod(signature_method);

			 NodeList referenceEls = sig_el.getElementsByTagName("Reference");
             int reference_count = referenceEls.getLength();
             if (reference_count <= 0)
               throw new XMLException("Error in reading XML signature document:Reference not present");

			 // The count above is taken before narrowing, so the narrowing always starts from a
			 // non-empty list.
			 referenceEls = getTopReferenceNodes(referenceEls);

			 Reference[] Ref= new Reference[referenceEls.getLength()];

			 for (int k=0; k<referenceEls.getLength(); k++)
			 {
			 	Ref[k]= new Reference();
			 	Ref[k].parseReference((Element)referenceEls.item(k));
			 }

		     XS[i].setReferences(Ref);

			NodeList signatureValueEls = sig_el.getElementsByTagName("SignatureValue");

 			if(signatureValueEls.getLength()==0)
                throw new XMLException("Error in reading XML signature document:"+
                                     "Signature value not available");

           	// The signature value is the text of the first child node, decoded from Base64.
           	Node signatureValue =signatureValueEls.item(0).getChildNodes().item(0);

			String bStr = signatureValue.getNodeValue();
			byte[] value = Base64Transformer.decodeBase64Data(bStr.getBytes(),0,bStr.getBytes().length);
			XS[i].setSignatureValue(value);

			/** Process XMLObjects */

			NodeList objectEls = sig_el.getElementsByTagName("Object");

			for (int k=0;k<objectEls.getLength();k++)
				XS[i].addXMLObject((Element)objectEls.item(k));

			/* check for dsig:Object */

			objectEls = sig_el.getElementsByTagName("dsig:Object");

			for (int k=0;k<objectEls.getLength();k++)
				XS[i].addXMLObject((Element)objectEls.item(k));

			// get the KeyInfo element

			NodeList keyEls = sig_el.getElementsByTagName("KeyInfo");

			 if (keyEls.getLength()> 0)
                 {
                     Element keyInfoEl = (Element) keyEls.item(0);
                     NodeList kinodes = keyInfoEl.getChildNodes();

                     // Element children are counted first so the KeyInfo array has no empty slots.
                     // Whitespace and other non-element children are skipped. Only the first
                     // KeyInfo element is used.
                     int keyInfoCount = 0;
                     for (int k=0;k<kinodes.getLength();k++)
                          if (kinodes.item(k).getNodeType() == Node.ELEMENT_NODE)
                                 keyInfoCount++;

                     KeyInfo kif[] = new KeyInfo[keyInfoCount];
                     int keyInfoIndex = 0;
                     for (int k=0;k<kinodes.getLength();k++)
                     {
                         if (kinodes.item(k).getNodeType() == Node.ELEMENT_NODE)
                         {
                                 kif[keyInfoIndex] =KeyInfo.getInstance(kinodes.item(k).getNodeName());
                                 kif[keyInfoIndex].parseKeyInfo((Element)kinodes.item(k));
                                 keyInfoIndex++;
                              }
                     }
                  XS[i].setKeyInfos(kif);
                }

			XS[i].setSignatureType(checkSignatureType(XS[i]));
		}

		return XS;

	}

	/* checkSignatureType(..) checks whether the signature is enveloped (2), enveloping (8) or detached (4) */

	private static int checkSignatureType(XMLSignature S)
	{
		// Returns on the first match: if any reference carries a transform from
		// ENVELOPED_SIGNATURE_LIST, the whole signature is enveloped (2), whatever the other
		// references hold.
		Reference Ref[]=S.getReferences();

		for (int i=0;i<Ref.length;i++)
		{
			Transformer[] t= Ref[i].getTransforms();

			if (t!=null)
			{
				for (int j=0;j<t.length;j++)
				{
					for (int k=0;k<Transformer.ENVELOPED_SIGNATURE_LIST.length;k++)
					{
						String algoURI= t[j].getTransformAlgorithm();
						if ( algoURI.equals(Transformer.ENVELOPED_SIGNATURE_LIST[k]) )
						{
							return(2);
						}
					}
				}
			}
		}

		// With no enveloped-signature transform, a Signature element with no following sibling
		// counts as enveloping (8). Any node after it makes the signature detached (4).
		if(S.getSignatureElement().getNextSibling()==null)
			return(8);

		return(4);


	}


	/**
	 * The <code>write</code> method writes the <code>XMLSignature</code> out to a file.
	 * @param outputFileName  A <code>String</code> representing the path and file name.
	 * @param XS  A <code>XMLSignature</code> object repesenting the signature to be written out.
	 * @exception XMLException if IO errors occur.
	 */
	public static void write( String outputFileName, XMLSignature XS ) throws XMLException
	{
		if ( outputFileName == null ) throw new XMLException("Can't write signatures out: signedDocument is null");
		FileOutputStream fout = null;
		try{
			fout = new FileOutputStream(outputFileName);
			write(fout, XS);
		}catch(IOException ioe)
		{
			throw new XMLException("Can't write the XMLSignatures out"+ioe.getMessage());
		}finally
		{
			// write closes fout when it succeeds; this closes it when write fails.
			try{
				if (fout != null) fout.close();
			}catch(IOException ioe)
			{
			}
		}
	}

	/**
	 * The <code>write</code> method writes the <code>XMLSignature</code> out to a file.
	 * @param outputFile  The <code>File</code> representing the output file.
	 * @param XS  A <code>XMLSignature</code> object representing the signature to be written out.
	 * @exception XMLException if IO errors occur.
	 */
	public static void write( File outputFile, XMLSignature XS ) throws XMLException
	{
		if ( outputFile == null ) throw new XMLException("Can't write signatures out: signedDocument is null");
		FileOutputStream fout = null;
		try{
			fout = new FileOutputStream(outputFile);
			write(fout, XS);
		}catch(IOException ioe)
		{
			throw new XMLException("Can't write the signatures out: "+ioe.getMessage());
		}finally
		{
			// write closes fout when it succeeds; this closes it when write fails.
			try{
				if (fout != null) fout.close();
			}catch(IOException ioe)
			{
			}
		}
	}

	/**
	 * The <code>write</code> method writes the <code>XMLSignature</code> out to an output stream.
	 * @param outputStream <code>OutputStream</code> representing the file output stream
	 * @param XS  An <code>XMLSignature</code> object representing the signature to be written out.
	 * @exception XMLException if IO errors occur.
	 */
	public static void write( OutputStream outputStream, XMLSignature XS ) throws XMLException
	{
		if ( outputStream == null ) throw new XMLException("Can't write signatures out: outputStream is null");
		if ( XS == null ) throw new XMLException("Can't write signatures out: XMLSignature object is null");

		Document dom_document = null;
		Element	sig_el = null;

		try{
			// signature type bits: 2 = enveloped, 8 = enveloping, 4 = detached
			if((XS.getSignatureType() & 0xe) == 2)
			{
				Document configuredDoc = XS.getDocument();

				if ((sig_el = XS.getSignatureElement()) == null)
				{
					sig_el = generateSignatureElement(XS, configuredDoc);
					XS.setSignatureElement(sig_el);
				}

				// appendChild makes the signature the last child of the root element. Under DOM
				// rules, a node that is already in the tree is moved, not copied.
				configuredDoc.getDocumentElement().appendChild(sig_el);

				dom_document = configuredDoc;
			}

			else if((XS.getSignatureType() & 0xe) == 8)
			{
			    // Enveloping output writes whatever document owns the existing signature element,
			    // so that element must already be set.
				dom_document = XS.getSignatureElement().getOwnerDocument();
			}

			else if((XS.getSignatureType() & 0xe) == 4)
			{
				// A generated detached signature goes first in the root element, before the
				// content it stands beside; the configured document is what gets serialized.
				Document configuredDoc = XS.getDocument();

				if ((sig_el = XS.getSignatureElement()) == null)
				{
					sig_el = generateSignatureElement(XS, configuredDoc);
					XS.setSignatureElement(sig_el);
					configuredDoc.getDocumentElement().insertBefore(sig_el, configuredDoc.getDocumentElement().getFirstChild());
				}

				dom_document = configuredDoc;

			}

			else
			{
				throw new XMLException("Unknown signature type");
			}

			Writer writer = new OutputStreamWriter(outputStream, PRINTWRITER_ENCODING);
			OutputFormat format = new OutputFormat(dom_document);
			format.setEncoding(PRINTWRITER_ENCODING);
			// Setting DTD_LOCATION to null writes no DOCTYPE.
			if(DTD_LOCATION != null)
				format.setDoctype(null,DTD_LOCATION);
			// Indenting stays off and whitespace is kept, so the serializer neither adds nor drops
			// text nodes. The layout comes only from the text nodes that generateSignatureElement
			// inserts.
			format.setIndenting(false);
			format.setPreserveSpace(true);
	        BaseMarkupSerializer  ser = new XMLSerializer(format);

			ser.setOutputCharStream(writer);
			ser.asDOMSerializer().serialize(dom_document);
			writer.flush();
			// Closing the writer also closes outputStream.
			writer.close();
		}catch(IOException ioe)
		{
			throw new XMLException("Can't write the signedDocument out: "+ioe.getMessage());
		}
	}

	/**
	 * The procetected <code>generateSignatureElement</code> method generates a DOM Element
	 * representing the signature based on the XMLSignature object.
	 * @param XS  A <code>XMLSignature</code> object representing the signature.
	 * @param document A document to create the element
	 * @return Element representing the signature
	 */
	protected static Element generateSignatureElement(XMLSignature XS, Document document) throws XMLException
	{
		Element el=null;
		try
		{
			if(XS.getSignatureMethod()== null)
				throw new XMLException("Signature method not set");

			/*create the signature element*/
			el = document.createElement("Signature");
			el.setAttribute("xmlns",XS.getXMLNamespace());

			if(XS.getSignatureID()!= null)
				el.setAttribute("Id",XS.getSignatureID());

			// Text nodes such as "\n  " lay the output out by hand, two spaces per nesting level,
			// because the serializer does not indent.
			el.appendChild(document.createTextNode("\n  "));

			/*create the SignedInfo element*/
			Node signedInfo = document.createElement("SignedInfo");
			el.appendChild(signedInfo);
			signedInfo.appendChild(document.createTextNode("\n    "));

			/*create the CanonicalizationMethod element*/
			if(XS.getCanonicalizationMethod() == null)
				throw new XMLException("Canonicalization method not set");

			Element canonMthElm = document.createElement("CanonicalizationMethod");
			canonMthElm.setAttribute("Algorithm",XS.getCanonicalizationMethod());
			signedInfo.appendChild(canonMthElm);
			signedInfo.appendChild(document.createTextNode("\n    "));

			/*create the SignatureMethod element*/
			Element signMthElm=document.createElement("SignatureMethod");
			signMthElm.setAttribute("Algorithm",XS.getSignatureMethod());
			for (int k=0;k<XMLSignature.SUPPORTED_MAC_ALGORITHMS.length;k++)
			{
				if (!XS.getSignatureMethod().equals(XMLSignature.SUPPORTED_MAC_ALGORITHMS[k]))
				   continue;

				// HMACOutputLength is written only for MAC algorithms and only when a nonzero
				// length is set; zero means the element is left out.
				if (XS.getHMACOutputLen() != 0)
                {
					/* create the HMACOutputLen element */
					Node hmaclen = document.createElement("HMACOutputLength");
					hmaclen.appendChild(document.createTextNode(Integer.toString(XS.getHMACOutputLen(),10)));
					signMthElm.appendChild(hmaclen);
				}
				break;
			}

			signedInfo.appendChild(signMthElm);
			signedInfo.appendChild(document.createTextNode("\n    "));

			/*create the Reference elements*/

			if(XS.getReferences()== null)
				throw new XMLException("Reference not set");

			for(int k=0; k<XS.getReferences().length; k++)
			{
				signedInfo.appendChild(((XS.getReferences()[k]).generateReferenceElement(XS, document)));
				// The last Reference is followed by the shallower indent, so the closing
				// SignedInfo tag lines up with its opening tag.
				if(k == XS.getReferences().length - 1)
					signedInfo.appendChild(document.createTextNode("\n  "));
				else
					signedInfo.appendChild(document.createTextNode("\n    "));

			}

			el.appendChild(document.createTextNode("\n  "));

			/* create SignatureValue element */
			Node signedVal =document.createElement("SignatureValue");
			el.appendChild(signedVal);

			if(XS.getSignatureValue() != null)
			{
				byte [] encVal = Base64Transformer.encodeBase64(XS.getSignatureValue(),0, (XS.getSignatureValue()).length);
				signedVal.appendChild(document.createTextNode(new String(encVal)));
				el.appendChild(document.createTextNode("\n  "));
			}

			if(XS.getKeyInfos()!= null)
			{
				Node KeyInfoEL = document.createElement("KeyInfo");
				el.appendChild(KeyInfoEL);
				KeyInfoEL.appendChild(document.createTextNode("\n    "));

		    	for(int k=0; k<XS.getKeyInfos().length; k++)
				{
					KeyInfoEL.appendChild(XS.getKeyInfos()[k].generateKeyInfo(document));
					if(k == XS.getKeyInfos().length - 1)
						KeyInfoEL.appendChild(document.createTextNode("\n  "));
					else
						KeyInfoEL.appendChild(document.createTextNode("\n    "));
				}

				el.appendChild(document.createTextNode("\n"));
			}

			/* append the Object elements, such as those that hold a Manifest */
			Element[] objects = XS.getXMLObjects();
			for (int k = 0; k < objects.length; k++)
			{
				el.appendChild(objects[k]);
				el.appendChild(document.createTextNode("\n"));
			}
		}catch(Exception e)
		{
			// Every failure, including the XMLExceptions thrown above, is rewrapped with this
			// prefix.
			throw new XMLException("Can't create signature element: "+e.getMessage());
		}
		return el;
	}


	/**
	 * This static method converts an node set into a Canonical byte array
	 * @param node_set The node set to be canonicalized
	 * @param with_comments a <code>boolean</code> flag.
	 * @param canonicalize <code>boolean</code> flag to indicate it to canonicalize
	 * @return byte[] returns the octet stream
	 */
	protected static byte[] nodeToByteArray(NodeList node_set,boolean canonicalize, boolean with_comments,String inclusiveNameSpace)
        throws XMLException
	{
		if ( node_set == null )
			throw new XMLException("Can't convert node set to byte array: Node set is null");
		byte[] byte_array = null;

		if (canonicalize)
		{
			// A set of exactly one node is canonicalized as that node. Any other size, including
			// zero, goes to the node-set overload.
			if(node_set.getLength()==1)
				byte_array = Canonicalizer.canonicalizeNodeset(node_set.item(0), with_comments);
			else
				byte_array = Canonicalizer.canonicalizeNodeset(node_set, with_comments);
		}
		else
		{
			StringBuffer buffer = new StringBuffer();
			getStringValue(node_set,buffer);
			// Without canonicalization the bytes are the getStringValue text, encoded in the
			// platform default charset.
			byte_array = buffer.toString().getBytes();
		}
		return byte_array;
	}

	/**
	 * <code>nodeToByteArray</code> converts a node set into a byte array.
	 * @param node a node to canonicalize.
	 * @param with_comments a <code>boolean</code> flag.
	 * @param canonicalize <code>boolean</code> flag to indicate it to canonicalize
	 * @return byte[] returns the octet stream.
	 */
	protected static byte[] nodeToByteArray(Node node,boolean canonicalize, boolean with_comments,String inclusiveNS)
        throws XMLException
	{

		if ( node == null )
			throw new XMLException("Can't convert node set to byte array: Node set is null");
       byte[] byte_array = null;

		if (canonicalize)
		{
			byte_array = Canonicalizer.canonicalizeNodeset(node, with_comments);
		}
		else
		{
			StringBuffer buffer = new StringBuffer();

			getStringValue(node,buffer);
			// Without canonicalization the bytes are the getStringValue text, encoded in the
			// platform default charset.
			byte_array = buffer.toString().getBytes();
		}

		return byte_array;
	}

	/**
	 * <code>byteArrayToNode</code> method builds a node set from an octet stream.
	 * @param in  A byte array representing the octet stream.
	 * @param offset offset position to start reading the byte array.
	 * @param len the number of octets to read.
	 * @return Node  A node object containing the node set.
	 */
	protected static Node byteArrayToNode(byte[] in , int offset, int len)
        throws XMLException
	{
		if ( in == null )
			throw new XMLException("Can't convert octet stream to Node: input is null");
		Document document = null;
		try
		{
			// Only in[offset] to in[offset+len-1] are parsed, and the whole resulting Document is
			// returned.
			ByteArrayInputStream ba = new ByteArrayInputStream(in, offset, len);
			InputSource form_inst = new InputSource(ba);
			DOMParser parser = new DOMParser();
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.parse(form_inst);
			document = parser.getDocument();
		}catch(Exception e)
		{
			throw new XMLException("Can't convert octet stream to Node: "+e.getMessage());
		}

		return document;
	}

	/**
	 * The <code>getStringValue</code> public static method appends the string representation of a node to a buffer.
	 * @param node  A <code>Node</code> object representing the node for which the string value is desired.
	 * @param buffer the buffer receiving the string value.
	 */
	public static void getStringValue(Node node, StringBuffer buffer )throws XMLException
	{
		// Builds a text form in which attributes are sorted by name and text and attribute values
		// are escaped by normalize. Comments and any node type not listed add nothing.
		switch (node.getNodeType())
		{
			case Node.ELEMENT_NODE:
				buffer.append('<');
				buffer.append(node.getNodeName());

				// handle attributes
				Attr[] attrs = sortAttributes(node.getAttributes());
				for (int i = 0; i < attrs.length; i++)
				{
					Node attr = attrs[i];
					buffer.append(' ');
					buffer.append(attr.getNodeName());
					buffer.append("=\"");
					buffer.append(normalize(attr.getNodeValue()));
					buffer.append('"');
				}
				buffer.append('>');

				// handle children
				NodeList children = node.getChildNodes();
				if (children != null)
				{
					int len = children.getLength();
					for (int i = 0; i < len; i++)
					{
						getStringValue(children.item(i), buffer);
					}
				}

				// add closing tag for this element
				buffer.append("</");
				buffer.append(node.getNodeName());
				buffer.append('>');
				break; // element node
			// For a document, only the root element is written, so nodes outside it are dropped.
			case Node.DOCUMENT_NODE:
				getStringValue(((Document)node).getDocumentElement(),buffer);
				break;
			case Node.TEXT_NODE:
				buffer.append(normalize(node.getNodeValue()));
				break;
			case Node.CDATA_SECTION_NODE:
				buffer.append(normalize(node.getNodeValue()));
				break;
			case Node.PROCESSING_INSTRUCTION_NODE:
				buffer.append("<?");
				buffer.append(node.getNodeName());
				String data = node.getNodeValue();
				if (data != null && data.length() > 0)
				{
					buffer.append(' ');
					buffer.append(data);
				}
				buffer.append("?>");
				break;
			case Node.ATTRIBUTE_NODE:
				buffer.append(' ');
				buffer.append(node.getNodeName());
				buffer.append("=\"");
				buffer.append(normalize(node.getNodeValue()));
				buffer.append('"');
				break;
            // An entity reference is written as its expanded children.
            case Node.ENTITY_REFERENCE_NODE: // process children of the entity reference
				NodeList childrens = node.getChildNodes();
				if (childrens != null)
				{
					getStringValue(childrens,buffer);
				}
				break;
			default:
				break;
		}

	}

	/**
		specific to canonical node set
	*/
	public static void getStringValue(NodeList nodeset, StringBuffer buffer )throws XMLException
	{

		if ( nodeset == null )
			throw new XMLException("Node set is null");


		int len = nodeset.getLength();
		for (int i = 0; i < len; i++)
		{
				getStringValue(nodeset.item(i), buffer);
		}

	}

	/**
	 * the protected <code>normalize</code> method replaces special characters with XML-safe equivalents.
	 * @param s  A <code>String</code> representing the string to be normalized.
	 * @return the normalized String.
	 */
	protected static String normalize(String s)
	{
		// A null input gives an empty string. Example: a<b"c followed by a carriage return becomes
		// a&lt;b&quot;c&#xd;. Tabs and newlines are kept as they are.
		StringBuffer str = new StringBuffer();

		int len = (s != null) ? s.length() : 0;
		for (int i = 0; i < len; i++)
		{
			char ch = s.charAt(i);
			switch (ch)
			{
				case '<':
					str.append("&lt;");
					break;
				case '>':
					str.append("&gt;");
					break;
				case '&':
					str.append("&amp;");
					break;
				case '"':
					str.append("&quot;");
					break;
				case '\r':
					str.append("&#xd;");
					break;
				default:
					str.append(ch);
			}
		}
		return (str.toString());

	}


	/**
	 * The <code>sortAttributes</code> protected static method performs a simple selection sort on
	 * element attributes.
	 * @param attributes  A <code>NamedNodeMap</code> representing the unsorted attributes.
	 * @return the sorted array of attributes.
	 */
	protected static Attr[] sortAttributes(NamedNodeMap attributes)
		{
		// Selection sort by String.compareTo on attribute names, which is UTF-16 code unit order,
		// so uppercase sorts before lowercase: b, a:x, Id become Id, a:x, b. A null map yields an
		// empty array.
		int len = (attributes != null) ? attributes.getLength() : 0;
		Attr[] array = new Attr[len];
		for (int i = 0; i < len; i++)
		{
			array[i] = (Attr) attributes.item(i);
		}
		for (int i = 0; i < len - 1; i++)
		{
			String name = array[i].getNodeName();
			int index = i;
			for (int j = i + 1; j < len; j++)
			{
				String curName = array[j].getNodeName();
				if (curName.compareTo(name) < 0)
				{
					name = curName;
					index = j;
				}
			}
			if (index != i)
			{
				Attr temp = array[i];
				array[i] = array[index];
				array[index] = temp;
			}
		}

		return (array);
	}

	/**
	 * True only for a direct child; a node never counts as its own child.
	 */
	private static boolean isChild(Node parent,Node child)
	{
		if( parent == child )
			return false;
		NodeList nl = parent.getChildNodes();
		if(nl!=null)
		{
			for(int i=0;i<nl.getLength();i++)
			{
				if(nl.item(i) == child)
					return true;
			}
			return false;
		}
		else
			return false;
	}

	/**
	 * Picks the Reference elements that belong to one level. It starts from the first Reference
	 * and switches to any Reference whose grandparent directly contains the current pick's
	 * grandparent, so each match moves one level toward the root, in document order. It then
	 * returns the pick plus every other Reference with the same grandparent. It needs at least one
	 * entry, which read checks before calling.
	 */
	private static NodeList getTopReferenceNodes(NodeList referenceEls)
	{
		NodeListImpl topReferences = new NodeListImpl();
		Node topReference= referenceEls.item(0);
		for(int r=0;r<referenceEls.getLength();r++)
		{
			if(isChild(referenceEls.item(r).getParentNode().getParentNode(),
					   topReference.getParentNode().getParentNode()))
			{
				topReference= referenceEls.item(r);
			}
		}
		topReferences.add(topReference);
		for(int r=0;r<referenceEls.getLength();r++)
		{
			if(topReference!=referenceEls.item(r) && topReference.getParentNode().getParentNode() == referenceEls.item(r).getParentNode().getParentNode())
				topReferences.add(referenceEls.item(r));
		}
		return topReferences;
	}

	/** This methods converts an integer value into a hexadecimal String with leading zeros.
	 * @param val An int value to be converted into hexadecimal String.
	 * @param noOfBytes Number of bytes should be used to represent the hexadecimal number.
    */
	protected static String intToHex(int val, int noOfBytes)
	{
		// Fills the hex digits from the right, one byte (two digits) per round. Example:
		// intToHex(300, 2) gives "012C". A negative val has 256 added first, so intToHex(-1, 1)
		// gives "FF".
		char[] hexChar = new char[noOfBytes*2];
		long inputVal = val;

		if(val < 0)
		{
			inputVal += 256;
		}

		byte highNibble,lowNibble;
		for(int i = noOfBytes - 1; i >= 0; i--)
		{
			highNibble = (byte) ((inputVal >> 4) & 0x0FL );
			if(highNibble < 0)
				highNibble += 16;

			lowNibble = (byte) (inputVal & 0x0FL);

			if(highNibble < 10)
				hexChar[i * 2] = (char) ('0' + highNibble);
			else
				hexChar[i * 2] = (char) ('A' + (highNibble - 10));

			if(lowNibble < 10)
				hexChar[(i *2)+ 1 ] = (char) ('0' + lowNibble);
			else
				hexChar[(i *2)+ 1 ] = (char) ('A' + (lowNibble - 10));

			inputVal >>= 8;

		}
		return new String(hexChar);
	}


	/** This method converts a byte array into a hex-decimal String
	 * @param byteArray A byte array.
	*/
	protected static String byteArrayToHexString(byte[] byteArray, int offset, int len)
	{
		StringBuffer hexChars = new StringBuffer();
		for(int i  = offset ; i < (offset + len) ; i ++)
		{
			// Each byte becomes two upper-case digits: {0x0A, -1} gives "0AFF".
			hexChars.append(intToHex(byteArray[i],1));
		}
		return hexChars.toString();
	}

	/** Converts a hex-decimal String to a byte array.
	 * @param hexChars
	*/
	protected static byte[] hexStringToByteArray(String hexChars)
	{
		int i = 0;
		// Two characters make one byte: "0aFF" gives {10, -1}, and parseInt accepts either case.
		byte[] byteArray = new byte[hexChars.length()/2];
		for(int j = 0 ; i < hexChars.length()-1 ; j++)
		{
			String temp;
			if(i == hexChars.length() - 2)
				temp = hexChars.substring(i);
			else
				temp = hexChars.substring(i,i + 2);

			byteArray[j] = (byte) Integer.parseInt(temp,16);
			i = i + 2;
		}
		return byteArray;
	}

}
