/*
 * Translates between the API records exchanged with remote clients and the PRO records used inside
 * the server; the API service beans reach it through IAPIConverter before and after they delegate.
 * Most conversions copy fields one by one into a new object. Tickets travel as Base64 text that
 * holds the binary record the ARMI core stores and loads. Nested wrappers adapt file retrievers
 * and message listeners in both directions, so a caller on either side sees its own interface
 * while calls pass through to the other side. The lifecycle methods only keep a running flag.
 */
package com.ixvovex.pro.api;

import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IObject;
import com.ixvovex.armi.RemoteNullPointerException;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.IPROServer;
import com.ixvovex.pro.armi.api.Api.BucketInfo;
import com.ixvovex.pro.armi.api.Api.ConnectionInfo;
import com.ixvovex.pro.armi.api.Api.FileRetrieverSkeleton;
import com.ixvovex.pro.armi.api.Api.IFileRetriever;
import com.ixvovex.pro.armi.api.Api.IMessageListenerService;
import com.ixvovex.pro.armi.api.Api.MessageData;
import com.ixvovex.pro.armi.api.Api.MessageId;
import com.ixvovex.pro.armi.api.Api.ObjectInfo;
import com.ixvovex.pro.armi.api.Api.Project;
import com.ixvovex.pro.armi.api.Api.RequestInfo;
import com.ixvovex.pro.armi.api.Api.Session;
import com.ixvovex.pro.armi.api.Api.SessionInfo;
import com.ixvovex.pro.armi.api.Api.User;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.authentication.PROUser;
import com.ixvovex.pro.armi.messaging.PROConnectionInfo;
import com.ixvovex.pro.armi.messaging.PROMessageData;
import com.ixvovex.pro.armi.messaging.PROMessageId;
import com.ixvovex.pro.armi.publishing.PROProject;
import com.ixvovex.pro.armi.session.PRORequestInfo;
import com.ixvovex.pro.armi.session.PROSession;
import com.ixvovex.pro.armi.session.PROSessionListEntry;
import com.ixvovex.pro.armi.storage.PROBucketInfo;
import com.ixvovex.pro.armi.storage.PROObjectInfo;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.service.config.ConfigurationService;

import jakarta.inject.Inject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

/**
 * Implements common conversion tasks for ArmiAPI2ProServices.
 */
@Component("APIConverter")
public class APIConverter implements IAPIConverter, SmartLifecycle {
	
	private static final Logger logger = LoggerFactory.getLogger(APIConverter.class);
	
	/**
	 * Both loadRecord and storeRecord get this name, so a ticket encoded by Ticket_toAPI decodes
	 * in Ticket_fromAPI only while both use the same encoding.
	 */
	private final static String TICKET_ENCODING = "binary";
	/**
	 * Only start and stop change this flag, and only isRunning reads it.
	 */
	private boolean isRunning;
	@Inject
	private IPROServer proServer;
	@Inject
	private IMessageListenerService armiAPI2ProMessageListener;
	@Inject
	private ConfigurationService configurationService;
	/**
	 * Null in normal operation, in which case getArmiCore falls back to the server's core.
	 */
	ICore armiCore;

	/**
	 * Returns the assigned core if there is one; otherwise it asks proServer on every call, so the
	 * server must be injected and hold a core before any ticket is converted.
	 */
	private ICore getArmiCore() {
		if(armiCore != null) { // for unittesting
			return armiCore;
		}
		return proServer.getArmiCore();
	}
	
	/**
	 * Reverses Ticket_toAPI: the Base64 text becomes bytes, and the core reads them into a new
	 * PROTicket as a little-endian binary record. Text that is not valid Base64 makes the decoder
	 * throw IllegalArgumentException before the core is reached.
	 */
	public PROTicket Ticket_fromAPI(String ticket) {
		logger.trace("Ticket_fromAPI: decoding ticket");
		byte[] buf = Base64.getDecoder().decode(ticket);
		ByteBuffer binaryTicket = ByteBuffer.wrap(buf);
		// ByteBuffer.wrap defaults to big-endian, so the order must be set before loadRecord reads
		// any multi-byte field.
		binaryTicket.order(ByteOrder.LITTLE_ENDIAN);
		PROTicket proTicket = new PROTicket();
		getArmiCore().loadRecord(proTicket, binaryTicket, TICKET_ENCODING);
		logger.trace("Ticket_fromAPI: ticket decoded");
		return proTicket;
	}

