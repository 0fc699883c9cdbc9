/*
 * Builds Exchange Web Services requests as XMLBeans documents, sends them through an
 * ExchangeWebServiceBinding, and unpacks the replies. It covers distinguished-folder lookups
 * (inbox, its parent, contacts), shallow item searches in one folder (all contacts, or an id-only
 * page of items of any kind), fetching a single item or its MIME content, hard deletion, and
 * saving an item attachment to a file. Each public method turns a mailbox address into an
 * impersonation header with newExchangeImpersonationDocument and reads only the first response
 * message. It then checks the response code, and in some methods also the response class, before
 * either unpacking the data or signalling failure by returning null or throwing RemoteException.
 * The class keeps no state besides a static logger, so calls can be made in any order.
 */
package com.fenmeto.ews.model;

import com.microsoft.schemas.exchange.services._2006.messages.ArrayOfResponseMessagesType;
import com.microsoft.schemas.exchange.services._2006.messages.AttachmentInfoResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.DeleteItemDocument;
import com.microsoft.schemas.exchange.services._2006.messages.DeleteItemType;
import com.microsoft.schemas.exchange.services._2006.messages.FindItemDocument;
import com.microsoft.schemas.exchange.services._2006.messages.FindItemResponseDocument;
import com.microsoft.schemas.exchange.services._2006.messages.FindItemResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.FindItemResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.FindItemType;
import com.microsoft.schemas.exchange.services._2006.messages.FolderInfoResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetAttachmentDocument;
import com.microsoft.schemas.exchange.services._2006.messages.GetAttachmentResponseDocument;
import com.microsoft.schemas.exchange.services._2006.messages.GetAttachmentResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.GetAttachmentType;
import com.microsoft.schemas.exchange.services._2006.messages.GetFolderDocument;
import com.microsoft.schemas.exchange.services._2006.messages.GetFolderResponseDocument;
import com.microsoft.schemas.exchange.services._2006.messages.GetFolderType;
import com.microsoft.schemas.exchange.services._2006.messages.GetItemDocument;
import com.microsoft.schemas.exchange.services._2006.messages.GetItemResponseDocument;
import com.microsoft.schemas.exchange.services._2006.messages.GetItemResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.GetItemType;
import com.microsoft.schemas.exchange.services._2006.messages.ItemInfoResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.ResponseCodeType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfAttachmentsType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfFoldersType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfRealItemsType;
import com.microsoft.schemas.exchange.services._2006.types.BasePathToElementType;
import com.microsoft.schemas.exchange.services._2006.types.ConnectingSIDType;
import com.microsoft.schemas.exchange.services._2006.types.ContactItemType;
import com.microsoft.schemas.exchange.services._2006.types.ContactsFolderType;
import com.microsoft.schemas.exchange.services._2006.types.DefaultShapeNamesType;
import com.microsoft.schemas.exchange.services._2006.types.DisposalType;
import com.microsoft.schemas.exchange.services._2006.types.DistinguishedFolderIdNameType;
import com.microsoft.schemas.exchange.services._2006.types.DistinguishedFolderIdType;
import com.microsoft.schemas.exchange.services._2006.types.ExchangeImpersonationDocument;
import com.microsoft.schemas.exchange.services._2006.types.ExchangeImpersonationType;
import com.microsoft.schemas.exchange.services._2006.types.FindItemParentType;
import com.microsoft.schemas.exchange.services._2006.types.FolderIdType;
import com.microsoft.schemas.exchange.services._2006.types.FolderResponseShapeType;
import com.microsoft.schemas.exchange.services._2006.types.FolderType;
import com.microsoft.schemas.exchange.services._2006.types.IndexBasePointType;
import com.microsoft.schemas.exchange.services._2006.types.IndexedPageViewType;
import com.microsoft.schemas.exchange.services._2006.types.ItemAttachmentType;
import com.microsoft.schemas.exchange.services._2006.types.ItemIdType;
import com.microsoft.schemas.exchange.services._2006.types.ItemQueryTraversalType;
import com.microsoft.schemas.exchange.services._2006.types.ItemResponseShapeType;
import com.microsoft.schemas.exchange.services._2006.types.ItemType;
import com.microsoft.schemas.exchange.services._2006.types.NonEmptyArrayOfBaseFolderIdsType;
import com.microsoft.schemas.exchange.services._2006.types.NonEmptyArrayOfBaseItemIdsType;
import com.microsoft.schemas.exchange.services._2006.types.NonEmptyArrayOfPathsToElementType;
import com.microsoft.schemas.exchange.services._2006.types.NonEmptyArrayOfRequestAttachmentIdsType;
import com.microsoft.schemas.exchange.services._2006.types.PathToUnindexedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.RequestAttachmentIdType;
import com.microsoft.schemas.exchange.services._2006.types.RequestServerVersionDocument;
import com.microsoft.schemas.exchange.services._2006.types.ResponseClassType;
import com.microsoft.schemas.exchange.services._2006.types.UnindexedFieldURIType;
import com.microsoft.schemas.exchange.services._2006.types.impl.NonEmptyArrayOfPathsToElementTypeImpl;
import com.fenmeto.util.EmptyUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

