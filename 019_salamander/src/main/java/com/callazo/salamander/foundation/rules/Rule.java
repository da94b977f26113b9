package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.foundation.project.Project;

/**
 * Interface used to define a rule.
 * evaluate method should be implemented to return true when all conditions are met
 * and then return false otherwise.
 */
public interface Rule {

	/**
	 * Each call evaluates the whole project independently. True means the rule's condition holds.
	 */
	public abstract boolean evaluate(Project project);
}
