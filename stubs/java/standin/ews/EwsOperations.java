/*
 * Stand-in for an Exchange server's EWS endpoint: the six operations that the library sends,
 * answered from one mailbox folder. A folder is a directory, a message an .eml file (read with
 * JavaMail), a contact a .vcf file. Ids are the paths in the mailbox (see stubs/README.md). It is not
 * Exchange and not part of the library.
 */
package standin.ews;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message.RecipientType;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.apache.xmlbeans.XmlObject;

import com.microsoft.schemas.exchange.services._2006.messages.DeleteItemDocument;
import com.microsoft.schemas.exchange.services._2006.messages.DeleteItemResponseDocument;
import com.microsoft.schemas.exchange.services._2006.messages.FindFolderDocument;
import com.microsoft.schemas.exchange.services._2006.messages.FindFolderResponseDocument;
import com.microsoft.schemas.exchange.services._2006.messages.FindFolderResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.FindFolderType;
import com.microsoft.schemas.exchange.services._2006.messages.FindItemDocument;
import com.microsoft.schemas.exchange.services._2006.messages.FindItemResponseDocument;
import com.microsoft.schemas.exchange.services._2006.messages.FindItemResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.FindItemType;
import com.microsoft.schemas.exchange.services._2006.messages.FolderInfoResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetAttachmentDocument;
import com.microsoft.schemas.exchange.services._2006.messages.GetAttachmentResponseDocument;
import com.microsoft.schemas.exchange.services._2006.messages.AttachmentInfoResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetFolderDocument;
import com.microsoft.schemas.exchange.services._2006.messages.GetFolderResponseDocument;
import com.microsoft.schemas.exchange.services._2006.messages.GetItemDocument;
import com.microsoft.schemas.exchange.services._2006.messages.GetItemResponseDocument;
import com.microsoft.schemas.exchange.services._2006.messages.GetItemType;
import com.microsoft.schemas.exchange.services._2006.messages.ItemInfoResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.ResponseCodeType;
import com.microsoft.schemas.exchange.services._2006.messages.ResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfFoldersType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfRealItemsType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfRecipientsType;
import com.microsoft.schemas.exchange.services._2006.types.BaseFolderType;
import com.microsoft.schemas.exchange.services._2006.types.BasePathToElementType;
import com.microsoft.schemas.exchange.services._2006.types.ContactItemType;
import com.microsoft.schemas.exchange.services._2006.types.DefaultShapeNamesType;
import com.microsoft.schemas.exchange.services._2006.types.EmailAddressDictionaryEntryType;
import com.microsoft.schemas.exchange.services._2006.types.EmailAddressKeyType;
import com.microsoft.schemas.exchange.services._2006.types.EmailAddressType;
import com.microsoft.schemas.exchange.services._2006.types.FolderQueryTraversalType;
import com.microsoft.schemas.exchange.services._2006.types.IndexedPageViewType;
import com.microsoft.schemas.exchange.services._2006.types.ItemAttachmentType;
import com.microsoft.schemas.exchange.services._2006.types.ItemResponseShapeType;
import com.microsoft.schemas.exchange.services._2006.types.ItemType;
import com.microsoft.schemas.exchange.services._2006.types.MessageType;
import com.microsoft.schemas.exchange.services._2006.types.NonEmptyArrayOfBaseFolderIdsType;
import com.microsoft.schemas.exchange.services._2006.types.PathToUnindexedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.ResponseClassType;
import com.microsoft.schemas.exchange.services._2006.types.UnindexedFieldURIType;

public class EwsOperations {

	private static final String FOLDER_ID = "folder:";
	private static final String ITEM_ID = "item:";
	private static final Session SESSION = Session.getInstance(new Properties());

	/** Stands for an error response message: the code that the operation answers with. */
	private static class EwsError extends Exception {
		private final ResponseCodeType.Enum code;

		EwsError(ResponseCodeType.Enum code, String text) {
			super(text);
			this.code = code;
		}
	}

