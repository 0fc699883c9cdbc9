package com.fenmeto.ews.model;

import com.microsoft.schemas.exchange.services._2006.messages.ExchangeServiceStub;
import com.microsoft.schemas.exchange.services._2006.messages.FindFolderDocument;
import com.microsoft.schemas.exchange.services._2006.messages.FindFolderResponseDocument;
import com.microsoft.schemas.exchange.services._2006.messages.FindFolderResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.FindFolderType;
import com.microsoft.schemas.exchange.services._2006.messages.FindItemDocument;
import com.microsoft.schemas.exchange.services._2006.messages.FindItemResponseDocument;
import com.microsoft.schemas.exchange.services._2006.messages.GetFolderDocument;
import com.microsoft.schemas.exchange.services._2006.messages.GetFolderResponseDocument;
import com.microsoft.schemas.exchange.services._2006.messages.GetFolderResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.GetFolderType;
import com.microsoft.schemas.exchange.services._2006.messages.GetItemDocument;
import com.microsoft.schemas.exchange.services._2006.messages.GetItemResponseDocument;
import com.microsoft.schemas.exchange.services._2006.types.ExchangeImpersonationDocument;
import com.microsoft.schemas.exchange.services._2006.types.ExchangeVersionType;
import com.microsoft.schemas.exchange.services._2006.types.RequestServerVersionDocument;
import com.fenmeto.ews.http.NTLMv2Scheme;

import com.fenmeto.io.FileDeleteAfterInputStream;
import com.fenmeto.util.FileUtility;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axiom.om.util.Base64;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Options;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.axis2.util.StreamWrapper;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Methods for accessing Exchange Web Services on top of the generated stub.
 *  
 * Each SOAP request onto an Exchange endpoint, for example a getFolder request,
 * may carry these SOAP headers.
 * 
 * ExchangeImpersonation (Optional) - Specifies the identity of the account that accesses Web services on behalf of another account.
 * RequestServerVersion - Specifies the schema version that the client prefers the server use when it returns SOAP responses.
 * SerializedSecurityContext - Specifies the identity of an email account accessed by a client.
 */
public class ExchangeWebServiceBinding extends ExchangeServiceStub {

	private static Logger logger = Logger.getLogger(ExchangeWebServiceBinding.class);
	
	private static String HTTPS = "https";
	private static String HTTP = "http";
	
	private static final int HTTPS_PORT = 443;
	private static final String EWS_PATH = "/EWS/Exchange.asmx";
	
	/**
	 * Create an Exchange Web Service (EWS) service client for Exchange
	 * @throws RemoteException
	 */
	public ExchangeWebServiceBinding(String userName, String passWord, String host, String ntDomain) throws RemoteException {
		// Defaults to https on port 443 with the standard EWS path.
		this(userName, passWord, true, EWS_PATH, host, ntDomain, HTTPS_PORT);
	}

	/**
	 * Create an Exchange Web Service (EWS) service client for Exchange
	 * @throws RemoteException
	 */
	public ExchangeWebServiceBinding(String userName, String passWord, boolean secure, String ewsPath, String host, String ntDomain, int port) throws RemoteException {
		super(createTargetEndPointUrl(ewsPath, secure, host, port, ewsPath));
		// Runs after the stub is created, because it configures the service client that the super
		// constructor builds.
		setAuthenticationParameters(userName, passWord, host, ntDomain, port);
	}
	
	/**
	 * @param ewsPath Path to EWS servlet, i.e. "/EWS/Exchange.asmx".
	 * @param secure use "https" if true, "http" if false
	 * @param host which Exchange server
	 * @param port port of Exchange server
	 * @param path to EWS
	 * @return "https://ewsServerName:443/EWS/Exchange.asmx"
	 */
	private static String createTargetEndPointUrl(String ewsPath, boolean secure, String host, int port, String path) {
		// A null path falls back to EWS_PATH.
		if (ewsPath == null) {
			ewsPath = EWS_PATH;
		}
		StringBuffer ewsUrlBuf = new StringBuffer();
		if (secure) {
			ewsUrlBuf.append(HTTPS);
		}
		else {
			ewsUrlBuf.append(HTTP);
		}
		ewsUrlBuf.append("://");
		ewsUrlBuf.append(host);
		ewsUrlBuf.append(":");
		// The port is always written into the URL, even when it is the scheme's default.
		ewsUrlBuf.append(port);
		ewsUrlBuf.append(ewsPath);
		
		logger.info("EWS target endpoint [" + ewsUrlBuf + "]");
		return ewsUrlBuf.toString();
	}
	
