package com.fenmeto.example;

import com.fenmeto.ews.model.EwsFolderService;
import com.fenmeto.ews.model.ExchangeWebServiceBinding;
import com.microsoft.schemas.exchange.services._2006.types.BaseFolderType;
import com.microsoft.schemas.exchange.services._2006.types.ContactItemType;
import com.microsoft.schemas.exchange.services._2006.types.ExchangeImpersonationDocument;
import com.microsoft.schemas.exchange.services._2006.types.ItemType;
import com.microsoft.schemas.exchange.services._2006.types.MessageType;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Runs each job of the library once against an EWS endpoint over http and prints what it returned.
 *
 * Arguments: host port user password ntDomain mailboxToImpersonate
 */
public class EwsExample {

	public static void main(String[] args) throws Exception {
		String host = args[0];
		int port = Integer.parseInt(args[1]);
		// args[5] is the address of the mailbox to act as; args[2], args[3] and args[4] are user,
		// password and NT domain, as the usage line lists them.
		String other = args[5];
		EwsFolderService service = new EwsFolderService();

		ExchangeWebServiceBinding esb = new ExchangeWebServiceBinding(args[2], args[3], false, "/EWS/Exchange.asmx", host, args[4], port);
		System.out.println("bound to http://" + host + ":" + port + "/EWS/Exchange.asmx as " + args[4] + "\\" + args[2]);

		ExchangeImpersonationDocument impersonation = service.newExchangeImpersonationDocument(other);
		// The impersonation document and the 2007 SP1 version header go with this lookup only; the
		// paging call after it names the mailbox by address instead.
		String otherInbox = service.getInboxFolderId(esb, impersonation, esb.newRequestServerVersionDocument2007_SP_1());
		System.out.println("inbox of " + other + " (impersonated, 2007 SP1 header): " + otherInbox + ", holding "
				+ service.getMessageItems(esb, otherInbox, other, 0, 9).length + " item(s)");

		String inbox = service.getInboxFolderId(esb);
		System.out.println("own inbox: " + inbox + ", named " + service.getInboxFolder(esb, null, null).getDisplayName()
				+ "; inbox of " + other + " by address: " + service.getInboxFolderId(esb, other));

		// The cast picks the String overload; a bare null would also match the
		// ExchangeImpersonationDocument overload and not compile.
		System.out.println("root folder: " + service.getRootFolderId(esb, (String) null));

		String contactsFolder = service.getContactsFolderId(esb, null);
		System.out.println("contacts folder: " + contactsFolder);

		ContactItemType[] contacts = service.getContacts(esb, contactsFolder, null);
		System.out.println(contacts.length + " contacts:");
		for (ContactItemType contact : contacts) {
			System.out.println("     " + contact.getDisplayName() + " <" + contact.getEmailAddresses().getEntryArray(0).getStringValue() + ">");
		}

		ItemType[] page = service.getMessageItems(esb, inbox, null, 0, 9);
		// Both numbers are indexes, first and last, both included: with three inbox items, 0..9
		// gives 3 and 2..9 gives 1.
		System.out.println("inbox items 0..9: " + page.length + "; items 2..9: " + service.getMessageItems(esb, inbox, null, 2, 9).length);

		System.out.println("inbox messages:");
		String attachmentId = null;
		for (ItemType item : page) {
			String id = item.getItemId().getId();
			MessageType message = (MessageType) service.getMessageItem(esb, null, id, false);
			System.out.println("     " + id + ": \"" + message.getSubject() + "\" from " + message.getFrom().getMailbox().getEmailAddress()
					+ ", sender " + message.getSender().getMailbox().getEmailAddress() + ", sent " + message.getDateTimeSent().getTime()
					+ ", " + message.getSize() + " bytes, " + message.getInternetMessageId() + ", to "
					+ message.getToRecipients().sizeOfMailboxArray() + ", cc " + message.getCcRecipients().sizeOfMailboxArray()
					+ ", bcc " + message.getBccRecipients().sizeOfMailboxArray() + " recipients");

			InputStream mime = service.getMimeContent(esb, null, id);
			// US-ASCII turns each byte into one char, so content.length() is the byte count
			// printed below.
			String content = new String(IOUtils.toByteArray(mime), "US-ASCII");
			mime.close();
			// Splitting with limit 2 on an optional carriage return and a newline yields the first
			// line for both CRLF and LF endings.
			System.out.println("       MIME content: " + content.length() + " bytes, first line: " + content.split("\r?\n", 2)[0]);
			// Only the first message with a message/rfc822 part supplies the id; if none has one,
			// attachmentId is still null when it is saved below.
			if (attachmentId == null && content.contains("message/rfc822")) {
				// An attachment id is its item's id, '#' and the attached message's number (see stubs/README.md).
				attachmentId = id + "#1";
			}
		}
		// With the id-only flag set, only the id comes back, so the subject prints as null.
		ItemType idOnly = service.getMessageItem(esb, null, page[0].getItemId().getId(), true);
		System.out.println("   id only: " + idOnly.getItemId().getId() + ", subject " + idOnly.getSubject());

		String sent = service.getFolderIdByPath(esb, "/Sent Items");
		ItemType[] sentItems = service.getMessageItems(esb, sent, null, 0, 9);
		// sentItems[0] and page[0] above expect Sent Items and the inbox to hold at least one item
		// each.
		service.deleteItem(esb, null, sentItems[0].getItemId().getId());
		System.out.println("Sent Items: " + sentItems.length + " item(s) before deleting " + sentItems[0].getItemId().getId() + ", "
				+ service.getMessageItems(esb, sent, null, 0, 9).length + " after");

		File saved = File.createTempFile("attachment", ".xml");
		service.saveAttachment(esb, null, attachmentId, saved.getPath());
		System.out.println("attachment " + attachmentId + " saved to " + saved + ", " + saved.length() + " bytes");
		saved.delete();

		String projects = service.getFolderIdByPath(esb, "/Inbox/Projects", null);
		System.out.println("folder " + projects + " by id: " + service.getFolderById(esb, projects).getDisplayName());

		BaseFolderType byPath = service.getFolderByPath(esb, "/Inbox/Projects", null);
		// A path that names no folder gives null, which prints as "null".
		System.out.println("/Inbox/Projects: " + byPath.getDisplayName() + " (" + projects + "); /Inbox/Missing: "
				+ service.getFolderIdByPath(esb, "/Inbox/Missing"));

		System.out.println("child Projects of the inbox: " + service.getFolder(esb, null, inbox, "Projects").getFolderId().getId());

		System.out.println("mail folders under the root: " + names(service.getFolders(esb, null))
				+ "; under the inbox: " + names(service.getFolders(esb, null, inbox)));

		esb.disconnect();
		System.out.println("disconnected");
	}

	/**
	 * Joins the display names with commas inside brackets; an empty list gives "[]".
	 */
	private static String names(List<BaseFolderType> folders) {
		StringBuilder names = new StringBuilder();
		for (BaseFolderType folder : folders) {
			names.append(names.length() > 0 ? ", " : "").append(folder.getDisplayName());
		}
		return "[" + names + "]";
	}
}
