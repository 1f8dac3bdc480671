package com.rsa.certj.xml;

import org.apache.xpath.DOM2Helper;

/**
 * The DOM helper for XPath evaluations over the parsed documents. DOM2Helper already finds the
 * owner element of attribute and namespace Attr context nodes and orders them in document order,
 * so nothing is overridden.
 */
public class DOM2HelperExt extends DOM2Helper
{
}