/**
 * Keeps no instance fields; every method receives the binding and the mailbox to act on as
 * arguments, and the folder and item ids it returns are the strings other methods here accept.
 */
public class EwsBaseService {

	/**
	 * One log4j logger for the class; server error codes are written here before some lookups
	 * return null, so those nulls can be traced.
	 */
	private static Logger logger = Logger.getLogger(EwsBaseService.class);

	// ============================================================
	// FOLDERS
	// ============================================================

	public ExchangeImpersonationDocument newExchangeImpersonationDocument(String emailAddress) {
		// A null address yields null instead of a header, and callers pass that null straight to
		// the binding, so every public method here accepts a null mailbox address.
		if (emailAddress == null)
			return null;
		// The address ends up in ConnectingSID as the primary SMTP address; getFolderInfo later
		// reads it back from this same nesting for its log line.
		ExchangeImpersonationDocument exchangeImpersonationDocument = ExchangeImpersonationDocument.Factory.newInstance();
		ExchangeImpersonationType exExchangeImpersonation = ExchangeImpersonationType.Factory.newInstance();
		ConnectingSIDType cSIDType = ConnectingSIDType.Factory.newInstance();
		cSIDType.setPrimarySmtpAddress(emailAddress);
		exExchangeImpersonation.setConnectingSID(cSIDType);
		exchangeImpersonationDocument.setExchangeImpersonation(exExchangeImpersonation);
		return exchangeImpersonationDocument;
	}

	/**
	 * Returns the id of the inbox's parent rather than the inbox itself; because getInboxFolder
	 * reports server errors as null, a failed lookup surfaces here as a RemoteException instead of
	 * a null id.
	 */
	public String getRootFolderId(final ExchangeWebServiceBinding esb,
			final ExchangeImpersonationDocument impersonation) throws RemoteException {
		// The server version is fixed to 2007 SP1 here; callers cannot choose another.
		FolderType inboxFolder = getInboxFolder(esb, impersonation, esb.newRequestServerVersionDocument2007_SP_1());
		if (inboxFolder == null) {
			throw new RemoteException("Unable to obtain inbox folder");
		}
		return inboxFolder.getParentFolderId().getId();
	}

	/**
	 * Shared by the inbox and contacts lookups: sends one GetFolder request for a single
	 * distinguished folder and hands back the raw response message, leaving the response-code
	 * check to the caller.
	 */
	private FolderInfoResponseMessageType getFolderInfo(final ExchangeWebServiceBinding esb,
			final DistinguishedFolderIdNameType.Enum folderType,
			final ExchangeImpersonationDocument impersonationDocument,
			final RequestServerVersionDocument requestServerVersionDocument) throws RemoteException {
		
		// The log names the impersonated mailbox when there is one; this branch relies on the
		// header having the shape built by newExchangeImpersonationDocument.
		if (impersonationDocument == null) {
			logger.info("Getting " + folderType.toString().toUpperCase() + " folder Id of itself");
		} else {
			logger.info("Getting " + folderType.toString().toUpperCase() + " folder Id of " + impersonationDocument.getExchangeImpersonation().getConnectingSID().getPrimarySmtpAddress());
		}
		GetFolderDocument getFolderDocumentRequest = GetFolderDocument.Factory.newInstance();
		GetFolderType getFolderType = GetFolderType.Factory.newInstance();
		DistinguishedFolderIdType distinguishedFolderId = DistinguishedFolderIdType.Factory.newInstance();
		NonEmptyArrayOfBaseFolderIdsType folderIds = NonEmptyArrayOfBaseFolderIdsType.Factory.newInstance();
		FolderResponseShapeType shape = FolderResponseShapeType.Factory.newInstance();
		// ALL_PROPERTIES is requested so the returned folder carries its parent folder id as well
		// as its own, which getRootFolderId depends on.
		shape.setBaseShape(DefaultShapeNamesType.ALL_PROPERTIES);
		getFolderType.setFolderShape(shape);
		distinguishedFolderId.setId(folderType);
		folderIds.setDistinguishedFolderIdArray(new DistinguishedFolderIdType[] { distinguishedFolderId });
		getFolderType.setFolderIds(folderIds);
		getFolderDocumentRequest.setGetFolder(getFolderType);
		// Send request and get response
		GetFolderResponseDocument response = esb.getFolderDocument(getFolderDocumentRequest, impersonationDocument, requestServerVersionDocument);
		// Exactly one folder id was sent, so only response message 0 is read; its response code is
		// left unchecked here.
		return response.getGetFolderResponse().getResponseMessages()
				.getGetFolderResponseMessageArray(0);
	}

	public String getInboxFolderId(ExchangeWebServiceBinding esb) throws RemoteException {
		// Neither an impersonation header nor a version is passed; getInboxFolder fills in the
		// 2007 SP1 version when it receives null.
		return getInboxFolderId(esb, null, null);
	}
	
