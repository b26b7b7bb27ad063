/*
 * Session request info with bulk deletion by session request id.
 */
package com.ixvovex.pro.data.dao;

import com.ixvovex.pro.data.entities.PROSessionRequestInfo;

import java.util.List;

public interface IPROSessionRequestInfoDao extends IGenericDao<PROSessionRequestInfo> {

    void deleteAll(List<String> sessionRequestIds);

}
