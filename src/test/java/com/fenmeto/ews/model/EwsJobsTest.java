package com.fenmeto.ews.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.microsoft.schemas.exchange.services._2006.types.BaseFolderType;
import com.microsoft.schemas.exchange.services._2006.types.ContactItemType;
import com.microsoft.schemas.exchange.services._2006.types.ExchangeImpersonationDocument;
import com.microsoft.schemas.exchange.services._2006.types.FolderType;
import com.microsoft.schemas.exchange.services._2006.types.ItemType;
import com.microsoft.schemas.exchange.services._2006.types.MessageType;

import java.io.File;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.ews.StandInExchangeServer;

/**
 * Each job of the library against the stand-in Exchange server, started on a free loopback port
 * with a fresh copy of the sample mailboxes in stubs/mailboxes.
 */
public class EwsJobsTest {

	private static final String OWN = "alice@example.com";
	private static final String OTHER = "bob@example.com";
	/**
	 * The path is relative, so the tests must run with the project directory as the working
	 * directory.
	 */
	private static final File MAILBOXES = new File("stubs/mailboxes");

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private StandInExchangeServer server;
	private ExchangeWebServiceBinding esb;
	private final EwsFolderService service = new EwsFolderService();

	@Before
	public void start() throws Exception {
		// Port 0 lets the server take any free port, which bind() reads back with getPort().
		server = new StandInExchangeServer(0, MAILBOXES, "alice", "secret", "EXAMPLE", OWN);
		esb = bind("secret");
	}

	@After
	public void stop() throws Exception {
		// The binding is disconnected before the server it talks to is stopped.
		esb.disconnect();
		server.stop();
	}

	/**
	 * Takes the password so refusesAWrongPassword can bind with a wrong one; user, domain, path
	 * and loopback host stay fixed.
	 */
	private ExchangeWebServiceBinding bind(String password) throws RemoteException {
		return new ExchangeWebServiceBinding("alice", password, false, "/EWS/Exchange.asmx", "127.0.0.1", "EXAMPLE", server.getPort());
	}

	private static List<String> names(List<BaseFolderType> folders) {
		List<String> names = new ArrayList<String>();
		for (BaseFolderType folder : folders) {
			names.add(folder.getDisplayName());
		}
		return names;
	}

	/**
	 * Looks up the inbox and lists items 0..9 on each call, then returns the id at index, which
	 * must be below the inbox's item count.
	 */
	private String inboxItemId(int index) throws RemoteException {
		return service.getMessageItems(esb, service.getInboxFolderId(esb), null, 0, 9)[index].getItemId().getId();
	}

	@Test
	public void bindsLogsInWithNtlmAndDisconnects() throws Exception {
		assertNotNull(service.getInboxFolderId(esb));
		// The four-argument constructor gives https, port 443 and the /EWS/Exchange.asmx path, as
		// the asserted address shows.
		ExchangeWebServiceBinding defaults = new ExchangeWebServiceBinding("alice", "secret", "mail.example.com", "EXAMPLE");
		assertEquals("https://mail.example.com:443/EWS/Exchange.asmx", defaults._getServiceClient().getOptions().getTo().getAddress());
		defaults.disconnect();
	}

	@Test
	public void refusesAWrongPassword() throws Exception {
		ExchangeWebServiceBinding wrong = bind("wrong");
		try {
			service.getInboxFolderId(wrong);
			fail("logged in with a wrong password");
		} catch (RemoteException expected) {
			// The refused login must surface as a RemoteException whose message names HTTP status
			// 401.
			assertTrue(expected.getMessage(), expected.getMessage().contains("401"));
		} finally {
			wrong.disconnect();
		}
	}

