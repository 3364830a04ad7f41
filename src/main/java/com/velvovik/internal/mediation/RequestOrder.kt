/*
 * Sorts requests by descending floor with nulls last: floors 1.5, null, 3.0 sort to 3.0, 1.5,
 * null.
 */
package com.velvovik.internal.mediation

import com.velvovik.internal.content.AdLoadRequest

/**
 * The waterfall order: the highest floor first, empty slots last.
 */
internal object RequestOrder {
    val comparator: (AdLoadRequest?, AdLoadRequest?) -> Int = { a, b ->
        (b?.floor ?: Double.NEGATIVE_INFINITY).compareTo(a?.floor ?: Double.NEGATIVE_INFINITY)
    }
}
