/*
 * Flattens an execution context, a ticket and a message into plain serializable fields so they can
 * travel through JMS, and rebuilds them on the other side. The package constructor copies every
 * value out of the three sources. The public no-argument constructor, used with the setters, lets
 * the payload be built empty. The unwrap methods create fresh objects from the fields, and
 * unwrapExecutionContext calls unwrapPROTicket, so a rebuilt context carries a rebuilt ticket.
 */
package com.ixvovex.pro.messaging;

import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.authentication.PROUser;
import com.ixvovex.pro.armi.messaging.PROMessageData;
import com.ixvovex.pro.common.context.ExecutionContext;

import java.io.Serializable;
import java.util.Arrays;

public class MessagingPayload implements Serializable
{
  /**
   * A fixed serialVersionUID keeps Java serialization of the payload compatible as long as the
   * field layout stays compatible.
   */
  static final long serialVersionUID = 1L;
 
  // Context
  private String dnsName;
  private int userEntity;
  private String userEnvironment;
  private String userName;
  private String databaseSchema;
  private Long accountId;
  private String s3BucketName;
  private String kmsId;
  private String accountName;
  // PROTicket
  private int[] groups;
  private int sequenceNumber;
  private long expiration;
  private boolean useAD;
  private String ticketHash;
  // PROMessageData
  private String connectionId;
  private String queueId;
  private String msgId;
  private byte[] messageBody;
  private int flags;

  /**
   * ticket.groups and messageData.messageBody must be non-null because their lengths are read.
   * Both arrays are copied, so later changes to the sender's arrays do not reach the payload. The
   * ticket's own user and dns name are not stored; the user fields come from the context's user
   * info.
   */
  MessagingPayload(ExecutionContext ec, PROTicket ticket, PROMessageData messageData)
  {
    this.dnsName = ec.getDnsName();
    this.userEntity = ec.getUserInfo().entity;
    this.userEnvironment = ec.getUserInfo().environment;
    this.userName = ec.getUserInfo().username;
    this.databaseSchema = ec.getDatabaseSchema();
    this.accountId = ec.getAccountId();
    this.s3BucketName = ec.getS3BucketName();
    this.kmsId = ec.getKmsId();
    this.accountName = ec.getAccountName();
    this.groups = Arrays.copyOf(ticket.groups, ticket.groups.length);
    this.sequenceNumber = ticket.sequenceNumber;
    this.expiration = ticket.expiration;
    this.useAD = ticket.useAD;
    this.ticketHash = ticket.ticketHash;
    this.connectionId = messageData.messageId.connectionId;
    this.queueId = messageData.messageId.queueId;
    this.msgId = messageData.messageId.msgId;
    this.messageBody = Arrays.copyOf(messageData.messageBody, messageData.messageBody.length);
    this.flags = messageData.flags;
  }

  public MessagingPayload()
  {
  }

  /**
   * The dns name, schema and account id go through ExecutionContext.forDnsName. The bucket name,
   * kmsId and account name are set afterwards, and the ticket is rebuilt from the stored fields.
   */
  ExecutionContext unwrapExecutionContext()
  {
    final ExecutionContext ec = ExecutionContext.forDnsName(getDnsName(), getDatabaseSchema(), getAccountId());
    ec.setTicket(unwrapPROTicket());
    ec.setS3BucketName(getS3BucketName());
    ec.setKmsId(getKmsId());
    ec.setAccountName(getAccountName());
    return ec;
  }

  /**
   * The ticket's user is built from the user fields captured from the context, and its dnsName is
   * the context's dns name, so both may differ from the original ticket's values. groups must be
   * set, since its length is read, and it is copied so every call returns an independent array.
   */
  PROTicket unwrapPROTicket()
  {
    final PROTicket proTicket = new PROTicket();
    final PROUser user = new PROUser();
    user.entity = getUserEntity();
    user.environment = getUserEnvironment();
    user.username = getUserName();
    proTicket.user = user;
    proTicket.dnsName = getDnsName();
    proTicket.groups = Arrays.copyOf(getGroups(), getGroups().length);
    proTicket.sequenceNumber = getSequenceNumber();
    proTicket.expiration = getExpiration();
    proTicket.useAD = isUseAD();
    proTicket.ticketHash = getTicketHash();
    return proTicket;
  }

