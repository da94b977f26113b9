/*
 * Runs the logic renderer with no user interface. initialize builds its own localization object
 * and Foundation from the stored application context, then passes both to the base initialization.
 * Any failure is printed and rethrown as IllegalStateException.
 */
package com.callazo.logicbuilder.foundation.equipmentbuilder;

import com.callazo.green.common.foundation.RemoteAuthentication;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.salamander.common.renderer.ControlProgramDescriptor;

public class HeadlessLogicRenderer extends AbstractLogicRenderer
{

	private Foundation.ApplicationContext applicationContext;


	public HeadlessLogicRenderer(SerializationContext serializationContext, Foundation.ApplicationContext applicationContext)
	{
		super(serializationContext);
		this.applicationContext = applicationContext;
	}


	@Override
	public String getRendererName()
	{
		return "Headless";
	}


	@Override
	public void initialize()
	{
		try
		{
			InternationalizationLord internationalizationLord = new InternationalizationLord();
			// The resource directory is registered before Foundation.initialize, which receives
			// this same resource lord.
			internationalizationLord.getResourceLord().addResourceDirectory(Foundation.RESOURCES_DIRECTORY);
			Foundation foundation = new Foundation(applicationContext);
			foundation.initialize(internationalizationLord.getResourceLord(), internationalizationLord.getLanguageFontRelations(),
					internationalizationLord.getCurrentApplicationLanguageInfo(), false, new HeadlessLogicBuilderRemoteAuthentication());

			super.initialize(foundation, internationalizationLord);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new IllegalStateException("Headless renderer could not be initialized", e);
		}
	}


	@Override
	public void initializeForTesting(Foundation foundation, InternationalizationLord internationalizationLord)
	{
		// Skips building a Foundation and uses the one the test supplies; the base initialize
		// still ignores any call after the first.
		super.initialize(foundation, internationalizationLord);
	}


	/**
	 * The headless renderer does not track a current program, so this method does nothing.
	 */
	@Override
	public void setCurrentControlProgram(ControlProgramDescriptor controlProgram)
	{

	}

	/**
	 * Accepts only one fixed user name and password pair and returns a result carrying fixed
	 * values; any other pair gets null.
	 */
	private class HeadlessLogicBuilderRemoteAuthentication implements RemoteAuthentication
	{

		@Override
		public RemoteAuthentication.Result authenticate(String userName, String password, String authenticationType) throws Exception
		{
			if (userName.equals("equipmentbuilder") && password.equals("whatever"))
			{
				return new RemoteAuthentication.Result(userName, authenticationType, "\u00dfaL891kc\u00fc01", "0");
			}
			return null;
		}

	}
}