	/**
	 * 
	 * @param esb
	 * @param exchangeImpersonationEmailAddress
	 * @return INBOX folderId for this mailbox
	 * @throws RemoteException 
	 */
	public String getInboxFolderId(final ExchangeWebServiceBinding esb, String exchangeImpersonationEmailAddress) throws RemoteException {
		// A null address produces a null header, so this overload also works for the binding's own
		// mailbox.
		ExchangeImpersonationDocument exchangeImpersonationDocument = newExchangeImpersonationDocument(exchangeImpersonationEmailAddress);
		return getInboxFolderId(esb, exchangeImpersonationDocument, esb.newRequestServerVersionDocument2007_SP_1());
	}
	
	/**
	 * get the inbox folder Id from the api call getFolderDocument
	 * 
	 * @param esb
	 *            - exchange binding proxy
	 * @return the inbox folder id of the mailbox
	 * @throws RemoteException
	 */
	public String getInboxFolderId(final ExchangeWebServiceBinding esb,
			final ExchangeImpersonationDocument exchangeImpersonationDocument,
			final RequestServerVersionDocument requestServerVersionDocument) throws RemoteException {

		// A null folder means the server answered with an error code, which getInboxFolder has
		// already logged.
		FolderType folder = getInboxFolder(esb, exchangeImpersonationDocument, requestServerVersionDocument);
		if (folder != null) {
			return folder.getFolderId().getId();
		} else {
			throw new RemoteException("Unable to obtain inbox folder id");
		}
	}

	/**
	 * Returns the inbox FolderType, or null when the server reports any code other than NO_ERROR;
	 * it does not throw on such a reply, so callers must handle null.
	 */
	public FolderType getInboxFolder(
			final ExchangeWebServiceBinding esb, 
			final ExchangeImpersonationDocument exchangeImpersonationDocument,
			RequestServerVersionDocument requestServerVersionDocument) throws RemoteException {
		
		// The version document is optional; null is replaced with 2007 SP1 before the request is
		// built.
		if (requestServerVersionDocument == null) {
			requestServerVersionDocument = esb.newRequestServerVersionDocument2007_SP_1();
		}

		FolderInfoResponseMessageType folderInfo = getFolderInfo(esb, DistinguishedFolderIdNameType.INBOX, exchangeImpersonationDocument, requestServerVersionDocument);
		// Only the response code is compared, not the response class; on success the first entry
		// of the generic Folder array is taken as the inbox.
		if (folderInfo.getResponseCode().equals(ResponseCodeType.NO_ERROR)) {
			return folderInfo.getFolders().getFolderArray(0);
		} else {
			// The error code and server message text are logged together so the null return can be
			// traced.
			String messageText = folderInfo.getMessageText();
			ResponseCodeType.Enum responseCode = folderInfo.getResponseCode();
			logger.error(responseCode.toString() + " : " + messageText);
			return null;
		}
	}
	
	/**
	 * May return null; unlike the inbox lookup, a missing contacts folder is not turned into an
	 * exception.
	 */
	public String getContactsFolderId(ExchangeWebServiceBinding esb, String exchangeImpersonationEmailAddress) throws RemoteException {
		ExchangeImpersonationDocument exchangeImpersonationDocument = newExchangeImpersonationDocument(exchangeImpersonationEmailAddress);
		return getContactsFolderId(esb, exchangeImpersonationDocument, null);
	}
	
