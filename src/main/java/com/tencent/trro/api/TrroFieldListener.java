package com.tencent.trro.api;

/**
 * GatewayNative.nativeSetListener accepts EventListener, the subtype of this interface that adds
 * onEncodeFrameInfo.
 */
public interface TrroFieldListener {

    /**
     * 错误报告
     *
     * @param code 错误码
     * @param msg  详细信息
     */
    void onError(int code, String msg);

    /**
     * 信令状态
     *
     * @param runningCode 状态码
     */
    void onSignalState(int runningCode);

    /**
     * 云端会话状态回调
     *
     * @param runningCode 运行情况
     * @param code        错误码
     */
    void onState(int runningCode, int code);

    /**
     * 操作权限请求
     *
     * @param userId    用户信息
     * @param operation 操作权限
     */
    void onOperationPermissionRequest(String userId, int operation);

    /**
     * 媒体状态
     *
     * @param streamIndex       流序号
     * @param code              错误码
     * @param videoStatusIn     接收视频状态
     * @param videoStatusOut    发送视频状态
     * @param videoInputBytes   接收视频总字节数
     * @param videoOutputBytes  发送视频总字节数
     * @param totalPackLoss     当前丢包率
     */
    void onMediaState(int streamIndex, int code, int videoStatusIn, int videoStatusOut,
                      long videoInputBytes, long videoOutputBytes, int totalPackLoss);

    /**
     * 音频状态
     */
    void onAudioState(int streamIndex, int code, int videoStatusIn, int videoStatusOut,
                      long videoInputBytes, long videoOutputBytes, int totalPackLoss);

    /**
     * 延时统计
     */
    void onLatencyReport(int streamIndex, int bpsOutVideo);

    /**
     * 控制端发来的数据
     *
     * @param controllerId 发送方（控制端）ID
     * @param msg          数据内容
     * @param len          数据长度
     * @param timestamp    时间戳
     */
    void onControlData(String controllerId, String msg, int len, int timestamp);
}
