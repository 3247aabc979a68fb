/*
 * Turns the server's next-part XML reply into a fixed description of which part comes next. The
 * constructor checks the root namespace and element name, then takes the attachment child if there
 * is one and otherwise the declaration child, throwing EfilingException if neither exists. For an
 * attachment it keeps the attachment-id attribute and a slash-joined name read from elements in a
 * separate attachment-type namespace.
 */
package com.beltavia.efiling.client.request;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;

import com.beltavia.efiling.error.EfilingException;

public final class PartResponse {

    private static final String NEXT_PART_ELEMENT = "next-part";
    private static final String ATTACHMENT_ELEMENT = "attachment";
    private static final String DECLARATION_ELEMENT = "declaration";
    private static final String ATTACHMENT_ID_ATTRIBUTE = "attachment-id";
    private static final String NAME_ATTRIBUTE = "name";
    private static final String FULL_NAME_ELEMENT = "full-name";
    private static final String SUB_NAME_ELEMENT = "sub-name";

    private final boolean attachment;
    private final String attachmentId;
    private final String fullName;

    public PartResponse(Document doc)
        throws EfilingException {
        Namespace nsResponse
            = doc.getRootElement().getNamespace();

        // Only the part_response_01 schema URI is accepted, and a rejected namespace is reported
        // in its string form.
        if (nsResponse == null
            || !"http://www.efiling.example/efiling/schemas/part_response_01.xsd".equals(
                nsResponse.getURI())) {
            String invalidNs = nsResponse != null ? nsResponse.toString() : "null";
            throw new EfilingException("Invalid response schema: " + invalidNs);
        }

        // Process the response
        Element root = doc.getRootElement();
        if (!NEXT_PART_ELEMENT.equals(root.getName())) {
            throw new EfilingException("Invalid root element " + root.getName());
        }
        // Attachment is looked up first, so a reply carrying both children is treated as an
        // attachment.
        Element typeElement = root.getChild(ATTACHMENT_ELEMENT, nsResponse);
        if (typeElement == null) {
            typeElement = root.getChild(DECLARATION_ELEMENT, nsResponse);
        }
        if (typeElement == null) {
            throw new EfilingException("No valid part type found in the response");
        }
        if (ATTACHMENT_ELEMENT.equals(typeElement.getName())) {
            attachment = true;
            attachmentId = typeElement.getAttributeValue(ATTACHMENT_ID_ATTRIBUTE);
            fullName = buildFullName(typeElement);
        } else {
            // A declaration has neither id nor name, so the id stays null and the name is an empty
            // string.
            attachment = false;
            attachmentId = null;
            fullName = "";
        }
    }

    /**
     * Takes the full-name element's name attribute and appends each nested sub-name's name after a
     * slash, so A containing B containing C gives "A/B/C". A full-name child in the
     * attachment-type namespace is expected to be present.
     */
    private String buildFullName(Element attachment) {
        Namespace nsAttType =
            Namespace.getNamespace("http://www.efiling.example/efiling/schemas/AttachmentType_02.xsd");
        StringBuffer fullName = new StringBuffer();
        Element fullNameEl = attachment.getChild(FULL_NAME_ELEMENT, nsAttType);
        fullName.append(fullNameEl.getAttributeValue(NAME_ATTRIBUTE));
        Element subName = fullNameEl.getChild(SUB_NAME_ELEMENT, nsAttType);
        while (subName != null) {
            fullName.append("/");
            fullName.append(subName.getAttributeValue(NAME_ATTRIBUTE));
            subName = subName.getChild(SUB_NAME_ELEMENT, nsAttType);
        }
        return fullName.toString();
    }

    public boolean isAttachment() {
        return attachment;
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    public String getFullName() {
        return fullName;
    }
}
