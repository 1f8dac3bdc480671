package com.rsa.certj.xml;

import org.apache.xpath.DOM2Helper;

/**
 * The DOM helper for XPath evaluations over the parsed documents.
 */
public class DOM2HelperExt extends DOM2Helper
{
}