	/**
	 * Stores the ticket as a binary record and Base64-encodes the bytes, so a 3-byte record
	 * becomes 4 characters and a 4-byte record becomes 8 with padding.
	 */
	public String Ticket_toAPI(PROTicket proTicket) {
		logger.trace("Ticket_toAPI: encoding ticket");
		ByteBuffer binaryTicket = getArmiCore().storeRecord(proTicket, TICKET_ENCODING);
		// The array is sized from remaining(), so only the bytes between the buffer's position and
		// its limit are encoded.
		byte[] src = new byte[binaryTicket.remaining()];
		binaryTicket.get(src);
		String ticket = Base64.getEncoder().encodeToString(src);
		logger.trace("Ticket_toAPI: ticket encoded");
		return ticket;
	}

	public PROProject Project_fromAPI(Project project) {
		PROProject proProject = new PROProject();
		proProject.name = project.name;
		proProject.version = project.version;
		proProject.serviceName = project.serviceName;
		return proProject;
	}
	
	private Project Project_toAPI(PROProject proProject) {
		Project project = new Project();
		project.name = proProject.name;
		project.version = proProject.version;
		project.serviceName = proProject.serviceName;
		return project;
	}

	public PROSession Session_fromAPI(Session session) {
		PROSession proSession = new PROSession();
		proSession.sessionID = session.sessionID;
		proSession.clientQueueID = session.clientQueueID;
		proSession.workerQueueID = session.workerQueueID;
		return proSession;
	}

	/* (non-Javadoc)
	 * @see com.ixvovex.pro.api.IAPIConverter#Session_toAPI(com.ixvovex.pro.armi.session.PROSession)
	 */
	public Session Session_toAPI(PROSession proSession) {
		Session session = new Session();
		session.sessionID = proSession.sessionID;
		session.clientQueueID = proSession.clientQueueID;
		session.workerQueueID = proSession.workerQueueID;
		return session;
	}

	public PRORequestInfo RequestInfo_fromAPI(RequestInfo requestInfo) {
		PRORequestInfo proRequestInfo = new PRORequestInfo();
		proRequestInfo.clientReference = requestInfo.clientReference;
		proRequestInfo.description = requestInfo.description;
		proRequestInfo.procedure = requestInfo.procedure;
		proRequestInfo.timeOut = requestInfo.timeOut;
		proRequestInfo.inputDataVersion = requestInfo.inputDataVersion;
		proRequestInfo.outputDataVersion = requestInfo.outputDataVersion;
		proRequestInfo.logFileVersion = requestInfo.logFileVersion;
		proRequestInfo.errorMessage = requestInfo.errorMessage;
		proRequestInfo.errorCode = requestInfo.errorCode;
		proRequestInfo.status = requestInfo.status;
		return proRequestInfo;
	}

	private RequestInfo RequestInfo_toAPI(PRORequestInfo proRequestInfo) {
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.clientReference = proRequestInfo.clientReference;
		requestInfo.description = proRequestInfo.description;
		requestInfo.procedure = proRequestInfo.procedure;
		requestInfo.timeOut = proRequestInfo.timeOut;
		requestInfo.inputDataVersion = proRequestInfo.inputDataVersion;
		requestInfo.outputDataVersion = proRequestInfo.outputDataVersion;
		requestInfo.logFileVersion = proRequestInfo.logFileVersion;
		requestInfo.errorMessage = proRequestInfo.errorMessage;
		requestInfo.errorCode = proRequestInfo.errorCode;
		requestInfo.status = proRequestInfo.status;
		return requestInfo;
	}

