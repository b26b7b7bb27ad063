/*
 * Only the generic operations, typed to PROPriorityRule.
 */
package com.ixvovex.pro.data.dao;

import com.ixvovex.pro.data.entities.PROPriorityRule;

public interface IPROPriorityRuleDao extends IGenericDao<PROPriorityRule> {
}
