// Stand-in for the Chartboost SDK (com.chartboost.sdk): only the members this library calls; not the real SDK.
package com.chartboost.sdk

/** Names the mediation that loads Chartboost ads. */
class Mediation(val name: String, val libraryVersion: String, val adapterVersion: String)
