package com.landaza.generic.extensions

import android.content.Context
import android.os.Build
import org.xbill.DNS.Lookup
import org.xbill.DNS.ResolverConfig
import org.xbill.DNS.config.AndroidResolverConfigProvider

/**
 * Readies dnsjava for the device's network before a lookup: from Android 8 on, dnsjava finds the
 * DNS servers only through a Context. Off Android, dnsjava keeps its own settings (`dns.server`).
 */
fun Lookup.prepare(context: Context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        AndroidResolverConfigProvider.setContext(context.applicationContext)
        // Re-read the servers now that the context is set, so no configuration read before it
        // stays in use.
        ResolverConfig.refresh()
    }
}
