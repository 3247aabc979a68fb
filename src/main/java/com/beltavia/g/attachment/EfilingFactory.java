/*
 * Stateless static entry point that builds the e-filing objects: four kinds of attachment, a
 * barcode declaration document, a part (a DefaultDescriptor) that holds the document and its
 * attachments, a connection request around that part, name-based category nodes, and connection
 * credentials. A caller first creates the document and attachments, then passes them to
 * createPart, then hands the part to createRequest. The constants give schema locations, a version
 * number and a data-type label.
 */
package com.beltavia.g.attachment;

import com.beltavia.config.ClientConfig;
import com.beltavia.config.ConditionalStream;
import com.beltavia.config.ContentSource;
import com.beltavia.config.Credentials;
import com.beltavia.config.FileResource;
import com.beltavia.config.Node;
import com.beltavia.config.StoredRecord;
import com.beltavia.config.TrustLevel;
import com.beltavia.config.ValidationService;
import com.beltavia.efiling.client.AttachmentRequest;
import com.beltavia.efiling.client.BarcodeDeclaration;
import com.beltavia.efiling.client.DeclarationRequest;
import com.beltavia.efiling.client.DefaultDescriptor;
import com.beltavia.efiling.client.EfilingConnection;
import com.beltavia.efiling.client.FixedTypeAttachment;
import com.beltavia.efiling.client.NameElement;
import com.beltavia.efiling.client.PdfAttachment;
import com.beltavia.efiling.error.EfilingException;

import java.util.List;
import java.util.Locale;

/**
 * The class EfilingFactory is a factory class for a default implementation of
 * the e-Filing interfaces. It provides a single entry point for the creation of
 * e-Filing components.
 */
public final class EfilingFactory {

	/**
	 * Schema locations for the request, response, descriptor and attachment-type documents that
	 * the client exchanges.
	 */
	public static final String SCHEMA_ATTACHMENT_DATA_REQUEST = "http://www.filing-service.example/efiling/schemas/attachment_data_request_02.xsd";
	public static final String SCHEMA_DOCUMENT_DATA_REQUEST = "http://www.filing-service.example/efiling/schemas/document_data_request_03.xsd";
	public static final String SCHEMA_ATTACHMENT_TYPE = "http://www.filing-service.example/efiling/schemas/AttachmentType_02.xsd";
	public static final String SCHEMA_PART_REQUEST = "http://www.filing-service.example/efiling/schemas/part_request_01.xsd";
	public static final String SCHEMA_PART_RESPONSE = "http://www.filing-service.example/efiling/schemas/part_response_01.xsd";
	public static final String SCHEMA_POST_REQUEST = "http://www.filing-service.example/efiling/schemas/post_request_05.xsd";
	public static final String SCHEMA_POST_RESPONSE = "http://www.filing-service.example/efiling/schemas/post_response_01.xsd";
	public static final String SCHEMA_EFILING_DESCRIPTOR = "http://www.filing-service.example/efiling/schemas/efiling_descriptor_02.xsd";
	public static final int VERSION = 2;

	public static final String TAX_DECLARATION_DATA_TYPE = "EXTRA-TAX-DECLARATION-DATA";

	/*
	 * This class cannot be instantiated.
	 */
	private EfilingFactory() {
		// Throwing here also stops instantiation through reflection, which the private modifier
		// alone would not prevent.
		throw new RuntimeException("Attempt to instantiate factory class");
	}

	/**
	 * This is the only attachment kind that takes a ConditionalStream rather than a plain
	 * ContentSource, and it is declared to throw EfilingException.
	 */
	public static StoredRecord createSignedAttachment(String id,
			int sequenceNumber, Node category, ConditionalStream contentProvider)
			throws EfilingException {
		return new PdfAttachment(id, sequenceNumber, category, contentProvider);
	}

	public static StoredRecord createExtraAttachment(String id,
			int sequenceNumber, Node category, ContentSource contentProvider) {
		return new DeclarationRequest(id, sequenceNumber, category,
				contentProvider);
	}

