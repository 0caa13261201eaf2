/*
 * Single callback through which a caller receives one result map.
 */
package com.draletec.tool;

import java.util.Map;

/**
 * 回调接口：OAIDTool 把结果（code、data、msg）交给调用方
 */
public interface OAIDInterface {
    void onOaidCallBack(Map<String, Object> map);
}