	/**
	 * Configure client login, trying NTLM first, then Basic, then Digest.
	 * 
	 * @param userName
	 * @param passWord
	 * @param host full domain name, i.e. ewsServerName.example
	 * @param ntDomain
	 * @throws RemoteException
	 */
	private void setAuthenticationParameters(String userName, String passWord, String host, String ntDomain, int port) throws RemoteException {

		// Register https on the given port with the standard SSL socket factory
	    Protocol AlcHttpsProtocol = new Protocol(HTTPS, 
	            new SSLProtocolSocketFactory(),
	            port);
	    // Registers the protocol in HttpClient's static registry, so every https connection made
	    // by HttpClient in this JVM uses this port and socket factory, not only this binding's.
	    Protocol.registerProtocol(HTTPS, AlcHttpsProtocol);
	    
        // Use the NTLMv2 implementation for NTLM authentication
        AuthPolicy.registerAuthScheme(AuthPolicy.NTLM, 
      		  NTLMv2Scheme.class);			
		
		Options options = this._getServiceClient().getOptions();
		HttpTransportProperties.Authenticator authenticator = new HttpTransportProperties.Authenticator();
		authenticator.setUsername(userName);
		authenticator.setPassword(passWord);
		authenticator.setHost(host);
		authenticator.setPort(port);
		authenticator.setRealm(null); // force to wildcard
		authenticator.setDomain(ntDomain);
		authenticator.setAllowedRetry(true);
		// setting preferred order of authentication schemes
		List<String> authSchemes = new ArrayList<String>(3);
		authSchemes.add(HttpTransportProperties.Authenticator.NTLM);// try NTLM first
		authSchemes.add(HttpTransportProperties.Authenticator.BASIC);// try BASIC secondly
		authSchemes.add(HttpTransportProperties.Authenticator.DIGEST);// try DIGEST last
		authenticator.setAuthSchemes(authSchemes);
		options.setProperty(HTTPConstants.AUTHENTICATE, authenticator);
		// 5 * 60 * 1000 = 300000 ms, which is five minutes per call.
		options.setTimeOutInMilliSeconds(5 * 60 * 1000);
		 
		// Sets the options back explicitly so the authenticator and timeout are applied to the
		// service client.
		this._getServiceClient().setOptions(options);
		
		logger.info("Authentication parameters set for user [" + userName + "]");
	}
	
	public void disconnect() throws AxisFault {
		if (this._getServiceClient() != null) {
			this._getServiceClient().cleanup();
		}
		this.cleanup();
	}
	
	/**
	 * Adds the element as a SOAP header block, copying its children and attributes.
	 * @param omElementToadd
	 * @param envelop
	 * @param mustUnderstand
	 */
    protected void addHeader(OMElement omElementToadd, SOAPEnvelope envelop, boolean  mustUnderstand) {
		// The header block takes the element's local name and namespace, so the header keeps the
		// element's qualified name.
		SOAPHeaderBlock soapHeaderBlock = envelop.getHeader().addHeaderBlock(
				omElementToadd.getLocalName(), omElementToadd.getNamespace());
		
		// mustUnderstand is set only when it is true. Otherwise the attribute is left as the
		// header block's default.
		if (mustUnderstand){
			soapHeaderBlock.setMustUnderstand(mustUnderstand);
		}
		
		// Adding the child nodes
		OMNode omNode = null;
		// Children and then attributes are added in their original order.
		for (Iterator<?> iter = omElementToadd.getChildren(); iter.hasNext();) {
			omNode = (OMNode) iter.next();
			soapHeaderBlock.addChild(omNode);
		}
		
		// add all the attributes
		OMAttribute omAttribute = null;
		for (Iterator<?> attributeIter = omElementToadd.getAllAttributes(); attributeIter.hasNext();){
			omAttribute = (OMAttribute) attributeIter.next();
			soapHeaderBlock.addAttribute(omAttribute);
		}
					
	}
    
    private RequestServerVersionDocument createNewRequestServerVersionDocument(ExchangeVersionType.Enum exchangeVersionType) {
		RequestServerVersionDocument.RequestServerVersion versionRequest = RequestServerVersionDocument.RequestServerVersion.Factory.newInstance();
		versionRequest.setVersion(exchangeVersionType);
		RequestServerVersionDocument serverVersionDoc = RequestServerVersionDocument.Factory.newInstance();
		serverVersionDoc.setRequestServerVersion(versionRequest);
		return serverVersionDoc;
	}
    
   	private RequestServerVersionDocument requestVersionExchange2007_SP_1 = null;
  	
	/**
	 * @return request configured for Exchange 2007 SP1
	 */
	public RequestServerVersionDocument newRequestServerVersionDocument2007_SP_1() {
		// Built once per binding on first use. Every later request from this binding reuses the
		// same document.
		if (requestVersionExchange2007_SP_1 == null) {
			requestVersionExchange2007_SP_1 = createNewRequestServerVersionDocument(ExchangeVersionType.EXCHANGE_2007_SP_1);
		}
		return requestVersionExchange2007_SP_1;
	}
	
