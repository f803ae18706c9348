package com.landaza.generic.extensions

import android.content.Context
import org.xbill.DNS.Lookup
import org.xbill.DNS.ResolverConfig
import org.xbill.DNS.config.AndroidResolverConfigProvider

/**
 * Gives dnsjava the context it needs to read the device's DNS servers on Android, and has it read them again.
 */
fun Lookup.prepare(context: Context) {
    // The context must be set before refresh, which reads the servers through it.
    AndroidResolverConfigProvider.setContext(context)
    ResolverConfig.refresh()
}
