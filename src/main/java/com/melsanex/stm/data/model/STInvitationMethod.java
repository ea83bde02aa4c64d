package com.melsanex.stm.data.model;

/**
 * One way to invite a contact: type 1 is email and type 2 is phone. The value is the address or
 * number, the label its kind as the phonebook names it (e.g. "Home"). Not selected until set.
 */
public class STInvitationMethod
{
	private int type;
	private String value;
	private String label;
	private boolean selected;

	public STInvitationMethod(int type, String value, String label)
	{
		this.type = type;
		this.value = value;
		this.label = label;
	}

	public int getType()
	{
		return type;
	}

	public String getValue()
	{
		return value;
	}

	public String getLabel()
	{
		return label;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}
}
