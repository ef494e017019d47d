package com.solrirel.api.settings;

import com.solrirel.HumanReadableSettingsProvider;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;

public class InitialWeight implements HumanReadableSettingsProvider,Serializable{
	
	/**
	 * Keep this fixed; changing it stops previously serialized instances from being read back.
	 */
	private static final long serialVersionUID = -5103463407989734235L;
	
		/**
		 * These attribute names are the persisted XML keys, so renaming them breaks reading
		 * existing files.
		 */
		@Attribute(name = "mv")
	    private  String mv;
	 
	    @Attribute(name = "lv")
	    private  String lv;
	 
	    @Attribute(name="weight")
	    private double  weight;

		/**
		 * A no-argument constructor lets deserializers create the object before filling its
		 * fields.
		 */
		public InitialWeight() {
			super();
		}

		public InitialWeight(String mv, String lv, double weight) {
			super();
			this.mv = mv;
			this.lv = lv;
			this.weight = weight;
		}
		/**
		 * @param mv the mv to set
		 */
		public void setMv(String mv) {
			this.mv = mv;
		}

		/**
		 * @param lv the lv to set
		 */
		public void setLv(String lv) {
			this.lv = lv;
		}

		/**
		 * @return the mv
		 */
		public String getMv() {
			return mv;
		}

		/**
		 * @return the lv
		 */
		public String getLv() {
			return lv;
		}

		/**
		 * @return the weight
		 */
		public double getWeight() {
			return weight;
		}

		/**
		 * @param weight the weight to set
		 */
		public void setWeight(double weight) {
			this.weight = weight;
		}

	   
}
