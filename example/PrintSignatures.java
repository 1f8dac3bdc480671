/*
 * Command-line check of a signed XML file. ParserHandler.read parses the file named by the first
 * argument into its signatures. For each one the program prints its type and method URIs, verifies
 * every Reference, and prints each result with the message that verify wrote. X509Data key infos
 * report how many certificates they hold. Finally the first signature is written with
 * ParserHandler.write to the path in the second argument.
 */
import com.rsa.certj.CertJ;
import com.rsa.certj.xml.KeyInfo;
import com.rsa.certj.xml.ParserHandler;
import com.rsa.certj.xml.Reference;
import com.rsa.certj.xml.X509Data;
import com.rsa.certj.xml.XMLSignature;

/**
 * Reads the signatures of a document, verifies their references, counts the certificates of their
 * X509Data and writes the first signature back out.
 * Usage: PrintSignatures signed.xml output.xml
 */
public class PrintSignatures
{
	public static void main(String[] args) throws Exception
	{
		XMLSignature[] signatures = ParserHandler.read(args[0]);
		for (int i = 0; i < signatures.length; i++)
		{
			XMLSignature sig = signatures[i];
			System.out.println("Signature "+i+": type "+sig.getSignatureType());
			System.out.println("  canonicalization "+sig.getCanonicalizationMethod());
			System.out.println("  signature method "+sig.getSignatureMethod());
			Reference[] refs = sig.getReferences();
			for (int k = 0; k < refs.length; k++)
			{
				StringBuffer message = new StringBuffer();
				// verify returns the verdict and appends its explanation to message, so the buffer
				// must be fresh for each reference.
				boolean valid = refs[k].verify(sig, message);
				System.out.println("  reference \""+refs[k].getURI()+"\": "+valid+" ("+message+")");
			}
			KeyInfo[] keyInfos = sig.getKeyInfos();
			// getKeyInfos returns null when no key info was set, so the null check must come
			// before indexing.
			for (int k = 0; keyInfos != null && k < keyInfos.length; k++)
			{
				if (keyInfos[k] instanceof X509Data)
					System.out.println("  X509Data certificates: "+((X509Data)keyInfos[k]).getCertificates(new CertJ()).length);
			}
		}
		// Only the first signature is written; an empty array from read would make this index
		// throw ArrayIndexOutOfBoundsException.
		ParserHandler.write(args[1], signatures[0]);
		System.out.println("Wrote "+args[1]);
	}
}
