/*
 * Records this component's presence in a shared database each time process runs. It looks up the
 * row keyed by componentId and either inserts a new SyncData or updates the existing one, stamping
 * it with site name, component type and the current time in milliseconds.
 */
package com.fenranex.monitor.dblink;

import com.fenranex.monitor.MonitorAdapter;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

public class SyncDbWriter extends MonitorAdapter {

	public static Logger log=Logger.getLogger(SyncDbWriter.class );
	public SyncDbUtil db;
	private String siteName;
	private String componentType;
	private String componentId;
	
	public SyncDbWriter(String siteName, String componentType, String componentId, DataSource db) {
		super("SyncDbWriter");
		this.siteName = siteName;
		this.componentType = componentType;
		this.componentId = componentId;
		// The DataSource is wrapped in a JdbcTemplate, and all reads and writes of sync rows go
		// through the resulting SyncDbUtil.
		this.db = new SyncDbUtil(new JdbcTemplate(db));
	}

	@Override
	public void process() throws Exception {
		if(log.isDebugEnabled())
			log.debug("Writing Sync Data.");
		// A null result means no row exists yet for this componentId, so the first run inserts
		// one; later runs take the update branch and refresh the timestamp.
		SyncData currData = db.getSyncData(componentId);
		if (currData == null) {
			currData = new SyncData();
			currData.setComponentId(componentId);
			currData.setComponentType(componentType);
			currData.setSiteName(siteName);
			currData.setLastModifiedTime(System.currentTimeMillis());
			db.insertSyncData(currData);
		} else {
			currData.setComponentId(componentId);
			currData.setComponentType(componentType);
			currData.setSiteName(siteName);
			currData.setLastModifiedTime(System.currentTimeMillis());
			db.updateSyncData(currData);
		}
		if(log.isDebugEnabled())
			log.debug("Wrote Sync Data." + currData);
	}

}
