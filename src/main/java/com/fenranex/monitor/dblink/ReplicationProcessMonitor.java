package com.fenranex.monitor.dblink;

import com.fenranex.monitor.MonitorAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * Runs a local command each cycle, and exit code 0 means the link is up. After repeated failures
 * it asks the other node over HTTP before marking the link down.
 */
public class ReplicationProcessMonitor extends MonitorAdapter {
	public static Logger log = Logger.getLogger(ReplicationProcessMonitor.class);
	
	private final String command;
	private final String nodeIp;
	private long lastErrorFound = 0;
	private int thresholdTimeInMillis;
	private final String specialToken = "REPLACE_WITH_API_TOKEN";
	
	public ReplicationProcessMonitor(String command, int thresholdTimeInMillis,String nodeIp) {
		super("GCReplicationMonitor");
		this.command=command;
		this.thresholdTimeInMillis=thresholdTimeInMillis;
		this.nodeIp=nodeIp;
	}
	
	@Override
	public void process() throws Exception {
		if (log.isDebugEnabled())
			log.debug("Checking Replication Process status.");
		Integer status = -1;
		try {
			ProcessBuilder builder = new ProcessBuilder();
			builder.command(command);
			builder.redirectErrorStream(true);
			Process forkedProcess = builder.start();
			String line;
			// The output, with the error stream merged in, is read to the end before waitFor, so
			// the child cannot block on a full pipe.
			BufferedReader reader = new BufferedReader(new InputStreamReader(forkedProcess.getInputStream()));
			while((line=reader.readLine()) != null) {
				log.debug("Replication process check ouput: " + line);
			}
			forkedProcess.waitFor();
			status = forkedProcess.exitValue();
			reader.close();
			forkedProcess.destroy();
			if(status == 0) {
				lastErrorFound = 0;
				setCurrentState(State.LINK_UP);
				return;
			}
		} catch (Exception exp) {
			log.error("Exception executing the query..", exp);
		}
		// The first failed cycle only records the time. The remote check and any state change wait
		// for the next failure.
		if (lastErrorFound==0) {
			lastErrorFound=System.currentTimeMillis();
			return;
		}
		status = getGCReplicationStatusOnAnotherNode();
		if(status == 0) {
			log.info("GC Replication Status is Running in another node.");
			lastErrorFound = 0;
			setCurrentState(State.LINK_UP);
			return;
		}
		log.info("Before changing Replication Link to DOWN. lastErrorFound: " + lastErrorFound+" thresholdTimeInMillis: "+thresholdTimeInMillis
				+" CurrTimeInMillis:"+System.currentTimeMillis());
		// The link goes down only after failures last past the threshold. For example, with the
		// first failure at 10,000 ms and a threshold of 30,000 ms, a check after 40,000 ms sets
		// LINK_DOWN.
		if (System.currentTimeMillis()-lastErrorFound > thresholdTimeInMillis)
			setCurrentState(State.LINK_DOWN);
	}

	/**
	 * Returns 0 when the other node answers with a response code from 200 to 300, and 1 otherwise.
	 * A null nodeIp or any error also gives 1. The port comes from the system property SMS_PORT.
	 */
	public Integer getGCReplicationStatusOnAnotherNode() {
		log.info("Inside getGCReplicationStatusOnAnotherNode. NodeIp : "+nodeIp);
		if(nodeIp == null) {
			return 1;
		}
		URL url;
		Integer responseCode;
		String urlStr = "http://"+nodeIp+":"+System.getProperty("SMS_PORT")+"/sms/rest/internal/status/gcReplication?command="+command;
		log.info("Before check status in this node. HostURL : " + urlStr);
		try {
			url = new URL(urlStr);
			HttpURLConnection huc = (HttpURLConnection) url.openConnection();
			huc.setRequestMethod("GET");
			// A node that does not answer within the threshold counts as an error.
			huc.setConnectTimeout(thresholdTimeInMillis);
			huc.setReadTimeout(thresholdTimeInMillis);
			huc.setRequestProperty("Authorization", "Bearer "+specialToken);
			responseCode = huc.getResponseCode();

			if (responseCode >= 200 && responseCode <= 300) {
				return 0;
			} else {
				log.info("Returned Error Response : "+ responseCode);
				return 1;
			}
		} 
		catch(IOException e){
			log.error("Error in getGCReplicationStatusOnAnotherNode..");
			return 1;
		} 
		catch (Exception e) {
			log.error("Error in getGCReplicationStatusOnAnotherNode..");
			return 1;
		}
	}
	
}
