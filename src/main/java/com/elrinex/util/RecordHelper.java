package com.elrinex.util;

/**
 * 录音辅助: 会话页只创建它, 录音由MediaRecordFunc完成
 */
public class RecordHelper {
}