	@Test
	public void actsAsAnotherMailboxWithEitherVersionHeader() throws Exception {
		ExchangeImpersonationDocument other = service.newExchangeImpersonationDocument(OTHER);
		// Uses the 2007 version header, where the example uses 2007 SP1; impersonation must reach
		// the same inbox as passing the address directly.
		String otherInbox = service.getInboxFolderId(esb, other, esb.newRequestServerVersionDocument2007());
		assertEquals(otherInbox, service.getInboxFolderId(esb, OTHER));
		ItemType[] items = service.getMessageItems(esb, otherInbox, OTHER, 0, 9);
		assertEquals(1, items.length);
		assertEquals("Stand-up moved to 10:00", service.getMessageItem(esb, OTHER, items[0].getItemId().getId(), false).getSubject());
		// A null address gives no impersonation document at all.
		assertNull(service.newExchangeImpersonationDocument(null));
	}

	@Test
	public void unknownMailboxHasNoInbox() throws Exception {
		try {
			// An unknown address must make the inbox lookup throw, and the root lookup below as
			// well.
			service.getInboxFolderId(esb, "nobody@example.com");
			fail("found the inbox of an unknown mailbox");
		} catch (RemoteException expected) {
		}
		try {
			service.getRootFolderId(esb, "nobody@example.com");
			fail("found the root of an unknown mailbox");
		} catch (RemoteException expected) {
		}
	}

	@Test
	public void findsTheInbox() throws Exception {
		FolderType inbox = service.getInboxFolder(esb, null, null);
		assertEquals("Inbox", inbox.getDisplayName());
		assertEquals(inbox.getFolderId().getId(), service.getInboxFolderId(esb));
	}

	@Test
	public void rootIsTheInboxParent() throws Exception {
		String root = service.getRootFolderId(esb, (String) null);
		// The casts choose between the String and ExchangeImpersonationDocument overloads; given
		// null, both must find the same root.
		assertEquals(root, service.getRootFolderId(esb, (ExchangeImpersonationDocument) null));
		assertEquals(service.getInboxFolderId(esb), service.getFolder(esb, null, root, "Inbox").getFolderId().getId());
	}

	@Test
	public void listsTheContacts() throws Exception {
		String contactsFolder = service.getContactsFolderId(esb, null);
		assertFalse(contactsFolder.equals(service.getInboxFolderId(esb)));
		ContactItemType[] contacts = service.getContacts(esb, contactsFolder, null);
		assertEquals(2, contacts.length);
		// Order matters here: in the sample, contacts[0] is Bob and contacts[1] is Carol.
		assertEquals("Bob Builder", contacts[0].getDisplayName());
		assertEquals("carol@example.com", contacts[1].getEmailAddresses().getEntryArray(0).getStringValue());
		// A contact id given to getMessageItem comes back as a ContactItemType, not as a message.
		ItemType contact = service.getMessageItem(esb, null, contacts[0].getItemId().getId(), false);
		assertEquals("Bob Builder", ((ContactItemType) contact).getDisplayName());
	}

	@Test
	public void pagesThroughTheInbox() throws Exception {
		String inbox = service.getInboxFolderId(esb);
		// Indexes are first and last, both included, in an inbox of three items: 0..1 gives 2,
		// 2..5 gives the 1 left, and 3..5 starts past the end and gives none.
		assertEquals(2, service.getMessageItems(esb, inbox, null, 0, 1).length);
		assertEquals(1, service.getMessageItems(esb, inbox, null, 2, 5).length);
		assertEquals(0, service.getMessageItems(esb, inbox, null, 3, 5).length);
	}

	@Test
	public void readsAMessageWithItsHeadersOrItsIdOnly() throws Exception {
		String id = inboxItemId(1);
		MessageType message = (MessageType) service.getMessageItem(esb, null, id, false);
		assertEquals(id, message.getItemId().getId());
		assertEquals("Quarterly report", message.getSubject());
		assertEquals("carol@example.com", message.getFrom().getMailbox().getEmailAddress());
		assertEquals("assistant@example.com", message.getSender().getMailbox().getEmailAddress());
		assertEquals("<report-2@example.com>", message.getInternetMessageId());
		// The size is the byte length of the sample .eml file.
		assertEquals(864, message.getSize());
		assertNotNull(message.getDateTimeSent());
		assertEquals("alice@example.com", message.getToRecipients().getMailboxArray(0).getEmailAddress());
		assertEquals("archive@example.com", message.getBccRecipients().getMailboxArray(0).getEmailAddress());

		ItemType idOnly = service.getMessageItem(esb, null, id, true);
		assertEquals(id, idOnly.getItemId().getId());
		// An id-only request leaves every other property unset, the subject among them.
		assertFalse(idOnly.isSetSubject());
	}

