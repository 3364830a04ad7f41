package com.velvovik.internal.lastpagead

/**
 * Shows the app's own last page ad.
 */
internal class LastPageAdManager
