package com.callazo.logicbuilder.foundation.serialize.nativeformat;

/**
 * Who a control program is being read for. The native serializer checks a file's permissions
 * marker against it: an end user needs the edit permission, a discovery may go on with the upload
 * permission alone, and the all-access tool is not held to the edit permission nor to the rule that
 * every file must carry permissions.
 */
public enum SerializationContext
{
	EndUser(false),
	IsDiscovery(false),
	AllAccessTool(true);

	private final boolean overridesRequiredPermissions;


	SerializationContext(boolean overridesRequiredPermissions)
	{
		this.overridesRequiredPermissions = overridesRequiredPermissions;
	}


	/**
	 * True when a file without permissions may be opened in this context even where the licence
	 * requires every file to carry permissions.
	 */
	public boolean overrideRequiresPermissions()
	{
		return overridesRequiredPermissions;
	}
}
