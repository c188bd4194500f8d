/*
 * Event for the monitor topic, carrying an id, an action that defaults to UPDATE, and a data map.
 * copy returns a new event whose map is a shallow copy, or an empty map when data is null.
 */
package com.dorsavia.psrv.agent.handler;

import com.dorsavia.psrv.ws.WSEvent;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class MonitorData implements WSEvent {

    public Action action = Action.UPDATE;
    public String id;
    public Map<String,Object> data;

    @Override
    public Action getAction() {
        return action;
    }

    @Override
    public String getTopic() {
        return "monitor";
    }

    /**
     * Discards its argument; getTopic always returns monitor.
     */
    public void setTopic(String s) {} // noop

    @Nullable
    @Override
    public String getId() {
        return id;
    }

    @Override
    public Map<String, Object> getData() {
        return data;
    }

    public MonitorData copy(){
        MonitorData d = new MonitorData();
        d.id = id;
        d.action = action;
        d.data = data == null ? new HashMap<>() : new HashMap<>(data);
        return d;
    }
}
