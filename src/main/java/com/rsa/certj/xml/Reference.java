/*
 * Models one signed resource of an XML signature: a URI naming the data, an ordered list of
 * Transformer objects, a digest method and digest value, plus an optional type, Id and Manifest.
 * parseReference fills these fields from an existing Reference element, and
 * generateReferenceElement builds a new element from them; both remember that element as
 * referenceNode. makeDigestValue resolves the URI to a DOM node or to raw bytes, runs the
 * transforms in order, serializes and digests the result. When signing, it stores the digest and
 * writes it into referenceNode, so an element must have been parsed or generated first. verify
 * recomputes the digest the same way and compares it byte by byte, and resolveId finds elements by
 * their ID, Id or id attribute for all of these paths.
 */
package com.rsa.certj.xml;

import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.JSAFE_MessageDigest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.utils.PrefixResolver;
import org.apache.xml.utils.PrefixResolverDefault;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/*  Class Reference

    This class represents the Reference element which is the part of SignatureInfo in a 
    digital signature and defined by DTD as:

        <!ELEMENT Reference (Transforms?, DigestMethod, DigestValue)>
        <!ATTLIST Reference
            URI         CDATA           #REQUIRED
            Type        CDATA           #IMPLlED > 
        <!ELEMENT Transforms (Transform)+ >
        <!ELEMENT Transform (#PCDATA)>
        <!ATTLIST Transform algorithm    CDATA       #REQUIRED>
        <!ELEMENT DigestMethod (#PCDATA)>
        <!ATTLIST DigestMethod algorithm    CDATA   #REQUIRED>
        <!ELEMENT DigestValue (#PCDATA)>
 */
public class Reference implements Cloneable, Serializable {
    /**
     * The four type names are bare local names. setTypeAttr prefixes them with the signature
     * namespace when writing. makeDigestValue and getDataObjectByType accept a type either bare or
     * as the text after its first '#', so "Manifest" and any "...#Manifest" count as the same
     * type.
     */
    public static final String SIGNATURE_PROPERTY_TYPE = "SignatureProperties";
    /** reference type indicating reference to Manifest element */
    public static final String MANIFEST_TYPE = "Manifest";
    /** reference type indicating reference to Object element */
    public static final String OBJECT_TYPE = "Object";
    /** reference type indicating regular reference */
    public static final String REFERENCE_TYPE = "Reference";

    /**
     * Null means unset: makeDigestValue rejects it, generateReferenceElement writes it as an empty
     * URI attribute, and parseReference turns a missing attribute into "". An empty string selects
     * the whole node given to makeDigestValue. A leading '#' selects a local element, a '#' later
     * on means fetch a document and search it, and anything else is read as raw bytes.
     */
    private String uri;
    /**
     * Holds the Algorithm identifier that digest matches against
     * XMLSignature.SUPPORTED_DIGEST_ALGORITHMS. It must be set before generating an element or
     * computing a digest, or both throw.
     */
    private String digestMethod = null;
    /**
     * Holds raw digest bytes; Base64 appears only in the DOM text. verify reads its length, so it
     * must be filled by a constructor, parseReference or signing before verify runs.
     */
    private byte[] digestValue = null;
    /**
     * Holds Transformer objects in the order they are applied. It stays null until something is
     * added, and can also be an empty Vector after setTransform is given nothing, so readers test
     * both null and size.
     */
    private Vector transforms = null;
    private String referenceType = null;
    /**
     * The Reference element last parsed or generated. setDigestValueContent casts it to Element
     * and writes into it, so it must be set before makeDigestValue runs with verified false.
     */
    private Node referenceNode = null;
    private String id = null;
    /**
     * When non-null, generateReferenceElement wraps the manifest's element in an Object and hands
     * it to the signature. Signing a Manifest-typed reference processes the manifest's own
     * references before this reference's data is digested.
     */
    private Manifest manifest = null;

    /** Constructs an empty Reference object without a URI, a specified digest method, or a set of
        Transformer objects. 
        @see #Reference(String)
        @see #Reference(String, String, Transformer[], String)
        @see #Reference(String, String, Transformer[], String, Manifest)
        @see #Reference(String, String, byte[], Transformer[], String)  */
    public Reference(){}

    /** Constructs an empty Reference object with the specified URI.  This object doesn't have
       a specified digest method or a set of Transformer objects set.
       @param uri specifies the resource to be included in the computation of this reference.  The
       uri could point to an external resource (external to the containing XML document), an
       element with a specific ID value within the current XML document, or an empty string, which
       indicates that the <i>current</i> document is the resource being included.
       @see #Reference()
       @see #Reference(String, String, Transformer[], String)
       @see #Reference(String, String, Transformer[], String, Manifest)
       @see #Reference(String, String, byte[], Transformer[], String) */
    public Reference(String uri) {
        this.uri = uri;
    }

    /** Constructs an empty Reference object with the specified URI, digest method and transforms that
        indicate how to obtain and prepare the resource to be digested.
        @param uri specifies the resource to be included in the computation of this reference.  The
        uri could point to an external resource (external to the containing XML document), an
        element with a specific ID value within the current XML document, or an empty string, which
        indicates that the <i>current</i> document is the resource being included.
        @param dm the digest method to be used
        @param transforms the array of transforms specifiying how to obtain and prepare the resource for
        digesting
        @see #Reference()
        @see #Reference(String)
        @see #Reference(String, String, Transformer[], String)
        @see #Reference(String, String, Transformer[], String, Manifest)
        @see #Reference(String, String, byte[], Transformer[], String) */
    public Reference(String uri, String dm, Transformer[] transforms) {
        this.uri = uri;
        this.digestMethod = dm;
        // The array's elements are copied into a new Vector, so later changes to the caller's
        // array don't affect this reference. A null or empty array leaves transforms null. Unlike
        // addTransform, null entries inside the array are stored as they are.
        if (transforms != null && transforms.length > 0) {
            this.transforms = new Vector(transforms.length);
            for (int i = 0; i < transforms.length; i++) {
                this.transforms.addElement(transforms[i]);
            }
        }
    }

