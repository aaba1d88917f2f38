/*
 * Decides whether reference endpoints on the network can be reached. It sets REACHABLE as soon as
 * any one answers, and UNREACHABLE only after failures have lasted longer than
 * thresholdTimeInMillis. Each run tries the last endpoint that answered before walking the
 * configured list in order. A probe first uses InetAddress.isReachable and falls back to a TCP
 * connect to the endpoint's port.
 */
package com.fenranex.monitor.ip;

import com.fenranex.monitor.MonitorAdapter;
import com.fenranex.monitor.MonitorIntf;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class IPMonitorImpl extends MonitorAdapter {

	public static Logger log=Logger.getLogger(IPMonitorImpl.class );
	/**
	 * Set by any successful probe so the next run tries that endpoint first; it stays null until
	 * some endpoint answers.
	 */
	InetSocketAddress lastConnected=null;
	List<InetSocketAddress> refEndPoints=new LinkedList<InetSocketAddress>();
	int socketTimeoutInMillis;
	long lastFoundError=0;
	int thresholdTimeInMillis;
	public IPMonitorImpl(List<InetSocketAddress> addresses, int socketTimeoutInMillis, int thresholdTimeInMillis) {
		super("IPMonitor");
		this.socketTimeoutInMillis = socketTimeoutInMillis;
		this.thresholdTimeInMillis=thresholdTimeInMillis;
		refEndPoints.addAll(addresses);
		for(InetSocketAddress address : refEndPoints)
			log.info("Interested RefEndpoint:"+address);
	}

	@Override
	public void process() throws Exception {
		if(lastConnected!=null && _getConnectionStatus(lastConnected))
		{
			lastFoundError=0;
			setCurrentState(MonitorIntf.State.REACHABLE);
			return;
		}
		
		for(InetSocketAddress currEndPoint : refEndPoints){
			if(_getConnectionStatus(currEndPoint)){
				lastFoundError=0;
				setCurrentState(MonitorIntf.State.REACHABLE);
				return;				
			}
		}
		// One run in which every endpoint fails only stamps the start of the outage; later failing
		// runs compare the elapsed time against the threshold.
		if(lastFoundError==0){
			lastFoundError=System.currentTimeMillis();
			return;
		}
		log.info("Before changing IPMonitor state to unreachable. LastFoundError: "+lastFoundError+ " thresholdTimeInMillis: "+thresholdTimeInMillis+" CurrTimeInMillis:"+System.currentTimeMillis());
		if((System.currentTimeMillis()-lastFoundError)>thresholdTimeInMillis)
		{
			setCurrentState(MonitorIntf.State.UNREACHABLE);
		}
	}

	private boolean _getConnectionStatus(InetSocketAddress inAddress) {
		try {
			// Any exception here, including one from an unresolved endpoint whose address is null,
			// is swallowed so that the TCP fallback still runs.
			if(inAddress.getAddress().isReachable(socketTimeoutInMillis)){
				lastConnected=inAddress;
				if(log.isDebugEnabled())
					log.debug("Ref IP reachable at: "+inAddress);
				return true;
			}
		} catch (Exception e1) { }
		Socket sock = new Socket();
		try {
			sock.connect(inAddress, socketTimeoutInMillis);
			sock.close();
			lastConnected=inAddress;
			if(log.isDebugEnabled())
				log.debug("Ref IP reachable at: "+inAddress);
			return true;
		} catch (Exception e) { 
			try{
				sock.close();
			}catch(Exception ex){}
			if(log.isDebugEnabled())
				log.debug("Ref IP not reachable at: "+inAddress);
			return false;
		}
    }
}
