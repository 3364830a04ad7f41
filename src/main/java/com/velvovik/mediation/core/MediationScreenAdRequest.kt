/*
 * Full screen requests, with one subtype per format, so an adapter can overload loadAd for
 * interstitial, rewarded and app open.
 */
package com.velvovik.mediation.core

/**
 * The request of a full screen ad.
 */
interface MediationScreenAdRequest : MediationAdUnitRequest

interface MediationInterstitialAdRequest : MediationScreenAdRequest

interface MediationRewardedAdRequest : MediationScreenAdRequest

interface MediationAppOpenAdRequest : MediationScreenAdRequest