    /** Constructs an empty Reference object with the specified URI, digest method, set of transforms
        and reference type.
        @param uri specifies the resource to be included in the computation of this reference.  The
        uri could point to an external resource (external to the containing XML document), an
        element with a specific ID value within the current XML document, or an empty string, which
        indicates that the <i>current</i> document is the resource being included.
        @param dm the digest method to be used        
        @param transforms the array of transforms specifiying how to obtain and prepare the resource for
        digesting
        @param type the reference type of this reference.  It takes the form of a string that
        specifies the type of Reference's by following the "type" rule in the DTD:
        <br>    <i>(Reference | Manifest | SignatureProperties | ... )</i><br>
        @see #Reference()
        @see #Reference(String)
        @see #Reference(String, String, Transformer[])
        @see #Reference(String, String, Transformer[], String, Manifest)
        @see #Reference(String, String, byte[], Transformer[], String) */
    public Reference(String uri, String dm, Transformer[] transforms, String type) {
        this.uri = uri;
        this.digestMethod = dm;
        if (transforms != null && transforms.length > 0) {
            this.transforms = new Vector(transforms.length);
            for (int i = 0; i < transforms.length; i++) {
                this.transforms.addElement(transforms[i]);
            }
        }
        this.referenceType = type;
    }

    /** Constructs an empty Reference object with the specified URI, digest method, set of transforms,
        reference type and a Manifest object.
        @param uri specifies the resource to be included in the computation of this reference.  The
        uri could point to an external resource (external to the containing XML document), an
        element with a specific ID value within the current XML document, or an empty string, which
        indicates that the <i>current</i> document is the resource being included.
        @param dm the digest method to be used
        @param transforms the array of transforms specifiying how to obtain and prepare the resource for
        digesting
        @param type the reference type of this reference.  It takes the form of a string that
        specifies the type of Reference's by following the "type" rule in the DTD:
        <br>    <i>(Reference | Manifest | SignatureProperties | ... )</i><br>
        @param manifest a <code>Manifest</code> object set to be included in the signature and referenced
        by this reference.
        @see Manifest
        @see #Reference()
        @see #Reference(String)
        @see #Reference(String, String, Transformer[])
        @see #Reference(String, String, Transformer[], String)
        @see #Reference(String, String, byte[], Transformer[], String) */
    public Reference(String uri, String dm, Transformer[] transforms, String type, Manifest manifest) {
        this.uri = uri;
        this.digestMethod = dm;
        if (transforms != null && transforms.length > 0) {
            this.transforms = new Vector(transforms.length);
            for (int i = 0; i < transforms.length; i++) {
                this.transforms.addElement(transforms[i]);
            }
        }
        this.referenceType = type;
        // Passing a manifest here leaves the type as given; only setManifest forces the type to
        // MANIFEST_TYPE.
        this.manifest = manifest;
    }

    /** Protected constructor of Reference object which also takes an already known digest value.
        
        @param uri specifies the resource to be included in the computation of this reference.  The
        uri could point to an external resource (external to the containing XML document), an
        element with a specific ID value within the current XML document, or an empty string, which
        indicates that the <i>current</i> document is the resource being included.
        @param dm the digest method to be used
        @param digest the digested value of the resource pointed by this reference; it is copied
        @param transforms the array of transforms specifiying how to obtain and prepare the resource for
        digesting
        @param type the reference type of this reference.  It takes the form of a string that
        specifies the type of Reference's by following the "type" rule in the DTD:
        <br>    <i>(Reference | Manifest | SignatureProperties | ... )</i><br>
        @see #Reference()
        @see #Reference(String)
        @see #Reference(String, String, Transformer[])
        @see #Reference(String, String, Transformer[], String)
        @see #Reference(String, String, Transformer[], String, Manifest) */
    protected Reference(String uri, String dm, byte[] digest, Transformer[] transforms, String type) {
        this.uri = uri;
        this.digestMethod = dm;
        // A null digest leaves digestValue null, so verify cannot be used until a value is parsed
        // or computed.
        if (digest != null) {
            this.digestValue = new byte[digest.length];
            System.arraycopy(digest, 0, digestValue, 0, digest.length);
        }
        if (transforms != null && transforms.length > 0) {
            this.transforms = new Vector(transforms.length);
            for (int i = 0; i < transforms.length; i++) {
                this.transforms.addElement(transforms[i]);
            }
        }
        this.referenceType = type;
    }

    /** Sets the reference type of this reference.  It takes the form of a string that
        specifies the type of Reference's by following the "type" rule in the DTD:
        <br>    <i>(Reference | Manifest | SignatureProperties | ... )</i><br>
        @param type the reference type.
        @see #getReferenceType() */
    public void setReferenceType(String type) {
        this.referenceType = type;
    }

    /** Returns the reference type of this reference.  It takes the form of a string that
        specifies the type of Reference's by following the "type" rule in the DTD:
        <br>    <i>(Reference | Manifest | SignatureProperties | ... )</i><br>
        @see #setReferenceType(String) */
    public String getReferenceType() {
        return this.referenceType;
    }

    /** Sets the URI to indicate the resource to be referenced.    
        @param uri specifies the resource to be included in the computation of this reference.  The
        uri could point to an external resource (external to the containing XML document), an
        element with a specific ID value within the current XML document, or an empty string, which
        indicates that the <i>current</i> document is the resource being included.
        @see #getURI(); */
    public void setURI(String uri) {
        this.uri = uri;
    }

    /** Gets the URI that indicates the resource to be referenced.
        @return the URI of the resource
        @see #setURI(String); */
    public String getURI() {
        return this.uri;
    }

    /** Adds a Transformer to be performed on the resource.  All transformations are performed in
        the order in which the <i>addTransform</i> method adds them.
        @param transform the Transformer to be added
        @see #setTransform(Transformer[]);
        @see #getTransform(int);
        @see #getTransformCount();
        @see #getTransforms(); */
    public void addTransform(Transformer transform) {
        // A null transform is ignored without error, and the Vector is created lazily on the first
        // real add.
        if (transform != null) {
            if (transforms == null) {
                transforms = new Vector();
            }
            transforms.addElement(transform);
        }
    }

