/*
 * Builds and holds the XML descriptor for one declaration resource and its attachment records.
 * Attachments sit in a synchronized list ordered by count, and format turns the declaration plus
 * that list into a compact post-tax-declaration XML string. getDocument tries three origins in
 * order: a document stored through setSource or setDocument, the ContentSource given to write, or
 * a fresh document built from the declaration and attachments. Stored and source documents pass
 * schema validation first, and isReady checks a stored document against the attachment titles.
 */
package com.beltavia.efiling.client;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.ValidatorHandler;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.SAXOutputter;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import com.beltavia.config.ContentSource;
import com.beltavia.config.FileResource;
import com.beltavia.config.Node;
import com.beltavia.config.StoredRecord;
import com.beltavia.config.ValidationService;
import com.beltavia.efiling.client.request.DescriptorValidator;
import com.beltavia.efiling.error.AttachmentDamagedException;
import com.beltavia.efiling.error.EfilingException;
import com.beltavia.g.attachment.EfilingFactory;

public class DefaultDescriptor implements ValidationService {

	private final static Logger log = LoggerFactory.getLogger(DescriptorValidator.class);
	// Constants for creating DOM document
	private final static String ROOT_ELEMENT = "post-tax-declaration";
	private final static String LOCALE_ELEMENT = "locale";
	private final static String LANGUAGE_ATTR = "language";
	private final static String COUNTRY_ATTR = "country";
	private final static String LOCATION_CODE_ATTR = "location-code";
	private final static String DESTINATION_ID_ATTR = "destination-id";
	private final static String TAX_YEAR_ATTR = "tax-year";
	private final static String DOCUMENT_ID_ATTR = "document-id";
	private final static String SENDER_VERSION_ATTR = "sender-version";
	private final static String SENDER_ID_ATTR = "sender-id";
	private final static String ATTACHMENT_ELEMENT = "attachment";
	private final static String ATTACHMENT_ID_ATTR = "attachment-id";
	private final static String SEQUENCE_NO_ATTR = "sequence-no";
	private final static String NAME_ATTR = "name";
	private final static String SIZE_ATTR = "size";
	private final static String MD5_HASH_ATTR = "md5hash";
	private final static String SHA1_HASH_ATTR = "sha1hash";
	private final static String DOCUMENT_FORMAT_ATTR = "document-format";
	private final static String ENCRYPTION_TYPE_ATTR = "encryption-type";
	private final static String FULL_NAME_ELEMENT = "full-name";
	private final static String SUB_NAME_ELEMENT = "sub-name";

	// Constants for creating XML descriptor (plain XML)
	private final static String SCHEMA_PATH = "/schemas/efiling_descriptor_02.xsd";
	private final static String DESCRIPTOR_ELEMENT = "descriptor";
	private final static String VERSION_ATTR = "version";
	private final static String DOCUMENT_ELEMENT = "document";
	private final static String COMPOSITE_ATTR = "composite";
	private final static String DECLARATION_ELEMENT = "declaration";
	private final static String PAGE_ATTR = "page";
	private final static String GROUP_ELEMENT = "group";
	private final static String ID_ATTR = "id";
	private final static boolean DISABLED = false;

	private final FileResource declaration;
	/**
	 * Guarded by synchronizing on the list itself; addItem keeps it in ascending count order.
	 */
	private final ArrayList<StoredRecord> attachments;
	/**
	 * Validated descriptor, or null when none is stored; write with a non-null source clears it so
	 * the source gets read again.
	 */
	private Document document;
	private ContentSource source;

	public DefaultDescriptor(FileResource declaration) {
		super();
		if (declaration == null)
			throw new NullPointerException("declaration is null");

		this.declaration = declaration;
		this.attachments = new ArrayList<StoredRecord>();
		this.document = null;
		this.source = null;
	}

	/**
	 * Inserts after every item whose count is less than or equal to the new one, so equal counts
	 * keep their arrival order. For example, counts 1,3,3,5 plus a new 3 leave index at 3, giving
	 * 1,3,3,3,5 with the new item fourth. A null item is ignored.
	 */
	@Override
	public void addItem(StoredRecord item) throws EfilingException {
		if (item != null) {
			// keep the list ordered by sequence number
			int index = 0;
			int n = item.getCount();
			synchronized (attachments) {
				for (int i = 0; i < attachments.size(); i++) {
					if (n < attachments.get(i).getCount())
						break;
					index = i + 1;
				}
				attachments.add(index, item);
			}
		}
	}

