/*
 * Logback appender that keeps only the latest event per application name, under the key "[name]",
 * with each append replacing the previous one.
 */
package io.norveno.tenant.log;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MapAppender extends AppenderBase<ILoggingEvent> {

	/**
	 * getEventMap returns this map itself, so readers see later appends as they happen.
	 */
	private ConcurrentMap<String, ILoggingEvent> eventMap = new ConcurrentHashMap<>();
	private String applicationName = "";

	@Override
	protected void append(ILoggingEvent event) {
		// Name "tenant" gives key "[tenant]"; until a name is set, the key is "[]".
		this.eventMap.put("[" + applicationName + "]", event);
	}

	public Map<String, ILoggingEvent> getEventMap() {
		return this.eventMap;
	}

	public String getApplicationName() {
		return this.applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
}
