package com.solsaza.nmp;

import java.util.List;

/**
 * Stores a single configuration setting from the SUT.
 * 
 */
public class NMPSetting
{
	/**
	 * The category of the setting.
	 */
	public String Category;
	
	/**
	 * The name of the setting.
	 */
	public String Name;
	
	/**
	 * The value of the setting.
	 */
	public String Value;
	
	/**
	 * Fields 1 to 3 are category, name and value, and field 0 is not read. Returns false only with
	 * fewer than four fields, and extra fields are ignored.
	 */
	protected boolean parseNMP_Setting(List<String> fields)
	{
		if (fields.size() < 4) return false;
		
		try
		{
			this.Category = fields.get(1);
			this.Name = fields.get(2);
			this.Value = fields.get(3);
		}
		catch (IndexOutOfBoundsException e)
		{
			// If we have the mandatory fields then we are OK
		}
		
		return true;
	}	
}
