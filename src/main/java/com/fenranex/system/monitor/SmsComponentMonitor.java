/*
 * Decides on each periodic check whether this SMS component keeps running and whether work must
 * also be provisioned at the peer site, and asks the peer SMS over HTTP whether a unit of work may
 * be published. Both constructors load the JSON config, read its peerSmsConfig and
 * gcReplicationConfig sections, build a pooled HTTP client and only then call start(), so the
 * config must be loaded before the sections are read. doPeriodicCheck reads the states of the
 * inherited DB-link, replication, reference-IP and EMS monitors, may end the process, and sets
 * provisionPeerPendingWork. canPublish sends a PUT to the peer's floating endpoint, with a body
 * built either from lastModifiedTime or from rows read by getApiOperationDetail.
 */
package com.fenranex.system.monitor;

import com.fenranex.monitor.MonitorIntf;
import com.baypackets.emsagent.EmsAgent;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class SmsComponentMonitor extends ComponentMonitor {
	/**
	 * IgnoreError makes canPublish return true on the first answer that is neither 2xx nor 401;
	 * Retry resends with growing sleeps until the configured retryCount is used up.
	 */
	public static enum PEER_PUBLISH_FLAG {
			IgnoreError, Retry
	}
	
	public static Logger log = Logger.getLogger(SmsComponentMonitor.class);

	/**
	 * Keys read from this section: floatingEndpoint, retryCount, user and password; getString and
	 * getInt throw if a key is absent.
	 */
	private JSONObject peerSmsConfig;
	/**
	 * Keys read from this section: nodeIP and command.
	 */
	private JSONObject gcReplicationConfig;
	/**
	 * One pooled client shared by every canPublish call, built once in setupHttpClient.
	 */
	private CloseableHttpClient httpClient ;
	
	
	public SmsComponentMonitor(EmsAgent agent, String componentId) throws Exception {
		super(agent, componentId, "SMS");
		
		initConfig();
		peerSmsConfig = this.config.getJSONObject("peerSmsConfig");	
		gcReplicationConfig = this.config.getJSONObject("gcReplicationConfig");	
		setupHttpClient();
		start();
	}
	
	public SmsComponentMonitor(EmsAgent agent, File configFile, String componentId) throws Exception {
		super(agent, componentId, "SMS");
		
		initConfig(configFile);
		peerSmsConfig = this.config.getJSONObject("peerSmsConfig");	
		gcReplicationConfig = this.config.getJSONObject("gcReplicationConfig");	

		setupHttpClient();
		start();
	}

	/**
	 * Recomputed on every doPeriodicCheck pass, so it reflects only the latest evaluation.
	 */
	public boolean provisionPeerPendingWork = false; 
	@Override
	protected final void doPeriodicCheck() {	
		log.info("Before evaluation " + "State: DBLink:" + dbLinkMonitor.getCurrentState() +
				" Replication:" + gcReplicationMonitor.getCurrentState() +
				" RefIp:" + refIpMonitor.getCurrentState() + 
				" Ems:" + emsMonitor.getCurrentState() +
				" DbPeerSms:" + dbLinkMonitor.getCurrentState("SMS") +
				" ProvisionPeerPendingWork:" + provisionPeerPendingWork);
		
		// Isolation is tested first and ends the JVM with status 0 before any other state is
		// evaluated.
		if (isIsolated()) {
			log.info("Shutdown on isolation");
			System.exit(0);
		} 

		// Resetting the flag here means it is true only while one of the conditions in this pass
		// holds.
		if (isDbLinkUp() && dbLinkMonitor.getCurrentState("SMS") == MonitorIntf.State.LINK_DOWN) {
			//DB link is up but Peer SMS dblink is down, Continue to provisioning on peer site
			provisionPeerPendingWork = true;
		} else {
			provisionPeerPendingWork = false;
		}
		
		if (isDbLinkDown()) {
			if (isMainSite()) {
				//DB link is down, and this is main site.
				if (!isPeerSmsAvailable()) {
					provisionPeerPendingWork = true;
				}
			} else {
				//DB link is down, and this is standby site. If peer available, this is down
				// If peer is not available, main site is down. continue provisioning at standby
				if (emsMonitor.getCurrentState() == MonitorIntf.State.REACHABLE) {
					// Reached only when EMS is reachable; otherwise the flag keeps the value set
					// above.
					if (isPeerSmsAvailable()) {
						log.info("Shutdown on DBLink down and Main site SMS running");
						System.exit(0);
					} else {
						provisionPeerPendingWork = true;
					}
				}
			}
		}

		log.info("After Evaluation "+ "State: DBLink:" + dbLinkMonitor.getCurrentState() + 
				" Replication:" + gcReplicationMonitor.getCurrentState() + 
				" RefIp:" + refIpMonitor.getCurrentState() + 
				" Ems:" + emsMonitor.getCurrentState() + 
				" DbPeerSms:" + dbLinkMonitor.getCurrentState("SMS") +
				" ProvisionPeerPendingWork:" + provisionPeerPendingWork);
	}

	/**
	 * Returns true as soon as EMS reports any peer id as available; an empty peer set gives false.
	 */
	private boolean isPeerSmsAvailable() {
		Set<String> peerComponentIds = dbLinkMonitor.getPeerComponentIds();
		log.info("Peer componentIds:" + StringUtils.join(peerComponentIds, ", "));
		for (String currPeer: peerComponentIds) {
			if (isComponentAvailableInEms(currPeer)) {
				return true;
			}
		}

		return false;
	}

	private void setupHttpClient() throws Exception {
		log.info("Setting up HttpClient");
		SSLContext sslContext = SSLContext.getDefault();

		// The split yields {"TLSv1.1", "TLSv1.2"}; null cipher suites keep the context's defaults,
		// and host names are checked with the default verifier.
		SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext.getSocketFactory(),
				"TLSv1.1,TLSv1.2".split(" *, *"),
				null,
				SSLConnectionSocketFactory.getDefaultHostnameVerifier());

		Registry<ConnectionSocketFactory> protocolFactory = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory())
				.register("https", sslSocketFactory).build();

		// Up to 10 connections in total and 10 per route, so all of them can serve the single peer
		// endpoint.
		PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(protocolFactory);
		connManager.setMaxTotal(10);
		connManager.setDefaultMaxPerRoute(10);
		httpClient = HttpClients.custom()
						.setConnectionManager(connManager)
						.build();

		log.info("HTTP Client for peer setup.");
	}
	
	public String getNodeIP() {
		return gcReplicationConfig.getString("nodeIP");
	}

	public String getCommand() {
		return gcReplicationConfig.getString("command");
	}
	
	public String getInternalUser() {
		return peerSmsConfig.getString("user");
	}
	
	public String getInternalPassword() {
		return peerSmsConfig.getString("password");
	}
	
	private static final String specialToken = "<PEER_AUTH_TOKEN>";
	/**
	 * Returns false only when the peer answers 401; link not up, other peer errors, exhausted
	 * retries and exceptions all return true, so publishing is blocked only by an explicit
	 * rejection.
	 */
	public boolean canPublish(Long uowId, Long lastModifiedTime, PEER_PUBLISH_FLAG flag) {
		// Only if peer SMS link is Up, put the entry to peer.
		
		if (dbLinkMonitor.getCurrentState("SMS") != MonitorIntf.State.LINK_UP) {
			log.info("Peer SMS dblink is down. continue publishing");
			return true;
		}

		String url = peerSmsConfig.getString("floatingEndpoint");
		// Only the value "1" selects the fulluow endpoint with a body read from the database; for
		// uowId 42 the URL becomes floatingEndpoint + "/sms/rest/internal/peer/fulluow/42". Any
		// other value or no property uses the uow endpoint with lastModifiedTime.
		String apiOpFlag = System.getProperty("NewSMS_SMSFlow");
		if(apiOpFlag !=null && apiOpFlag.equals("1")){
			url = url + "/sms/rest/internal/peer/fulluow/"+uowId;
		}
		else{
			url = url + "/sms/rest/internal/peer/uow/"+uowId;			
		}
		
		log.info("HttpPost URL: " + url);

		JSONObject info = new JSONObject();
		if(apiOpFlag !=null && apiOpFlag.equals("1")){
			info = getApiOperationDetail(uowId);
		}
		else{
			info.put("lastModifiedTime", lastModifiedTime);
		}
		log.info("Req Body: " + info.toString());
		
		// Checked again after the database read, which may be slow, so a link that went down
		// meanwhile skips the HTTP call.
		if (dbLinkMonitor.getCurrentState("SMS") != MonitorIntf.State.LINK_UP) {
			log.info("Peer SMS dblink is down. continue publishing");
			return true;
		}

		HttpPut putReq = new HttpPut(url);
		putReq.setHeader("Authorization", "Bearer " + specialToken);
		log.info("putReq: " + putReq);
		StringEntity reqBody = new StringEntity(info.toString(), ContentType.APPLICATION_JSON);
		putReq.setEntity(reqBody);
		log.info ("reqBody: " + reqBody);
		CloseableHttpResponse response = null;
		try {
			// With retryCount 2 in config the loop runs three passes: the first uses this
			// response, then failed Retry passes sleep 500 ms and 1000 ms before resending, and
			// the third failure exits without sleeping. Sleeps double each pass and are capped at
			// 3000 ms; retryCount 0 gives a single request.
			int retryCount = 0;
			int sleepTimeInMillis = 250;
			log.info("Before sending peer request" + putReq);
			response  = httpClient.execute(putReq);
			log.info("Response status : " + response.getStatusLine().getStatusCode());
			// The first answer is handled in the loop's first pass; each later pass sends again.
			while (retryCount <= peerSmsConfig.getInt("retryCount")) {
				
				log.info("Making call to peer Service. Retry Count:" + retryCount);
				retryCount++;
				sleepTimeInMillis = sleepTimeInMillis * 2;
				if (retryCount > 1)
					response  = httpClient.execute(putReq);
				try{
					int responseCode = response.getStatusLine().getStatusCode();
					log.info("Response Status Code from peer:" + response.getStatusLine().getStatusCode());
	
					if (responseCode >= 200 && responseCode < 300) {
						String responseJsonStr = new BasicResponseHandler().handleResponse(response);
						log.info("Sucessfully updated the peer sms: " + responseJsonStr);
						return true;
					} else {
						try{
							// Failure to read the error body is swallowed so the status handling
							// below still runs.
							String responseJsonStr = new BasicResponseHandler().handleResponse(response);
							log.info("Checking for failure: " + responseJsonStr);
						}catch(Exception exp){
							
						}
	
						if (responseCode == 401) {
							log.error("Peer rejecting as unauthorized request.");
							return false;
						}
	
						//On error responses IgnoreError will continue but Retry will re-try
						if (flag == PEER_PUBLISH_FLAG.IgnoreError) {
							log.error("Ignoring peer error.");
							return true;
						}
					}
							
					if (flag == PEER_PUBLISH_FLAG.Retry &&
							retryCount <= peerSmsConfig.getInt("retryCount")) {
						if (sleepTimeInMillis > 3000) {
							sleepTimeInMillis = 3000;
						}
						log.info("Sleeping before retry.");
						try {Thread.sleep(sleepTimeInMillis);} catch (Exception exp){}
					}
				} finally {
					// Each response is closed when its pass ends, including on return, before the
					// next pass sends a fresh request.
					response.close();
				}
			}
			
			// A positive configured count here means every attempt failed under the Retry flag.
			if(peerSmsConfig.getInt("retryCount") > 0){
				log.error("Peer Retry count is exceeded for uow: " + uowId);
			}
			else{
				log.info("Retry count in config: " + peerSmsConfig.getInt("retryCount"));
			}
			
			response.close();
			//Retry count exceeded now continue
			return true;
		} catch (Exception exp) {
			// Any failure, including a missing config key or a connection error, still lets
			// publishing continue.
			log.error("Exception in canPublish.", exp);
			log.info("Continue publishing on exception.", exp);
			return true;
		}
	}
	
	/**
	 * Builds a new data source from the smsDb section on every call, and DriverManagerDataSource
	 * opens a fresh connection per use. Rows ordered by ID give a body like
	 * {"uowId":42,"info":[{"timestamp":...,"message":...}]}; no rows gives an empty info array.
	 */
	public JSONObject getApiOperationDetail(Long uowId){
		log.info("Inside getApiOperationDetail: " + uowId);
		JSONObject smsDbConfig = config.getJSONObject("smsDb");
		log.info("smsDbConfig url: " + smsDbConfig.optString("url"));
		DriverManagerDataSource dataSource = new DriverManagerDataSource();
		dataSource.setDriverClassName(smsDbConfig.getString("driverClass"));
		dataSource.setUrl(smsDbConfig.getString("url"));
		dataSource.setUsername(smsDbConfig.getString("username"));
		dataSource.setPassword(smsDbConfig.getString("password"));
		
		JdbcTemplate smsAccess = new JdbcTemplate(dataSource);
		String sql = "SELECT UOW_ID, TIMESTAMP, MSG_STR FROM API_OPERATION_DETAIL WHERE UOW_ID = ? ORDER BY ID";
		log.info("sql: " + sql);
		List<Map<String, Object>> rows = smsAccess.queryForList(sql, new Object[] {uowId});
		
		JSONArray opAry = new JSONArray();
		for(Map currRow: rows){
			JSONObject obj = new JSONObject();
			// org.json drops a key whose value is null, so a null column leaves that key out of
			// the entry.
			obj.put("timestamp", currRow.get("TIMESTAMP"));
			obj.put("message", currRow.get("MSG_STR"));
			opAry.put(obj);
		}
		
		JSONObject ret = new JSONObject();
		ret.put("uowId", uowId);
		ret.put("info", opAry);
		
		return ret;
	}
	
}
