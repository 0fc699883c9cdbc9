/*
 * Looks up mailbox folders through Exchange Web Services FindFolder requests, optionally on behalf
 * of another user through an impersonation document built by the base class. getFolderById fetches
 * every folder below the root in one request and matches the id locally. getFolderByPath splits a
 * slash-separated path and resolves it one segment at a time through getFolder, feeding each
 * matched folder's id in as the next parent. getFolders lists the direct children of a folder and
 * keeps only those whose folder class is "IPF.Note". Server-side failures surface as
 * RemoteException, while "not found" comes back as null, so callers must handle both.
 */
package com.fenmeto.ews.model;

import com.microsoft.schemas.exchange.services._2006.messages.ArrayOfResponseMessagesType;
import com.microsoft.schemas.exchange.services._2006.messages.FindFolderDocument;
import com.microsoft.schemas.exchange.services._2006.messages.FindFolderResponseDocument;
import com.microsoft.schemas.exchange.services._2006.messages.FindFolderResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.FindFolderResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.FindFolderType;
import com.microsoft.schemas.exchange.services._2006.messages.ResponseCodeType;
import com.microsoft.schemas.exchange.services._2006.messages.ResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfFoldersType;
import com.microsoft.schemas.exchange.services._2006.types.BaseFolderType;
import com.microsoft.schemas.exchange.services._2006.types.ConstantValueType;
import com.microsoft.schemas.exchange.services._2006.types.ContainmentComparisonType;
import com.microsoft.schemas.exchange.services._2006.types.ContainmentModeType;
import com.microsoft.schemas.exchange.services._2006.types.ContainsExpressionType;
import com.microsoft.schemas.exchange.services._2006.types.DefaultShapeNamesType;
import com.microsoft.schemas.exchange.services._2006.types.DistinguishedFolderIdNameType;
import com.microsoft.schemas.exchange.services._2006.types.DistinguishedFolderIdType;
import com.microsoft.schemas.exchange.services._2006.types.ExchangeImpersonationDocument;
import com.microsoft.schemas.exchange.services._2006.types.FieldURIOrConstantType;
import com.microsoft.schemas.exchange.services._2006.types.FindFolderParentType;
import com.microsoft.schemas.exchange.services._2006.types.FolderIdType;
import com.microsoft.schemas.exchange.services._2006.types.FolderQueryTraversalType;
import com.microsoft.schemas.exchange.services._2006.types.FolderResponseShapeType;
import com.microsoft.schemas.exchange.services._2006.types.FolderType;
import com.microsoft.schemas.exchange.services._2006.types.NonEmptyArrayOfBaseFolderIdsType;
import com.microsoft.schemas.exchange.services._2006.types.PathToUnindexedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.ResponseClassType;
import com.microsoft.schemas.exchange.services._2006.types.RestrictionType;
import com.microsoft.schemas.exchange.services._2006.types.UnindexedFieldURIType;

import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Builds on EwsBaseService, which supplies the impersonation documents and the root-folder-id
 * lookup used below; every method builds a fresh request, and no state is shared apart from the
 * logger.
 */
public class EwsFolderService extends EwsBaseService {
	private Logger logger = Logger.getLogger(EwsFolderService.class);
	
	/**
	 * Turns the email address into an impersonation document and delegates to the base-class
	 * overload that takes the document; the two-argument getFolders depends on this.
	 */
	public String getRootFolderId(ExchangeWebServiceBinding esb,
			String otherUserEmailAddress) throws RemoteException {
		return getRootFolderId(esb, super.newExchangeImpersonationDocument(otherUserEmailAddress));
	}

	/**
	 * Passes a null impersonation address, so whatever newExchangeImpersonationDocument builds for
	 * null is what gets sent.
	 */
	public FolderType getFolderById(ExchangeWebServiceBinding esb, String folderId) throws RemoteException {
		return getFolderById(esb, folderId, null);
	}