	public static StoredRecord createReferenceAttachment(String id,
			int sequenceNumber, Node category, ContentSource contentProvider) {
		return new AttachmentRequest(id, sequenceNumber, category,
				contentProvider);
	}
	
	/**
	 * The resulting attachment reports size code 4, which getName shows as pdf.
	 */
	public static StoredRecord createFixedTypeAttachment(String id, int sequenceNumber, Node category, ContentSource contentProvider) {
		return new FixedTypeAttachment(id, sequenceNumber, category, contentProvider);
	}

	public static FileResource createDocument(String locationCode, String destinationId,
			int taxYear, String documentId, String barcode,
			ConditionalStream pdfContent) throws EfilingException {
		return new BarcodeDeclaration(locationCode, destinationId, taxYear,
				documentId, barcode, pdfContent);
	}

	public static ValidationService createPart(FileResource declaration)
			throws EfilingException {
		// The cast selects the List overload, and a null list adds no attachments.
		return createPart(declaration, (List) null);
	}

	/**
	 * Attachments are added in array order; a null array gives a part that holds only the
	 * declaration.
	 */
	public static ValidationService createPart(FileResource declaration,
			StoredRecord[] attachments) throws EfilingException {
		ValidationService part = new DefaultDescriptor(declaration);
		if (attachments != null) {
			for (int i = 0; i < attachments.length; i++) {
				part.addItem(attachments[i]);
			}
		}
		return part;
	}

	public static ValidationService createPart(FileResource declaration,
			List<StoredRecord> attachments) throws EfilingException {
		ValidationService part = new DefaultDescriptor(declaration);
		if (attachments != null) {
			// Each element is checked with instanceof, so anything that is not a StoredRecord,
			// null included, is skipped instead of causing a failure.
			for (Object object : attachments) {
				if (object instanceof StoredRecord) {
					part.addItem((StoredRecord) object);
				}
			}
		}
		return part;
	}

	public static ClientConfig createRequest(ValidationService request,
			String clientId, String clientVersion, TrustLevel trustLevel) {
		// Passes a null locale; what a null locale means is left to EfilingConnection.
		return createRequest(request, clientId, clientVersion, trustLevel, null);
	}

	public static ClientConfig createRequest(ValidationService request,
			String clientId, String clientVersion, TrustLevel trustLevel,
			Locale locale) {
		return new EfilingConnection(request, clientId, clientVersion, trustLevel,
				locale);
	}

	/**
	 * Creates a category with no parent; the two-argument form nests the new category under an
	 * existing node.
	 */
	public static Node createCategory(String name) throws EfilingException {
		return new NameElement(name);
	}

	public static Node createCategory(String name, Node parent)
			throws EfilingException {
		return new NameElement(name, parent);
	}

	/**
	 * The user name and password stay empty because the setters replace the nulls with empty strings.
	 */
	public static Credentials createDocumentInfo(String host,
			int port) {
		return createDocumentInfo(host, port, null,
				(String) null);
	}

	/**
	 * Any null argument ends up as an empty string; the port is stored unchecked.
	 */
	public static Credentials createDocumentInfo(String host,
			int port, String userName, String password) {
		// The setters map nulls to empty strings, so on the result the host alone decides
		// isEnabled and the user name alone decides isSecure.
		DefaultDocumentInfo info = new DefaultDocumentInfo();
		info.setName(host);
		info.setLineWidth(port);
		info.setDescription(userName);
		info.setContent(password);
		return info;
	}

	public static Credentials createDocumentInfo(String host,
			int port, String userName, char[] password) {
		// Same as the String form, except that the password array is copied into a String and a
		// null array becomes an empty password.
		DefaultDocumentInfo info = new DefaultDocumentInfo();
		info.setName(host);
		info.setLineWidth(port);
		info.setDescription(userName);
		info.setContent(password);
		return info;
	}
}
