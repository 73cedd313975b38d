/*
 * Two service versions whose toString returns the short labels v1 and v2.
 */
package com.pelvera.android.framework.data;

public enum GpsServiceVersion {
	VERSION_1 {
		@Override
		public String toString() {
			return "v1";
		}
	},
	VERSION_2 {
		@Override
		public String toString() {
			return "v2";
		}
	}
}