	/**
	 * Matching happens on the client: the whole folder tree is downloaded and scanned, so the cost
	 * grows with the size of the mailbox, and null is returned when no folder carries the id.
	 */
	public FolderType getFolderById(ExchangeWebServiceBinding esb, String folderId, String impersonationEmailAddress) throws RemoteException {
	    FindFolderType findFolderType = FindFolderType.Factory.newInstance();
	    FolderResponseShapeType folderResponseShapeType = FolderResponseShapeType.Factory.newInstance();
	    FindFolderDocument findFolderDoc = FindFolderDocument.Factory.newInstance();
	    NonEmptyArrayOfBaseFolderIdsType parentFolderIds = NonEmptyArrayOfBaseFolderIdsType.Factory.newInstance();
	    
	    // The full property set is requested so the FolderType handed back to callers is complete,
	    // not just an id.
	    folderResponseShapeType.setBaseShape(DefaultShapeNamesType.ALL_PROPERTIES);
	    findFolderType.setFolderShape(folderResponseShapeType);
	            
	    DistinguishedFolderIdType distinguishedFolderIdType = DistinguishedFolderIdType.Factory.newInstance();
	    // Starting at the distinguished root with DEEP traversal lets an id match at any depth,
	    // not only among the root's direct children.
	    distinguishedFolderIdType.setId(DistinguishedFolderIdNameType.ROOT);
	    parentFolderIds.setDistinguishedFolderIdArray(new DistinguishedFolderIdType[] {distinguishedFolderIdType});
	    findFolderType.setParentFolderIds(parentFolderIds);
	    findFolderType.setTraversal(FolderQueryTraversalType.DEEP);
	    findFolderDoc.setFindFolder(findFolderType);

		ExchangeImpersonationDocument impersonation = super.newExchangeImpersonationDocument(impersonationEmailAddress);
	    // Unlike getFolder and getFolders, this goes through the binding's FindFolder with an
	    // explicit 2007 SP1 server-version header.
	    FindFolderResponseDocument responseDoc = esb.FindFolder(findFolderDoc, impersonation, null, null, esb.newRequestServerVersionDocument2007_SP_1());
	    FindFolderResponseType responseType = responseDoc.getFindFolderResponse();
	    ArrayOfResponseMessagesType responseMessages = responseType.getResponseMessages();
	    FindFolderResponseMessageType[] findFolderResponseMessageTypes = responseMessages.getFindFolderResponseMessageArray();
	    // Only one parent was sent, so exactly one response message is expected; any other count
	    // is reported as a failure even though the server answered.
	    if (findFolderResponseMessageTypes.length == 1) {
			FindFolderResponseMessageType findFolderResponseMessageType = findFolderResponseMessageTypes[0];
			// Any response code other than NO_ERROR becomes a RemoteException carrying the code
			// and the server's message text.
			if (findFolderResponseMessageType.getResponseCode().equals(ResponseCodeType.NO_ERROR)) {
				FindFolderParentType rootFolder = findFolderResponseMessageType.getRootFolder();
				ArrayOfFoldersType folders = rootFolder.getFolders();
				FolderType[] foldersArray = folders.getFolderArray();
				for (int i = 0; i < foldersArray.length; i++) {
					FolderType folder = foldersArray[i];
					// The comparison is an exact, case-sensitive String.equals; a null folderId
					// never matches, so it ends in the warning and a null result.
					if (folder.getFolderId().getId().equals(folderId)) {
						return folder;
					}
				}
				// Nothing found
				logger.warn("Unable to find folder [" + folderId + "]");
				return null;
			} else {
				// Error
				throw new RemoteException("Error: " + findFolderResponseMessageType.getResponseCode().toString() + " : " + findFolderResponseMessageType.getMessageText());
			}
	    } else {
	    	throw new RemoteException ("No folders returned");
	    }
	}

	/**
	 * Resolves the path without impersonation by passing a null address.
	 */
	public String getFolderIdByPath(ExchangeWebServiceBinding esb, String path) throws RemoteException {
		return getFolderIdByPath(esb, path, null);
	}

	/**
	 * Only the id of the resolved folder is returned, and null is passed through for an empty path
	 * or any segment that cannot be found.
	 */
	public String getFolderIdByPath(ExchangeWebServiceBinding esb, String szFolderPath, String impersonationEmailAddress) throws RemoteException {
		BaseFolderType folder = getFolderByPath(esb, szFolderPath, impersonationEmailAddress);
		if (folder != null) {
			return folder.getFolderId().getId();
		}
		return null;
	}
    