	@Test
	public void streamsTheMimeContentToAFileThatGoesOnClose() throws Exception {
		String tmpdir = System.getProperty("java.io.tmpdir");
		// tmpdir points at the rule's folder so the file holding the MIME content can be seen to
		// go away; the finally puts the old value back for other tests.
		System.setProperty("java.io.tmpdir", temp.getRoot().getPath());
		try {
			InputStream mime = service.getMimeContent(esb, null, inboxItemId(0));
			assertArrayEquals(FileUtils.readFileToByteArray(new File(MAILBOXES, OWN + "/Inbox/01-welcome.eml")), IOUtils.toByteArray(mime));
			mime.close();
			// An empty folder after close shows that closing the stream deleted its file.
			assertEquals(0, temp.getRoot().list().length);
			// An id that names no file gives null rather than an exception.
			assertNull(service.getMimeContent(esb, null, "item:/Inbox/none.eml"));
		} finally {
			System.setProperty("java.io.tmpdir", tmpdir);
		}
	}

	@Test
	public void deletesAnItemForGood() throws Exception {
		String sent = service.getFolderIdByPath(esb, "/Sent Items");
		ItemType[] before = service.getMessageItems(esb, sent, null, 0, 9);
		assertEquals(1, before.length);
		service.deleteItem(esb, null, before[0].getItemId().getId());
		assertEquals(0, service.getMessageItems(esb, sent, null, 0, 9).length);
	}

	@Test
	public void savesAnAttachedMessageToAFile() throws Exception {
		File saved = new File(temp.getRoot(), "figures.xml");
		// "#1" is the first attached message of the second inbox item; "#2" names none there and
		// must throw RemoteException.
		service.saveAttachment(esb, null, inboxItemId(1) + "#1", saved.getPath());
		assertTrue(FileUtils.readFileToString(saved, "UTF-8").contains("Q1 figures"));
		try {
			service.saveAttachment(esb, null, inboxItemId(1) + "#2", saved.getPath());
			fail("saved an attachment that is not there");
		} catch (RemoteException expected) {
		}
	}

	@Test
	public void findsAFolderById() throws Exception {
		String projects = service.getFolderIdByPath(esb, "/Inbox/Projects");
		assertEquals("Projects", service.getFolderById(esb, projects).getDisplayName());
		// The same folder id looked up in OTHER's mailbox finds nothing and gives null.
		assertNull(service.getFolderById(esb, projects, OTHER));
	}

	@Test
	public void findsAFolderByPath() throws Exception {
		BaseFolderType projects = service.getFolderByPath(esb, "/Inbox/Projects", null);
		assertEquals("Projects", projects.getDisplayName());
		assertEquals(projects.getFolderId().getId(), service.getFolderIdByPath(esb, "/Inbox/Projects", null));
		// A path with a missing folder in its middle gives null.
		assertNull(service.getFolderIdByPath(esb, "/Inbox/Missing/Projects"));
	}

	@Test
	public void findsADirectChildByName() throws Exception {
		String inbox = service.getInboxFolderId(esb);
		assertEquals("Projects", service.getFolder(esb, null, inbox, "Projects").getDisplayName());
		// Projects lies under the inbox, not directly under the root, so asking the root for that
		// child gives null.
		assertNull(service.getFolder(esb, null, service.getRootFolderId(esb, (String) null), "Projects"));
	}

	@Test
	public void listsTheMailFoldersButNotContacts() throws Exception {
		List<String> top = names(service.getFolders(esb, null));
		// Only Inbox and Sent Items count as mail folders at the top, so the contacts folder is
		// left out.
		assertEquals(2, top.size());
		assertTrue(top.contains("Inbox"));
		assertTrue(top.contains("Sent Items"));
		assertEquals("Projects", names(service.getFolders(esb, null, service.getInboxFolderId(esb))).get(0));
	}
}