    /** Sets or overwrites all the Transformers performed on the resource by the given list of
        Transformers.  All transformations are performed in the order in which they appear in the list
        @param listOfTransforms an array of transforms to be set overwriting any previously set transforms
        @see #addTransform(Transformer);
        @see #getTransform(int);
        @see #getTransformCount();
        @see #getTransforms();  */
    public void setTransform(Transformer[] listOfTransforms) {
        // A non-empty array replaces the current list in order. A null or empty array clears an
        // existing list but leaves a null list null, so getTransforms then returns an empty array
        // in one case and null in the other.
        if (listOfTransforms != null && listOfTransforms.length > 0) {
            if (transforms == null) {
                transforms = new Vector(listOfTransforms.length);
            } else {
                transforms.ensureCapacity(listOfTransforms.length);
                transforms.removeAllElements();
            }
            for (int i = 0; i < listOfTransforms.length; i++) {
                transforms.addElement(listOfTransforms[i]);
            }
        } else if (transforms != null) {
            transforms.removeAllElements();
        }
    }

    /** Returns a Transformer at the specified index or null if no such transform exists
        @param index the 0-based index of the transform
        @see #addTransform(Transformer);
        @see #setTransform(Transformer[]);
        @see #getTransformCount();
        @see #getTransforms();   */
    public Transformer getTransform(int index) {
        Transformer result = null;

        if (transforms != null) {
            // Vector.elementAt throws ArrayIndexOutOfBoundsException for negative and too-large
            // indexes alike, and catching it maps both to null. For example, index 3 on a
            // two-element list returns null.
            try {
                result = (Transformer) transforms.elementAt(index);
            } catch (ArrayIndexOutOfBoundsException e) {
                // index out of range: result stays null
            }
        }
        return result;
    }

    /** Returns the total number of Transformers in this reference
        @see #addTransform(Transformer);
        @see #getTransform(int);
        @see #setTransform(Transformer[]);
        @see #getTransforms();   */
    public int getTransformCount() {
        int result = 0;
        if (transforms != null) {
            result = transforms.size();
        }
        return result;
    }

    /** Returns an array containing all the Transforms of this reference in the order they will be performed
        @see #addTransform(Transformer);
        @see #getTransform(int);
        @see #getTransformCount();
        @see #setTransform(Transformer[]);  */
    public Transformer[] getTransforms() {
        // Builds a new array each call, so reordering it doesn't change the stored order; the
        // Transformer objects themselves are shared with this reference.
        Transformer[] result = null;

        if (transforms != null) {
            result = new Transformer[transforms.size()];
            transforms.copyInto(result);
        }
        return result;
    }

    /** Sets the digest method to be performed on the data content
        @param dm the digest method of choice
        @see #getDigestMethod();
        @see #setDigestValue(byte[]);
        @see #getDigestValue();   */
    public void setDigestMethod(String dm) {
        this.digestMethod = dm;
    }

    /** Returns the digest method of this reference
        @see #setDigestMethod(String);
        @see #setDigestValue(byte[]);
        @see #getDigestValue();   */
    public String getDigestMethod() {
        return digestMethod;
    }

    /** Sets the digest value of this reference
        @param dv the digested value of the resource pointed by this reference
        @see #getDigestValue();
        @see #setDigestMethod(String);
        @see #getDigestMethod();  */
    protected void setDigestValue(byte[] dv) {
        // The array is stored without copying, unlike the protected constructor. A null argument
        // is ignored, so an existing value cannot be cleared through this method.
        if (dv != null) {
            digestValue = dv;
        }
    }

    /** Returns the digest value of this reference
        @see #setDigestValue(byte[]);
        @see #setDigestMethod(String);
        @see #getDigestMethod();  */
    public byte[] getDigestValue() {
        // Returns the internal array itself: changing its bytes changes what verify compares
        // against and what generateReferenceElement encodes.
        return digestValue;
    }

    /** Returns the node of this reference
        @see #parseReference(Element);
        @see #generateReferenceElement(XMLSignature, Document);  */
    protected Node getReferenceNode() {
        return this.referenceNode;
    }
    /** Sets the node of this reference  */
    protected void setReferenceNode(Node n) {
        this.referenceNode = n;
    }

    /** Returns the ID of this reference
        @see #setReferenceID(String)  */
    public String getReferenceID() {
        return id;
    }

    /** Sets the ID of this reference, as an attribute of the Reference element
        @param id the identifier for this reference
        @see #getReferenceID();          */
    public void setReferenceID(String id) {
        this.id = id;
    }

    /** Sets the Manifest for this reference
        @param m the Manifest list
        @see #getManifest(); */
    public void setManifest(Manifest m) {
        // Giving a reference a manifest always leaves its type as the MANIFEST_TYPE constant,
        // replacing any namespaced or other type string set before.
        if (referenceType != Reference.MANIFEST_TYPE) {
            this.referenceType = Reference.MANIFEST_TYPE;
        }
        this.manifest = m;
    }

    /** Returns the Manifest for this reference
        @see #setManifest(Manifest); */
    public Manifest getManifest() {
        return manifest;
    }