   public BaseFolderType getFolderByPath(ExchangeWebServiceBinding esb, String szFolderPath, String impersonationEmailAddress) throws RemoteException {
		// A single impersonation document is built up front and reused for the root lookup and
		// every segment query.
		ExchangeImpersonationDocument impersonation = super.newExchangeImpersonationDocument(impersonationEmailAddress);
    	
    	if(szFolderPath == null){
    		return null;
    	}
    	if(szFolderPath.length()==0){
    		return null;
    	}
    	String currentPath;
    	// Only one leading slash is removed: "/Inbox/Sub" becomes ["Inbox","Sub"], "//Inbox"
    	// becomes ["","Inbox"] with an empty first name looked up, and split drops trailing
    	// slashes, so "Inbox/" becomes ["Inbox"].
    	if(szFolderPath.substring(0,1).compareTo("/")==0){
    		currentPath = szFolderPath.substring(1);
    	}else{
    		currentPath = szFolderPath;
    	}
    	String[] path = currentPath.split("/");
    	String szParentFolderId = null;
    	BaseFolderType bft = null;
    	for(int i = 0; i<path.length; i++){
    		// The root id is fetched once, on the first pass; from then on szParentFolderId holds
    		// the previous segment's id, so each name is searched only under the folder matched
    		// just before it.
    		if (szParentFolderId == null) {
    			szParentFolderId = super.getRootFolderId(esb, impersonation);
    		}
    		
    		bft = getFolder(esb, impersonation, szParentFolderId, path[i]);
    		// The first segment that has no match ends the walk with null; a partially resolved
    		// path is never returned.
    		if(bft == null){
    			return null;
    		}else{
    			szParentFolderId = bft.getFolderId().getId();
    		}
    	}
    	
		// bft can still be null when split yields no segments, e.g. "////" leaves "///", which
		// splits into an empty array, so the loop never runs.
		if(bft != null){
			return bft;
		}
		return null;
    }
   
   /**
    * Sends one DEEP FindFolder below the parent and then filters the results locally; because deep
    * traversal returns descendants at every depth, the parent-id check keeps only direct children,
    * so a same-named grandchild is skipped.
    */
   public BaseFolderType getFolder(ExchangeWebServiceBinding esb, ExchangeImpersonationDocument impersonation, String szParentFolderId, String szFolderName) throws RemoteException {
   	logger.info("Getting folder [" + szFolderName + "] where parentFolderId is [" + szParentFolderId + "]");
   	
   	// The parent goes out as a plain FolderIdType, so the caller must pass a real folder id, not a
   	// distinguished folder name.
   	FolderIdType[] fit = new FolderIdType[1];
   	fit[0] = FolderIdType.Factory.newInstance();
   	fit[0].setId(szParentFolderId);
   	
   	FolderResponseShapeType frst = FolderResponseShapeType.Factory.newInstance();
		frst.setBaseShape(DefaultShapeNamesType.ALL_PROPERTIES);
		
		PathToUnindexedFieldType ftFolderName = PathToUnindexedFieldType.Factory.newInstance();
		ftFolderName.setFieldURI(UnindexedFieldURIType.FOLDER_DISPLAY_NAME);
		
		ConstantValueType cvt = ConstantValueType.Factory.newInstance();
		cvt.setValue(szFolderName);
		
		FieldURIOrConstantType ctFolderName = FieldURIOrConstantType.Factory.newInstance();
		ctFolderName.setConstant(cvt);
		
		ContainsExpressionType cet = ContainsExpressionType.Factory.newInstance();
		cet.setConstant(cvt);
		cet.setPath(ftFolderName);
		cet.setContainmentComparison(ContainmentComparisonType.IGNORE_CASE);
		cet.setContainmentMode(ContainmentModeType.FULL_STRING);
		
		RestrictionType rt = RestrictionType.Factory.newInstance();
   	rt.setSearchExpression(cet);
   	
   	FindFolderType fft = FindFolderType.Factory.newInstance();
   	fft.setTraversal(FolderQueryTraversalType.DEEP);
   	NonEmptyArrayOfBaseFolderIdsType parentFolderIds = NonEmptyArrayOfBaseFolderIdsType.Factory.newInstance();
   	
   	parentFolderIds.setFolderIdArray(fit);
   	fft.setParentFolderIds(parentFolderIds);
   	
   	fft.setFolderShape(frst);
   	
   	FindFolderResponseType ffrt = esb.findFolder(fft, impersonation);
   	ArrayOfResponseMessagesType responseMessages = ffrt.getResponseMessages();
   	// Only the first response message is read, matching the single parent id in the request.
   	ResponseMessageType rmt = responseMessages.getFindFolderResponseMessageArray(0);
   	// Any response class other than Success, Warning included, is raised as a RemoteException.
   	if(!rmt.getResponseClass().equals(ResponseClassType.SUCCESS)){
   		throw new RemoteException(rmt.getResponseCode() + ":" + rmt.getMessageText());
   	}
   	// The search is unrestricted, so match the direct child by exact name here
   	ArrayOfFoldersType bfts = ((FindFolderResponseMessageType) rmt).getRootFolder().getFolders();
   	FolderType[] folderArray = bfts.getFolderArray();
   	if(folderArray.length > 0){
   		for(int i = 0; i < folderArray.length; i++){
   			BaseFolderType baseFolderType = folderArray[i];
   			String displayName = baseFolderType.getDisplayName();
   			String parentId = baseFolderType.getParentFolderId().getId();
   			// Both checks are exact and case-sensitive: looking up "inbox" does not return a
   			// folder displayed as "Inbox".
   			if(parentId.equals(szParentFolderId) && displayName.equals(szFolderName)){
   				return baseFolderType;
   			}
   		}
   		return null;
   	}else{
   		return null;
   	}
   }
   