  /**
   * Each call returns a new message whose body is a copy, so changes to it leave the payload
   * untouched; messageBody must be set before calling.
   */
  PROMessageData unwrapPROMessageData()
  {
    final PROMessageData messageData = new PROMessageData();
    messageData.messageId.connectionId = getConnectionId();
    messageData.messageId.queueId = getQueueId();
    messageData.messageId.msgId = getMsgId();
    messageData.messageBody = Arrays.copyOf(getMessageBody(), getMessageBody().length);
    messageData.flags = getFlags();
    return messageData;
  }

  public String getDnsName()
  {
    return dnsName;
  }

  public void setDnsName(String dnsName)
  {
    this.dnsName = dnsName;
  }

  public int getUserEntity()
  {
    return userEntity;
  }

  public void setUserEntity(int userEntity)
  {
    this.userEntity = userEntity;
  }

  public String getUserEnvironment()
  {
    return userEnvironment;
  }

  public void setUserEnvironment(String userEnvironment)
  {
    this.userEnvironment = userEnvironment;
  }

  public String getUserName()
  {
    return userName;
  }

  public void setUserName(String userName)
  {
    this.userName = userName;
  }

  public String getDatabaseSchema()
  {
    return databaseSchema;
  }

  public void setDatabaseSchema(String databaseSchema)
  {
    this.databaseSchema = databaseSchema;
  }

  public Long getAccountId()
  {
    return accountId;
  }

  public void setAccountId(Long accountId)
  {
    this.accountId = accountId;
  }

  public String getS3BucketName()
  {
    return s3BucketName;
  }

  public void setS3BucketName(String s3BucketName)
  {
    this.s3BucketName = s3BucketName;
  }

  public String getKmsId()
  {
    return kmsId;
  }

  public void setKmsId(String kmsId)
  {
    this.kmsId = kmsId;
  }

  private String getAccountName()
  {
    return accountName;
  }

  public void setAccountName(String accountName)
  {
    this.accountName = accountName;
  }

  public int[] getGroups()
  {
    return groups;
  }

  /**
   * Stores the given array itself; unlike the constructor and unwrap methods, no copy is made.
   */
  public void setGroups(int[] groups)
  {
    this.groups = groups;
  }

  public int getSequenceNumber()
  {
    return sequenceNumber;
  }

  public void setSequenceNumber(int sequenceNumber)
  {
    this.sequenceNumber = sequenceNumber;
  }

  public long getExpiration()
  {
    return expiration;
  }

  public void setExpiration(long expiration)
  {
    this.expiration = expiration;
  }

  public boolean isUseAD()
  {
    return useAD;
  }

  public void setUseAD(boolean useAD)
  {
    this.useAD = useAD;
  }

  public String getTicketHash()
  {
    return ticketHash;
  }

  public void setTicketHash(String ticketHash)
  {
    this.ticketHash = ticketHash;
  }

  public String getConnectionId()
  {
    return connectionId;
  }

  public void setConnectionId(String connectionId)
  {
    this.connectionId = connectionId;
  }

  public String getQueueId()
  {
    return queueId;
  }

  public void setQueueId(String queueId)
  {
    this.queueId = queueId;
  }

  public String getMsgId()
  {
    return msgId;
  }

  public void setMsgId(String msgId)
  {
    this.msgId = msgId;
  }

  public byte[] getMessageBody()
  {
    return messageBody;
  }

  /**
   * Stores the array as given, without a copy, so later changes by the caller show up in the
   * payload.
   */
  public void setMessageBody(byte[] messageBody)
  {
    this.messageBody = messageBody;
  }

  public int getFlags()
  {
    return flags;
  }

  public void setFlags(int flags)
  {
    this.flags = flags;
  }

  @Override
  public String toString()
  {
    // Arrays.toString prints the contents of the groups and body arrays rather than their
    // identity, and a null array prints as null.
    return " dnsName=" + dnsName + " userEntity=" + userEntity + " userEnvironment=" + userEnvironment + " userName=" + userName + " databaseSchema=" + databaseSchema + " accountId=" + accountId + " s3Bucket=" + s3BucketName + " kmsId=" + kmsId + " accountName=" + accountName + " groups=" + Arrays.toString(groups) + " sequenceNumber=" + sequenceNumber + " expiration=" + expiration + " useAD=" + useAD + " ticketHash=" + ticketHash + " connectionId=" + connectionId + " queueId=" + queueId + " msgId=" + msgId + " messageBody=" + Arrays.toString(messageBody) + " flags=" + flags;
  }
}