    /** Parses the given XML element as a Reference
        @param reference the Reference element returned by the Parser
        @see #getReferenceNode();
        @see #generateReferenceElement(XMLSignature, Document);      */
    protected void parseReference(Element reference) throws XMLException {
        // A null element is rejected before any field is touched, so a failed call leaves the
        // object unchanged.
        if (reference == null) {
            throw new XMLException("Error in parsing reference: reference is null");
        }
        // Stored before the remaining checks, so the node is kept even when a later step throws.
        // Signing later rewrites this element's DigestValue.
        referenceNode = reference;

        // Only attributes that are present overwrite fields; absent ones keep whatever the object
        // already held, such as a URI set by a constructor.
        if (reference.hasAttribute("URI")) {
            this.uri = reference.getAttribute("URI");
        }
        if (reference.hasAttribute("Type")) {
            this.referenceType = reference.getAttribute("Type");
        }
        if (reference.hasAttribute("Id")) {
            this.id = reference.getAttribute("Id");
        }

        // A missing URI becomes the empty string, which means the whole document, and lets the
        // code below call string methods on it.
        if (uri == null) {
            uri = "";
        }
        // Manifest types are recognized bare or as any string ending in "Manifest", such as a
        // namespaced form. The URI is resolved in the owner document with a leading '#' stripped,
        // so "#m1" and "m1" both find the element whose ID, Id or id is "m1". If no element
        // matches, manifest keeps its previous value.
        if (referenceType != null && (referenceType.equals(Reference.MANIFEST_TYPE) || referenceType.endsWith(Reference.MANIFEST_TYPE))) {
            Element child = null;
            if (uri.startsWith("#")) {
               child = Reference.resolveId(reference.getOwnerDocument(), uri.substring(1));
            } else {
               child = Reference.resolveId(reference.getOwnerDocument(), uri);
            }
            if (child != null) {
                manifest = new Manifest();
                manifest.parseManifest(child);
            }
        }

        // getElementsByTagName matches descendants at any depth, not only direct children, and
        // compares the literal tag name. So the first Transforms anywhere below is used, every
        // Transform beneath it is counted, and a prefixed name such as "ds:Transforms" is not
        // matched.
        Element child = null;
        NodeList children = reference.getElementsByTagName("Transforms");
        if (children.getLength() > 0) {
            child = (Element) children.item(0);
            NodeList transformList = child.getElementsByTagName("Transform");
            int size = transformList.getLength();
            if (size > 0) {
                // The parsed transforms replace any list set earlier. If the Transforms element
                // has no Transform children, the previous list is kept.
                if (transforms == null) {
                    transforms = new Vector(size);
                } else {
                    transforms.ensureCapacity(size);
                    transforms.removeAllElements();
                }
                for (int i = 0; i < size; i++) {
                    // Each Transform needs an Algorithm attribute. One without it aborts the
                    // parse, and transforms already inserted before it stay in the list.
                    if (!((Element) transformList.item(i)).hasAttribute("Algorithm")) {
                        throw new XMLException("Error in reading reference: No transform algorithm available");
                    }
                    String transformAlg = ((Element) transformList.item(i)).getAttribute("Algorithm");
                    // Inserting at i on a list emptied to size 0 appends, so the list follows
                    // document order. The casts below rely on Transformer.getInstance returning an
                    // XPATHTransformer for XPATH_LIST algorithms and an EnvelopedTransformer for
                    // ENVELOPED_SIGNATURE_LIST algorithms.
                    transforms.insertElementAt(Transformer.getInstance(transformAlg), i);
                    // For an XPath algorithm, the first XPath descendant element becomes the
                    // transform's expression. When there is none, the expression is left unset,
                    // and generateTransformsElement later throws if neither a node nor a string
                    // expression is present.
                    for (int k = 0; k < Transformer.XPATH_LIST.length; k++) {
                        if (transformAlg.equals(Transformer.XPATH_LIST[k])) {
                            NodeList xpath = ((Element) transformList.item(i)).getElementsByTagName("XPath");
                            if (xpath.getLength() != 0) {
                                ((XPATHTransformer) transforms.elementAt(i)).setXPathExpression(xpath.item(0));
                            }
                            break;
                        }
                    }
                    // An enveloped-signature transform is handed its own Transform element through
                    // setEnvelopedExpNode.
                    for (int j = 0; j < Transformer.ENVELOPED_SIGNATURE_LIST.length; j++) {
                        if (transformAlg.equals(Transformer.ENVELOPED_SIGNATURE_LIST[j])) {
                            Node enveloped = (transformList.item(i));
                            if (enveloped != null) {
                                ((EnvelopedTransformer) transforms.elementAt(i)).setEnvelopedExpNode(enveloped);
                            }
                            break;
                        }
                    }
                }
            }
        }
        // Only the first DigestMethod element is read. Its absence is an error, but a missing
        // Algorithm attribute is not checked here.
        NodeList digestMethods = reference.getElementsByTagName("DigestMethod");
        if (digestMethods.getLength() == 0) {
            throw new XMLException("Error in reading reference: Digest method not available.");
        }
        this.digestMethod = ((Element) digestMethods.item(0)).getAttribute("Algorithm");

        // A DigestValue element with no child nodes also fails. Only the value of the first child
        // node is taken as the Base64 text.
        NodeList digestValues = reference.getElementsByTagName("DigestValue");
        if (digestValues.getLength() == 0) {
            throw new XMLException("Error in reading reference: DigestValue not available");
        }
        NodeList digestValueNodeList = digestValues.item(0).getChildNodes();
        if (digestValueNodeList.getLength() == 0) {
            throw new XMLException("Error in reading reference: DigestValue not available");
        }
        String digest = digestValueNodeList.item(0).getNodeValue();
        // The Base64 text is decoded into the raw digest bytes that verify later compares against
        // a freshly computed digest.
        digestValue = Base64Transformer.decodeBase64Data(digest.getBytes(), 0, digest.getBytes().length);

    }

