package com.cleversolutions.ads

/**
 * The content of the app's own last page ad.
 */
class LastPageAdContent
