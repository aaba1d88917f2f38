package com.baypackets.bayprocessor.slee.internalservices;

/**
 * Stand-in for the EMS agent library's subsystem type codes.
 */
public class BpSubsysTypeCode {
	public static final int SubsysTypeCode_Slee = 1;
}
