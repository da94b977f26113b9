/*
 * Evaluates to false for every project without reading it, so RuleTransformer always omits the
 * template content it guards.
 */
package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;

public class XReferenceAHUFactoryControls implements Rule {

	/**
	 * This rule never fires.
	 */
	@Override
	public boolean evaluate(Project project) {
		return false;
	}
}
