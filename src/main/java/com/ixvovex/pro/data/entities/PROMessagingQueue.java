/*
 * Maps a queue of messaging_queues together with its two relations: the connections attached to it
 * and the messages stored in it. This class owns the many-to-many through the
 * messaging_queue_connections join table, while PROMessagingConnection only mirrors it, so links
 * are written from the queue's connections set. The message list is the inverse side of
 * PROMessagingMessage.queue, so a message joins a queue through setQueue on the message, not by
 * being added to this collection.
 */
package com.ixvovex.pro.data.entities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

/**
 * A message queue, read by the connections it is attached to.
 */
@Entity
@Table(name = "messaging_queues")
public class PROMessagingQueue {

    @Id
    @Column(name = "id")
    private String id;

    /**
     * "yyyy-MM-dd HH:mm:ss".
     */
    @Column(name = "date_created")
    private String dateCreated;

    @ManyToOne
    @JoinColumn(name = "user_enc")
    private PROAuthenticationUser owner;

    /**
     * Encoded EntityAuthorizationList.
     */
    @Column(name = "authorization_enc")
    private String authorization;

    /**
     * 1 once the queue is closed, else 0.
     */
    @Column(name = "closed")
    private int closed;

    /**
     * Changes made only to a connection's queues set are not stored; JPA writes the join-table
     * rows from this owning side.
     */
    @ManyToMany
    @JoinTable(name = "messaging_queue_connections",
            joinColumns = @JoinColumn(name = "queue_id"),
            inverseJoinColumns = @JoinColumn(name = "connection_id"))
    private Set<PROMessagingConnection> connections = new HashSet<>();

    @OneToMany(mappedBy = "queue")
    private Collection<PROMessagingMessage> messages = new ArrayList<>();

    public PROMessagingQueue() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Any string is accepted here; the class does not check it against the documented format.
     */
    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setOwner(PROAuthenticationUser owner) {
        this.owner = owner;
    }

    public String getAuthorization() {
        return authorization;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public int getClosed() {
        return closed;
    }

    public void setClosed(int closed) {
        this.closed = closed;
    }

    public Set<PROMessagingConnection> getConnections() {
        return connections;
    }

    /**
     * Null detaches the queue from all connections.
     */
    public void setConnections(Set<PROMessagingConnection> connections) {
        this.connections = connections == null ? new HashSet<>() : connections;
    }

    public void addConnection(PROMessagingConnection connection) {
        // Removing by id first keeps one entry per connection id. PROMessagingConnection does not
        // override equals, so the HashSet alone would keep a second instance with the same id next
        // to the old one.
        removeConnection(connection);
        connections.add(connection);
    }

    /**
     * Removes the connection with the same id.
     */
    public void removeConnection(PROMessagingConnection connection) {
        connections.removeIf(c -> c.getId().equals(connection.getId()));
    }

    public Collection<PROMessagingMessage> getMessages() {
        return messages;
    }
}
