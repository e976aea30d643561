// Stand-in for the form-designer shared library: turns stored entities into the DTOs sent to clients.
package com.ca.share.formsdesigner.base.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import com.ca.share.formsdesigner.base.dto.AttributeValue;
import com.ca.share.formsdesigner.base.dto.Component;
import com.ca.share.formsdesigner.base.dto.FDConstants;
import com.ca.share.formsdesigner.base.dto.FDObject;
import com.ca.share.formsdesigner.base.dto.Folder;
import com.ca.share.formsdesigner.base.entity.AbstractAttributeValueEntity;
import com.ca.share.formsdesigner.base.entity.ComponentEntity;
import com.ca.share.formsdesigner.base.entity.FDObjectEntity;
import com.ca.share.formsdesigner.base.entity.FolderEntity;
import com.ca.share.gxt.common.base.dto.Tenant;
import com.ca.share.gxt.common.base.dto.User;

/**
 * withTenant, withAttributes and withChildren return a new builder with that part switched on;
 * the builder they are called on is left as it is.
 */
@Service("BeanBuilder")
@Scope("prototype")
public class BeanBuilder {
	private boolean tenant;
	private boolean attributes;
	private boolean children;

	private BeanBuilder copy() {
		BeanBuilder b = new BeanBuilder();
		b.tenant = tenant;
		b.attributes = attributes;
		b.children = children;
		return b;
	}

	public BeanBuilder withTenant() {
		BeanBuilder b = copy();
		b.tenant = true;
		return b;
	}

	public BeanBuilder withAttributes() {
		BeanBuilder b = copy();
		b.attributes = true;
		return b;
	}

	public BeanBuilder withChildren() {
		BeanBuilder b = copy();
		b.children = true;
		return b;
	}

	/** Date in the format and zone given; without a format, in the JDBC timestamp form. */
	public String formatDate(Date date, String dateFormat, TimeZone timeZone) {
		if (date == null) {
			return null;
		}
		if (dateFormat == null || dateFormat.trim().isEmpty()) {
			return new java.sql.Timestamp(date.getTime()).toString();
		}
		SimpleDateFormat f = new SimpleDateFormat(dateFormat.trim());
		if (timeZone != null) {
			f.setTimeZone(timeZone);
		}
		return f.format(date);
	}

	public Component buildComponent(ComponentEntity entity, String dateFormat, TimeZone timeZone) {
		return (Component) build(entity, dateFormat, timeZone);
	}

	public FDObject build(FDObjectEntity entity, String dateFormat, TimeZone timeZone) {
		FDObject o;
		if (entity instanceof FolderEntity) {
			o = new Folder();
		} else {
			Component c = FDConstants.newComponent(entity.getType());
			if (attributes && entity instanceof ComponentEntity) {
				for (Map.Entry<String, Map<String, AbstractAttributeValueEntity>> e : ((ComponentEntity) entity).getAttributes().entrySet()) {
					Map<String, AttributeValue> m = new LinkedHashMap<String, AttributeValue>();
					for (AbstractAttributeValueEntity a : e.getValue().values()) {
						m.put(a.getName(), new AttributeValue(a.getName(), a.getValue(), a.getLocale(), a.getType()));
					}
					if (FDConstants.SYSTEM_LOCALE.equals(e.getKey())) {
						c.setAttributeValues(m);
					} else {
						c.setLocalAttributes(e.getKey(), m);
					}
				}
			}
			o = c;
		}
		o.setId(entity.getId());
		o.setName(entity.getName());
		o.setParentId(entity.getParentId());
		o.setPath(entity.getPath());
		o.setPosition(entity.getPosition());
		o.setSystemObject(entity.isSystemObject());
		o.setSystemCompId(entity.getSystemCompId());
		if (tenant) {
			Tenant t = new Tenant();
			t.setId(entity.getTenantId());
			o.setTenant(t);
		}
		o.setCreatedBy(user(entity.getCreatedBy()));
		o.setCreated(formatDate(entity.getCreated(), dateFormat, timeZone));
		o.setLastModifiedBy(user(entity.getLastModifiedBy()));
		o.setLastModified(formatDate(entity.getLastModified(), dateFormat, timeZone));
		if (children) {
			List<FDObject> kids = new ArrayList<FDObject>();
			for (FDObjectEntity child : entity.getChildren()) {
				FDObject k = build(child, dateFormat, timeZone);
				k.setParent(o);
				kids.add(k);
			}
			o.setChildren(kids);
			o.setChildrenLoaded(true);
		}
		return o;
	}

	private static User user(String userId) {
		User u = new User();
		u.setUserId(userId);
		return u;
	}
}
