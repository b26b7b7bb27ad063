package com.ixvovex.pro.data.entities;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Table;

/**
 * A messaging connection of a remote listener, opened on a host; it receives the messages of the
 * queues added to it.
 */
@Entity
@Table(name = "messaging_connections")
public class PROMessagingConnection {

    @Id
    @Column(name = "id")
    private String id;

    @Column(name = "host_name")
    private String hostName;

    /**
     * The inverse side, because the queue's connections set owns the join table. Changing only
     * this set saves nothing, so update the queue as well.
     */
    @ManyToMany(mappedBy = "connections")
    private Set<PROMessagingQueue> queues = new HashSet<>();

    public PROMessagingConnection() {
    }

    /**
     * A new connection on the given host, with a fresh random id.
     */
    public PROMessagingConnection(String hostName) {
        // A random UUID string, so it needs no database round trip before use.
        this.id = UUID.randomUUID().toString();
        this.hostName = hostName;
    }

    public String getId() {
        return id;
    }

    public Set<PROMessagingQueue> getQueues() {
        return queues;
    }

    public void setQueues(Set<PROMessagingQueue> queues) {
        // A null argument gives an empty set, so queues is never null.
        this.queues = queues == null ? new HashSet<>() : queues;
    }

    public void addQueue(PROMessagingQueue queue) {
        // Replaces any queue with the same id, so a stale copy does not remain beside the new one.
        // queue and its id must not be null.
        queues.removeIf(q -> q.getId().equals(queue.getId()));
        queues.add(queue);
    }
}
