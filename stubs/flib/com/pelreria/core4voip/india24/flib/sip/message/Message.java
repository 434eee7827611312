// Stand-in written for this project, replacing the bundled SIP stack's Message: a SIP message kept as its text.
package com.pelreria.core4voip.india24.flib.sip.message;

public class Message
{
	private String text;

	public Message(String text)
	{
		this.text = (text != null) ? text : "";
	}

	/** The status line of a response; null for a request. */
	public StatusLine getStatusLine()
	{
		if (!text.startsWith("SIP/2.0 "))
			return null;
		try
		{
			return new StatusLine(Integer.parseInt(text.substring(8, 11)));
		}
		catch (Throwable t)
		{
			return null;
		}
	}

	/** The CSeq header; null when the message has none. */
	public CSeqHeader getCSeqHeader()
	{
		String[] lines = text.split("\r?\n");
		for (int i = 1; i < lines.length && lines[i].length() > 0; i++)
		{
			if (lines[i].regionMatches(true, 0, "CSeq:", 0, 5))
			{
				String[] v = lines[i].substring(5).trim().split("\\s+");
				return new CSeqHeader((v.length > 1) ? v[1] : null);
			}
		}
		return null;
	}

	@Override
	public String toString()
	{
		return text;
	}

	public static class StatusLine
	{
		private int code;

		StatusLine(int code)
		{
			this.code = code;
		}

		public int getCode()
		{
			return code;
		}
	}

	public static class CSeqHeader
	{
		private String method;

		CSeqHeader(String method)
		{
			this.method = method;
		}

		public String getMethod()
		{
			return method;
		}
	}
}