	/**
	 * Used for a lookup expected to match one session. Exactly one entry yields its converted
	 * SessionInfo, while zero or several entries yield a new, empty SessionInfo, so callers cannot
	 * tell no match from many.
	 */
	public SessionInfo SessionInfo_toAPI(List<PROSessionListEntry> proSessionListEntries) {
		List<SessionInfo> sessionInfos = SessionInfos_toAPI(proSessionListEntries);
		if(sessionInfos != null && sessionInfos.size() == 1) {
			return sessionInfos.get(0);
		}
		return new SessionInfo();
	}

	private User User_toAPI(PROUser proUser) {
		User user = new User();
		user.entity = proUser.entity;
		user.environment = proUser.environment;
		user.username = proUser.username;
		return user;
	}

	/**
	 * Builds one API SessionInfo and converts the nested session, owner, project and request info
	 * through the other converters. The project is taken from the entry's inner project field, one
	 * level down.
	 */
	private SessionInfo SessionInfo_toAPI(PROSessionListEntry proSessionListEntry) {
		SessionInfo sessionInfo = new SessionInfo();
		sessionInfo.session = Session_toAPI(proSessionListEntry.session);
		sessionInfo.owner = User_toAPI(proSessionListEntry.owner);
		sessionInfo.project = Project_toAPI(proSessionListEntry.project.project);
		sessionInfo.createTime = proSessionListEntry.createTime;
		sessionInfo.queueTime = proSessionListEntry.queueTime;
		sessionInfo.runTime = proSessionListEntry.runTime;
		sessionInfo.status = proSessionListEntry.status;
		sessionInfo.requestInfo = RequestInfo_toAPI(proSessionListEntry.requestInfo);
		sessionInfo.licenseProfile = proSessionListEntry.licenseProfile;
		return sessionInfo;
	}

	@Override
	public List<SessionInfo> SessionInfos_toAPI(List<PROSessionListEntry> proSessionListEntries) {
		List<SessionInfo> sessionInfos = new ArrayList<>();
		for (PROSessionListEntry x : proSessionListEntries){
			sessionInfos.add(SessionInfo_toAPI(x));
		}
		return sessionInfos;
	}

	private BucketInfo BucketInfo_toAPI(PROBucketInfo proBucketInfo) {
		BucketInfo bucketInfo = new BucketInfo();
		bucketInfo.id = proBucketInfo.id;
		bucketInfo.label = proBucketInfo.label;
		bucketInfo.objects = proBucketInfo.objects;
		bucketInfo.path = proBucketInfo.path;
		bucketInfo.createDate = proBucketInfo.createDate;
		return bucketInfo;
	}

	/**
	 * Follows the same one-entry rule as SessionInfo_toAPI: a null list, an empty list or a list
	 * with two entries gives a new, empty BucketInfo.
	 */
	public BucketInfo BucketInfo_toAPI(List<PROBucketInfo> bucketInfos) {
		if(bucketInfos != null && bucketInfos.size() == 1) {
			return BucketInfo_toAPI(bucketInfos.get(0));
		}
		return new BucketInfo();
	}

	private ObjectInfo ObjectInfo_toAPI(PROObjectInfo proObjectInfo) {
		ObjectInfo objectInfo = new ObjectInfo();
		objectInfo.id = proObjectInfo.id;
		objectInfo.label = proObjectInfo.label;
		objectInfo.path = proObjectInfo.path;
		objectInfo.fileName = proObjectInfo.fileName;
		objectInfo.type = proObjectInfo.type;
		objectInfo.versions = proObjectInfo.versions;
		objectInfo.lastVersionID = proObjectInfo.lastVersionID;
		return objectInfo;
	}

	/**
	 * Returns the converted object info only when the list holds exactly one entry; in every other
	 * case, null included, it returns an empty ObjectInfo.
	 */
	public ObjectInfo ObjectInfo_toAPI(List<PROObjectInfo> proObjectInfos) {
		if(proObjectInfos != null && proObjectInfos.size() == 1) {
			return ObjectInfo_toAPI(proObjectInfos.get(0));
		}
		return new ObjectInfo();
	}
	
	/**
	 * Exposes a PRO-side file retriever as an API FileRetrieverSkeleton so a remote API client can
	 * pull the file. FileRetriever_toAPI activates it on the ARMI core, and TransferComplete
	 * deactivates it.
	 */
	private static class PROFileRetrieverWrapper extends FileRetrieverSkeleton {

