/*
 * Error codes as negative integers; each constant keeps its number in mValue, returned by
 * getValue, and the constant names are the only other distinction between them.
 */
package com.tencent.trro;

public enum ErrorCode {

    INVALID_INIT_OPTIONS(-1),                  ///< 初始化失败，参数错误
    INIT_FALID(-2),                  ///< 初始化失败，底层资源释放
    CONNETCT_TIME_OUT(-3),                  ///< 连接超时
    INVALID_CONTORL_DATA_PARAM(-4),                  ///< 设置控制数据失败，参数错误
    INVALID_CONNECT_PARAM(-5),                  ///< 连接失败，参数错误
    NULL_POINT_OBJECT(-5),                   ///< 接收的对端空指针

    ;

    public int mValue;

    ErrorCode(int value) {
        mValue = value;
    }

    public int getValue(){
        return mValue;
    }
}
