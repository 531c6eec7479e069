package com.torvinor.bossconfiglib

import h.a.j_2
import q.k0.a
import q.k0.m_2
import q.k0.r

/**
 * Both methods take an access key and the parameter map; the debug variant adds a debug value
 * defaulting to 1.
 */
interface BossPlatformApi {
    /**
     * 线上环境配置下发
     */
    @m_2("conf")
    fun getConfig(
        @r("accesskey") accesskey: String,
        @a params: Map<String, String>
    ): j_2<String>

    /**
     * debug环境配置下发
     */
    @m_2("conf")
    fun getDebugConfig(
        @r("debug") debug: Int = 1,
        @r("accesskey") accesskey: String,
        @a params: Map<String, String>
    ): j_2<String>

}
