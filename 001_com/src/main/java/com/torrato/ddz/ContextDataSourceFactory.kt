/*
 * Builds Media3 data sources by creating a fresh upstream source on each call and wrapping it. The
 * one-argument constructor uses the application context and an HTTP upstream with kind 1. The
 * two-argument constructor keeps the context as given and uses kind 0.
 */
package com.torrato.ddz

import android.content.Context
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource

// Kind 0 hands the upstream source to CachingDataSource; kind 1 builds DefaultDataSource over it.
class ContextDataSourceFactory private constructor(
    private val context: Context,
    private val upstream: DataSource.Factory,
    private val kind: Int,
) : DataSource.Factory {
    constructor(context: Context) : this(context.applicationContext, DefaultHttpDataSource.Factory(), 1)
    constructor(context: Context, upstream: DataSource.Factory) : this(context, upstream, 0)

    override fun createDataSource(): DataSource =
        when (kind) {
            0 -> {
                val u = upstream.createDataSource()
                CachingDataSource(context, u)
            }
            else -> {
                val u = upstream.createDataSource()
                // DefaultDataSource reads local file, asset and content URIs itself and hands
                // other schemes, such as http, to u.
                DefaultDataSource(context, u)
            }
        }
}
