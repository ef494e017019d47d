/*
 * Three treatments of indicator data, each with a numeric id and two flags saying whether values
 * are centred to zero mean and scaled to unit variance. fromId maps a stored id back to a
 * constant. The label, toString and getHumanReadableName all go through getLabel.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

public enum IndicatorTreatment implements HumanReadableSettingsProvider{	
	/**
	 * The constructor takes the id, then unitVariance, then zeroMean. So UNSTANDARDIZED has
	 * neither flag, MEAN_CENTERED has only zero mean, and STANDARDIZED has both.
	 */
	UNSTANDARDIZED(1, false, false),
	MEAN_CENTERED(2, false, true),
	STANDARDIZED(3, true, true);	
	
    /**
     * Searches the ids 1 to 3 in turn. Any other id, for example 0, returns null, so callers must
     * handle a missing treatment.
     */
    public static IndicatorTreatment fromId(long id) {
        for (IndicatorTreatment w : values()) {
         if (id == w.getId()) {
          return w;
         }
        }
        return null;
       }
	
	private final int id;
	private final boolean unitVariance;
	private final boolean zeroMean;
	
	private IndicatorTreatment(int id, boolean unitVariance, boolean zeroMean) {
		this.id = id;
		this.unitVariance = unitVariance;
		this.zeroMean = zeroMean;
	}
	
	public String getHumanReadableName() {
		return this.getLabel().translation();
	}
	
	public long getId() {
		return id;
	}
	
	public ITranslationKey getLabel() {
		switch(this) {
		case MEAN_CENTERED:
			return Messages.ConfigurationDialog_mean_centered;
		case STANDARDIZED:
			return Messages.ConfigurationDialog_standardized;
		case UNSTANDARDIZED:
			return Messages.ConfigurationDialog_unstandardized;
		default:
			return null;
		}
	}

	public boolean isUnitVariance() {
		return unitVariance;
	}

	public boolean isZeroMean() {
		return zeroMean;
	}

	@Override
	public String toString() {
		return getLabel().translation();
	}
}
