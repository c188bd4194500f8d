/*
 * Carries a request to invoke a JMX operation: an object name, an operation name, argument values
 * with a separate array of type names, and a process id. Jackson creates it through the annotated
 * constructor, matching each JSON property to the parameter of the same name, and the setters let
 * callers change any field afterwards. The arrays are stored exactly as passed, with no checks on
 * length or null.
 */
package com.dorsavia.psrv.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class JMXExecutionQuery {
    String objectName;
    String jmxCall;
    /**
     * Values and their type names are held in two separate arrays; nothing here checks that their
     * lengths agree.
     */
    Object[] jmxParamsList;
    String[] jmxParamsTypeList;
    String processId;

    public String getObjectName() { return objectName; }
    public String getJmxCall() { return jmxCall; }
    public Object[] getJmxParamsList() { return jmxParamsList; }
    public String[] getJmxParamsTypeList() { return jmxParamsTypeList; }
    public String getProcessId() { return processId; }
    public void setObjectName(String objectName) { this.objectName = objectName; }
    public void setJmxCall(String jmxCall) { this.jmxCall = jmxCall; }
    public void setJmxParamsList(Object[] jmxParamsList) { this.jmxParamsList = jmxParamsList; }
    public void setJmxParamsTypeList(String[] jmxParamsTypeList) { this.jmxParamsTypeList = jmxParamsTypeList; }
    public void setProcessId(String processId) { this.processId = processId; }

    /**
     * Jackson passes null for any property missing from the JSON, so every field may be null after
     * deserialization.
     */
    @JsonCreator
    public JMXExecutionQuery (@JsonProperty("objectName") String objectName,
                              @JsonProperty("jmxCall") String jmxCall,
                              @JsonProperty("jmxParamsList") Object[] jmxParamsList,
                              @JsonProperty("jmxParamsTypeList") String[] jmxParamsTypeList,
                              @JsonProperty("processId") String processId) {
        this.objectName = objectName;
        this.jmxCall = jmxCall;
        this.jmxParamsList = jmxParamsList;
        this.jmxParamsTypeList = jmxParamsTypeList;
        this.processId = processId;
    }
}
