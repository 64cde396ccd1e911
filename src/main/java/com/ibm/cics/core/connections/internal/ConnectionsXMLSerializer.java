package com.ibm.cics.core.connections.internal;

import com.ibm.cics.common.util.Debug;
import com.ibm.cics.core.connections.ConnectionParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads and writes lists of {@link ConnectionParameters} as XML. This is the form of local.xml,
 * the caches of URL connection sources, connection sources and exported files:
 * 
 * <pre>
 * &lt;connections&gt;
 *   &lt;connection id="..." name="..." type="connection type id"&gt;
 *     &lt;attribute key="host" value="..."/&gt;
 *   &lt;/connection&gt;
 * &lt;/connections&gt;
 * </pre>
 * 
 * Attributes with a null value are not written.
 */
public class ConnectionsXMLSerializer {

	private static final Debug debug = new Debug(ConnectionsXMLSerializer.class);

	private static final String CONNECTIONS = "connections"; //$NON-NLS-1$
	private static final String CONNECTION = "connection"; //$NON-NLS-1$
	private static final String ID = "id"; //$NON-NLS-1$
	private static final String NAME = "name"; //$NON-NLS-1$
	private static final String TYPE = "type"; //$NON-NLS-1$
	private static final String ATTRIBUTE = "attribute"; //$NON-NLS-1$
	private static final String KEY = "key"; //$NON-NLS-1$
	private static final String VALUE = "value"; //$NON-NLS-1$

	/**
	 * Reads the connections in the stream, in document order. Ids used more than once are
	 * replaced as by {@link #fixDuplicateIDs(List)}. The stream is not closed.
	 * 
	 * @throws IOException if the stream cannot be read or is not a connections document
	 */
	public static List<ConnectionParameters> read(InputStream stream) throws IOException {
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Connection sources may be remote, so no DTDs or external entities are processed.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(stream);
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		} catch (SAXException e) {
			throw new IOException(e);
		}
		Element root = document.getDocumentElement();
		if (!CONNECTIONS.equals(root.getNodeName())) {
			throw new IOException("Not a connections document: <" + root.getNodeName() + ">"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		List<ConnectionParameters> connections = new ArrayList<ConnectionParameters>();
		for (Element connection : children(root, CONNECTION)) {
			Map<String, String> attributes = new HashMap<String, String>();
			for (Element attribute : children(connection, ATTRIBUTE)) {
				if (attribute.hasAttribute(KEY) && attribute.hasAttribute(VALUE)) {
					attributes.put(attribute.getAttribute(KEY), attribute.getAttribute(VALUE));
				}
			}
			connections.add(new ConnectionParameters(connection.getAttribute(ID), connection.getAttribute(NAME), connection.getAttribute(TYPE), attributes));
		}
		fixDuplicateIDs(connections);
		return connections;
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> elements = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
				elements.add((Element) node);
			}
		}
		return elements;
	}

	/**
	 * Writes the connections to the stream as UTF-8. The stream is not closed.
	 * 
	 * @throws IOException if writing fails
	 */
	public static void write(List<ConnectionParameters> connections, OutputStream stream) throws IOException {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = document.createElement(CONNECTIONS);
			document.appendChild(root);
			for (ConnectionParameters parameters : connections) {
				Element connection = document.createElement(CONNECTION);
				connection.setAttribute(ID, parameters.getId());
				connection.setAttribute(NAME, parameters.getName());
				connection.setAttribute(TYPE, parameters.getConnectionTypeId());
				for (Map.Entry<String, String> entry : parameters.getAttributes().entrySet()) {
					if (entry.getValue() != null) {
						Element attribute = document.createElement(ATTRIBUTE);
						attribute.setAttribute(KEY, entry.getKey());
						attribute.setAttribute(VALUE, entry.getValue());
						connection.appendChild(attribute);
					}
				}
				root.appendChild(connection);
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
			transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
			transformer.transform(new DOMSource(document), new StreamResult(stream));
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		} catch (TransformerException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Gives each connection whose id was already used earlier in the list a new id, the old id
	 * with the first free suffix "_2", "_3" and so on. The list is changed in place, and each
	 * change is logged as a warning.
	 */
	public static void fixDuplicateIDs(List<ConnectionParameters> connections) {
		Set<String> ids = new HashSet<String>();
		for (ConnectionParameters parameters : connections) {
			ids.add(parameters.getId());
		}
		Set<String> seen = new HashSet<String>();
		for (int i = 0; i < connections.size(); i++) {
			ConnectionParameters parameters = connections.get(i);
			String id = parameters.getId();
			if (!seen.add(id)) {
				String newId = id;
				for (int n = 2; ids.contains(newId); n++) {
					newId = id + "_" + n; //$NON-NLS-1$
				}
				ids.add(newId);
				seen.add(newId);
				connections.set(i, parameters.setId(newId));
				String message = MessageFormat.format(Messages.ConnectionsXMLSerializer_duplicateIds, id);
				debug.warning("fixDuplicateIDs", message, newId); //$NON-NLS-1$
				if (InternalConnectionsPlugin.getDefault() != null) {
					InternalConnectionsPlugin.logWarning(message);
				}
			}
		}
	}
}