		private com.ixvovex.pro.armi.storage.IFileRetriever actualFileRetriever;

		public PROFileRetrieverWrapper(com.ixvovex.pro.armi.storage.IFileRetriever _actualFileRetriever) {
			this.actualFileRetriever = _actualFileRetriever;
		}

		/**
		 * NOTE: we have a signed/unsigned problem!!!!
		 * proposal: if service is activated locally then
		 * downcast to signed int else lose precession! 
		 */
		@Override
		public int GetSize() throws TimeOutException, UserException {
			return (int) actualFileRetriever.GetSize();
		}

		@Override
		public String GetName() throws TimeOutException, UserException {
			return actualFileRetriever.GetName();
		}

		public String GetLocalFilePath() {
			return "";
		}

		@Override
		public byte[] GetBytes(int offset, int length) throws TimeOutException, UserException {
			return actualFileRetriever.NextBytes();
		}

		@Override
		public int TransferComplete(int transferred) throws TimeOutException, UserException {
			actualFileRetriever.Close();
                getCore().deactivate(this);
			return transferred;	
		}
		
	}
	
	/**
	 * Works in the opposite direction: presents an API retriever from a remote client as a PRO
	 * retriever and reads it in blocks of the configured size.
	 */
	private static class APIFileRetrieverWrapper implements com.ixvovex.pro.armi.storage.IFileRetriever{

		private IFileRetriever actualFileRetriever;
		private final int blockSize;

		public APIFileRetrieverWrapper(IFileRetriever _actualFileRetriever, int blockSize) {
			this.actualFileRetriever = _actualFileRetriever;
			this.blockSize = blockSize;
		}

		public int getLocalObjectId() {
			return 0;
		}

		public void heartbeat() throws TimeOutException, UserException {}

		public boolean refersToSameObject(IObject iObject) {
			return false;
		}

		public String getVersion() throws TimeOutException, UserException {
			return "";
		}

		@Override
		public long GetSize()  throws TimeOutException, UserException {
			return actualFileRetriever.GetSize();
		}

		@Override
		public String GetName()  throws TimeOutException, UserException{
			return actualFileRetriever.GetName();
		}

		@Override
		public byte[] NextBytes()  throws TimeOutException, UserException{
			// Requests blockSize bytes with offset 0 on every call.
			return actualFileRetriever.GetBytes(0, blockSize);
		}

		@Override
		public void Close()  throws TimeOutException, UserException{
			// Tells the remote side the transfer has finished. A RemoteNullPointerException from
			// that call is swallowed so Close still returns normally; other exceptions propagate.
			try {
				actualFileRetriever.TransferComplete(0);
			} catch (RemoteNullPointerException e) {
				// deliberately ignored
			}
		}
		
	}

	/**
	 * Wraps the retriever and activates the wrapper before returning it, so it stays reachable
	 * remotely until the client calls TransferComplete. It uses proServer's core directly, so an
	 * assigned armiCore has no effect here.
	 */
	public IFileRetriever FileRetriever_toAPI(com.ixvovex.pro.armi.storage.IFileRetriever fileRetriever) {
		PROFileRetrieverWrapper proWrapper = new PROFileRetrieverWrapper(fileRetriever);
		proServer.getArmiCore().activate(proWrapper);
		return proWrapper;
	}

	/**
	 * Reads the block size from configuration once, when the wrapper is built; ServiceException is
	 * declared for that lookup, and no wrapper is created if it throws.
	 */
	public com.ixvovex.pro.armi.storage.IFileRetriever FileRetriever_fromAPI(IFileRetriever fileRetriever) throws ServiceException {
		return new APIFileRetrieverWrapper(fileRetriever, this.configurationService.getFileRetrieverBlockSize());
	}


	/**
	 * Lets PRO messaging deliver to an API listener: the ticket and data of each async message are
	 * converted to API form and forwarded to the wrapped listener. It holds the converter so it
	 * can reach the converter's private message conversions.
	 */
	private static class PROMessageListenerServiceWrapper implements com.ixvovex.pro.armi.messaging.IMessageListenerService {

