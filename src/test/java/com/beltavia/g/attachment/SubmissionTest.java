/*
 * Builds a submission through EfilingFactory: a declaration plus three attachments of different
 * kinds in nested categories. It checks what the submission produces: the post request XML from
 * format, the descriptor from getText, renumbering after a removal, refusal of a disabled
 * declaration stream and of an attachment without a category, custom descriptors given through
 * setSource, write and setDocument, and hex digests that keep a leading zero byte. Each test calls
 * submission() for a fresh set, so tests share only the constant contents.
 */
package com.beltavia.g.attachment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.beltavia.TestSupport.stream;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.beltavia.config.FileResource;
import com.beltavia.config.Node;
import com.beltavia.config.StoredRecord;
import com.beltavia.config.ValidationService;
import com.beltavia.efiling.error.AttachmentDamagedException;
import com.beltavia.efiling.error.EfilingException;

/** Jobs 1, 2, 3 and 10: a submission built through the factory, its post request and its descriptor. */
class SubmissionTest {

	static final byte[] PDF = "%PDF-1.4 declaration".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Lower-case hex with two characters per digest byte, the form the md5hash and sha1hash
	 * attributes are compared to.
	 */
	static String hex(String algorithm, byte[] data) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
	}

	/**
	 * A new directory for each test, holding the file behind the fixed-type attachment.
	 */
	@TempDir
	Path dir;

	byte[] signed = "%PDF signed".getBytes(StandardCharsets.US_ASCII);
	byte[] extra = "<extra/>".getBytes(StandardCharsets.US_ASCII);
	byte[] fixed = "fixed type content".getBytes(StandardCharsets.US_ASCII);

	/** A declaration and three attachments in nested categories, added out of sequence order. */
	ValidationService submission() throws Exception {
		Node expenses = EfilingFactory.createCategory("Expenses");
		// Receipts is nested in Expenses; Salary stands alone.
		Node receipts = EfilingFactory.createCategory("Receipts", expenses);
		Node salary = EfilingFactory.createCategory("Salary");
		File file = Files.write(dir.resolve("fixed.bin"), fixed).toFile();
		FileResource declaration = EfilingFactory.createDocument("LOC1", "DEST7", 2025, "DOC42", "BARCODE-123",
				stream(PDF, true));
		ValidationService part = EfilingFactory.createPart(declaration);
		// Added with sequence numbers 30, 10, 20, so the tests can show the items come out in
		// sequence order: a1, a2, a3.
		part.addItem(EfilingFactory.createFixedTypeAttachment("a3", 30, salary, new FileContentProvider(file)));
		part.addItem(EfilingFactory.createSignedAttachment("a1", 10, receipts, stream(signed, true)));
		part.addItem(EfilingFactory.createExtraAttachment("a2", 20, expenses, new ByteArrayContentProvider(extra)));
		return part;
	}

	@Test
	void postRequestCarriesTheDeclarationAndEachAttachmentInSequenceOrder() throws Exception {
		// Every attribute checked below is a plain string, e.g. tax-year "2025", whatever the
		// locale.
		String xml = submission().format("sender", "1.0", Locale.GERMANY);
		Element root = new SAXBuilder().build(new StringReader(xml)).getRootElement();
		assertEquals("post-tax-declaration", root.getName());
		assertEquals("LOC1", root.getAttributeValue("location-code"));
		assertEquals("DEST7", root.getAttributeValue("destination-id"));
		assertEquals("2025", root.getAttributeValue("tax-year"));
		assertEquals("DOC42", root.getAttributeValue("document-id"));
		List<Element> attachments = root.getChildren("attachment", root.getNamespace());
		assertEquals(3, attachments.size());

		byte[][] contents = { signed, extra, fixed };
		// The signed and the fixed-type attachments are expected as pdf and the extra one as xml,
		// even though the fixed-type content is not a PDF.
		String[] formats = { "pdf", "xml", "pdf" };
		for (int i = 0; i < 3; i++) {
			Element a = attachments.get(i);
			assertEquals("a" + (i + 1), a.getAttributeValue("attachment-id"));
			assertEquals(Integer.toString(contents[i].length), a.getAttributeValue("size"));
			assertEquals(hex("MD5", contents[i]), a.getAttributeValue("md5hash"));
			assertEquals(hex("SHA-1", contents[i]), a.getAttributeValue("sha1hash"));
			assertEquals(formats[i], a.getAttributeValue("document-format"));
		}
		// The category of a1 is nested innermost first: full-name Receipts holds sub-name
		// Expenses, which has no children.
		Element fullName = attachments.get(0).getChildren().get(0);
		assertEquals("full-name", fullName.getName());
		assertEquals("Receipts", fullName.getAttributeValue("name"));
		Element subName = fullName.getChildren().get(0);
		assertEquals("sub-name", subName.getName());
		assertEquals("Expenses", subName.getAttributeValue("name"));
		assertTrue(subName.getChildren().isEmpty());
	}

	@Test
	void removeItemAndSetRangeRenumberTheRemainingItems() throws Exception {
		ValidationService part = submission();
		// getItems comes in sequence order, so index 1 is a2. setRange(1, 10) then numbers the
		// rest from 1 in steps of 10, giving a1 = 1 and a3 = 11.
		assertTrue(part.removeItem(part.getItems()[1]));
		part.setRange(1, 10);
		StoredRecord[] items = part.getItems();
		assertEquals(2, items.length);
		assertEquals("a1", items[0].getTitle());
		assertEquals(1, items[0].getCount());
		assertEquals("a3", items[1].getTitle());
		assertEquals(11, items[1].getCount());
	}

	@Test
	void aRecordWithoutCategoryIsReportedAsDamaged() throws Exception {
		ValidationService part = submission();
		// addItem accepts a null category. Only format fails, with the damage exception as the
		// cause.
		part.addItem(EfilingFactory.createReferenceAttachment("lost", 40, null, new ByteArrayContentProvider(extra)));
		EfilingException e = assertThrows(EfilingException.class, () -> part.format("s", "1", Locale.ROOT));
		assertInstanceOf(AttachmentDamagedException.class, e.getCause());
	}

	@Test
	void aDisabledDeclarationStreamIsRefused() {
		EfilingException e = assertThrows(EfilingException.class, () -> EfilingFactory.createDocument("L", "D", 2025,
				"DOC", "BARCODE", stream("not a pdf".getBytes(StandardCharsets.US_ASCII), false)));
		assertEquals("PDF Document is corrupted or empty", e.getMessage());
	}

	@Test
	void generatedDescriptorNamesTheDeclarationAndEveryAttachment() throws Exception {
		ValidationService part = submission();
		Element root = new SAXBuilder().build(new StringReader(part.getText())).getRootElement();
		assertEquals("descriptor", root.getName());
		assertEquals(EfilingFactory.SCHEMA_EFILING_DESCRIPTOR, root.getNamespaceURI());
		List<Element> documents = root.getChildren("document", root.getNamespace());
		// Four document elements: the declaration, then one per attachment. The second is a1's
		// group named Receipts, and its attachment names the parent category, Expenses.
		assertEquals(4, documents.size());
		Element declaration = documents.get(0).getChild("declaration", root.getNamespace());
		// The page is "*", and the name is document id plus tax year, e.g. "DOC42-2025".
		assertEquals("*", declaration.getAttributeValue("page"));
		assertEquals("DOC42-2025", declaration.getAttributeValue("name"));
		Element group = documents.get(1).getChild("group", root.getNamespace());
		assertEquals("Receipts", group.getAttributeValue("name"));
		Element attachment = group.getChild("attachment", root.getNamespace());
		assertEquals("a1", attachment.getAttributeValue("id"));
		assertEquals("Expenses", attachment.getAttributeValue("name"));
		assertTrue(part.isReady());
	}

	@Test
	void customDescriptorIsCheckedAgainstTheSchemaAndTheAttachments() throws Exception {
		ValidationService part = submission();
		String generated = part.getText();

		// Generated text passed back through setSource must come out unchanged and keep isReady
		// true. write must give the same result when reading the text from a content provider.
		part.setSource(generated);
		assertEquals(generated, part.getText());
		assertTrue(part.isReady());

		ValidationService other = submission();
		other.write(new ByteArrayContentProvider(generated.getBytes(StandardCharsets.UTF_8)));
		assertEquals(generated, other.getText());

		// Renaming the first declaration element to page breaks the schema, so setSource must
		// throw.
		String unknownElement = generated.replaceFirst("<declaration ", "<page ");
		assertThrows(EfilingException.class, () -> part.setSource(unknownElement));

		Document withoutA2 = new SAXBuilder().build(new StringReader(generated));
		// Removing one root child leaves an attachment with no descriptor entry; setDocument
		// accepts it, but isReady turns false.
		withoutA2.getRootElement().getChildren().remove(2);
		part.setDocument(withoutA2);
		assertFalse(part.isReady());
	}

	@Test
	void digestsKeepTheirLeadingZeroByte() throws Exception {
		byte[] md5Content = null;
		byte[] sha1Content = null;
		// Tries "0", "1", "2" and so on until each algorithm has found an input whose digest
		// starts with a zero byte. About one input in 256 qualifies, so the loop ends quickly.
		for (int i = 0; md5Content == null || sha1Content == null; i++) {
			byte[] content = Integer.toString(i).getBytes(StandardCharsets.US_ASCII);
			if (md5Content == null && MessageDigest.getInstance("MD5").digest(content)[0] == 0) {
				md5Content = content;
			}
			if (sha1Content == null && MessageDigest.getInstance("SHA-1").digest(content)[0] == 0) {
				sha1Content = content;
			}
		}
		Node category = EfilingFactory.createCategory("c");
		String md5 = EfilingFactory.createExtraAttachment("m", 1, category, new ByteArrayContentProvider(md5Content))
				.readText();
		String sha1 = EfilingFactory.createExtraAttachment("s", 1, category, new ByteArrayContentProvider(sha1Content))
				.readLine();
		assertEquals(hex("MD5", md5Content), md5);
		assertEquals(hex("SHA-1", sha1Content), sha1);
		// The full 32 and 40 characters with a leading "00"; a conversion that dropped leading
		// zeros would give 30 and 38.
		assertTrue(md5.startsWith("00") && md5.length() == 32);
		assertTrue(sha1.startsWith("00") && sha1.length() == 40);
	}
}