	private final File mailbox;

	public EwsOperations(File mailbox) {
		this.mailbox = mailbox;
	}

	/** Answers one request document with the response document of its operation. */
	public XmlObject answer(XmlObject request) throws Exception {
		if (request instanceof GetFolderDocument) {
			return getFolder((GetFolderDocument) request);
		} else if (request instanceof FindFolderDocument) {
			return findFolder((FindFolderDocument) request);
		} else if (request instanceof FindItemDocument) {
			return findItem((FindItemDocument) request);
		} else if (request instanceof GetItemDocument) {
			return getItem((GetItemDocument) request);
		} else if (request instanceof DeleteItemDocument) {
			return deleteItem((DeleteItemDocument) request);
		} else if (request instanceof GetAttachmentDocument) {
			return getAttachment((GetAttachmentDocument) request);
		}
		throw new IllegalArgumentException("Unsupported request " + request.schemaType());
	}

	private GetFolderResponseDocument getFolder(GetFolderDocument request) {
		GetFolderResponseDocument response = GetFolderResponseDocument.Factory.newInstance();
		FolderInfoResponseMessageType message = response.addNewGetFolderResponse().addNewResponseMessages().addNewGetFolderResponseMessage();
		try {
			File folder = folder(request.getGetFolder().getFolderIds());
			addFolder(message.addNewFolders(), folder, true);
			succeed(message);
		} catch (EwsError e) {
			fail(message, e);
		}
		return response;
	}

	private FindFolderResponseDocument findFolder(FindFolderDocument request) {
		FindFolderResponseDocument response = FindFolderResponseDocument.Factory.newInstance();
		FindFolderResponseMessageType message = response.addNewFindFolderResponse().addNewResponseMessages().addNewFindFolderResponseMessage();
		try {
			FindFolderType findFolder = request.getFindFolder();
			File parent = folder(findFolder.getParentFolderIds());
			addSubFolders(message.addNewRootFolder().addNewFolders(), parent, findFolder.getTraversal() == FolderQueryTraversalType.DEEP);
			succeed(message);
		} catch (EwsError e) {
			fail(message, e);
		}
		return response;
	}

	private FindItemResponseDocument findItem(FindItemDocument request) throws Exception {
		FindItemResponseDocument response = FindItemResponseDocument.Factory.newInstance();
		FindItemResponseMessageType message = response.addNewFindItemResponse().addNewResponseMessages().addNewFindItemResponseMessage();
		try {
			FindItemType findItem = request.getFindItem();
			List<File> items = new ArrayList<File>();
			for (File file : sorted(folder(findItem.getParentFolderIds()))) {
				if (file.isFile()) {
					items.add(file);
				}
			}
			int start = 0;
			int end = items.size();
			IndexedPageViewType view = findItem.getIndexedPageItemView();
			// Only the offset and the entry limit are applied and the view's base point is
			// ignored, so pages always count from the start, unlike Exchange, which can also count
			// back from the end.
			if (view != null) {
				start = Math.min(view.getOffset(), end);
				if (view.isSetMaxEntriesReturned()) {
					end = Math.min(start + view.getMaxEntriesReturned(), end);
				}
			}
			ArrayOfRealItemsType page = message.addNewRootFolder().addNewItems();
			message.getRootFolder().setTotalItemsInView(items.size());
			for (File file : items.subList(start, end)) {
				addItem(page, file, findItem.getItemShape());
			}
			succeed(message);
		} catch (EwsError e) {
			fail(message, e);
		}
		return response;
	}

