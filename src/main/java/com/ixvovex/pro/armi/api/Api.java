/*
 * Groups the public API's data records, the file-transfer and listener contracts with their
 * skeleton and stub halves, and four abstract service skeletons as nested types of one holder.
 * Every service method except Login takes the API ticket string first. A messaging client passes
 * an IMessageListenerService to CreateConnection, then names that connection when adding or
 * removing queues, and MessageData later arrives through SendAsyncMessage. File content moves both
 * ways through IFileRetriever: PutObjectVersion receives one offered by the client, and
 * GetObjectVersion returns one for the client to read.
 */
package com.ixvovex.pro.armi.api;

import com.ixvovex.armi.IObject;
import com.ixvovex.armi.RemoteObject;
import com.ixvovex.armi.Skeleton;
import com.ixvovex.armi.Stub;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

import java.util.List;

/**
 * Types of the public remote API ("API-*-1.0" services): API tickets travel as Base64 text.
 */
public final class Api {
	/**
	 * The private constructor keeps Api from being instantiated, so only its nested types are
	 * used.
	 */
	private Api() {
	}

	/**
	 * Has the same three fields as the authentication package's PROUser, but it is a distinct
	 * type, so neither can be passed where the other is expected.
	 */
	public static class User {
		public int entity;
		public String environment;
		public String username;

		public User() {
		}
	}

	public static class Project {
		public String name;
		public String version;
		public String serviceName;

		public Project() {
		}
	}

	/**
	 * NewSession returns this record, and StartSession, InterruptSession and SetRequestInfo take
	 * it back, so a client keeps it for as long as it works with the session.
	 */
	public static class Session {
		public String sessionID;
		public String clientQueueID;
		public String workerQueueID;

		public Session() {
		}
	}

	/**
	 * Travels inside SessionInfo and through SetRequestInfo; timeOut, errorCode and status are
	 * bare ints whose meaning this class does not define.
	 */
	public static class RequestInfo {
		public String clientReference;
		public String description;
		public String procedure;
		public int timeOut;
		public String inputDataVersion;
		public String outputDataVersion;
		public String logFileVersion;
		public String errorMessage;
		public int errorCode;
		public int status;

		public RequestInfo() {
		}
	}

	/**
	 * The constructor sets nothing, so session, owner, project and requestInfo stay null until
	 * filled, unlike PROEntInfo, which creates its nested environment up front.
	 */
	public static class SessionInfo {
		public Session session;
		public User owner;
		public Project project;
		public String createTime;
		public int queueTime;
		public int runTime;
		public int status;
		public RequestInfo requestInfo;
		public String licenseProfile;

		public SessionInfo() {
		}
	}

	/**
	 * path is an array of segments like the path parameters of the storage calls, and objects is a
	 * count held as an int.
	 */
	public static class BucketInfo {
		public String id;
		public String label;
		public int objects;
		public String[] path;
		public String createDate;

		public BucketInfo() {
		}
	}

	public static class ObjectInfo {
		public String id;
		public String label;
		public String[] path;
		public String fileName;
		public String type;
		public int versions;
		public String lastVersionID;

		public ObjectInfo() {
		}
	}

	public static class MessageId {
		public String connectionId;
		public String queueId;
		public String msgId;

		public MessageId() {
		}
	}

	public static class MessageData {
		public MessageId messageId;
		public int flags;
		public byte[] messageBody;

		public MessageData() {
		}
	}

	public static class ConnectionInfo {
		public String id;
		public IMessageListenerService remote;

		public ConnectionInfo() {
		}
	}

	/** A file offered by one side that the other side pulls block by block, then ends with TransferComplete. */
	public interface IFileRetriever extends IObject {
		/**
		 * Sizes and offsets are ints, which caps a file at Integer.MAX_VALUE bytes. For example,
		 * reading a 10,000-byte file in 4,096-byte blocks takes GetBytes(0,4096),
		 * GetBytes(4096,4096) and GetBytes(8192,1808).
		 */
		int GetSize() throws TimeOutException, UserException;

		String GetName() throws TimeOutException, UserException;

		byte[] GetBytes(int offset, int length) throws TimeOutException, UserException;

		int TransferComplete(int transferred) throws TimeOutException, UserException;
	}

	/** Server side of an IFileRetriever; it is activated on the core, not registered by name. */
	public static abstract class FileRetrieverSkeleton extends Skeleton implements IFileRetriever {
		/**
		 * Re-declaring all four methods abstract forces a concrete subclass to implement every
		 * one.
		 */
		@Override
		public abstract int GetSize() throws TimeOutException, UserException;

		@Override
		public abstract String GetName() throws TimeOutException, UserException;

		@Override
		public abstract byte[] GetBytes(int offset, int length) throws TimeOutException, UserException;

		@Override
		public abstract int TransferComplete(int transferred) throws TimeOutException, UserException;
	}

	/** Forwards IFileRetriever calls to the caller's remote retriever. */
	public static class FileRetrieverStub extends Stub implements IFileRetriever {
		/**
		 * Each method below gives invoke the method's name as a string and its arguments in order,
		 * so renaming or reordering anything in IFileRetriever must be mirrored here.
		 */
		public FileRetrieverStub(RemoteObject remoteObject) {
			super(remoteObject);
		}

