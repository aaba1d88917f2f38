package com.fenranex.monitor.dblink;

/**
 * One SYNC_MONITOR row: the heartbeat of a component on a site. lastModifiedTime is in epoch
 * millis.
 */
public class SyncData {
	private String siteName;
	private String componentType;
	private String componentId;
	private long lastModifiedTime;

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public String getComponentType() {
		return componentType;
	}

	public void setComponentType(String componentType) {
		this.componentType = componentType;
	}

	public String getComponentId() {
		return componentId;
	}

	public void setComponentId(String componentId) {
		this.componentId = componentId;
	}

	public long getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(long lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	@Override
	public String toString() {
		return "SiteName:" + siteName + " ComponentType:" + componentType + " ComponentId:" + componentId
				+ " LastModifiedTime:" + lastModifiedTime;
	}
}
