// Stand-in for the Bigo Ads SDK (sg.bigo.ads.api): only the members this library calls; not the real SDK.
package sg.bigo.ads.api

class AdError(val code: Int, val message: String)