   	private RequestServerVersionDocument requestVersionExchange2007 = null;
  	
	/**
	 * @return request configured for Exchange 2007
	 */
	@Deprecated
	public RequestServerVersionDocument newRequestServerVersionDocument2007() {
		// Built once per binding on first use, like the SP1 document.
		if (requestVersionExchange2007 == null) {
			requestVersionExchange2007 = createNewRequestServerVersionDocument(ExchangeVersionType.EXCHANGE_2007);
		}
		return requestVersionExchange2007;
	}
        
	public GetFolderResponseType getFolderType(GetFolderType getFolderType, ExchangeImpersonationDocument impersonation) throws RemoteException {
	
		GetFolderDocument folderDocument = GetFolderDocument.Factory.newInstance();
		folderDocument.setGetFolder(getFolderType);
		GetFolderResponseDocument response = getFolderDocument(folderDocument, impersonation);
		return response.getGetFolderResponse();
	}
	
	/**
	 * Adds Exchange 2007 SOAP headers to request (doesn't check if ExchangeImpersonation
	 * was set) before calling super.
	 * 
	 * @param getFolderDocument
	 * @param exchangeImpersonation (null unless you are managing another account through Web services)
	 * @return GetFolderResponseDocument the response from the server
	 * @throws RemoteException
	 */
	public GetFolderResponseDocument getFolderDocument(GetFolderDocument getFolderDocument, ExchangeImpersonationDocument exchangeImpersonation) throws RemoteException {
		return getFolderDocument(getFolderDocument, exchangeImpersonation, newRequestServerVersionDocument2007_SP_1());
	}

	/**
	 * Adds Exchange 2007 SOAP headers to request (doesn't check if ExchangeImpersonation
	 * was set) before calling super.
	 * @param getFolderDocument
	 * @param exchangeImpersonation (null unless you are managing another account through Web services)
	 * @param requestServerVersion tells the server what schema version the client prefers to be returned
	 * @return GetFolderResponseDocument the response from the server
	 * @throws RemoteException
	 */
	public GetFolderResponseDocument getFolderDocument(GetFolderDocument getFolderDocument, ExchangeImpersonationDocument exchangeImpersonation, 
			RequestServerVersionDocument requestServerVersion) throws RemoteException {
		// A null version falls back to the 2007 SP1 header, so every GetFolder request sends a
		// version header.
		if (requestServerVersion == null) {
			logger.warn("Request version not set.  Using 2007_SP_1.");
			requestServerVersion = newRequestServerVersionDocument2007_SP_1();
		}
		// The two nulls are the SerializedSecurityContext and MailboxCulture headers, which are
		// not sent.
		return super.GetFolder(getFolderDocument,
				exchangeImpersonation,
				null,
				null,
				requestServerVersion
		);
	}
	
	/**
	 * Adds Exchange 2007 SOAP headers to findFolderDocument request then calls super
	 * 
	 * @param fft
	 * @param  impersonation (null unless you are managing another account through Web services)
	 * @return FindFolderResponseType
	 * @throws RemoteException
	 */
	public FindFolderResponseType findFolder (FindFolderType fft, ExchangeImpersonationDocument impersonation) throws RemoteException {
		FindFolderDocument findFolderDocument = FindFolderDocument.Factory.newInstance();
		findFolderDocument.setFindFolder(fft);
		// Always requests the 2007 SP1 schema. The impersonation header is sent only when it is
		// not null.
		FindFolderResponseDocument response = super.FindFolder(
				findFolderDocument,
				impersonation,
				null,
				null,
				newRequestServerVersionDocument2007_SP_1()
		);
		return response.getFindFolderResponse();
	}	
	
	/**
	 * Adds Exchange 2007 SOAP headers to getItemDocument request then calls super  
	 * 
	 * @param getItemDocument
	 * @param  exchangeImpersonationDocument (null unless you are managing another account through Web services)
	 * @return GetItemResponseDocument
	 * @throws RemoteException
	 */
	public GetItemResponseDocument getItem(GetItemDocument getItemDocument, ExchangeImpersonationDocument exchangeImpersonationDocument) throws RemoteException {
		// Always requests the 2007 SP1 schema.
		return super.GetItem(
				getItemDocument,
				exchangeImpersonationDocument,
				null,
				null,
				newRequestServerVersionDocument2007_SP_1()
		);
	}
	
