package com.velvovik.mediation.core

/**
 * The request to load an ad as a bid, priced by the network.
 */
interface MediationAdBidRequest : MediationAdUnitRequest
