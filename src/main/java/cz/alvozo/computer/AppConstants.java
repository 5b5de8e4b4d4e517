/*
 * Shared constants: three groups of package-name strings and a set of fixed custom ad sizes built
 * from a width and a height. The values are static final fields on an interface, so any class can
 * read them without creating an object.
 */
package cz.alvozo.computer;

import com.google.android.gms.ads.AdSize;

public interface AppConstants {
	/*** Family App packages ***/
	
	// Blesk
	public static final String[] BLESK_PACKAGES = new String[] { "cz.ringieraxelspringer.bleskgoogle", "cz.ringieraxelspringer.bleskras", "cz.ringieraxelspringer.blesk" };
	// Reflex
	public static final String[] REFLEX_PACKAGES = new String[] { "cz.ringieraxelspringer.reflexgoogle", "cz.ringieraxelspringer.reflex", "cz.ringieraxelspringer.reflex2" };
	// iSport
	public static final String[] ISPORT_PACKAGES = new String[] { "cz.ringieraxelspringer.iSport", "cz.ringieraxelspringer.iSport.samsungapps", "cz.ringieraxelspringer.iSport.se" };
	
	
	
	/*** Ad sizes ***/
	public static final AdSize AD_SIZE_300X250 = new AdSize(300, 250);
	/**
	 * Each AdSize takes the width first and then the height, so 480x300 is wider than it is tall.
	 */
	public static final AdSize AD_SIZE_300X300 = new AdSize(300, 300);
	public static final AdSize AD_SIZE_336X280 = new AdSize(336, 280);
	public static final AdSize AD_SIZE_300X600 = new AdSize(300, 600);
	public static final AdSize AD_SIZE_480X300 = new AdSize(480, 300);
}
