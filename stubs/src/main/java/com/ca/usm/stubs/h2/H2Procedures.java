/*
 * Stands in for the stored procedures of the Oracle/SQL Server schema; each is declared as an H2
 * alias in the shipped schema (db/schema.sql). The schema of the stand-in has no triggers and no
 * foreign keys, so the procedures that switch them on or off have nothing to do.
 */
package com.ca.usm.stubs.h2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class H2Procedures {

	/** USM_TOGGLE_FK_TRIGGER_SP(table, 'ENABLE'|'DISABLE'): no triggers or foreign keys to switch. */
	public static void toggleFkTrigger(String table, String flag) {
	}

	/** USM_SP_TENANT_TRIGGER_TOGGLE('ENABLE'|'DISABLE'): no tenant triggers to switch. */
	public static void tenantTriggerToggle(String flag) {
	}

	/** USM_SP_SYNC_TENANT_GRANT_ROLE: no tenant grants to keep in step. */
	public static void syncTenantGrantRole() {
	}

	/** usm_sp_system_change(id): the change rows of one transaction. */
	public static ResultSet systemChange(Connection conn, String id) throws SQLException {
		PreparedStatement ps = conn.prepareStatement("select * from usm_system_change where id = ?");
		ps.setString(1, id);
		return ps.executeQuery();
	}

	/** usm_sp_system_change_detail(id): the change detail rows of one transaction. */
	public static ResultSet systemChangeDetail(Connection conn, String id) throws SQLException {
		PreparedStatement ps = conn.prepareStatement("select * from usm_system_change_detail where id = ?");
		ps.setString(1, id);
		return ps.executeQuery();
	}
}