    /** Generates the Reference element for insertion into the Signature node
        @param signature the signature object which contains this reference
        @param document the basic document used to create the reference node 
        @see #getReferenceNode();
        @see #parseReference(Element); */
    protected Element generateReferenceElement(XMLSignature signature, Document document) throws XMLException {
        // An EnvelopedTransformer is allowed only when the signature type is 2. The check runs
        // before any node is built, so a misconfigured reference fails without producing a partial
        // element.
        if (transforms != null) {
            for (int i = 0; i < transforms.size(); i++) {
                // signature type 2 is the enveloped signature
                if (transforms.elementAt(i) instanceof EnvelopedTransformer && signature.getSignatureType() != 2) {
                    throw new XMLException("Wrong usage: Signature type is not EnvelopedSignature but" +
                            "containing an EnvelopedTransformer");
                }
            }
        }
        String namespace = signature.getXMLNamespace();
        // Elements are created without a namespace. The namespace string is used only in the Type
        // attribute and as the default xmlns of generated XPath elements.
        Element reference = document.createElement("Reference");
        if (uri != null) {
            reference.setAttribute("URI", uri);
        } else {
            reference.setAttribute("URI", "");
        }
        if (id != null) {
            reference.setAttribute("Id", id);
        }
        if (referenceType != null) {
            setTypeAttr(reference, namespace);
        }
        // These whitespace nodes exist only for indentation, but they are real text children. Any
        // later serialization of the element therefore includes them.
        reference.appendChild(document.createTextNode("\n      "));

        if (transforms != null && transforms.size() > 0) {
            generateTransformsElement(document, reference, namespace);
        }
        // A missing digest method fails after Transforms has already been appended to the new
        // element. That element is neither returned nor stored as referenceNode, however.
        if (digestMethod == null) {
            throw new XMLException("Error in generating Reference: DigestMethod not set");
        }
        Element digestMethodNode = document.createElement("DigestMethod");
        digestMethodNode.setAttribute("Algorithm", digestMethod);
        reference.appendChild(digestMethodNode);
        reference.appendChild(document.createTextNode("\n      "));

        // DigestValue is always written. It stays empty when no value exists yet, and signing
        // fills it later through setDigestValueContent.
        Element digestValueNode = document.createElement("DigestValue");
        reference.appendChild(digestValueNode);
        if (digestValue != null) {
            byte[] encodedDigestValue = Base64Transformer.encodeBase64(digestValue, 0, digestValue.length);
            digestValueNode.appendChild(document.createTextNode
                    (new String(encodedDigestValue, 0, encodedDigestValue.length)));
        }
        reference.appendChild(document.createTextNode("\n    "));
        //generate Object element for this Manifest
        if (manifest != null) {
            Element object = document.createElement("Object");
            object.appendChild(manifest.generateManifestElement(signature, document));
            signature.addXMLObject(object);
        }
        // Remembered so that makeDigestValue, when signing, can write the computed digest into
        // this element's DigestValue.
        referenceNode = reference;
        return reference;
    }

    /** Generates the element node for this reference's transforms element
        @param document the basic document used to create the reference node
        @param reference the parent node for this element
        @param namespace the XMLDSIG namespace 
        @see #generateReferenceElement(XMLSignature, Document);
        @see #parseReference(Element);   */
    private void generateTransformsElement(Document document,
                                                  Element reference, String namespace) throws XMLException {
        // Transforms is appended and indented before its children are built, so it sits ahead of
        // DigestMethod in the Reference element.
        Element transformsElement = document.createElement("Transforms");
        reference.appendChild(transformsElement);
        reference.appendChild(document.createTextNode("\n      "));
        Element transform = null;
        for (int i = 0; i < transforms.size(); i++) {
            transform = document.createElement("Transform");
            // Each Transform element carries the algorithm identifier reported by its transformer.
            // That same identifier selects the special handling below.
            transform.setAttribute("Algorithm", ((Transformer) transforms.elementAt(i)).getTransformAlgorithm());
            // An enveloped-signature transformer is given the Transform element just created,
            // mirroring what parseReference does with a parsed element.
            for (int j = 0; j < Transformer.ENVELOPED_SIGNATURE_LIST.length; j++) {
                if (((Transformer) transforms.elementAt(i)).getTransformAlgorithm().equals(Transformer.ENVELOPED_SIGNATURE_LIST[j])) {
                    ((EnvelopedTransformer) transforms.elementAt(i)).setEnvelopedExpNode(transform);
                    break;
                }
            }
            for (int j = 0; j < Transformer.XPATH_LIST.length; j++) {
                if (((Transformer) transforms.elementAt(i)).getTransformAlgorithm().equals(Transformer.XPATH_LIST[j])) {
                    Element xpathChild = document.createElement("XPath");
                    XPATHTransformer xpath = ((XPATHTransformer) transforms.elementAt(i));
                    Node definedXPath = xpath.getXPathExpression();
                    // An XPath transform must have either a node or a string expression. With
                    // neither, generation fails before anything is added for this transform.
                    if (definedXPath == null && xpath.getXPathExpressionAsString() == null) {
                        throw new XMLException("Error in generating Transform element:XPath expression not set");
                    }
                    // In node form, only namespace declarations ("xmlns" and "xmlns:*") are
                    // copied, so prefixes used in the expression keep their bindings. The text of
                    // the node's first child becomes the new element's text and is also passed to
                    // setXPathExpression as a string.
                    if (definedXPath != null && definedXPath.getChildNodes().getLength() > 0) {
                        //The XPath is in node format
                        NamedNodeMap xPathAttrs = definedXPath.getAttributes();
                        for (int k = 0; k < xPathAttrs.getLength(); k++) {
                            if (xPathAttrs.item(k).getNodeName().equals("xmlns") ||
                                    xPathAttrs.item(k).getNodeName().startsWith("xmlns:")) {
                                xpathChild.setAttribute(xPathAttrs.item(k).getNodeName(),
                                        xPathAttrs.item(k).getNodeValue());
                            }
                        }
                        if (definedXPath.getFirstChild() != null) {
                            String definedXPathStr = definedXPath.getFirstChild().getNodeValue();
                            xpathChild.appendChild(document.createTextNode(definedXPathStr));
                            xpath.setXPathExpression(definedXPathStr);
                        }
                    } else {
                        //The XPath is in String format
                        String definedXPathStr = xpath.getXPathExpressionAsString();
                        xpathChild.setAttribute("xmlns", namespace);
                        if (definedXPathStr != null) {
                            xpathChild.appendChild(document.createTextNode(definedXPathStr));
                        }
                    }
                    // Either way, the transformer ends up pointing at the newly built XPath
                    // element. A later generation then takes the node path and copies from this
                    // element.
                    xpath.setXPathExpression(xpathChild);
                    transform.appendChild(xpathChild);
                    // Only the first matching XPath algorithm is handled, and each transform
                    // yields at most one XPath child.
                    break;
                }
            }
            transformsElement.appendChild(transform);
            // After the last Transform, the shallower indentation lines up the closing Transforms
            // tag; between transforms, the deeper indentation keeps the siblings aligned.
            if (i == transforms.size() - 1) {
                transformsElement.appendChild(document.createTextNode("\n      "));
            } else {
                transformsElement.appendChild(document.createTextNode("\n        "));
            }
        }
    }

