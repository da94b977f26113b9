/*
 * Base for savable trial records tied to a Report; the Report constructor passes the new trial to
 * r.addTrial, and getSession and getClient dereference _report, so both need it set.
 */
package com.taltevex.clientmanager.model;

import com.taltevex.clientmanager.store.ObjectData;
import com.taltevex.clientmanager.store.Savable;

public abstract class Trial
	implements Savable
{
	Report _report;
	
	protected Trial()
	{
		_report = null;
	}
	
	protected Trial(Report r)
	{
		r.addTrial(this);
	}
	
	public Report getReport()
	{
		return _report;
	}
	
	public Session getSession()
	{
		return _report.getSession();
	}
	
	public Client getClient()
	{
		return _report.getClient();
	}
	
	public void loadData(ObjectData f)
	{
	}
	
	public void saveData(ObjectData f)
	{
	}
}
