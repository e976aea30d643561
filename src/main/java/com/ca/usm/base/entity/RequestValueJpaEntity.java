package com.ca.usm.base.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

/**
 * A named value of a request, row of usm_request_value; id is the request's id.
 */
@Entity
@Table(name = "usm_request_value")
@IdClass(RequestValueJpaEntity.Key.class)
public class RequestValueJpaEntity extends BaseEntity {

	/** Primary key: request id and value name. */
	public static class Key implements Serializable {
		private static final long serialVersionUID = 1L;
		private int id;
		private String name;

		@Override
		public boolean equals(Object o) {
			return o instanceof Key && ((Key) o).id == id && (name == null ? ((Key) o).name == null : name.equals(((Key) o).name));
		}

		@Override
		public int hashCode() {
			return 31 * id + (name == null ? 0 : name.hashCode());
		}
	}

	@Id
	@Column(name = "request_id")
	private int id;

	@Id
	@Column(name = "name")
	private String name;

	@Column(name = "value")
	private String value;
}
