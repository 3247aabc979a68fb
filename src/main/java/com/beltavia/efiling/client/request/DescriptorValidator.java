/*
 * Checks a JDOM descriptor against the attachment ids of a set and returns whether they agree. It
 * logs every problem instead of stopping at the first. Each id starts as unreferenced in an
 * AttachmentMap, and each document element under the root is validated in order. Every attachment
 * reference marks its id as referenced, so the final pass over the map can report ids that no
 * document mentions. All element lookups use the namespace of the root element.
 */
package com.beltavia.efiling.client.request;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DescriptorValidator {

	private static final Logger	LOG							 = LoggerFactory.getLogger(DescriptorValidator.class);

	private static final String	DOCUMENT_TAG	= "document";
	private static final String	COMPOSITE_ATTR			= "composite";
	private static final String	DECLARATION_TAG			= "declaration";
	private static final String	ATTACHMENT_TAG			= "attachment";
	private static final String	PAGE_ATTR						= "page";
	private static final String	ID_ATTR							= "id";
	
	private static final String GROUP_TAG = "group";
	
	public boolean validate(Document descriptor, List<String> attachments) {
		// A null list throws NullPointerException here, while validateAll accepts a null array
		// because fromIds skips it.
		return validateAll(descriptor, attachments.toArray(new String[attachments.size()]));
	}
	
	public boolean validateAll(Document descriptor, String[] attachments) {
		// Local variables: fold results
		boolean isValid = true;
		final AttachmentMap	map								= AttachmentMap.fromIds(attachments);
		final Element				root 							= descriptor.getRootElement();
		final Namespace			eFilingNamespace	= root.getNamespace();
		// Only direct document children of the root in the root's namespace are counted; elements
		// in any other namespace are ignored.
		final List<Element>	documentNodes			= root.getChildren(DOCUMENT_TAG, eFilingNamespace);
		if (documentNodes.size() < 1) {
			// There has to be at least one document
			DescriptorValidator.LOG.error("Descriptor XML does not contain any document definitions, at least one document should be specified");
			isValid = false;
		}
		// This 1-based position is used only in log messages.
		int index = 1;
		for (final Element documentNode : documentNodes) {
			// Every document is validated, even after an earlier failure
			final boolean thisIsValid = validateDocument(documentNode, eFilingNamespace, map, index++);
			// The call sits on its own line above, so this && cannot short-circuit it. Writing
			// isValid && validateDocument(...) would skip later documents and leave their
			// attachments flagged as unreferenced.
			isValid = isValid && thisIsValid;
		}
		// This must run after every document has been visited, because only then are the flags
		// final. Duplicate ids in the input collapse into one key.
		for (final Map.Entry<String, Boolean> e : map.entrySet()) {
			if (!e.getValue()) {
				// This attachment was not referenced in a document:
				final String id = e.getKey();
				DescriptorValidator.LOG.error("Attachment with id "+id+" is not mentioned in the descriptor, attachment will be lost");
				isValid = false;
			}
		}
		return isValid;
	}

	private boolean validateDocument(Element documentNode, Namespace ns, AttachmentMap map, int index) {
		// Local variables: fold results
		boolean isValid = true;
		// A missing attribute, or any value other than "true" (case-insensitive), makes the
		// document single.
		final boolean isComposite = Boolean.parseBoolean(documentNode.getAttributeValue(COMPOSITE_ATTR));
		List<Element> entryNodes = this.collectEntries(documentNode, ns);
		if (entryNodes.size()<1) {
			// At least one declaration or attachment node has to be declared in each document
			DescriptorValidator.LOG.error("Document "+index+" in the descriptor has no <declaration> or <attachment> elements");
			isValid = false;
		}
		// A single document with no entries logs two errors: the empty check above and this count
		// check, which reports 0.
		final boolean isSingle = !isComposite;
		if (isSingle) {
			if (entryNodes.size() != 1) {
				DescriptorValidator.LOG.error("Document "+index+" is not composite, it should have just one <declaration> or <attachment> element but has "+entryNodes.size());
				isValid = false;
			}
		}
		for (final Element entryNode : entryNodes) {
			if (DECLARATION_TAG.equals(entryNode.getName())) {
				final String page = entryNode.getAttributeValue(PAGE_ATTR);
				if (isSingle) {
					// Only single documents need page "*"; page values inside composite documents
					// are not checked.
					if (!"*".equals(page)) {
						DescriptorValidator.LOG.error("Document "+index+" is not composite, <declaration> page attribute must have value '*'");
						isValid = false;
					}
				}
			}
			else if (ATTACHMENT_TAG.equals(entryNode.getName())) {
				final String id = entryNode.getAttributeValue(ID_ATTR);
				// A missing id, or an id not in the set, is an error. The same id may be
				// referenced by several documents without complaint, because put just sets TRUE
				// again.
				if (id == null || !map.containsKey(id)) {
					DescriptorValidator.LOG.error("Document "+index+" refers to attachment id '"+id+"', but this attachment is not in the EFiling Set");
					isValid = false;
				}
				else {
					// Remember that this attachment was referenced in a document
					map.put(id, Boolean.TRUE);
				}
			}
		}
		return isValid;
	}

	/**
	 * Entries come in this order: direct declarations, then direct attachments, then the contents
	 * of nested groups. The callers use only the count and each entry's tag.
	 */
	private List<Element> collectEntries(Element documentNode,Namespace ns) {
		ArrayList<Element>	entries = new ArrayList<Element>();
		List<Element>				nodes		= documentNode.getChildren(DECLARATION_TAG, ns);
		if (!nodes.isEmpty()) entries.addAll(nodes);
		nodes = documentNode.getChildren(ATTACHMENT_TAG, ns);
		if (!nodes.isEmpty()) entries.addAll(nodes);
		nodes = documentNode.getChildren(GROUP_TAG, ns);
		for (Element node : nodes) {
			collectGroup(node,ns,entries);
		}
		
		return entries;
	}

	/**
	 * Recurses into groups at any depth and appends everything to the shared list.
	 */
	private void collectGroup(Element groupNode,Namespace ns,ArrayList<Element> entries) {
		List<Element>				nodes		= groupNode.getChildren(DECLARATION_TAG, ns);
		if (!nodes.isEmpty()) entries.addAll(nodes);
		nodes = groupNode.getChildren(ATTACHMENT_TAG, ns);
		if (!nodes.isEmpty()) entries.addAll(nodes);
		nodes = groupNode.getChildren(GROUP_TAG, ns);
		for (Element node : nodes) {
			collectGroup(node, ns, entries);
		}
		
	}
	
	/**
	 * Maps each attachment id to whether any document referenced it. Hashtable rejects null keys,
	 * so a null id in the input array throws NullPointerException in fromIds.
	 */
	private static final class AttachmentMap extends Hashtable<String, Boolean> {
		// No public constructors:
		private AttachmentMap() {}
		
		static public AttachmentMap fromIds(String[] idList) {
			final AttachmentMap	map	=	new	AttachmentMap();
			if (idList != null) {
				for (final String id : idList) {
					map.put(id, Boolean.FALSE);
				}
			}
			return map;
		}
		
	}
}
