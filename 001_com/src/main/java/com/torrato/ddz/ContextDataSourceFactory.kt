package com.torrato.ddz

import android.content.Context

// Kind 0 hands the upstream source to CachingDataSource; kind 1 builds u3f2m.u3c1u3b5_2 over it.
class ContextDataSourceFactory private constructor(
    private val context: Context,
    private val upstream: u3f2m.b_2,
    private val kind: Int,
) : u3f2m.b_2 {
    /**
     * Keeps the application context, not the one passed in, and uses kind 1.
     */
    constructor(context: Context) : this(context.applicationContext, u3f2m.oh_2(), 1)
    /**
     * Keeps the context as passed and uses kind 0 to wrap it in CachingDataSource.
     */
    constructor(context: Context, upstream: u445u131.u3f3_2) : this(context, upstream, 0)

    /**
     * Every call builds a new upstream source, so no two results share one.
     */
    override fun createDataSource(): u3f2m.y_2 =
        when (kind) {
            0 -> {
                val u = upstream.createDataSource()
                CachingDataSource(context, u)
            }
            else -> {
                val u = upstream.createDataSource()
                u3f2m.u3c1u3b5_2(context, u)
            }
        }
}