    /** Sets this reference's type in the XML format
        @param reference the parent node for this element   
        @param namespace the XMLDSIG namespace
        @see #generateReferenceElement(XMLSignature, Document);
        @see #parseReference(Element); */
    private void setTypeAttr(Element reference, String namespace) throws XMLException {
        // Bare names are written as the namespace followed by the name, so "Object" becomes
        // namespace + "Object". A type containing '#' is written unchanged when the text after its
        // first '#' is one of the four names. Anything else throws, which stops generation of the
        // whole Reference element.
        if (referenceType.equals(Reference.MANIFEST_TYPE) || referenceType.equals(Reference.SIGNATURE_PROPERTY_TYPE) ||
                referenceType.equals(Reference.OBJECT_TYPE) || referenceType.equals(Reference.REFERENCE_TYPE)) {
            reference.setAttribute("Type", namespace.concat(referenceType));
        } else if (referenceType.indexOf("#") != -1) {
            String stdTypeStr = referenceType.substring(referenceType.indexOf("#") + 1);
            if (stdTypeStr.equals(Reference.MANIFEST_TYPE) || stdTypeStr.equals(Reference.SIGNATURE_PROPERTY_TYPE) ||
                    stdTypeStr.equals(Reference.OBJECT_TYPE) || stdTypeStr.equals(Reference.REFERENCE_TYPE)) {
                reference.setAttribute("Type", referenceType);
            } else {
                throw new XMLException("Error in generating reference element:Unknown reference type");
            }
        } else {
            throw new XMLException("Error in generating reference element:Unknown reference type");
        }
    }

    /** Verifies the references of the manifest referenced by this reference
        @param processed the signature containing this reference
        @param validity receives the validation messages of the manifest's references
        @see #generateReferenceElement(XMLSignature, Document);
        @see #parseReference(Element); 
        @see Manifest#verify(XMLSignature, StringBuffer[]);  */
    public boolean verifyManifest(XMLSignature processed, StringBuffer[] validity) throws XMLException {
        // A manifest must have been set or parsed first. The messages for its references are
        // produced by Manifest.verify into the given array.
        return manifest.verify(processed, validity);
    }

    /** Verifies the hash value of this reference
        @param processed the signature containing this reference
        @param validity receives a message describing the validation result, may be null
        @see #generateReferenceElement(XMLSignature, Document);
        @see #parseReference(Element);  */
    public boolean verify(XMLSignature processed, StringBuffer validity) throws XMLException {
        // A null signature is the only failure thrown to the caller before any work starts. Later
        // XMLExceptions inside the try block are turned into a false result.
        if (processed == null) {
            throw new XMLException("Error in verifying reference: signature is null");
        }
        byte[] referenceDigestValue = null;

        try {
            Document document = processed.getDocument();
            // This check matches the one in generateReferenceElement. Because it sits inside the
            // try block, its exception is caught below and reported as false with its message,
            // instead of being thrown.
            if (transforms != null) {
                for (int i = 0; i < transforms.size(); i++) {
                    // signature type 2 is the enveloped signature
                    if (transforms.elementAt(i) instanceof EnvelopedTransformer && processed.getSignatureType() != 2) {
                        throw new XMLException("Wrong usage: Signature type is not EnvelopedSignature but" +
                                "containing an EnvelopedTransformer");
                    }
                }
            }

            // Passing true keeps the stored digestValue and the DOM untouched, and skips
            // reprocessing any manifest's references.
            referenceDigestValue = makeDigestValue(document, processed.getCanonicalizationMethod(), true);

            // this.digestValue must already be set. Lengths are compared first, then the bytes,
            // and the check stops at the first differing byte with its own message.
            if (referenceDigestValue.length != this.digestValue.length) {
                if (validity != null) {
                    validity.append("Length of digest value not matched");
                }
                return false;
            } else {
                for (int i = 0; i < this.digestValue.length; i++) {
                    if (this.digestValue[i] != referenceDigestValue[i]) {
                        if (validity != null) {
                            validity.append("Digest value not matched");
                        }
                        return false;
                    }
                }
            }
        } catch (XMLException e) {
            if (validity != null) {
                validity.append(e.getMessage());
            }
            return false;
        }
        if (validity != null) {
            validity.append("Refernece validation succeeds");
        }
        return true;
    }

