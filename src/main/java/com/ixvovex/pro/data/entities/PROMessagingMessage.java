/*
 * Maps one stored message of messaging_messages, linked to its sending user and its queue through
 * the user_enc and queue_id columns. The String-id constructor stamps the send time. The
 * no-argument constructor, used when loading rows, leaves dateSent null.
 */
package com.ixvovex.pro.data.entities;

import java.text.SimpleDateFormat;
import java.util.Date;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/**
 * A message in a queue; the id is the client's message id.
 */
@Entity
@Table(name = "messaging_messages")
public class PROMessagingMessage {

    @Id
    @Column(name = "id")
    private String id;

    @Column(name = "flags")
    private int flags;

    /**
     * The field stores and returns the same byte array reference, so changing the array after
     * setMessageData or getMessageData changes the entity's data.
     */
    @Column(name = "message_data")
    private byte[] messageData;

    @ManyToOne
    @JoinColumn(name = "user_enc")
    private PROAuthenticationUser sender;

    @ManyToOne
    @JoinColumn(name = "queue_id")
    private PROMessagingQueue queue;

    /**
     * 1 while the message is unread, else 0.
     */
    @Column(name = "queued")
    private int queued = 1;

    /**
     * "yyyy-MM-dd HH:mm:ss".
     */
    @Column(name = "date_sent")
    private String dateSent;

    public PROMessagingMessage() {
    }

    /**
     * A new unread message, sent now.
     */
    public PROMessagingMessage(String id) {
        this.id = id;
        // The time is formatted in the JVM's default time zone at construction. Because the
        // pattern is zero-padded and fixed-width, comparing two such strings as text orders them
        // by time.
        this.dateSent = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public String getId() {
        return id;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public byte[] getMessageData() {
        return messageData;
    }

    public void setMessageData(byte[] messageData) {
        this.messageData = messageData;
    }

    /**
     * The sender has only a setter, so this class never hands the linked user back once it is
     * loaded.
     */
    public void setSender(PROAuthenticationUser sender) {
        this.sender = sender;
    }

    public PROMessagingQueue getQueue() {
        return queue;
    }

    public void setQueue(PROMessagingQueue queue) {
        this.queue = queue;
    }

    public int getQueued() {
        return queued;
    }

    public void setQueued(int queued) {
        this.queued = queued;
    }

    public String getDateSent() {
        return dateSent;
    }
}
