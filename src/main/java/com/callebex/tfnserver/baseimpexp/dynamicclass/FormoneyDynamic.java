/*
 * Gives callers one lazily created shared instance of a DynamicBaseFaced subclass that overrides
 * nothing, so every inherited hook applies.
 */
package com.callebex.tfnserver.baseimpexp.dynamicclass;

import org.apache.log4j.Category;

public class FormoneyDynamic extends DynamicBaseFaced {
	Category logger = Category.getInstance(BusiUnitsDynamic.class);
	private static FormoneyDynamic formoneydynamic;

	public static FormoneyDynamic getInstance() {
		if (formoneydynamic == null) {
			formoneydynamic = new FormoneyDynamic();
		}
		return formoneydynamic;
	}

	
}