	/**
	 * Adds Exchange 2007 SOAP headers to findItemDocument request then calls super  
	 * 
	 * @param fid
	 * @param  exchangeImpersonationDocument (null unless you are managing another account through Web services)
	 * @return FindItemResponseDocument
	 * @throws RemoteException
	 */
	public FindItemResponseDocument findItem(FindItemDocument fid, ExchangeImpersonationDocument exchangeImpersonationDocument) throws RemoteException {
		// Always requests the 2007 SP1 schema.
		return super.FindItem(
				fid,
				exchangeImpersonationDocument,
				null,
				null,
				newRequestServerVersionDocument2007_SP_1()
		);
	}		

	/**
	 * Wraps the GetItem request in a default SOAP envelope.
	 * @see ExchangeServiceStub
	 * @param factory
	 * @param param
	 * @param optimizeContent
	 * @return
	 * @throws org.apache.axis2.AxisFault
	 */
	private  org.apache.axiom.soap.SOAPEnvelope toEnvelope(org.apache.axiom.soap.SOAPFactory factory, com.microsoft.schemas.exchange.services._2006.messages.GetItemDocument param, boolean optimizeContent) throws org.apache.axis2.AxisFault{
		 org.apache.axiom.soap.SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();

		// A null request gives an envelope with an empty body.
		if (param != null){
			emptyEnvelope.getBody().addChild(toOM(param, optimizeContent));
		}

		return emptyEnvelope;
		}
	
	/**
	 * Converts the GetItem request to an OM element.
	 * @param param
	 * @param optimizeContent
	 * @return
	 * @throws org.apache.axis2.AxisFault
	 */
	private  org.apache.axiom.om.OMElement toOM(
			com.microsoft.schemas.exchange.services._2006.messages.GetItemDocument param,
			boolean optimizeContent
	) throws org.apache.axis2.AxisFault{
		// Parses the XMLBeans document into an Axiom tree using the document's own stream reader.
		StAXOMBuilder builder = new StAXOMBuilder(
				OMAbstractFactory.getOMFactory(),
				new StreamWrapper(param.newXMLStreamReader())
		);
		// Detaches the root from the document created by the builder so that it can be added under
		// the envelope.
		OMElement documentElement = builder.getDocumentElement();
		((org.apache.axiom.om.impl.OMNodeEx)documentElement).setParent(null);
		return documentElement;
	}
	
    /**
     * Common code to generate the header elements
     * @see ExchangeServiceStub
     * @param param
     * @param optimizeContent
     * @return
     * @throws org.apache.axis2.AxisFault
     */
    private  org.apache.axiom.om.OMElement toOM(
    		com.microsoft.schemas.exchange.services._2006.types.ExchangeImpersonationDocument param, 
    		boolean optimizeContent) throws org.apache.axis2.AxisFault{
		StAXOMBuilder builder = new StAXOMBuilder(
				OMAbstractFactory.getOMFactory(), 
				new StreamWrapper(param.newXMLStreamReader()));
		// Detaches the root from the builder's document so that it can become a header block.
		OMElement documentElement = builder.getDocumentElement();
		((org.apache.axiom.om.impl.OMNodeEx)documentElement).setParent(null);
		return documentElement;
    }
	
	/**
	 * Common code to generate the header elements
	 * @see ExchangeServiceStub 
	 * @param param
	 * @param optimizeContent
	 * @return
	 * @throws org.apache.axis2.AxisFault
	 */
	private  org.apache.axiom.om.OMElement toOM(com.microsoft.schemas.exchange.services._2006.types.SerializedSecurityContextDocument param, boolean optimizeContent) throws org.apache.axis2.AxisFault{
		StAXOMBuilder builder = new StAXOMBuilder(OMAbstractFactory.getOMFactory(), new StreamWrapper(param.newXMLStreamReader()));
		// Detaches the root from the builder's document so that it can become a header block.
		OMElement documentElement = builder.getDocumentElement();
		((org.apache.axiom.om.impl.OMNodeEx)documentElement).setParent(null);
		return documentElement;
    }		
	
	/**
	 * Common code to generate the header elements
	 * @see ExchangeServiceStub
	 * @param param
	 * @param optimizeContent
	 * @return
	 * @throws org.apache.axis2.AxisFault
	 */
	private  org.apache.axiom.om.OMElement toOM(com.microsoft.schemas.exchange.services._2006.types.MailboxCultureDocument  param, boolean optimizeContent) throws org.apache.axis2.AxisFault{
		StAXOMBuilder builder = new StAXOMBuilder(OMAbstractFactory.getOMFactory(), new StreamWrapper(param.newXMLStreamReader()));
		// Detaches the root from the builder's document so that it can become a header block.
		OMElement documentElement = builder.getDocumentElement();
		((org.apache.axiom.om.impl.OMNodeEx)documentElement).setParent(null);
		return documentElement;
	}