	private GetItemResponseDocument getItem(GetItemDocument request) throws Exception {
		GetItemResponseDocument response = GetItemResponseDocument.Factory.newInstance();
		ItemInfoResponseMessageType message = response.addNewGetItemResponse().addNewResponseMessages().addNewGetItemResponseMessage();
		try {
			GetItemType getItem = request.getGetItem();
			// Only the first id is answered; Exchange answers each id in the request with a
			// response message of its own.
			File file = item(getItem.getItemIds().getItemIdArray(0).getId());
			ItemType item = addItem(message.addNewItems(), file, getItem.getItemShape());
			if (getItem.getItemShape().getIncludeMimeContent()) {
				item.setMimeContent(java.util.Base64.getEncoder().encodeToString(FileUtils.readFileToByteArray(file)));
			}
			succeed(message);
		} catch (EwsError e) {
			fail(message, e);
		}
		return response;
	}

	private DeleteItemResponseDocument deleteItem(DeleteItemDocument request) {
		DeleteItemResponseDocument response = DeleteItemResponseDocument.Factory.newInstance();
		ResponseMessageType message = response.addNewDeleteItemResponse().addNewResponseMessages().addNewDeleteItemResponseMessage();
		try {
			// HardDelete, the only disposal the contract has, removes the item for good.
			FileUtils.deleteQuietly(item(request.getDeleteItem().getItemIds().getItemIdArray(0).getId()));
			succeed(message);
		} catch (EwsError e) {
			fail(message, e);
		}
		return response;
	}

	/** An attachment id is its item's id, '#' and the number of the attached message among the item's top-level parts, from 1. */
	private GetAttachmentResponseDocument getAttachment(GetAttachmentDocument request) throws Exception {
		GetAttachmentResponseDocument response = GetAttachmentResponseDocument.Factory.newInstance();
		AttachmentInfoResponseMessageType message = response.addNewGetAttachmentResponse().addNewResponseMessages().addNewGetAttachmentResponseMessage();
		try {
			String id = request.getGetAttachment().getAttachmentIds().getAttachmentIdArray(0).getId();
			int hash = id.lastIndexOf('#');
			BodyPart part = hash < 0 ? null : attachedMessage(read(item(id.substring(0, hash))), Integer.parseInt(id.substring(hash + 1)));
			if (part == null) {
				throw new EwsError(ResponseCodeType.ERROR_ITEM_NOT_FOUND, "No attachment [" + id + "]");
			}
			ItemAttachmentType attachment = message.addNewAttachments().addNewItemAttachment();
			attachment.addNewAttachmentId().setId(id);
			attachment.setName(part.getFileName());
			MimeMessage attached = new MimeMessage(SESSION, part.getInputStream());
			// Only the subject and sender of the attached message are filled in; Exchange returns
			// the attached item with its properties.
			describe(attachment.addNewMessage(), attached, new HashSet<UnindexedFieldURIType.Enum>(
					Arrays.asList(UnindexedFieldURIType.ITEM_SUBJECT, UnindexedFieldURIType.MESSAGE_SENDER)));
			succeed(message);
		} catch (EwsError e) {
			fail(message, e);
		}
		return response;
	}

