/*
 * Iterates the app settings' providers with the given source id; for source 32 the network name
 * must match too. Null settings give an empty iterator.
 */
package com.velvovik.internal.content

import com.velvovik.internal.AppSettings
import com.velvovik.mediation.core.MediationParameters

/**
 * The providers of one source in the app settings; a custom source (32) matches by name too.
 */
internal class ParamIterator(settings: AppSettings?, sourceId: Int, sourceName: String?) :
    Iterator<MediationParameters> by settings?.providers.orEmpty().filter({
        it.sourceId == sourceId && (sourceId != 32 || it.net == sourceName)
    }).iterator()