		private IMessageListenerService actualMessageListener;
		private APIConverter apiConverter;

		public PROMessageListenerServiceWrapper(APIConverter _apiConverter, IMessageListenerService _actualMessageListener) {
			this.actualMessageListener = _actualMessageListener;
			this.apiConverter = _apiConverter;
		}

		public int getLocalObjectId() {
			return 0;
		}

		public void heartbeat() throws TimeOutException, UserException {}

		public boolean refersToSameObject(IObject iObject) {
			return false;
		}

		public String getVersion() throws TimeOutException, UserException {
			return "";
		}

		/**
		 * Conversion happens before forwarding, so a ticket the core cannot store throws here and
		 * the listener is never called.
		 */
		@Override
		public void SendAsyncMessage(PROTicket proTicket, PROMessageData proMessageData) {
			String s = this.apiConverter.Ticket_toAPI(proTicket);
			MessageData msgData = this.apiConverter.MessageData_toAPI(proMessageData);
			actualMessageListener.SendAsyncMessage(s, msgData);
		}

		@Override
		public void NotifyMessageReceipt(PROTicket proTicket, PROMessageId proMessageId, int count, boolean flag) {}
	}

	/**
	 * MessageBody_toAPI returns the same array, so both records share the body bytes, and a change
	 * made through one is visible through the other.
	 */
	private MessageData MessageData_toAPI(PROMessageData proMessageData) {
		MessageData msgData = new MessageData();
		msgData.messageId = MessageId_toAPI(proMessageData.messageId);
		msgData.flags = proMessageData.flags;
		msgData.messageBody = MessageBody_toAPI(proMessageData.messageBody);
		return msgData;
	}

	private byte[] MessageBody_toAPI(byte[] messageBody) {
		return messageBody;
	}

	private byte[] MessageBody_fromAPI(byte[] messageBody) {
		return messageBody;
	}

	private MessageId MessageId_toAPI(PROMessageId proMessageId) {
		MessageId messageId = new MessageId();
		messageId.connectionId = proMessageId.connectionId;
		messageId.queueId = proMessageId.queueId;
		messageId.msgId = proMessageId.msgId;
		return messageId;
	}

	/**
	 * Mirrors MessageData_toAPI; a null messageId makes MessageId_fromAPI throw
	 * NullPointerException.
	 */
	public PROMessageData MessageData_fromAPI(MessageData messageData){
		PROMessageData proMessageData = new PROMessageData();
		proMessageData.messageId = MessageId_fromAPI(messageData.messageId);
		proMessageData.flags = messageData.flags;
		proMessageData.messageBody = MessageBody_fromAPI(messageData.messageBody);
		return proMessageData;
	}

	private PROMessageId MessageId_fromAPI(MessageId messageId){
		PROMessageId proMessageId = new PROMessageId();
		proMessageId.connectionId = messageId.connectionId;
		proMessageId.queueId = messageId.queueId;
		proMessageId.msgId = messageId.msgId;
		return proMessageId;
	}

	/**
	 * Creates a new wrapper on every call, holding this converter and the given API listener.
	 */
	public com.ixvovex.pro.armi.messaging.IMessageListenerService MessageListenerService_fromAPI(IMessageListenerService messageListenerService) {
		return new PROMessageListenerServiceWrapper(this, messageListenerService);
	}

	@Override
	public ConnectionInfo ConnectionInfo_toAPI(PROConnectionInfo proConnectionInfo){
		ConnectionInfo connectionInfo = new ConnectionInfo();
		connectionInfo.id = proConnectionInfo.id;
		connectionInfo.remote = this.armiAPI2ProMessageListener;
		return connectionInfo;
	}

	@Override
	public boolean isAutoStartup() {
		return true;
	}

	@Override
	public void stop(Runnable onStop) {
		this.stop();
		onStop.run();
	}

	@Override
	public void start() {
		this.isRunning = true;
	}

	@Override
	public void stop() {
		this.isRunning = false;
	}

	@Override
	public boolean isRunning() {
		return this.isRunning;
	}

	@Override
	public int getPhase() {
		return 2;
	}

}