	/** The number-th message/rfc822 part of a multipart message, from 1; null if there is none. */
	private static BodyPart attachedMessage(MimeMessage mime, int number) throws Exception {
		if (!(mime.getContent() instanceof Multipart)) {
			return null;
		}
		Multipart parts = (Multipart) mime.getContent();
		for (int i = 0; i < parts.getCount(); i++) {
			if (parts.getBodyPart(i).isMimeType("message/rfc822") && --number == 0) {
				return parts.getBodyPart(i);
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ folders

	private File checkedMailbox() throws EwsError {
		if (!mailbox.isDirectory()) {
			throw new EwsError(ResponseCodeType.ERROR_NON_EXISTENT_MAILBOX, "No mailbox [" + mailbox.getName() + "]");
		}
		return mailbox;
	}

	/** The folder of the first id: a distinguished folder (inbox, contacts, root) or a folder id. */
	private File folder(NonEmptyArrayOfBaseFolderIdsType ids) throws EwsError {
		String path;
		if (ids.sizeOfDistinguishedFolderIdArray() > 0) {
			String name = ids.getDistinguishedFolderIdArray(0).getId().toString();
			// Exchange maps every distinguished folder name to its folder, while this stub only
			// capitalises the name, so sentitems would look for /Sentitems.
			path = name.equals("root") ? "/" : "/" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		} else {
			path = ids.getFolderIdArray(0).getId();
			if (!path.startsWith(FOLDER_ID)) {
				throw new EwsError(ResponseCodeType.ERROR_FOLDER_NOT_FOUND, "No folder [" + path + "]");
			}
			path = path.substring(FOLDER_ID.length());
		}
		File folder = new File(checkedMailbox(), path);
		if (!folder.isDirectory()) {
			throw new EwsError(ResponseCodeType.ERROR_FOLDER_NOT_FOUND, "No folder [" + path + "]");
		}
		return folder;
	}

	private void addSubFolders(ArrayOfFoldersType folders, File parent, boolean deep) {
		for (File child : sorted(parent)) {
			if (child.isDirectory()) {
				// Unlike Exchange, which lists a contacts folder as a ContactsFolder in a
				// FindFolder response, this stub adds every child as a plain Folder, told apart
				// only by its folder class.
				addFolder(folders, child, false);
				if (deep) {
					addSubFolders(folders, child, deep);
				}
			}
		}
	}

	/** Adds a folder with its class; typed, a contacts folder comes as a ContactsFolder, else every folder as a Folder. */
	private void addFolder(ArrayOfFoldersType folders, File folder, boolean typed) {
		boolean contacts = folder.getName().equals("Contacts");
		BaseFolderType added = contacts && typed ? folders.addNewContactsFolder() : folders.addNewFolder();
		// Ids here are readable mailbox paths such as folder:/Inbox, unlike the opaque ids
		// Exchange hands out.
		added.addNewFolderId().setId(FOLDER_ID + path(folder));
		if (!folder.equals(mailbox)) {
			added.addNewParentFolderId().setId(FOLDER_ID + path(folder.getParentFile()));
		}
		added.setFolderClass(contacts ? "IPF.Contact" : "IPF.Note");
		added.setDisplayName(folder.getName());
	}

	/** The path of a folder or item in the mailbox, "/" for its root. */
	private String path(File file) {
		String path = mailbox.toURI().relativize(file.toURI()).getPath();
		return "/" + (path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
	}

	private static List<File> sorted(File folder) {
		List<File> files = new ArrayList<File>(Arrays.asList(folder.listFiles()));
		Collections.sort(files);
		return files;
	}

	// ------------------------------------------------------------------ items

	private File item(String id) throws EwsError {
		File file = new File(checkedMailbox(), id.startsWith(ITEM_ID) ? id.substring(ITEM_ID.length()) : "");
		if (!id.startsWith(ITEM_ID) || !file.isFile()) {
			throw new EwsError(ResponseCodeType.ERROR_ITEM_NOT_FOUND, "No item [" + id + "]");
		}
		return file;
	}

	private static MimeMessage read(File file) throws Exception {
		InputStream in = new FileInputStream(file);
		try {
			return new MimeMessage(SESSION, in);
		} finally {
			in.close();
		}
	}

	/** Adds a .vcf file as a Contact and any other file as a Message, with the properties the shape asks for. */
	private ItemType addItem(ArrayOfRealItemsType items, File file, ItemResponseShapeType shape) throws Exception {
		Set<UnindexedFieldURIType.Enum> fields = new HashSet<UnindexedFieldURIType.Enum>();
		if (shape.getBaseShape() == DefaultShapeNamesType.ALL_PROPERTIES) {
			for (int i = 1; i <= UnindexedFieldURIType.INT_MESSAGE_BCC_RECIPIENTS; i++) {
				fields.add(UnindexedFieldURIType.Enum.forInt(i));
			}
		} else if (shape.isSetAdditionalProperties()) {
			for (BasePathToElementType path : shape.getAdditionalProperties().getPathArray()) {
				fields.add(((PathToUnindexedFieldType) path).getFieldURI());
			}
		}
		ItemType item;
		if (file.getName().endsWith(".vcf")) {
			ContactItemType contact = items.addNewContact();
			if (!fields.isEmpty()) {
				for (String line : FileUtils.readLines(file, StandardCharsets.UTF_8)) {
					String value = line.substring(line.indexOf(':') + 1);
					if (line.startsWith("FN:")) {
						contact.setDisplayName(value);
					} else if (line.startsWith("EMAIL")) {
						EmailAddressDictionaryEntryType entry = contact.addNewEmailAddresses().addNewEntry();
						entry.setKey(EmailAddressKeyType.EMAIL_ADDRESS_1);
						entry.setStringValue(value);
					}
				}
			}
			item = contact;
		} else {
			// An id-only message needs no reading of its file.
			item = fields.isEmpty() ? items.addNewMessage() : describe(items.addNewMessage(), read(file), fields);
			if (fields.contains(UnindexedFieldURIType.ITEM_SIZE)) {
				item.setSize((int) file.length());
			}
		}
		item.addNewItemId().setId(ITEM_ID + path(file));
		return item;
	}

	private static MessageType describe(MessageType message, MimeMessage mime, Set<UnindexedFieldURIType.Enum> fields) throws Exception {
		if (fields.contains(UnindexedFieldURIType.ITEM_SUBJECT)) {
			message.setSubject(mime.getSubject());
		}
		if (fields.contains(UnindexedFieldURIType.ITEM_DATE_TIME_SENT) && mime.getSentDate() != null) {
			Calendar sent = Calendar.getInstance();
			sent.setTime(mime.getSentDate());
			message.setDateTimeSent(sent);
		}
		if (fields.contains(UnindexedFieldURIType.MESSAGE_INTERNET_MESSAGE_ID)) {
			message.setInternetMessageId(mime.getMessageID());
		}
		Address[] from = mime.getFrom();
		if (fields.contains(UnindexedFieldURIType.MESSAGE_FROM) && from != null) {
			mailbox(message.addNewFrom().addNewMailbox(), from[0]);
		}
		// Without a Sender header the sender is the author.
		Address sender = mime.getSender() != null ? mime.getSender() : (from != null ? from[0] : null);
		if (fields.contains(UnindexedFieldURIType.MESSAGE_SENDER) && sender != null) {
			mailbox(message.addNewSender().addNewMailbox(), sender);
		}
		if (fields.contains(UnindexedFieldURIType.MESSAGE_TO_RECIPIENTS)) {
			recipients(message.addNewToRecipients(), mime.getRecipients(RecipientType.TO));
		}
		if (fields.contains(UnindexedFieldURIType.MESSAGE_CC_RECIPIENTS)) {
			recipients(message.addNewCcRecipients(), mime.getRecipients(RecipientType.CC));
		}
		if (fields.contains(UnindexedFieldURIType.MESSAGE_BCC_RECIPIENTS)) {
			recipients(message.addNewBccRecipients(), mime.getRecipients(RecipientType.BCC));
		}
		return message;
	}

	private static void recipients(ArrayOfRecipientsType recipients, Address[] addresses) {
		for (int i = 0; addresses != null && i < addresses.length; i++) {
			mailbox(recipients.addNewMailbox(), addresses[i]);
		}
	}

	private static void mailbox(EmailAddressType mailbox, Address address) {
		InternetAddress internetAddress = (InternetAddress) address;
		if (internetAddress.getPersonal() != null) {
			mailbox.setName(internetAddress.getPersonal());
		}
		mailbox.setEmailAddress(internetAddress.getAddress());
	}

	// ------------------------------------------------------------------ response messages

	private static void succeed(ResponseMessageType message) {
		message.setResponseClass(ResponseClassType.SUCCESS);
		message.setResponseCode(ResponseCodeType.NO_ERROR);
	}

	private static void fail(ResponseMessageType message, EwsError error) {
		message.setResponseClass(ResponseClassType.ERROR);
		message.setMessageText(error.getMessage());
		message.setResponseCode(error.code);
	}
}
