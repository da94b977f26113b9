package com.taltevex.clientmanager.model;

import com.taltevex.clientmanager.store.ObjectData;
import com.taltevex.clientmanager.store.Savable;

/**
 * Container for basic information on medical insurance.
 * This information includes:
 * <ul>
 * <li><b>Insured:</b> the name of the primary subscriber.</li>
 * <li><b>Subscriber's Birthdate:</b> the birthdate of the primary subscriber.</li>
 * <li><b>Insurance Provider:</b> the name and possibly type of the insurance provider.</li>
 * <li><b>Insurance ID:</b> the ID of the primary subscriber.</li>
 * <li><b>Grouping Code:</b> the grouping code, if any, related to the subscription.</li>
 * <li><b>Prior Authorization Number:</b> the prior authorization number, if any.</li>
 * <li><b>Provider's Phone Number:</b> to verify insurance.</li>
 * <li><b>Provider's Address:</b>
 * the address to which invoices should be sent, to bill the insurance provider.</li>
 * </ul>
 **/
public class InsuranceInfo implements Savable
{

	/**
	 * Text fields default to the empty string rather than null. The birthdate and, after loadData,
	 * the ID may still be null.
	 */
	private String _subscriber = "";
	private SimpleDate _subscriberBirthdate = null;
	private String _company = "";
	private String _ID = "";
	private String _groupCode = "";
	private String _priorAuthNum = "";
	private String _phone = "";
	private String _address = "";

	public InsuranceInfo()
	{super();}

	public void setSubscriber(String subsc)
	{
		_subscriber = subsc;
	}

	public String getSubscriber()
	{
		return _subscriber;
	}

	public void setSubscriberBirthdate(SimpleDate date)
	{
		_subscriberBirthdate = date;
	}

	public SimpleDate getSubscriberBirthdate()
	{
		return _subscriberBirthdate;
	}

	public String getGroupCode()
	{
		return _groupCode;
	}
	
	public void setGroupCode(String groupCode)
	{
		_groupCode = groupCode;
	}
	
	public String getAddress()
	{
		return _address;
	}

	public void setAddress(String insuranceAddress)
	{
		_address = insuranceAddress;
	}

	public String getCompany()
	{
		return _company;
	}

	public void setCompany(String insuranceCompany)
	{
		_company = insuranceCompany;
	}

	public String getID()
	{
		return _ID;
	}

	public void setID(String insuranceID)
	{
		_ID = insuranceID;
	}

	public String getPhone()
	{
		return _phone;
	}

	public void setPhone(String insurancePhone)
	{
		_phone = insurancePhone;
	}
	
	public String getPriorAuthNum()
	{
		return _priorAuthNum;
	}
	
	public void setPriorAuthNum(String priorAuthNum)
	{
		_priorAuthNum = priorAuthNum;
	}

	public String toString()
	{
		return _subscriber + ": " + _company;
	}

	/**
	 * Keys must match those in saveData. The ID uses a null default where the other text fields
	 * use "", so a saved record without an ID gives getID() null.
	 */
	public void loadData(ObjectData data)
	{
		_subscriber = data.getString("subscriber", "");
		// Missing from stored data, the birthdate stays null.
		_subscriberBirthdate = (SimpleDate)data.get("subscriberBirthdate", SimpleDate.class, null);
		_company = data.getString("insuranceCompany", "");
		_ID = (String)data.get("insuranceID", String.class, null);
		_groupCode = data.getString("groupCode", "");
		_priorAuthNum = data.getString("priorAuthNum", "");
		_phone = data.getString("insurancePhone", "");
		_address = data.getString("insuranceAddress", "");
	}
	public void saveData(ObjectData data)
	{
		data.put("subscriber", _subscriber);
		data.put("subscriberBirthdate", _subscriberBirthdate);
		data.put("insuranceCompany", _company);
		data.put("insuranceID", _ID);
		data.put("groupCode", _groupCode);
		data.put("priorAuthNum", _priorAuthNum);
		data.put("insurancePhone", _phone);
		data.put("insuranceAddress", _address);

	}

}
