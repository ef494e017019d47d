package com.solrirel.licensing;

/**
 * What a licence can grant: the editors, some editor functions and the algorithms (see
 * {@code EditorType.getRequiredLicenseFeature()} and
 * {@code AlgorithmPlugin.getCorrespondingLicenseFeature()}).
 */
public enum Feature {
	// editors
	PLS, MR, PRC, CB, GSCA,
	// editor functions: fonts, model conversion, Amos import, model themes
	MOFNT, CONVM, INAMO, MOTHM,
	// algorithms
	PLPCA, CBPCA, GPCA, MCOMP, PLSC, ORDPL, BT, ORDBT, BTC, CTA, IPA, PRED, FIMIX, POS, MGA, MGAC,
	PERM, PERMC, PRCBT, MRBT, NCA, NCAPE, LR, CBMGA, CBMI, CBCO, CBMCO, CBBT, GSCAB,
	// a licence granting one of these shuts the program down (the floating backend checks them)
	MUDKKA, LMADSD, DAKMM, KLUDS;

	/** The feature of that name, or null for a name no feature has (a licence may name others). */
	public static Feature parse(String name) {
		if (name == null) {
			return null;
		}
		try {
			return valueOf(name.trim());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
