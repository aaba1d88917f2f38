package com.fenranex.monitor.dblink;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * JDBC access to SYNC_MONITOR, which holds one heartbeat row per component ID.
 */
public class SyncDbUtil {
	
	 public static Logger log = Logger.getLogger(SyncDbUtil.class);
	
	private NamedParameterJdbcTemplate namedDbAccess;
	private JdbcTemplate dbAccess;
	
	public static final String SYNCDB_SELECT = "SELECT "
			+ "COMPONENT_ID, "
			+ "COMPONENT_TYPE, "
			+ "SITE_NAME, "
			+ "LAST_MODIFIED_TIME "
			+ "FROM SYNC_MONITOR ";
	
	/**
	 * Maps one SYNC_MONITOR row. LAST_MODIFIED_TIME is read with getLong, so an SQL NULL becomes 0
	 * and always looks stale to SyncDbMonitor.
	 */
	private static RowMapper<SyncData> SyncRecordWrapper = new RowMapper<SyncData>() {
		
		@Override
		public SyncData mapRow(ResultSet rs, int rowNum) throws SQLException {
			SyncData syncRecord= new SyncData();
			syncRecord.setSiteName(rs.getString("SITE_NAME"));
			syncRecord.setComponentType(rs.getString("COMPONENT_TYPE"));
			syncRecord.setComponentId(rs.getString("COMPONENT_ID"));
			syncRecord.setLastModifiedTime(rs.getLong("LAST_MODIFIED_TIME"));
			if (log.isDebugEnabled())
				log.debug("Fetched: " +syncRecord);
			return syncRecord;
		}

	};
	
	public SyncDbUtil(JdbcTemplate inDb) {
		// The named-parameter template uses the same data source, so both query styles hit the
		// same database.
		namedDbAccess = new NamedParameterJdbcTemplate(inDb.getDataSource());
		dbAccess = inDb;
	}
	
	/**
	 * Returns the first row found for the ID, or null when there is none.
	 */
	public SyncData getSyncData(String componentId) {
		Set<String> componentIds = new TreeSet<String>();
		componentIds.add(componentId);
		for (SyncData curr : getSyncData(componentIds))
			return curr;
		return null;
	}
	
	public List<SyncData> getSyncData(Set<String> componentIds) {
		if (log.isDebugEnabled())
			log.debug("Query Sync Data for components:"+StringUtils.join(componentIds, ", "));
		String sqlQuery=SYNCDB_SELECT 
				+ " WHERE COMPONENT_ID IN (:componentIds)";
		return namedDbAccess.query(sqlQuery, Collections.singletonMap("componentIds", new ArrayList<String>(componentIds)), SyncRecordWrapper);
	}
	
	public List<SyncData> getPeerSyncData(String currSiteName) {
		if (log.isDebugEnabled())
			log.debug("Query Peer Sync Data");
		String sqlQuery=SYNCDB_SELECT +
				" WHERE SITE_NAME != ?";
		return dbAccess.query(sqlQuery, SyncRecordWrapper, new Object[] {currSiteName});
	}
	
	public int insertSyncData(SyncData inData) {
		if (log.isDebugEnabled())
			log.debug("Insert Sync Data:"+inData);
		List<SyncData> syncInputs = new ArrayList<SyncData>();
		syncInputs.add(inData);
		int[] result = insertSyncData(syncInputs);
		return result[0];
	}

	/**
	 * Sends all rows as one JDBC batch. The result holds one update count per input, in the same
	 * order.
	 */
	public int[] insertSyncData(List<SyncData> syncInputs) {
		if (log.isDebugEnabled())
			log.debug("Insert Sync Data: {"+StringUtils.join(syncInputs, "}, {")+"}");
		String sqlQuery = "INSERT INTO SYNC_MONITOR (COMPONENT_ID, COMPONENT_TYPE, SITE_NAME, LAST_MODIFIED_TIME) "
				+ "VALUES(?, ?, ?, ?)";
		
		List<Object[]> parameters = new ArrayList<Object[]>();
		for (SyncData inData: syncInputs) {
			// The array order must match the column list of the INSERT.
			parameters.add(new Object[] {inData.getComponentId(), inData.getComponentType(), inData.getSiteName(), inData.getLastModifiedTime()});
		}
		return dbAccess.batchUpdate(sqlQuery, parameters);
	}
	
	public int updateSyncData(SyncData inData) {
		if (log.isDebugEnabled())
			log.debug("Update Sync Data:"+inData);
		List<SyncData> syncInputs = new ArrayList<SyncData>();
		syncInputs.add(inData);
		int[] result = updateSyncData(syncInputs);
		return result[0];
	}
	
	/**
	 * Matches on COMPONENT_ID only. A count of 0 means no row exists for that ID, and nothing is
	 * inserted.
	 */
	public int[] updateSyncData(List<SyncData> syncInputs) {
		if (log.isDebugEnabled())
			log.debug("Update Sync Data: {"+StringUtils.join(syncInputs, "}, {")+"}");
		String sqlQuery = "UPDATE SYNC_MONITOR "
				+ "SET COMPONENT_TYPE = ?, SITE_NAME = ?, LAST_MODIFIED_TIME = ? "
				+ "WHERE COMPONENT_ID = ?";
		List<Object[]> parameters = new ArrayList<Object[]>();
		for (SyncData inData: syncInputs) {
			// The component ID goes last to match the WHERE placeholder.
			parameters.add(new Object[] {inData.getComponentType(), inData.getSiteName(), inData.getLastModifiedTime(), inData.getComponentId()});
		}
		return dbAccess.batchUpdate(sqlQuery, parameters);
	}
}