		@Override
		public int GetSize() throws TimeOutException, UserException {
			// The Object result is cast to Integer and unboxed, so a null result raises
			// NullPointerException and a result of any other type raises ClassCastException.
			return (Integer) invoke("GetSize");
		}

		@Override
		public String GetName() throws TimeOutException, UserException {
			return (String) invoke("GetName");
		}

		@Override
		public byte[] GetBytes(int offset, int length) throws TimeOutException, UserException {
			return (byte[]) invoke("GetBytes", offset, length);
		}

		@Override
		public int TransferComplete(int transferred) throws TimeOutException, UserException {
			return (Integer) invoke("TransferComplete", transferred);
		}
	}

	/** Listener that receives messages delivered to an API connection (one-way call). */
	public interface IMessageListenerService extends IObject {
		/**
		 * Unlike the other remote calls here, it returns nothing and declares no checked
		 * exceptions, so the signature gives the sender no delivery outcome.
		 */
		void SendAsyncMessage(String apiTicket, MessageData messageData);
	}

	/** Server side of the listener registered as "API-MessagingListener-1.0". */
	public static abstract class MessageListenerServiceSkeleton extends Skeleton implements IMessageListenerService {
		@Override
		public abstract void SendAsyncMessage(String apiTicket, MessageData messageData);
	}

	/** Forwards IMessageListenerService calls to the client's remote listener. */
	public static class MessageListenerServiceStub extends Stub implements IMessageListenerService {
		public MessageListenerServiceStub(RemoteObject remoteObject) {
			super(remoteObject);
		}

		@Override
		public void SendAsyncMessage(String apiTicket, MessageData messageData) {
			invokeOneWay("SendAsyncMessage", apiTicket, messageData);
		}
	}

	/** Server side of the remote service registered as "API-AuthenticationService-1.0". */
	public static abstract class AuthenticationServiceSkeleton extends Skeleton {
		/**
		 * This is the only service method in this class that takes no API ticket: it takes
		 * credentials directly and returns a String.
		 */
		public abstract String Login(String dnsName, String environment, String username, String password) throws TimeOutException, UserException;
	}

	/** Server side of the remote service registered as "API-MessagingService-1.0". */
	public static abstract class MessagingServiceSkeleton extends Skeleton {
		public abstract int TerminateConnection(String apiTicket, String connectionId) throws TimeOutException, UserException;

		/**
		 * Takes the client's listener, and the returned ConnectionInfo carries the id that the
		 * queue and termination calls expect as connectionId.
		 */
		public abstract ConnectionInfo CreateConnection(String apiTicket, IMessageListenerService messageListenerService) throws TimeOutException, UserException;

		public abstract int AddQueueToConnection(String apiTicket, String queueId, String connectionId) throws TimeOutException, UserException;

		public abstract int RemoveQueueFromConnection(String apiTicket, String queueId, String connectionId) throws TimeOutException, UserException;
	}

	/** Server side of the remote service registered as "API-SessionManagerService-1.0". */
	public static abstract class SessionManagerServiceSkeleton extends Skeleton {
		public abstract Session NewSession(String apiTicket, Project project) throws TimeOutException, UserException;

		/**
		 * Takes the Session from NewSession; priorityAdjustment and scheduledAt are plain ints,
		 * and no range is enforced here.
		 */
		public abstract int StartSession(String apiTicket, Session session, String licenseName, int priorityAdjustment, int scheduledAt) throws TimeOutException, UserException;

		public abstract int InterruptSession(String apiTicket, Session session) throws TimeOutException, UserException;

		public abstract int SetRequestInfo(String apiTicket, Session session, RequestInfo requestInfo) throws TimeOutException, UserException;

		public abstract SessionInfo RetrieveSessionInfo(String apiTicket, String id) throws TimeOutException, UserException;

		public abstract List<SessionInfo> RetrieveSessions(String apiTicket) throws TimeOutException, UserException;

		public abstract int ClearSessionDatabase(String apiTicket, String[] ids) throws TimeOutException, UserException;
	}

	/** Server side of the remote service registered as "API-StorageService-1.0". */
	public static abstract class StorageServiceSkeleton extends Skeleton {
		public abstract BucketInfo GetBucketInfo(String apiTicket, String[] path, String label) throws TimeOutException, UserException;

		public abstract int DeleteObjectAllVersions(String apiTicket, String[] path, String label) throws TimeOutException, UserException;

		public abstract ObjectInfo GetObjectInfo(String apiTicket, String[] path, String label) throws TimeOutException, UserException;

		/**
		 * The reverse of PutObjectVersion: here the caller reads from the returned retriever,
		 * while there the server reads from one the caller offers.
		 */
		public abstract IFileRetriever GetObjectVersion(String apiTicket, String id) throws TimeOutException, UserException;

		public abstract String CreateBucket(String apiTicket, String[] path, String label) throws TimeOutException, UserException;

		public abstract String PutObjectVersion(String apiTicket, String[] path, String label, String fileName, IFileRetriever fileRetriever) throws TimeOutException, UserException;
	}
}
