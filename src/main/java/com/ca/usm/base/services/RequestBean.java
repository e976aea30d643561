/*
 * Contract for turning JPA request, user, account and tenant entities, a raw DBObject row or a
 * session-layer user into the shared DTOs. It also builds access-control flags from a permission
 * table and a RequestValue from name/value rows. The implementation keeps a time zone, set through
 * setTimezone, that shifts request dates, so the zone is set before requests are built.
 */
package com.ca.usm.base.services;

import com.ca.share.gxt.common.base.dto.AccessControl;
import com.ca.share.gxt.common.base.dto.Account;
import com.ca.share.gxt.common.base.dto.Request;
import com.ca.share.gxt.common.base.dto.RequestValue;
import com.ca.share.gxt.common.base.dto.Tenant;
import com.ca.share.gxt.common.base.dto.User;
import com.ca.usm.base.entity.AccountJpaEntity;
import com.ca.usm.base.entity.RequestJpaEntity;
import com.ca.usm.base.entity.TenantJpaEntity;
import com.ca.usm.base.entity.UserJpaEntity;
import com.ca.usm.common.Constants;
import com.ca.usm.datasource.DBObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

public interface RequestBean {

    public Request buildRequestBean(RequestJpaEntity entity, ArrayList<String> ignoreProperties);

    Request buildRequestBean(DBObject object, ArrayList<String> ignoreProperties);

    public User buildUserBean(UserJpaEntity entity);

    public Account buildAccountBean(AccountJpaEntity entity);

    public Tenant buildTenantBean(TenantJpaEntity entity);

    public User buildUserBean(com.ca.usm.user.User user);

    /**
     * The list type picks which permission keys are read from the table.
     */
    public AccessControl buildAccessControlObject(Hashtable<String, Object> access, Constants.RequestListType searchListType);

    public RequestValue buildRequestValue(List<Object[]> requestDetails);

    public void setTimezone(TimeZone timezone);

    public TimeZone getTimezone();

}
