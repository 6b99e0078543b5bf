package com.duowan.hiyo.crash

/**
 * @Description: crash处理接口
 */
interface CrashReporter {
    /**
     * 是否是自己需要处理的异常
     */
    fun shouldHandle(throwable:Throwable):Boolean

    /**
     * 异常处理
     */
    fun handle(throwable:Throwable):Boolean

    /**
     * 初始化
     */
    fun init()
}
