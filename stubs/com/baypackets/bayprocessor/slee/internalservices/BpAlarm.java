package com.baypackets.bayprocessor.slee.internalservices;

/**
 * Stand-in for the EMS agent library's alarm: it keeps the values it is given.
 */
public class BpAlarm {
	private final int alarmId;
	private final long timeInSecs;
	private final int alarmCode;
	private final String alarmText;
	private final int subsysType;
	private final int subsysId;
	private final String subsysName;
	private final char alarmFlag;
	private final String additionalInfo;
	private final int componentId;

	public BpAlarm(int alarmId, long timeInSecs, int alarmCode, String alarmText, int subsysType, int subsysId,
			String subsysName, char alarmFlag, String additionalInfo, int componentId) {
		this.alarmId = alarmId;
		this.timeInSecs = timeInSecs;
		this.alarmCode = alarmCode;
		this.alarmText = alarmText;
		this.subsysType = subsysType;
		this.subsysId = subsysId;
		this.subsysName = subsysName;
		this.alarmFlag = alarmFlag;
		this.additionalInfo = additionalInfo;
		this.componentId = componentId;
	}

	public int getAlarmCode() {
		return alarmCode;
	}

	@Override
	public String toString() {
		return "AlarmId:" + alarmId + " Time:" + timeInSecs + " AlarmCode:" + alarmCode + " Text:" + alarmText
				+ " SubsysType:" + subsysType + " SubsysId:" + subsysId + " SubsysName:" + subsysName
				+ " Flag:" + (int) alarmFlag + " Info:" + additionalInfo + " ComponentId:" + componentId;
	}
}
