/*
 * Thin helpers over the standard DOM, transform and XPath APIs: they parse an XML document,
 * serialise it to a string capped at 512 characters, and look up one node, a node set or a node's
 * text by XPath. The lookup helpers compile the expression on every call and turn any XPath
 * failure into a logged null.
 */
package cn.seldanix.dyload_base.base_utils;

import android.util.Log;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathUtils {
	
	private static final String TAG = "XPathUtils";
	
	/**
	 * The argument goes to DocumentBuilder.parse as a URI, so it names a location to read, not XML
	 * text; parse errors reach the caller as exceptions.
	 */
	public static Document parseXml(String url) throws Exception {
		Document dom = null;
		DocumentBuilderFactory dom_factory;
		DocumentBuilder builder;
		dom_factory = DocumentBuilderFactory.newInstance();
		dom_factory.setNamespaceAware(true);
		// do not resolve external entities
		try {
			dom_factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dom_factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// parser does not support these features
		}
		builder = dom_factory.newDocumentBuilder();
		dom = builder.parse(url);
		return dom;
	}

	public static String convXmlToStringCut512Byte(Document relatedinfo_doc)
			throws TransformerException {
		String xml_str, content_xml;

		Transformer xml_transformer = TransformerFactory.newInstance()
				.newTransformer();

		StringWriter sw = new StringWriter();

		// Only the root element is serialised, so nodes outside it in the document are left out.
		xml_transformer.transform(
				new DOMSource(relatedinfo_doc.getDocumentElement()),
				new StreamResult(sw));
		xml_str = sw.toString();

		// The cut counts Java chars, not encoded bytes, and can split a tag; for example, a
		// 600-char string keeps its first 512 chars.
		if (xml_str.length() > 512) {
			content_xml = xml_str.substring(0, 512);
		} else
			content_xml = xml_str;

		return content_xml;
	}

	public static Node getNode(Document relatedinfo_doc, String expression) {
		Node node = null;
		XPath xpath;
		XPathExpression expr;

		try {
			XPathFactory xFactory = XPathFactory.newInstance();
			xpath = xFactory.newXPath();
			expr = xpath.compile(expression);
			// Null when nothing matches or when compiling or evaluating fails.
			node = (Node) expr.evaluate(relatedinfo_doc, XPathConstants.NODE);
		} catch (Exception e) {
			Log.e(TAG, "Get " + expression + " from xml failed.");
		}

		return node;
	}
	
	public static NodeList getNodeSet(Document relatedinfo_doc, String expression) {
		NodeList nodeset = null;
		XPath xpath;
		XPathExpression expr;

		try {
			XPathFactory xFactory = XPathFactory.newInstance();
			xpath = xFactory.newXPath();
			expr = xpath.compile(expression);
			// Null only on failure; when nothing matches, the result is an empty list.
			nodeset = (NodeList) expr.evaluate(relatedinfo_doc, XPathConstants.NODESET);
		} catch (Exception e) {
			Log.e(TAG, "Get " + expression + " from xml failed.");
		}

		return nodeset;
	}

	/**
	 * getTextContent joins the text of all descendants, so the element <a>x<b>y</b></a> gives
	 * "xy".
	 */
	public static String getNodeTextContent(Document relatedinfo_doc,
			String expression) {
		String str = null;
		Node node;

		node = getNode(relatedinfo_doc, expression);

		if (null == node)
			str = null;
		else
			str = node.getTextContent();

		return str;
	}

	public static String getNodeValue(Document doc,
			String expression) {
		String str = null;
		Node node;

		node = getNode(doc, expression);

		if (null == node)
			str = null;
		else
			str = node.getNodeValue();

		return str;
	}
}