	/**
	 * Helper method for getMimeContent
	 * Enumerates all NS URIs in SOAP envelope then creates a map from
	 * prefix to namespace URI
	 * 
	 * @param env
	 * @return
	 */
	private Map<String,String> getEnvelopeNamespaces (SOAPEnvelope env) {

		Map<String,String> returnMap =new HashMap<String,String>() ;

		Iterator namespaceIterator  = env.getAllDeclaredNamespaces();						
		while (namespaceIterator.hasNext()) {
			OMNamespace ns = (OMNamespace) namespaceIterator.next();
			// When a prefix is declared more than once, the last declaration read replaces the
			// earlier one.
			returnMap.put(ns.getPrefix(),ns.getNamespaceURI());
		}

		return returnMap;
	}


    /**
     * Returns true if the operation is listed for content optimization.
     *  
     * @see ExchangeServiceStub 
     */
    private boolean optimizeContent(javax.xml.namespace.QName opName) {
        
        // opNameArray is a final null field, so this method always returns false.
        if (opNameArray == null) {
            return false;
        }
        for (int i = 0; i < opNameArray.length; i++) {
            if (opName.equals(opNameArray[i])) {
                return true;   
            }
        }
        return false;
    }
    
    private final java.util.HashMap<?,?> faultExceptionNameMap = new java.util.HashMap<Object, Object>();
    private final java.util.HashMap<?,?> faultExceptionClassNameMap = new java.util.HashMap<Object, Object>();

    private final java.util.HashMap<?,?> faultMessageMap = new java.util.HashMap<Object, Object>();
    private final javax.xml.namespace.QName[] opNameArray = null;
 
	/**
	 * @see ExchangeServiceStub 
	 * @param param
	 * @param optimizeContent
	 * @return
	 * @throws org.apache.axis2.AxisFault
	 */
	private  org.apache.axiom.om.OMElement toOM(com.microsoft.schemas.exchange.services._2006.types.RequestServerVersionDocument param, boolean optimizeContent) throws org.apache.axis2.AxisFault{
		StAXOMBuilder builder = new StAXOMBuilder(OMAbstractFactory.getOMFactory(), new StreamWrapper(param.newXMLStreamReader()));
		// Detaches the root from the builder's document so that it can become a header block.
		OMElement documentElement = builder.getDocumentElement();
		((org.apache.axiom.om.impl.OMNodeEx)documentElement).setParent(null);
		return documentElement;
	}

	/**
	 * Gets the MIME content of a folder item, requesting the Exchange 2007 SP1 schema.
	 * 
	 * @param getItem
	 *            Specifies the type of the item that you want to get and a list
	 *            of the standard and extended properties to return.
	 * @param exchangeImpersonation
	 *            Information about the impersonated user's account, null by default.
	 * @return stream of the decoded MIME content, or null if no content was returned
	 * @throws RemoteException
	 */
	public InputStream getMimeContent(
			com.microsoft.schemas.exchange.services._2006.messages.GetItemDocument getItem, 
			ExchangeImpersonationDocument exchangeImpersonation
	) throws RemoteException {
		// No SerializedSecurityContext or MailboxCulture header is sent.
		return this.getMimeContent(
				getItem,
				exchangeImpersonation,
				null,
				null,
				newRequestServerVersionDocument2007_SP_1()
		);
	}
	