	/**
	 * Lists only the immediate children of parentId for the impersonated user and keeps mail
	 * folders whose class is exactly "IPF.Note"; the result is null rather than an empty list when
	 * nothing qualifies.
	 */
	public List<BaseFolderType> getFolders(ExchangeWebServiceBinding esb, String otherUserEmailAddress, String parentId) throws RemoteException {
		ExchangeImpersonationDocument impersonation = newExchangeImpersonationDocument(otherUserEmailAddress);
		
		FolderIdType[] fit = new FolderIdType[1];
		fit[0] = FolderIdType.Factory.newInstance();
		fit[0].setId(parentId);

		NonEmptyArrayOfBaseFolderIdsType parentFolderIds = NonEmptyArrayOfBaseFolderIdsType.Factory.newInstance();
		parentFolderIds.setFolderIdArray(fit);

		FolderResponseShapeType frst = FolderResponseShapeType.Factory.newInstance();
		frst.setBaseShape(DefaultShapeNamesType.ALL_PROPERTIES);

		FindFolderType fft = FindFolderType.Factory.newInstance();
		// SHALLOW traversal returns direct children only; subfolders of those children are not
		// included.
		fft.setTraversal(FolderQueryTraversalType.SHALLOW);
		fft.setParentFolderIds(parentFolderIds);

		fft.setFolderShape(frst);

		FindFolderResponseType ffrt = esb.findFolder(fft, impersonation);
		ArrayOfResponseMessagesType responseMessages = ffrt.getResponseMessages();
		ResponseMessageType rmt = responseMessages.getFindFolderResponseMessageArray(0);
		if (!rmt.getResponseClass().equals(ResponseClassType.SUCCESS)) {
			throw new RemoteException(rmt.getResponseCode() + ":" + rmt.getMessageText());
		}

		ArrayOfFoldersType bfts = ((FindFolderResponseMessageType) rmt).getRootFolder().getFolders();
		FolderType[] folderArray = bfts.getFolderArray();
		if (folderArray.length > 0) {
			List<BaseFolderType> folders = new LinkedList<BaseFolderType>();
			for (int i = 0; i < folderArray.length; i++) {
				BaseFolderType folder = folderArray[i];
				// A folder with no folder class is skipped, and so is any class other than exactly
				// "IPF.Note", such as a calendar or contacts folder.
				if (folder.getFolderClass() != null && folder.getFolderClass().equals("IPF.Note")) {
					folders.add(folder);
				}
			}
			// A response whose folders were all filtered out also yields null, the same as a
			// parent with no children at all.
			if (folders.size() > 0) {
				return folders;
			}
			return null;
		} else {
			return null;
		}
	}
	
	/**
	 * Resolves the impersonated user's root id first, then lists that root's direct "IPF.Note"
	 * children through the three-argument overload.
	 */
	public List<BaseFolderType> getFolders(ExchangeWebServiceBinding esb, String otherUserEmailAddress) throws RemoteException {
		String rootFolderId = getRootFolderId(esb, otherUserEmailAddress);
		return getFolders(esb, otherUserEmailAddress, rootFolderId);
	}
}
