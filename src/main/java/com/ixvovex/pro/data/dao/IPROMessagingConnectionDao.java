/*
 * Only the generic operations, typed to PROMessagingConnection.
 */
package com.ixvovex.pro.data.dao;

import com.ixvovex.pro.data.entities.PROMessagingConnection;

public interface IPROMessagingConnectionDao extends IGenericDao<PROMessagingConnection> {

}