    /** Makes the digested value of the resource of this reference
        @param document the node against which local URIs are resolved
        @param canonicalMode the canonicalization method
        @param verified true if this is called in process of verification, or false if it is for signing
        @see #generateReferenceElement(XMLSignature, Document);
        @see #parseReference(Element);   */
    protected byte[] makeDigestValue(Node document, String canonicalMode,
                               boolean verified) throws XMLException {
        // Starting from an empty array lets the check after the fetch tell that no bytes were
        // read.
        byte[] data = new byte[0];
        Node refDataNode = null;
        byte[] referenceDigestValue = null;

        if (uri == null) {
            throw new XMLException("Error in generating digest value: URI not set");
        }

        // The type is reduced to its text after the first '#', or kept whole, and must be one of
        // the four names. An unknown type fails before any URI is fetched. For a Manifest type
        // during signing, the manifest's own references are processed first.
        if (referenceType != null) {
            String stdTypeStr = null;
            if (this.referenceType.indexOf("#") != -1) {
                stdTypeStr = referenceType.substring(referenceType.indexOf("#") + 1);
            } else {
                stdTypeStr = referenceType;
            }
            if (!(stdTypeStr.equals(Reference.SIGNATURE_PROPERTY_TYPE) ||
                    stdTypeStr.equals(Reference.MANIFEST_TYPE) ||
                    stdTypeStr.equals(Reference.OBJECT_TYPE) ||
                    stdTypeStr.equals(Reference.REFERENCE_TYPE))) {
                throw new XMLException("Error: Unknown reference type: " + referenceType);
            }
            if (stdTypeStr.equals(Reference.MANIFEST_TYPE)) {
                if (manifest != null && !verified) {
                    manifest.processReferences(document, canonicalMode);
                }
            }
        }
        try {
            int hashIndex = uri.indexOf('#');
            if (hashIndex != -1) {
                if (hashIndex == 0) {//resolve fragment locally
                    // With a type set, the local lookup goes through getDataObjectByType and
                    // elements named after the type. Without a type, resolveId searches from the
                    // given node directly.
                    if (referenceType != null) {
                        refDataNode = getDataObjectByType(document, referenceType, uri);
                    } else {
                        refDataNode = Reference.resolveId(document, uri.substring(1));
                    }
                } else {
                    // The part before '#' must be an absolute URL. A relative one raises
                    // MalformedURLException, which is an IOException, so it is reported through
                    // the catch below.
                    URL url = new URL(uri.substring(0, hashIndex));
                    InputStream stream = url.openStream();
                    InputSource input = new InputSource(stream);
                    DOMParser parser = new DOMParser();
                    try {
                    // These standard SAX and Xerces features turn off external general entities,
                    // external parameter entities and loading of external DTDs. The fetched
                    // document is thus parsed without reading further external content.
                    parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    parser.parse(input);
                    } finally {
                        stream.close();
                    }
                    // The fragment after '#' is searched in the fetched document, not in the one
                    // passed in.
                    refDataNode = Reference.resolveId(parser.getDocument(), uri.substring(hashIndex + 1));
                }
            } else if (uri.length() == 0) {
                // An empty URI digests the node passed in; in verify this is the signature's
                // document.
                refDataNode = document;
            } else {
                data = Reference.readURI(uri);
            }

        } catch (SAXException e) {
            throw new XMLException("Error in retrieving data by URI: " + uri + ":\n " + e.getMessage());
        } catch (IOException e) {
            throw new XMLException("Error in retrieving data by URI: " + uri + ":\n " + e.getMessage());
        }
        // Either a node or at least one byte is required, so an existing but empty file is
        // reported as not retrievable.
        if (refDataNode == null && data.length == 0) {
            throw new XMLException("Can't retrieve data by URI: " + uri);
        }
        // In byte mode, each transformer's output becomes the next one's input, and the final
        // bytes are digested without canonicalization.
        if (refDataNode == null) {
            if (transforms != null && transforms.size() > 0) {
                for (int i = 0; i < transforms.size(); i++) {
                    byte[] tmp = ((Transformer) transforms.elementAt(i)).performTransformation(data, 0, data.length);
                    data = new byte[tmp.length];
                    System.arraycopy(tmp, 0, data, 0, tmp.length);
                }
            }
            referenceDigestValue = digest(data);
        } else {
            // In node mode, the set starts as the single resolved node. Each transform's output is
            // copied into a fresh NodeListImpl that feeds the next transform.
            NodeListImpl nodeSet = new NodeListImpl();
            nodeSet.add(refDataNode);


            if (transforms != null && transforms.size() > 0) {
                for (int i = 0; i < transforms.size(); i++) {
                    NodeList tmp =((Transformer)transforms.elementAt(i)).performTransformation(nodeSet);
                    nodeSet = new NodeListImpl();
                    for (int j = 0; j < tmp.getLength(); j++) {
                        nodeSet.add(tmp.item(j));
                    }
                }
            }

            byte[] octetbarray = null;
            // The canonicalization method string chooses the third flag for
            // ParserHandler.nodeToByteArray: any '#' in it gives true, and none gives false.
            if (canonicalMode.indexOf("#") != -1) {
                octetbarray = ParserHandler.nodeToByteArray(nodeSet, true, true, null);
            } else {
                octetbarray = ParserHandler.nodeToByteArray(nodeSet, true, false, null);
            }
            referenceDigestValue = digest(octetbarray);
        }
        // Only signing stores the digest and writes it into referenceNode. Verification leaves
        // both this object and the DOM as they were.
        if (!verified) {
            digestValue = referenceDigestValue;
            setDigestValueContent();
        }
        return referenceDigestValue;
    }

    /** Sets the reference's digest value content as base64 encoded stirng  @see #setReferenceNode(Node);
        @see #getReferenceNode();      */
    private void setDigestValueContent() throws XMLException {
        //set the generated dv value back to the Reference node
        byte[] encodedDigestValue = Base64Transformer.encodeBase64(digestValue, 0, digestValue.length);
        // The first DigestValue descendant of referenceNode is reused, or one is created and
        // appended. Its old children are removed first, so signing twice replaces the text instead
        // of adding to it.
        NodeList children = ((Element) referenceNode).getElementsByTagName("DigestValue");
        Node digestValueNode = null;
        if (children.getLength() == 0) {
            digestValueNode = referenceNode.getOwnerDocument().createElement("DigestValue");
            referenceNode.appendChild(digestValueNode);
        } else {
            digestValueNode = children.item(0);
        }
        while (digestValueNode.hasChildNodes()) {
            digestValueNode.removeChild(digestValueNode.getFirstChild());
        }
        digestValueNode.appendChild(referenceNode.getOwnerDocument().createTextNode
                (new String(encodedDigestValue, 0, encodedDigestValue.length)));
    }

    /** Returns the object reference data by the specific data type
        @param data the place where the reference's data should be located
        @param type the type of the reference object
        @param uri the URI of the reference, from which data object should be recognized
        @see #parseReference(Element);      */
    private Node getDataObjectByType(Node data, String type, String uri) throws XMLException {
        // A null node is an error. A node that is neither a document nor an element simply yields
        // null below.
        if (data == null) {
            throw new XMLException("Can't generate digest value on data object: data is null");
        }
        String stdTypeStr = null;
        // With a '#', the element name searched is the text after it; otherwise it is the whole
        // referenceType. For example, the type "ns#Object" looks at Object elements.
        if (type.indexOf("#") != -1) {
            stdTypeStr = type.substring(type.indexOf("#") + 1);
        } else {
            stdTypeStr = this.referenceType;
        }

        NodeList dataObj = null;
        Node child = null;
        if (data.getNodeType() == Node.DOCUMENT_NODE) {
            dataObj = ((Document) data).getElementsByTagName(stdTypeStr);
        } else if (data.getNodeType() == Node.ELEMENT_NODE) {
            dataObj = ((Element) data).getElementsByTagName(stdTypeStr);
        } else {
            return null;
        }
        // Each candidate is passed to resolveId with the reference URI minus its leading '#'. The
        // first match is returned, and null comes back when there are no candidates or none match.
        for (int i = 0; i < dataObj.getLength(); i++) {
            if ((child = Reference.resolveId(dataObj.item(i), this.uri.substring(1))) != null) {
                return child;
            }
        }
        return null;
    }

