/*
 * ViewModel holding per-node data by node id, so it survives configuration changes; the
 * ConcurrentHashMap rejects null ids and null data.
 */
package com.norteren.ab.easy;

import androidx.lifecycle.ViewModel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EasyViewModel extends ViewModel {
    private final Map<String, Object> nodeIdToData = new ConcurrentHashMap<>();

    public Object getData(String nodeId) {
        return nodeIdToData.get(nodeId);
    }

    public void setData(String nodeId, Object data) {
        nodeIdToData.put(nodeId, data);
    }
}