	/**
	 * 
	 * @param esb
	 * @param exchangeImpersonationDocument
	 * @param requestServerVersionDocument - optional
	 * @return CONTACTS folderId for this mailbox, or null
	 * @throws RemoteException 
	 */
	private String getContactsFolderId(
			final ExchangeWebServiceBinding esb,
			final ExchangeImpersonationDocument exchangeImpersonationDocument,
			RequestServerVersionDocument requestServerVersionDocument) throws RemoteException {
		
		// Same defaulting rule as getInboxFolder: a null version becomes 2007 SP1.
		if (requestServerVersionDocument == null) {
			requestServerVersionDocument = esb.newRequestServerVersionDocument2007_SP_1();
		}
		
		// Failures return null without logging, so a null here can mean either a server error or
		// an empty folder list.
		FolderInfoResponseMessageType folderInfo = getFolderInfo(esb, DistinguishedFolderIdNameType.CONTACTS, exchangeImpersonationDocument, requestServerVersionDocument);
		if (folderInfo.getResponseCode().equals(ResponseCodeType.NO_ERROR)) {
			ArrayOfFoldersType folders = folderInfo.getFolders();
			// Reads the ContactsFolder array, not the generic Folder array used for the inbox, so
			// a contacts folder returned under a different element would give null.
			ContactsFolderType[] contactsFolders = folders.getContactsFolderArray();
			if (contactsFolders.length > 0) {
				return contactsFolders[0].getFolderId().getId();
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	// ============================================================
	// FIND MESSAGE ITEMS
	// ============================================================
	
	public ContactItemType[] getContacts(final ExchangeWebServiceBinding esb, final String folderEwsId, final String emailAddress) throws RemoteException {

		// Lists the contacts directly inside one folder with all their properties; no page view is
		// set, unlike getMessageItems.
		FindItemType fit = FindItemType.Factory.newInstance();

		// SHALLOW limits the search to items directly in the folder; subfolders are not searched.
		fit.setTraversal(ItemQueryTraversalType.SHALLOW);
		FolderIdType[] folderIDs = new FolderIdType[1];
		folderIDs[0] = FolderIdType.Factory.newInstance();
		folderIDs[0].setId(folderEwsId);

		NonEmptyArrayOfBaseFolderIdsType folderIdsType = NonEmptyArrayOfBaseFolderIdsType.Factory.newInstance();
		folderIdsType.setFolderIdArray(folderIDs);

		fit.setParentFolderIds(folderIdsType);

		ItemResponseShapeType irst = ItemResponseShapeType.Factory.newInstance();

		// ALL_PROPERTIES returns full contact details in one round trip instead of ids only.
		irst.setBaseShape(DefaultShapeNamesType.ALL_PROPERTIES);

		fit.setItemShape(irst);

		FindItemDocument fid = FindItemDocument.Factory.newInstance();
		fid.setFindItem(fit);
		
		// A null emailAddress sends the search without an impersonation header.
		FindItemResponseDocument fird = esb.findItem(fid, newExchangeImpersonationDocument(emailAddress));
		// A null response document returns null rather than an empty array; a server error instead
		// throws.
		if (fird != null) {
			FindItemResponseType fir = fird.getFindItemResponse();
			ArrayOfResponseMessagesType responseMessages = fir.getResponseMessages();
			FindItemResponseMessageType findItemResponseMessage = responseMessages.getFindItemResponseMessageArray(0);

			// Both the class must be SUCCESS and the code NO_ERROR; otherwise the exception
			// message carries both values, such as "Error:ErrorFolderNotFound".
			if (findItemResponseMessage.getResponseClass().equals(ResponseClassType.SUCCESS)
					&& findItemResponseMessage.getResponseCode().equals(ResponseCodeType.NO_ERROR)) {
				FindItemParentType rootFolder = findItemResponseMessage.getRootFolder();
				ArrayOfRealItemsType items = rootFolder.getItems();
				// The folder's total is used only for the log line; it can exceed the number of
				// contacts returned.
				int totalItemsInView = rootFolder.getTotalItemsInView();
				
				// Only Contact elements are counted and copied; other item kinds in the same
				// folder, such as distribution lists, are dropped.
				int itemsReturned = items.getContactArray().length;
				logger.info("Returning [" + itemsReturned + "] contacts of [" + totalItemsInView + "] in total for mailbox [" + emailAddress + "]");
				
				ContactItemType[] returnItems = new ContactItemType[itemsReturned];

				for (int i = 0; i < itemsReturned; i++) {
					returnItems[i] = items.getContactArray(i);
				}
				return returnItems;
			} else {
				throw new RemoteException(findItemResponseMessage.getResponseClass() + ":" + findItemResponseMessage.getResponseCode());
			}

		} else {
			return null;
		}
	}
	
	/**
	 * start and end are inclusive zero-based positions from the beginning of the folder; for
	 * example, start 20 and end 29 ask for ten items beginning at offset 20.
	 */
	public ItemType[] getMessageItems(final ExchangeWebServiceBinding esb, final String folderEwsId, final String emailAddress, int start, int end) throws RemoteException {

		FindItemType fit = FindItemType.Factory.newInstance();

		fit.setTraversal(ItemQueryTraversalType.SHALLOW);
		FolderIdType[] folderIDs = new FolderIdType[1];
		folderIDs[0] = FolderIdType.Factory.newInstance();
		folderIDs[0].setId(folderEwsId);

		NonEmptyArrayOfBaseFolderIdsType folderIdsType = NonEmptyArrayOfBaseFolderIdsType.Factory.newInstance();
		folderIdsType.setFolderIdArray(folderIDs);

		fit.setParentFolderIds(folderIdsType);

		ItemResponseShapeType irst = ItemResponseShapeType.Factory.newInstance();

		// ID_ONLY keeps the reply small; callers fetch details per item with getMessageItem.
		irst.setBaseShape(DefaultShapeNamesType.ID_ONLY);

		fit.setItemShape(irst);

		// Inclusive range, hence the +1: start 0 and end 0 gives one entry.
		int maxEntries = (end - start) + 1;
		IndexedPageViewType indexedPageViewType = IndexedPageViewType.Factory.newInstance();
		indexedPageViewType.setMaxEntriesReturned(maxEntries);
		indexedPageViewType.setOffset(start);
		indexedPageViewType.setBasePoint(IndexBasePointType.BEGINNING);
		fit.setIndexedPageItemView(indexedPageViewType);

		FindItemDocument fid = FindItemDocument.Factory.newInstance();
		fid.setFindItem(fit);

		FindItemResponseDocument fird = esb.findItem(fid, newExchangeImpersonationDocument(emailAddress));
		if (fird != null) {
			FindItemResponseType fir = fird.getFindItemResponse();
			ArrayOfResponseMessagesType responseMessages = fir.getResponseMessages();
			FindItemResponseMessageType findItemResponseMessage = responseMessages.getFindItemResponseMessageArray(0);

			if (findItemResponseMessage.getResponseClass().equals(ResponseClassType.SUCCESS)
					&& findItemResponseMessage.getResponseCode().equals(ResponseCodeType.NO_ERROR)) {

				FindItemParentType rootFolder = findItemResponseMessage.getRootFolder();
				
				ArrayOfRealItemsType items = rootFolder.getItems();
				// The folder's total across all pages, logged beside the page size so a caller can
				// see how many remain.
				int totalItemsInView = rootFolder.getTotalItemsInView();
				

				// The response splits items into one array per item kind, so each kind is counted
				// separately and the counts summed to size the result.
				int totalCalendarItems = items.getCalendarItemArray().length;
				int totalContactItems = items.getContactArray().length;
				int totalDistributionListItems = items.getDistributionListArray().length;
				int totalItemItems = items.getItemArray().length;
				int totalMeetingCancellationItems = items.getMeetingCancellationArray().length;
				int totalMeetingMessageItems = items.getMeetingMessageArray().length;
				int totalMeetingRequestItems = items.getMeetingRequestArray().length;
				int totalMeetingResponseItems = items.getMeetingResponseArray().length;
				int totalMessageItems = items.getMessageArray().length;
				int totalPostItemItems = items.getPostItemArray().length;
				int totalTaskItems = items.getTaskArray().length;

				int itemsReturned = totalCalendarItems
						+ totalContactItems
						+ totalDistributionListItems
						+ totalItemItems
						+ totalMeetingCancellationItems
						+ totalMeetingMessageItems
						+ totalMeetingRequestItems
						+ totalMeetingResponseItems
						+ totalMessageItems
						+ totalPostItemItems
						+ totalTaskItems;
				logger.info("Returning [" + itemsReturned + "] items of [" + totalItemsInView + "] in total for mailbox [" + emailAddress + "]");
				
				// Sized to the exact sum, so every slot is filled by the copy loops that follow.
				ItemType[] returnItems = new ItemType[itemsReturned];

				// index carries on across all eleven loops, so the result is grouped by kind in
				// this fixed order (calendar, contact, distribution list, generic item, meeting
				// cancellation, meeting message, meeting request, meeting response, message, post,
				// task), not interleaved as in the reply.
				int index = 0;

				if (totalCalendarItems > 0) {
					for (int i = 0; i < totalCalendarItems; i++) {
						returnItems[index++] = items.getCalendarItemArray(i);
					}
				}
				if (totalContactItems > 0) {
					for (int i = 0; i < totalContactItems; i++) {
						returnItems[index++] = items.getContactArray(i);
					}
				}
				if (totalDistributionListItems > 0) {
					for (int i = 0; i < totalDistributionListItems; i++) {
						returnItems[index++] = items.getDistributionListArray(i);
					}
				}
				if (totalItemItems > 0) {
					for (int i = 0; i < totalItemItems; i++) {
						returnItems[index++] = items.getItemArray(i);
					}
				}
				if (totalMeetingCancellationItems > 0) {
					for (int i = 0; i < totalMeetingCancellationItems; i++) {
						returnItems[index++] = items.getMeetingCancellationArray(i);
					}
				}
				if (totalMeetingMessageItems > 0) {
					for (int i = 0; i < totalMeetingMessageItems; i++) {
						returnItems[index++] = items.getMeetingMessageArray(i);
					}
				}
				if (totalMeetingRequestItems > 0) {
					for (int i = 0; i < totalMeetingRequestItems; i++) {
						returnItems[index++] = items.getMeetingRequestArray(i);
					}
				}
				if (totalMeetingResponseItems > 0) {
					for (int i = 0; i < totalMeetingResponseItems; i++) {
						returnItems[index++] = items.getMeetingResponseArray(i);
					}
				}
				if (totalMessageItems > 0) {
					for (int i = 0; i < totalMessageItems; i++) {
						returnItems[index++] = items.getMessageArray(i);
					}
				}
				if (totalPostItemItems > 0) {
					for (int i = 0; i < totalPostItemItems; i++) {
						returnItems[index++] = items.getPostItemArray(i);
					}
				}
				if (totalTaskItems > 0) {
					for (int i = 0; i < totalTaskItems; i++) {
						returnItems[index++] = items.getTaskArray(i);
					}
				}

				if (index != returnItems.length) {
					logger.warn("ItemsReturned [" + itemsReturned + "] differes from actual items in returnArray [" + returnItems.length + "] for mailbox [" + emailAddress + "]");
				}

				return returnItems;
			} else {
				// Same failure rule as getContacts: anything but SUCCESS with NO_ERROR throws,
				// with class and code in the message.
				throw new RemoteException(findItemResponseMessage.getResponseClass() + ":" + findItemResponseMessage.getResponseCode());
			}

		} else {
			return null;
		}

	}

	// ============================================================
	// GET MESSAGE ITEM
	// ============================================================ 
	
	private void changePathToFieldUri(NonEmptyArrayOfPathsToElementType additionalProperties, BasePathToElementType[] paths) {
		// Holds the XMLBeans store lock so the low-level element edits and the array replacement
		// below form one step for other threads using the same document.
		synchronized (additionalProperties.monitor()) {
            // Create a generic "path" element
            QName qName = new QName("http://schemas.microsoft.com/exchange/services/2006/types", "FieldURI");
            BasePathToElementType pathElement = null;
            for (int i = 0; i < paths.length; i++) {
                // Appends a new FieldURI element to the underlying store once per path; for nine
                // paths, nine elements are added before setPathArray runs.
                pathElement = (BasePathToElementType) ((NonEmptyArrayOfPathsToElementTypeImpl) additionalProperties).get_store().add_element_user(qName);

                if (pathElement != null) {
                    // Copies the current content of additionalProperties into the element just
                    // added.
                    pathElement.set(additionalProperties);
                }
            }
			// Writes the given paths as the Path array of additionalProperties, after the loop has
			// added its elements.
			additionalProperties.setPathArray(paths);
		}
	}
	
	/**
	 * Fetches one item by EWS id from the given mailbox and returns it as whichever item kind the
	 * server sent; with idOnly false the reply also carries sender, subject, size, sent time,
	 * Internet message id and recipient fields.
	 */
	public ItemType getMessageItem(
			ExchangeWebServiceBinding esb, 
			String mailBoxEmailAddress, 
			String ewsItemId, 
			boolean idOnly) throws RemoteException {
		
		GetItemType getItemRequest = GetItemType.Factory.newInstance();

		ItemIdType itemIdType = ItemIdType.Factory.newInstance();
		itemIdType.setId(ewsItemId);

		NonEmptyArrayOfBaseItemIdsType baseItemIdsType = NonEmptyArrayOfBaseItemIdsType.Factory.newInstance();

		// addNewItemId creates slot 0 so that setItemIdArray(0, ...) has an entry to replace.
		baseItemIdsType.addNewItemId();
		baseItemIdsType.setItemIdArray(0, itemIdType);

		getItemRequest.setItemIds(baseItemIdsType);

		ItemResponseShapeType itemShape = ItemResponseShapeType.Factory.newInstance();

		// Both branches request the ID_ONLY base shape; the only difference is the nine extra
		// properties added in the else branch.
		if (idOnly) {
			itemShape.setBaseShape(DefaultShapeNamesType.ID_ONLY);
		} else {
			itemShape.setBaseShape(DefaultShapeNamesType.ID_ONLY);
			
			/* some fields */
			PathToUnindexedFieldType messageFromUri = PathToUnindexedFieldType.Factory.newInstance();
			messageFromUri.setFieldURI(UnindexedFieldURIType.MESSAGE_FROM);

			PathToUnindexedFieldType messageSenderUri = PathToUnindexedFieldType.Factory.newInstance();
			messageSenderUri.setFieldURI(UnindexedFieldURIType.MESSAGE_SENDER);
			
			PathToUnindexedFieldType messageSubjectUri = PathToUnindexedFieldType.Factory.newInstance();
			messageSubjectUri.setFieldURI(UnindexedFieldURIType.ITEM_SUBJECT);
			
			PathToUnindexedFieldType dateTimeSent = PathToUnindexedFieldType.Factory.newInstance();
			dateTimeSent.setFieldURI(UnindexedFieldURIType.ITEM_DATE_TIME_SENT);
			
			PathToUnindexedFieldType messageSize = PathToUnindexedFieldType.Factory.newInstance();
			messageSize.setFieldURI(UnindexedFieldURIType.ITEM_SIZE);
			
			PathToUnindexedFieldType messageInternetId = PathToUnindexedFieldType.Factory.newInstance();
			messageInternetId.setFieldURI(UnindexedFieldURIType.MESSAGE_INTERNET_MESSAGE_ID);

			PathToUnindexedFieldType toRequest = PathToUnindexedFieldType.Factory.newInstance();
			toRequest.setFieldURI(UnindexedFieldURIType.MESSAGE_TO_RECIPIENTS);

			PathToUnindexedFieldType ccRequest = PathToUnindexedFieldType.Factory.newInstance();
			ccRequest.setFieldURI(UnindexedFieldURIType.MESSAGE_CC_RECIPIENTS);

			PathToUnindexedFieldType bccRequest = PathToUnindexedFieldType.Factory.newInstance();
			bccRequest.setFieldURI(UnindexedFieldURIType.MESSAGE_BCC_RECIPIENTS);

			// The order here is the order the paths are written into the request.
			BasePathToElementType[] bptet = { messageFromUri, messageSenderUri, messageSubjectUri, dateTimeSent, messageSize, messageInternetId, toRequest, ccRequest, bccRequest, };

			NonEmptyArrayOfPathsToElementType additionalProperties = NonEmptyArrayOfPathsToElementType.Factory.newInstance();
			changePathToFieldUri(additionalProperties, bptet);
			
			itemShape.setAdditionalProperties(additionalProperties);
		}

		getItemRequest.setItemShape(itemShape);

		GetItemDocument getItemDocument = GetItemDocument.Factory.newInstance();
		getItemDocument.setGetItem(getItemRequest);

		GetItemResponseDocument getItemResponseDocument = null;
		
		// Any exception from the first call, not just RemoteException, triggers exactly one retry
		// after a 5000 ms pause.
		try {
		getItemResponseDocument = esb.getItem(getItemDocument, newExchangeImpersonationDocument(mailBoxEmailAddress));
		} catch (Exception e) {
			logger.warn("Unable to get item [" + ewsItemId + "] for mailbox [" + mailBoxEmailAddress + "] due to error [" + e.getMessage() + "]. Will try again");
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e1) {
				// An interrupted pause is only logged; the second attempt still runs at once.
				logger.error("Unable to wait 5 secs");
			}
			try {
				getItemResponseDocument = esb.getItem(getItemDocument, newExchangeImpersonationDocument(mailBoxEmailAddress));
			} catch (Exception e2) {
				// A second failure ends the method; the full request XML is put into the message
				// to help reproduce it.
				throw new RemoteException("Failed 2nd time round to get item [" + ewsItemId + "] for mailbox [" + mailBoxEmailAddress + "], using request:\n" + getItemDocument + "\n", e2);
			}
		}

		/* get response */
		GetItemResponseType getItemResponse = getItemResponseDocument.getGetItemResponse();
		ArrayOfResponseMessagesType responseMessages = getItemResponse.getResponseMessages();
		ItemInfoResponseMessageType[] itemMessages = responseMessages.getGetItemResponseMessageArray();
		// One item id was sent, so only the first response message is read.
		ItemInfoResponseMessageType itemMessage = itemMessages[0];

		if (itemMessage.getResponseClass().equals(ResponseClassType.SUCCESS) && itemMessage.getResponseCode().equals(ResponseCodeType.NO_ERROR)) {
			/* get responses */

			ArrayOfRealItemsType items = itemMessage.getItems();

			// Item kinds are tried in this order: message, meeting request, calendar, contact,
			// distribution list, generic item, meeting cancellation, meeting message, meeting
			// response, post, task; the first element of the first non-empty array is returned.
			if (!EmptyUtil.isEmpty(items.getMessageArray())) {
				return items.getMessageArray()[0];
			
			} else if (!EmptyUtil.isEmpty(items.getMeetingRequestArray())) {
				
				return items.getMeetingRequestArray()[0];
				
			} else if (!EmptyUtil.isEmpty(items.getCalendarItemArray())) {
				
				return items.getCalendarItemArray()[0];
				
			} else if (!EmptyUtil.isEmpty(items.getContactArray())) {
				
				return items.getContactArray()[0];
				
			} else if (!EmptyUtil.isEmpty(items.getDistributionListArray())) {
				
				return items.getDistributionListArray()[0];
				
			} else if (!EmptyUtil.isEmpty(items.getItemArray())) {

				return items.getItemArray()[0];
				
			} else if (!EmptyUtil.isEmpty(items.getMeetingCancellationArray())) {
				
				return items.getMeetingCancellationArray()[0];
				
			} else if (!EmptyUtil.isEmpty(items.getMeetingMessageArray())) {
					
				return items.getMeetingMessageArray()[0];
				
			} else if (!EmptyUtil.isEmpty(items.getMeetingResponseArray())) {
					
				return items.getMeetingResponseArray()[0];

			} else if (!EmptyUtil.isEmpty(items.getPostItemArray())) {
				
				return items.getPostItemArray()[0];
								
			} else if (!EmptyUtil.isEmpty(items.getTaskArray())) {
								
				return items.getTaskArray()[0];

			} else {
				// A success reply with none of the eleven kinds present is refused, and the items
				// XML is included in the message.
				throw new RemoteException("Unable to get item [" + ewsItemId + "] for mailbox [" + mailBoxEmailAddress + "] from response: \n" + items);
			}

		} else {
			// The server's message text goes only to the log; the exception carries just the class
			// and code.
			logger.error(itemMessage.getResponseClass() + " : " + itemMessage.getResponseCode() + "\n\t" + itemMessage.getMessageText());
			throw new RemoteException(itemMessage.getResponseClass() + " : " + itemMessage.getResponseCode());
		}

	}
	
	/**
	 * Asks for the item's id plus its MIME content and lets the binding turn the reply into the
	 * returned stream; no response-code check is done in this method.
	 */
	public InputStream getMimeContent(
			ExchangeWebServiceBinding esb, 
			String mailBoxEmailAddress, 
			String ewsItemId) throws RemoteException {
		
		GetItemType getItemRequest = GetItemType.Factory.newInstance();

		ItemIdType itemIdType = ItemIdType.Factory.newInstance();
		itemIdType.setId(ewsItemId);

		NonEmptyArrayOfBaseItemIdsType baseItemIdsType = NonEmptyArrayOfBaseItemIdsType.Factory.newInstance();

		baseItemIdsType.addNewItemId();
		baseItemIdsType.setItemIdArray(0, itemIdType);

		getItemRequest.setItemIds(baseItemIdsType);

		ItemResponseShapeType itemShape = ItemResponseShapeType.Factory.newInstance();
		itemShape.setBaseShape(DefaultShapeNamesType.ID_ONLY);
		// IncludeMimeContent adds the raw message to the otherwise id-only shape.
		itemShape.setIncludeMimeContent(true);

		getItemRequest.setItemShape(itemShape);

		GetItemDocument getItemDocument = GetItemDocument.Factory.newInstance();
		getItemDocument.setGetItem(getItemRequest);

		return esb.getMimeContent(getItemDocument, newExchangeImpersonationDocument(mailBoxEmailAddress));
	}
	
	/**
	 * Permanently deletes a single item from the given mailbox; nothing is returned, and any reply
	 * from the call is not examined here.
	 */
	public void deleteItem( 
			ExchangeWebServiceBinding esb, 
			String mailBoxEmailAddress,
			String ewsItemId) throws RemoteException {
		
		DeleteItemDocument deleteItemDoc = DeleteItemDocument.Factory.newInstance();

		DeleteItemType deleteItemType = DeleteItemType.Factory.newInstance();
		// HARD_DELETE removes the item outright instead of moving it to Deleted Items, so the
		// deletion cannot be undone through this class.
		deleteItemType.setDeleteType(DisposalType.HARD_DELETE);
		NonEmptyArrayOfBaseItemIdsType itemIds = NonEmptyArrayOfBaseItemIdsType.Factory.newInstance();
		ItemIdType itemId = ItemIdType.Factory.newInstance();
		itemId.setId(ewsItemId);
		// Same slot-then-replace pattern as getMessageItem: addNewItemId creates index 0 before it
		// is set.
		itemIds.addNewItemId();
		itemIds.setItemIdArray(0, itemId);
		deleteItemType.setItemIds(itemIds);

		deleteItemDoc.setDeleteItem(deleteItemType);
		// Unlike the find and get calls, the delete call passes 2007 SP1 explicitly, along with
		// two null arguments.
		esb.DeleteItem(deleteItemDoc, newExchangeImpersonationDocument(mailBoxEmailAddress), null, null,
				esb.newRequestServerVersionDocument2007_SP_1());
	}

	// ============================================================
	// ATTACHMENTS
	// ============================================================
	
	public void saveAttachment(
			ExchangeWebServiceBinding esb, 
			String mailBoxEmailAddress, 
			String ewsAttachmentId,
			String filePath) throws RemoteException {

		
		// The request is sent as 2007 SP1, impersonating the given mailbox.
		RequestServerVersionDocument requestServerVersion = esb.newRequestServerVersionDocument2007_SP_1();
		// A null mailBoxEmailAddress sends the request without impersonation.
		ExchangeImpersonationDocument exchangeImpersonation = newExchangeImpersonationDocument(mailBoxEmailAddress);
		
		/* get request */
		GetAttachmentDocument request = GetAttachmentDocument.Factory.newInstance();

		/* populate get attachments request */

		GetAttachmentType getAttachmentType = GetAttachmentType.Factory.newInstance();
		NonEmptyArrayOfRequestAttachmentIdsType attachmentIds = NonEmptyArrayOfRequestAttachmentIdsType.Factory.newInstance();

		RequestAttachmentIdType requestedAttachmentId = RequestAttachmentIdType.Factory.newInstance();
		requestedAttachmentId.setId(ewsAttachmentId);

		// The new slot at index 0 is then overwritten with the requested id, so exactly one
		// attachment is asked for.
		attachmentIds.addNewAttachmentId();
		attachmentIds.setAttachmentIdArray(0, requestedAttachmentId);

		getAttachmentType.setAttachmentIds(attachmentIds);
		request.setGetAttachment(getAttachmentType);

		/* get response */
		GetAttachmentResponseDocument attachmentResponseDocument = esb.GetAttachment(request, exchangeImpersonation, null, null, requestServerVersion);

		// One attachment id was sent, so only response message 0 is examined.
		GetAttachmentResponseType attachmentResponse = attachmentResponseDocument.getGetAttachmentResponse();
		ArrayOfResponseMessagesType responseMessages = attachmentResponse.getResponseMessages();
		AttachmentInfoResponseMessageType attachmentMessage = responseMessages.getGetAttachmentResponseMessageArray(0);
		// Only the response code is compared here; the class is logged and reported but not
		// checked.
		if (!attachmentMessage.getResponseCode().equals(ResponseCodeType.NO_ERROR)) {
			logger.error(attachmentMessage.getResponseClass() + " : " + attachmentMessage.getResponseCode() + "\n\t" + attachmentMessage.getMessageText());
			throw new RemoteException(attachmentMessage.getResponseClass() + " : " + attachmentMessage.getResponseCode());
		}

		/* get attachments */

		ArrayOfAttachmentsType arrayOfAttachmentsType = attachmentMessage.getAttachments();
		// Only the first entry of the item-attachment array is read. A response without one, such
		// as one for a file attachment, is refused.
		if (arrayOfAttachmentsType.sizeOfItemAttachmentArray() == 0) {
			throw new RemoteException("No item attachment [" + ewsAttachmentId + "] for mailbox [" + mailBoxEmailAddress + "]");
		}
		ItemAttachmentType itemAttachmentType = arrayOfAttachmentsType.getItemAttachmentArray(0); 
		try {
			// XMLBeans save writes the attachment element as XML to the file, creating or
			// overwriting it at filePath.
			itemAttachmentType.save(new File(filePath));
		} catch (IOException e) {
			// File errors are rewrapped as RemoteException with the original as cause, so callers
			// handle one exception type.
			throw new RemoteException(e.getMessage(), e);
		}
	}
	
	
}