	@Override
	public boolean removeItem(StoredRecord item) {
		if (item != null) {
			synchronized (attachments) {
				return attachments.remove(item);
			}
		}
		return false;
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate it while other threads add or
	 * remove items.
	 */
	@Override
	public StoredRecord[] getItems() {
		synchronized (attachments) {
			StoredRecord[] a = new StoredRecord[attachments.size()];
			return attachments.toArray(a);
		}
	}

	@Override
	public FileResource getSource() {
		return declaration;
	}

	/**
	 * Renumbers counts in the current list order: start 1 with step 2 gives three items the counts
	 * 1, 3 and 5. The list itself is not re-sorted.
	 */
	@Override
	public void setRange(int start, int step) {
		synchronized (attachments) {
			int n = start;
			for (int i = 0; i < attachments.size(); i++) {
				StoredRecord item = attachments.get(i);
				item.setCount(n);
				n += step;
			}
		}
	}

	/**
	 * Root attributes come from the declaration's getters, followed by a locale element and then
	 * one attachment element per item in count order. The outer catch wraps any failure in
	 * EfilingException.
	 */
	@Override
	public String format(
		final String senderId,
		final String senderVersion,
		Locale locale)
		throws EfilingException {
		try {
			Namespace ns =
				Namespace.getNamespace(
					"http://www.drtax.ch/efiling/schemas/post_request_05.xsd");

			Namespace att =
				Namespace.getNamespace(
					"att",
					"http://www.drtax.ch/efiling/schemas/AttachmentType_02.xsd");

			Element e = new Element(ROOT_ELEMENT, ns);
			e.addNamespaceDeclaration(att);
			e.setAttribute(LOCATION_CODE_ATTR, getSource().getFileName());
			e.setAttribute(DESTINATION_ID_ATTR, getSource().getType());
			e.setAttribute(TAX_YEAR_ATTR, Integer.toString(getSource().getSize()));
			e.setAttribute(DOCUMENT_ID_ATTR, getSource().getLabel());
			e.setAttribute(SENDER_ID_ATTR, nullToEmpty(senderId));
			e.setAttribute(SENDER_VERSION_ATTR, nullToEmpty(senderVersion));

			// A null locale falls back to the JVM default, so language and country are always
			// written.
			if (locale == null)
				locale = Locale.getDefault();

			Element lc = new Element(LOCALE_ELEMENT, ns);
			lc.setAttribute(LANGUAGE_ATTR, locale.getLanguage());
			lc.setAttribute(COUNTRY_ATTR, locale.getCountry());
			e.addContent(lc);

			StoredRecord[] array = getItems();
			for (int i = 0; i < array.length; i++) {
				StoredRecord item = array[i];
				try {
					Element a = new Element(ATTACHMENT_ELEMENT, ns);
					a.setAttribute(ATTACHMENT_ID_ATTR, item.getTitle());
					a.setAttribute(SEQUENCE_NO_ATTR, Integer.toString(item.getCount()));
					// The values of read(), readText() and readLine() fill the size, md5hash and
					// sha1hash attributes, and size() picks the format through formatName.
					a.setAttribute(SIZE_ATTR, Integer.toString(item.read()));
					a.setAttribute(MD5_HASH_ATTR, item.readText());
					a.setAttribute(SHA1_HASH_ATTR, item.readLine());
					a.setAttribute(DOCUMENT_FORMAT_ATTR, formatName(item.size()));
					a.setAttribute(ENCRYPTION_TYPE_ATTR, "1");

					// Nests names outward from the item's parent. For a parent chain a, b, c,
					// where c has no parent, the output is full-name a containing sub-name b,
					// which contains sub-name c. The item must have a parent node.
					Node n = item.getParent();
					Element f = new Element(FULL_NAME_ELEMENT, att);
					f.setAttribute(NAME_ATTR, n.getName());
					n = n.getParent();
					Element p = f;
					while (n != null) {
						Element s = new Element(SUB_NAME_ELEMENT, att);
						s.setAttribute(NAME_ATTR, n.getName());
						p.addContent(s);
						p = s;
						n = n.getParent();
					}

					a.addContent(f);
					e.addContent(a);
				} catch (Exception ex) {
					throw new AttachmentDamagedException(item, ex);
				}
			}

			Document d = new Document(e);
			XMLOutputter out = new XMLOutputter(Format.getCompactFormat());
			return out.outputString(d);
		} catch (Exception ex) {
			throw new EfilingException(ex);
		}
	}

	private static String nullToEmpty(String text) {
		return (text != null) ? text : "";
	}

	/**
	 * Codes 1, 3 and 4 map to pdf and code 2 maps to xml. Any other code aborts format with
	 * EfilingException.
	 */
	private String formatName(int format) throws EfilingException {
		switch (format) {
			case 1:
			case 3:
			case 4:
				return "pdf";
			case 2:
				return "xml";
			default :
				throw new EfilingException("Unknown content format " + format);
		}
	}

	// parser that does not load external entities or DTDs
	private static SAXBuilder newBuilder() {
		SAXBuilder sb = new SAXBuilder();
		sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return sb;
	}

	/**
	 * Null or blank text clears only the stored document and leaves the source set by write, so
	 * getDocument can still fall back to it. Any other text is parsed with the restricted builder
	 * and then goes through setDocument's validation.
	 */
	@Override
	public void setSource(String text) throws EfilingException {
		if (text == null || text.trim().length() < 1) {
			document = null;
		} else {
			try {
				SAXBuilder sb = newBuilder();
				Document d = sb.build(new StringReader(text));
				setDocument(d);
			} catch (EfilingException ex) {
				throw ex;
			} catch (Throwable t) {
				throw new EfilingException("Failed to parse descriptor", t);
			}
		}
	}

	@Override
	public void setDocument(Document d) throws EfilingException {
		validateAndStore(d, true);
	}

	/**
	 * Streams the document as SAX events into a validator for the bundled schema, which is loaded
	 * from the classpath on every call. The document is kept only when the handler recorded no
	 * warning, error or fatal error. Otherwise EfilingException is thrown and the stored state is
	 * left unchanged. A null document just clears the stored one.
	 */
	private void validateAndStore(Document d, boolean flush) throws EfilingException {
		if (d == null) {
			document = null;
			return;
		}

		try {
			SchemaFactory factory =
				SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			Schema schema =
				factory.newSchema(
					new StreamSource(getClass().getResourceAsStream(SCHEMA_PATH)));
			ValidatorHandler vh = schema.newValidatorHandler();
			ValidationErrorHandler vr = new ValidationErrorHandler();
			vh.setErrorHandler(vr);
			SAXOutputter sao = new SAXOutputter(vh);
			sao.output(d);
			if (vr.isValid()) {
				document = d;
				// Direct setters pass true so that a stale source is dropped. getDocument passes
				// false because the document came from that source.
				if (flush)
					source = null;
			} else {
				throw new EfilingException(
					"Custom descriptor failed schema validation, check error log for more details");
			}
		} catch (EfilingException ex) {
			throw ex;
		} catch (Throwable t) {
			throw new EfilingException("Failed to validate descriptor", t);
		}
	}

	@Override
	public void write(ContentSource abstractSource) throws EfilingException {
		source = abstractSource;
		if (source != null)
			document = null;
	}

	@Override
	public String getText() throws EfilingException {
		Document d = getDocument();
		if (d != null) {
			XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
			return out.outputString(d);
		}

		return null;
	}

	/**
	 * Returns the stored document first. Failing that, it parses and validates a non-empty source,
	 * caching the result while keeping the source. Failing that, it builds a default document.
	 */
	public Document getDocument() throws EfilingException {
		if (document != null)
			return document;

		try {
			if (source != null && source.getLength() > 0) {
				SAXBuilder sb = newBuilder();
				try (InputStream in = source.openStream()) {
					Document d = sb.build(in);
					validateAndStore(d, false);
				}
				return document;
			}
		} catch (EfilingException ex) {
			throw ex;
		} catch (Throwable t) {
			throw new EfilingException("Failed to parse descriptor", t);
		}

		// The built document is not cached, so each call reflects the attachment list at that
		// moment.
		return buildDocument();
	}

	private Document buildDocument() throws EfilingException {
		try {
			Namespace ns = Namespace.getNamespace(EfilingFactory.SCHEMA_EFILING_DESCRIPTOR);
			Element root = new Element(DESCRIPTOR_ELEMENT, ns);
			root.setAttribute(VERSION_ATTR, Integer.toString(EfilingFactory.VERSION));
			Element doc = new Element(DOCUMENT_ELEMENT, ns);
			doc.setAttribute(COMPOSITE_ATTR, Boolean.toString(DISABLED));
			doc.setAttribute(ID_ATTR, "declaration");
			Element declarationElement = new Element(DECLARATION_ELEMENT, ns);
			declarationElement.setAttribute(PAGE_ATTR, "*");
			// The label and size are joined by a hyphen: label D1 with size 7 gives D1-7.
			declarationElement.setAttribute(
				NAME_ATTR,
				declaration.getLabel() + "-" + declaration.getSize());
			doc.addContent(declarationElement);
			root.addContent(doc);
			StoredRecord[] array = getItems();
			for (StoredRecord item : array) {
				appendAttachment(root, item, ns);
			}

			return new Document(root);
		} catch (Exception ex) {
			throw new EfilingException(ex);
		}
	}

	/**
	 * Every ancestor that itself has a parent becomes a nested group, and the topmost node's name
	 * goes on the attachment element. For a chain a, b, c with c as the root, group a holds group
	 * b, which holds an attachment named c. The item must have a parent node.
	 */
	private void appendAttachment(Element root, StoredRecord item, Namespace ns) {
		Element doc = new Element(DOCUMENT_ELEMENT, ns);
		doc.setAttribute(COMPOSITE_ATTR, Boolean.toString(DISABLED));
		doc.setAttribute(ID_ATTR, item.getTitle());
		Element parent = doc;
		Node n = item.getParent();
		for (; n.getParent() != null; n = n.getParent()) {
			Element e = new Element(GROUP_ELEMENT, ns);
			e.setAttribute(NAME_ATTR, n.getName());
			parent.addContent(e);
			parent = e;
		}

		Element attachmentElement = new Element(ATTACHMENT_ELEMENT, ns);
		attachmentElement.setAttribute(ID_ATTR, item.getTitle());
		attachmentElement.setAttribute(NAME_ATTR, n.getName());
		parent.addContent(attachmentElement);
		root.addContent(doc);
	}

	@Override
	public boolean isReady() {
		// Without a stored document the descriptor counts as ready unchecked. A stored one is
		// checked against the current attachment titles, and a validation exception is logged and
		// reported as false.
		if (document == null)
			return true;

		DescriptorValidator validator = new DescriptorValidator();
		ArrayList<String> attachmentNames = new ArrayList<String>();
		StoredRecord[] attachments = getItems();
		for (StoredRecord attachment : attachments) {
			attachmentNames.add(attachment.getTitle());
		}

		try {
			return validator.validate(getDocument(), attachmentNames);
		} catch (EfilingException ex) {
			log.error("Error validating descriptor", ex);
			return false;
		}
	}

	/**
	 * Counts reports instead of throwing, so a single validation pass logs every problem. isValid
	 * treats even one warning as failure.
	 */
	private final class ValidationErrorHandler implements ErrorHandler {
		private int warningCount = 0;
		private int errorCount = 0;
		private int fatalErrorCount = 0;

		public boolean isValid() {
			return warningCount == 0 && errorCount == 0 && fatalErrorCount == 0;
		}

		@Override
		public void warning(SAXParseException ex) throws SAXException {
			++warningCount;
			log.warn("XML Validation", ex);
		}

		@Override
		public void error(SAXParseException ex) throws SAXException {
			++errorCount;
			log.error("XML Validation", ex);
		}

		@Override
		public void fatalError(SAXParseException ex) throws SAXException {
			++fatalErrorCount;
			log.error("XML Validation", ex);
		}
	}
}