    /**
     * The string is tried first as a URL. When it is not one, it is taken as a path relative to
     * the working directory. Any read failure is wrapped in an XMLException naming the URI.
     */
    static protected byte[] readURI(String uri) throws XMLException {
        URL url = null;
        InputStream stream = null;
        byte[] data = new byte[0];
        try {
            url = new URL(uri);
            stream = url.openStream();
        } catch (MalformedURLException eUrl) {
            // not a URL: treat it as a path relative to the working directory, and keep it inside
            String path = System.getProperty("user.dir").
                    concat(System.getProperty("file.separator")).concat(uri);
            try {
                // getCanonicalFile resolves ".." and symbolic links before the comparison, and
                // Path.startsWith compares whole name elements. With a working directory of
                // "/work", "../etc/x" is rejected, and "/work2" does not count as inside "/work".
                if (!new File(path).getCanonicalFile().toPath().startsWith(new File(System.getProperty("user.dir")).getCanonicalFile().toPath())) {
                    throw new XMLException("Error in reading " + uri + ": outside the working directory");
                }
                stream = new FileInputStream(path);
            } catch (IOException e) {
                throw new XMLException("Error in reading " + uri + ":\n" + e.getMessage());
            }
        } catch (IOException e) {
            throw new XMLException("Error in reading " + uri + ":\n" + e.getMessage());
        }
        try {
            int readBytes = 0;
            int allBytes = 0;
            byte[] temp;
            byte[] tmpdata;
            // Each round reads into a buffer of available()+1 bytes, so a read is attempted even
            // when available() is 0, and the accumulated array grows by exactly the bytes read.
            // For a 10-byte file, the first round reads 10 bytes; the next gets -1 and ends the
            // loop.
            while ((allBytes = stream.available()) >= 0) {
                temp = new byte[allBytes + 1];
                if ((readBytes = stream.read(temp)) < 0) {
                    break;
                }
                tmpdata = new byte[data.length];
                System.arraycopy(data, 0, tmpdata, 0, data.length);
                data = new byte[tmpdata.length + readBytes];
                System.arraycopy(tmpdata, 0, data, 0, tmpdata.length);
                System.arraycopy(temp, 0, data, tmpdata.length, readBytes);
            }
            return data;
        } catch (IOException e) {
            throw new XMLException("Error in reading URI " + uri + ":\n" + e.getMessage());
        } finally {
            // The stream is always closed. A failure while closing is ignored, so data already
            // read is still returned.
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The digest method must be set and must equal one of
     * XMLSignature.SUPPORTED_DIGEST_ALGORITHMS, or this throws. The whole input goes through a
     * single JSAFE update, and the output size comes from getDigestSize.
     */
    private byte[] digest(byte[] input) throws XMLException {
        JSAFE_MessageDigest messageDigest = null;
        if (digestMethod == null) {
            throw new XMLException("Error in generating digest value: DigestMethod not set");
        }
        for (int i = 0; i < XMLSignature.SUPPORTED_DIGEST_ALGORITHMS.length; i++) {
            if (digestMethod.equals(XMLSignature.SUPPORTED_DIGEST_ALGORITHMS[i])) {
                try {
                    messageDigest = JSAFE_MessageDigest.getInstance("SHA1", "Java/Native");
                    messageDigest.digestInit();
                    byte[] output = new byte[messageDigest.getDigestSize()];
                    messageDigest.digestUpdate(input, 0, input.length);
                    messageDigest.digestFinal(output, 0);
                    return output;
                } catch (JSAFE_Exception e) {
                    throw new XMLException("Error in generating digest value:\n" + e.getMessage());
                }
            }
        }
        throw new XMLException("Not supported digest method: " + digestMethod);
    }

    protected static Element resolveId(Node node, String id) throws XMLException {
        // In XPath, "//" starts at the root of the tree that holds the context node. The search
        // therefore covers the whole document containing the given node, not only that node's
        // descendants.
        String idToSearch = "//*[@ID or @Id or @id]";
        NodeIterator nlIt = null;
        try {
            //find all elements carrying an ID, Id or id attribute
            XPathContext xpathSupport = new XPathContext();
            // Evaluation uses DOM2HelperExt as the DOM helper, and a prefix resolver built from
            // the given node.
            xpathSupport.setDOMHelper(new DOM2HelperExt());
            PrefixResolver prefixResolver = new PrefixResolverDefault(node);
            XPath xpath = new XPath(idToSearch, null, prefixResolver, XPath.SELECT);
            XObject result = xpath.execute(xpathSupport, node, prefixResolver);
            nlIt = result.nodeset();
        } catch (TransformerException e) {
            throw new XMLException("Internal Error:\n" + e.getMessage());
        }
        if (nlIt == null) {
            return null;
        }
        Element current;
        // Candidates come in document order, and the first exact, case-sensitive match wins. When
        // an element has more than one of these attributes, ID is used before Id and Id before id.
        // An element with ID="a" and id="b" is therefore found only by "a".
        while ((current = (Element) nlIt.nextNode()) != null) {
            NamedNodeMap attr = current.getAttributes();
            String currentId = null;
            if (attr.getNamedItem("ID") != null) {
                currentId = current.getAttribute("ID");
            } else if (attr.getNamedItem("Id") != null) {
                currentId = current.getAttribute("Id");
            } else if (attr.getNamedItem("id") != null) {
                currentId = current.getAttribute("id");
            } else {
                throw new XMLException("Internal Error: No ID/Id/id attribute.");
            }
            if (currentId.equals(id)) {
                return current;
            }
        }
        // Null means no element in the document carries the requested identifier.
        return null;
    }
}
