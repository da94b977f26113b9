/*
 * Renders a rule template for one project by copying its element tree into a new dom4j document,
 * keeping element names, attributes and text. Elements named rule, in any letter case, act as
 * conditions. Their content is spliced into the parent in place of the rule element only if the
 * Rule named by their class attribute evaluates true.
 */
package com.callazo.salamander.foundation.rules;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.util.Iterator;

import org.dom4j.Element;
import org.dom4j.Node;

public class RuleTransformer implements PDDConstants {
	
	private Project project = null;
	private Element ruleTemplate = null;
	private RuleLoader ruleLoader = new RuleLoader();
	
	public RuleTransformer(Project project, Element ruleTemplate) {
		this.project = project;
		this.ruleTemplate = ruleTemplate;
	}
	
	/**
	 * The copy always lands inside a div, and either the div itself or the enclosing html root is
	 * returned.
	 */
	public Element render(boolean includeHeader) {
		Element rootElement;
		Element result;
		if (!includeHeader) {
			rootElement = Dom4JUtility.createDocument("div");
			result = rootElement;
		}
		else {
			Element html = Dom4JUtility.createDocument("html");			
			Element body = html.addElement("body");
			Element div = body.addElement("div");
			rootElement = div;
			result = html;
		}
		transform(ruleTemplate, rootElement);
		return result;
	}
	
	private void transform(Element source, Element result) {
		Element copyElement = null;
		if (source.getName().equalsIgnoreCase("rule")) {
			//content of a failing rule is left out; the rule element itself is never copied
			if (!evaluateRule(source)) {
				return;
			}
			copyElement = result;
		}
		else {			
			copyElement = result.addElement(source.getName());
			copyElement.appendAttributes(source);
		}
		
		// Only text and element children are copied, so comments, CDATA and other node types are
		// dropped.
		Iterator childNodeIterator = source.nodeIterator();
		while (childNodeIterator.hasNext()) {	
			Node childNode = (Node)childNodeIterator.next();
			if (childNode.getNodeType() == Node.TEXT_NODE) {
				copyElement.addText(childNode.getText());
			}
			else if (childNode.getNodeType() == Node.ELEMENT_NODE) {
				transform((Element)childNode, copyElement);
			}
		}
	}
	
	/**
	 * A missing class attribute or an unregistered name yields false, so that rule's content is
	 * left out instead of raising an error.
	 */
	private boolean evaluateRule(Element ruleElement) {
		boolean result = false;
		String classPath = ruleElement.attributeValue("class");
		Rule rule = ruleLoader.getRule(classPath);
		if (rule != null) {
			result = rule.evaluate(project);
		}
		return result;
	}	
}