	/**
	 * Gets the MIME content of a folder item.
	 * The Base64 encoded MimeContent is streamed to a temporary file and decoded
	 * into a second file that is deleted when the returned stream is closed.
	 * @param getItem <GetItem>
	 * @param exchangeImpersonation null by default
	 * @param serializedSecurityContext null by default
	 * @param mailboxCulture null by default
	 * @param requestServerVersion added as a header if not null
	 * @return stream of the decoded MIME content, or null if no content was returned
	 * @throws RemoteException
	 */
	public InputStream getMimeContent(
			com.microsoft.schemas.exchange.services._2006.messages.GetItemDocument getItem,
			com.microsoft.schemas.exchange.services._2006.types.ExchangeImpersonationDocument exchangeImpersonation,
			com.microsoft.schemas.exchange.services._2006.types.SerializedSecurityContextDocument serializedSecurityContext,
			com.microsoft.schemas.exchange.services._2006.types.MailboxCultureDocument mailboxCulture,
			com.microsoft.schemas.exchange.services._2006.types.RequestServerVersionDocument requestServerVersion
	) throws RemoteException {
		
        try {

            org.apache.axis2.client.OperationClient _operationClient = _serviceClient
                    .createClient(_operations[4].getName());
            _operationClient
                    .getOptions()
                    .setAction(
                            "http://schemas.microsoft.com/exchange/services/2006/messages/GetItem");
            // A SOAP fault arrives as an AxisFault, which the outer catch below handles.
            _operationClient.getOptions().setExceptionToBeThrownOnSOAPFault(true);

            // Sets the same query parameter separator as the generated GetItem call.
            addPropertyToOperationClient(_operationClient, "whttp:queryParameterSeparator", "&");

            // create SOAP envelope with that payload
            org.apache.axis2.context.MessageContext _messageContext = new org.apache.axis2.context.MessageContext();
            org.apache.axiom.soap.SOAPEnvelope env = null;

            final boolean optimizedContent = optimizeContent(
            		new javax.xml.namespace.QName("http://schemas.microsoft.com/exchange/services/2006/messages","GetItem")
            );
           	// The GetItem request becomes the only child of the default envelope's body.
           	env = toEnvelope(getFactory(_operationClient.getOptions().getSoapVersionURI()),getItem, optimizedContent);
     
           	// Builds the whole envelope from the XMLBeans stream before the header blocks are
           	// added.
           	env.build();
            
            // Adding SOAP soapHeaders
           	// <ExchangeImpersonation>			
    		if (exchangeImpersonation!=null){
    				OMElement omElementImpersonation = toOM(exchangeImpersonation
                            , optimizeContent(
                                new javax.xml.namespace.QName("http://schemas.microsoft.com/exchange/services/2006/messages",
                                                              "GetItem")));
    				addHeader(omElementImpersonation,env);
                }

    		// <SerializedSecurityContext>
            if (serializedSecurityContext!=null){
                OMElement omElementSecurityContext = toOM(serializedSecurityContext
                        , optimizeContent(
                            new javax.xml.namespace.QName("http://schemas.microsoft.com/exchange/services/2006/messages",
                                                          "GetItem")));
                addHeader(omElementSecurityContext,env);
            }

            // <MailboxCultureDocument>
            if (mailboxCulture!=null){
               
                OMElement omElementCulture = toOM(mailboxCulture
                        , optimizeContent(
                            new javax.xml.namespace.QName("http://schemas.microsoft.com/exchange/services/2006/messages",
                                                          "GetItem")));
                addHeader(omElementCulture,env);
            }
            
            // <RequestServerVersionDocument>
            if (requestServerVersion!=null){
               
                OMElement omElementRequestVersion = toOM(requestServerVersion
                        , optimizeContent(
                            new javax.xml.namespace.QName("http://schemas.microsoft.com/exchange/services/2006/messages",
                                                          "GetItem")));
                addHeader(omElementRequestVersion,env);
            }            
           
            // Add the service client's own SOAP headers
            this._getServiceClient().addHeadersToEnvelope(env);

            _messageContext.setEnvelope(env);

            _operationClient.addMessageContext(_messageContext);

            _operationClient.execute(true);

            org.apache.axis2.context.MessageContext _returnMessageContext = _operationClient
                    .getMessageContext(org.apache.axis2.wsdl.WSDLConstants.MESSAGE_LABEL_IN_VALUE);

            org.apache.axiom.soap.SOAPEnvelope _returnEnv = _returnMessageContext.getEnvelope();

            OMElement firstElement = _returnEnv.getBody().getFirstElement();
            
            Map<String,String> envelopeNameSpaces =getEnvelopeNamespaces(_returnEnv);
                       
      		// The response is read event by event so the MimeContent text
      		// is streamed to a file instead of being held in memory
            
    		File tempdir = FileUtils.getTempDirectory();
    		// The name includes the current time in milliseconds and a random UUID, for example
    		// ewsMimeContent_1234567890123_<uuid>.eml, so that concurrent calls never share a file.
    		File tempFilePath = new File(tempdir, "ewsMimeContent_" + new Date().getTime() + "_" + UUID.randomUUID() +".eml");

    		FileOutputStream fileOut=null;

    		boolean bytesReturned = false;
    		
    		try {
    			
    			if (envelopeNameSpaces ==null) {
    				throw new RemoteException("Not implemented");
    			} else {

    				// The reader is taken without caching, so the response body is pulled from the
    				// connection as it is parsed and is not kept in memory. Reading must finish
    				// before the transport sender is cleaned up in the finally block below.
    				XMLStreamReader xsr = firstElement.getXMLStreamReaderWithoutCaching();
    				
    				String encoding=null;				
    				String version=null;			
    				boolean standAlone=false;
    				int depth=0;
    				
    				logger.debug("Create file [" + tempFilePath +"]");
    				fileOut = new FileOutputStream(tempFilePath);				
    				// The writer and the reader in decodeFile both use the platform default
    				// charset. The Base64 text is ASCII, so it keeps its exact characters through
    				// that round trip.
    				Writer theWriter = new OutputStreamWriter(fileOut);

    				boolean mimecontent=false;				
    				QName mimeContentName =  new QName("http://schemas.microsoft.com/exchange/services/2006/types","MimeContent");			
    				long previousTime=(new Date()).getTime();

    				int bytesCount=0;
    				
    				int eventType = xsr.getEventType( );
    				readLoop:
    				do {
    					switch (eventType) {
    					case XMLStreamConstants.CHARACTERS:
    					case XMLStreamConstants.CDATA: {

    						// Only text that follows a MimeContent start tag is written. The flag
    						// stays set until the next START_ELEMENT clears it.
    						if (mimecontent) {
    							int sourceStart=0;
    							int length = xsr.getTextLength();
    							char target[] = new char[length];

    							int copiedLength=0;							

    							// Is end point within range of event?
    				            int available = xsr.getTextLength() - sourceStart;
    				            if (available < 0) {
    				                throw new IndexOutOfBoundsException("sourceStart is greater than" +
    				                    "number of characters associated with this event");
    				            }                        
    				            if (available < length) {
    				            	copiedLength=available;
    				            } else {
    				            	copiedLength=length;	
    				            }

    				            char[] textChars = xsr.getTextCharacters();
    				            // Text characters are only valid until the next call to next(), so
    				            // they are copied out before the reader moves on.
    				            System.arraycopy( textChars, xsr.getTextStart()+sourceStart, target, 0, copiedLength);

    							// Write the copied characters to the file
    							theWriter.write(target);

    							// Counts characters written since the last progress log and is
    							// reset after each log.
    							bytesCount+=copiedLength;

    							// Set flag remember that we write bytes to file
    							bytesReturned=true;
    							
    							// Report progress at most every 10 seconds
    							long currentTime = (new Date()).getTime();
    							// 10000 ms is 10 seconds.
    							if ((currentTime - previousTime) > 10000) {
    								logger.info("Streamed another [" + bytesCount +"] bytes to [" + tempFilePath +"]");
    								previousTime=currentTime;
    								bytesCount=0;
    							}
    							
    						} else {									
    							logger.debug("Ignoring CDATA...");
    						}
    					}
    					break;
    					
    					case XMLStreamConstants.NAMESPACE:
    					case XMLStreamConstants.SPACE:					
    					case XMLStreamConstants.PROCESSING_INSTRUCTION:
    					case XMLStreamConstants.ATTRIBUTE:
    					case XMLStreamConstants.DTD:
    					case XMLStreamConstants.COMMENT:
    					case XMLStreamConstants.ENTITY_REFERENCE:		   
    						break;
    					
    					case XMLStreamConstants.START_ELEMENT:
    						logger.debug("START_ELEMENT: " + xsr.getName());
    						
    						QName elementName=xsr.getName();					
    						if (mimeContentName.equals(elementName) ) {
    							logger.info("Setting mimeContent to TRUE. Next CDATA will be mimecontent, saved to [" + tempFilePath +"]");
    							mimecontent=true;
    						} else {
    							logger.debug("Setting mimeContent to false.");
    							mimecontent=false;							
    						}						
    						// START_DOCUMENT and START_ELEMENT raise depth, and END_ELEMENT and
    						// END_DOCUMENT lower it, so depth is the current nesting level.
    						depth++;

    						break;
    						
    					case XMLStreamConstants.END_ELEMENT:
    						logger.debug("END_ELEMENT");						
    						depth--;						
    						break;
    						
    					case XMLStreamConstants.START_DOCUMENT:						
    						depth++;
    						// These values are only logged.
    						encoding=xsr.getCharacterEncodingScheme();
    						version =xsr.getVersion();
    						standAlone = xsr.isStandalone();						
    						logger.debug("START_DOCUMENT, encoding [" +encoding +"], vesrion [" +version +"], standAlone [" +standAlone + "]");						
    						break;
    						
    					case XMLStreamConstants.END_DOCUMENT:
    						logger.debug("END_DOCUMENT");						
    						depth--;
    						// Leaves the loop at once so that depth is not checked again.
    						break readLoop;
    						
    					default:
    						// Any other event aborts the read. The catch below wraps it in a
    						// RemoteException.
    						throw new RuntimeException("Unhandled xml event type: " + eventType);					
    					}
    					// The reader starts on the first body element, so its START_ELEMENT raises
    					// depth to 1 and its matching END_ELEMENT brings depth back to 0, which
    					// ends the loop. The loop also ends when the reader has no more events.
    					if (xsr.hasNext() && depth>0) {
    						eventType = xsr.next();
    					} else break;
    					
    				} while (true);
    				
    				// Flushes the writer's buffer into the file stream before the stream is closed
    				// in the finally block.
    				theWriter.flush();
    				fileOut.flush();
    			}			

    		} catch (Exception e) {
    			// Every failure while reading or writing the temporary file, including the
    			// RuntimeException above, reaches the caller as a RemoteException. The partly written
    			// file is deleted first.
    			FileUtility.deleteFile(tempFilePath.getPath());
    			throw new RemoteException(e.getLocalizedMessage(),e);
    		} finally {
    			try {
    				if (fileOut !=null) 
    					fileOut.close();
    			} catch (IOException e) {
    				logger.warn(e);
    			}
    			
                // Runs after the read loop has finished or failed, because the unbuffered reader
                // above still needs the open connection until then.
                _messageContext.getTransportOut().getSender().cleanup(_messageContext);
                
    		}
    		
    		try {
    			// Uses the same temporary directory, with its own timestamp and UUID in the name.
    			File decodedFilePath = new File(tempdir, "ewsMimeContentDecoded" + new Date().getTime() + "_" + UUID.randomUUID() +".eml");
    			// The raw Base64 file must be fully decoded before it is deleted on the next line.
    			decodeFile(tempFilePath.getPath(),decodedFilePath.getPath());
    			
    			// Delete temporary file
    			FileUtility.deleteFile(tempFilePath.getPath());
    			
    			// bytesReturned is set only when MimeContent text was written, so null means the
    			// response held no MimeContent text.
    			if (bytesReturned) {
    				
    			       // The caller must close this stream. Closing it removes the decoded file.
    			       return new FileDeleteAfterInputStream(decodedFilePath.getPath()); // Will delete input file when stream is closed
    			       
         		} else {
         			logger.error("Item not found for request:\n" +getItem);
         			FileUtility.deleteFile(decodedFilePath.getPath());
         			return null;
         		}			

    		} catch (IOException e) {
       			throw new RemoteException(e.getMessage(),e);
    		}       		

        } catch (org.apache.axis2.AxisFault f) {

            org.apache.axiom.om.OMElement faultElt = f.getDetail();
            if (faultElt != null) {
                // The fault detail QName selects, through the three maps, an exception class and a
                // message class. When the QName is not a key, the original fault is rethrown
                // unchanged.
                if (faultExceptionNameMap.containsKey(faultElt.getQName())) {
                    // make the fault by reflection
                    try {
                        String exceptionClassName = (String) faultExceptionClassNameMap.get(faultElt.getQName());
                        Class<?> exceptionClass = Class.forName(exceptionClassName);
                        Exception ex = (Exception)exceptionClass.newInstance();
                        // message class
                        String messageClassName = (String) faultMessageMap.get(faultElt.getQName());
                        Class<?> messageClass = Class.forName(messageClassName);
                        // Binds the fault detail to the message class so it can be passed to
                        // setFaultMessage by reflection.
                        Object messageObject = fromOM(faultElt,messageClass,null);
                        java.lang.reflect.Method m = exceptionClass.getMethod("setFaultMessage",
                                                                              new Class<?>[]{messageClass});
                        m.invoke(ex,new Object[]{messageObject});
                        // A fault built this way reaches the caller wrapped in a RemoteException.
                        throw new RemoteException(ex.getMessage(), ex);
                    } catch (ClassCastException e) {
                        // we cannot intantiate the class - throw the original Axis fault
                        throw f;
                    } catch (ClassNotFoundException e) {
                        // we cannot intantiate the class - throw the original Axis fault
                        throw f;
                    } catch (NoSuchMethodException e) {
                        // we cannot intantiate the class - throw the original Axis fault
                        throw f;
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // we cannot intantiate the class - throw the original Axis fault
                        throw f;
                    }  catch (IllegalAccessException e) {
                        // we cannot intantiate the class - throw the original Axis fault
                        throw f;
                    }   catch (InstantiationException e) {
                        // we cannot intantiate the class - throw the original Axis fault
                        throw f;
                    }
                } else {
                    throw f;
                }
            } else {
                throw f;
            }
        }
	}	

	/**
	 * Decodes Base64 encoded character stream back to binary byte array then saves to file
	 * @param inputFileName
	 * @param outputFileName
	 */
	private static void decodeFile(String inputFileName, String outputFileName)throws IOException {

		BufferedReader in =null;
		BufferedOutputStream out =null;

		try {
			in = new BufferedReader(new FileReader(inputFileName));
			out = new BufferedOutputStream(new FileOutputStream(outputFileName));	    	
			decodeStream(in, out);
			// Pushes the buffered decoded bytes to the file before the streams are closed.
			out.flush();
		} finally {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}
	}
	
	private static void decodeStream(BufferedReader in, OutputStream out) throws IOException {

		int count = 0;
		// 1024 is a multiple of 4, so a full buffer holds whole Base64 groups. 1024 characters
		// decode to 768 bytes.
		char[] cBuffer = new char[1024];

		while ((count = in.read(cBuffer, 0, cBuffer.length)) != -1) {
			// Each call decodes only the count characters that were just read and appends the
			// bytes to the output.
			Base64.decode(cBuffer, 0, count, out);
		}	    
	}	
	
}
