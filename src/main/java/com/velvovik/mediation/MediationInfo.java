/*
 * Read-only access to one unit's mediation settings: network ids, labels, level, raw and parsed
 * settings, string parameters, and key lookup by ad type and banner size.
 */
package com.velvovik.mediation;

import com.cleversolutions.ads.AdSize;
import com.velvovik.mediation.core.MediationParameters;

/**
 * The settings of one mediation unit: its network, label and the network parameters.
 */
public interface MediationInfo extends MediationParameters {
    int getSourceId();

    String getNet();

    String getLabel();

    String getUnitLabel();

    String getIdentifier();

    int getLvl();

    String getSettings();

    MediationSettings readSettings();

    String getStrParameter(String key);

    /**
     * The settings key of the unit [name] for the ad [type] flag and banner [size], or null.
     */
    String key(String name, int type, AdSize size, boolean allowMrec, boolean allowLeader);

    void freeMemory();
}
