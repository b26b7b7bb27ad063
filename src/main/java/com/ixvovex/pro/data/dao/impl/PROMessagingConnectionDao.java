package com.ixvovex.pro.data.dao.impl;

import com.ixvovex.pro.data.dao.IPROMessagingConnectionDao;
import com.ixvovex.pro.data.entities.PROMessagingConnection;

import org.springframework.stereotype.Component;

/**
 * Dao class for messaging connections
 */
@Component("PROMessagingConnectionDao")
public class PROMessagingConnectionDao extends GenericDao<PROMessagingConnection>
        implements IPROMessagingConnectionDao {


}
