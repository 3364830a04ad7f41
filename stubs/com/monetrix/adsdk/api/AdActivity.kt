// Stand-in for the Monetrix SDK (com.monetrix.adsdk): only the members this library calls; not the real SDK.
package com.monetrix.adsdk.api

import android.app.Activity

/** The activity full screen ads would be shown in. */
class AdActivity : Activity()
