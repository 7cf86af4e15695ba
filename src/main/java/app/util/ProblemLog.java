/*
 * Lazily created shared collector of problem messages. Callers add text, and dump prints the
 * collected items between begin and end markers on standard output and returns them as
 * newline-separated text, which createPanel shows in a wrapped, scrollable text area. A repeated
 * message is stored once, and items come out in hash order rather than the order they were added.
 */
package app.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ProblemLog
{
	private static ProblemLog instance;
	private Set<String> items = new HashSet<String>();
	private boolean enabled = true;
	
	public static ProblemLog getInstance()
	{
		if(instance == null)
		{
			instance = new ProblemLog();
		}
		
		return instance;
	}
	
	public void clear()
	{
		items.clear();
	}
	
	public void add(String message)
	{
		items.add(message);
	}
	
	public boolean hasItems()
	{
		return !items.isEmpty();
	}
	
	public String dump()
	{
		StringBuffer buf = new StringBuffer();
		Iterator<String> iter = items.iterator();
		System.out.println("BEGIN PROBLEM ITEMS");
		while(iter.hasNext())
		{
			String logItem = iter.next();
			System.out.println(logItem);
			buf.append(logItem).append("\n");
		}
		System.out.println("END OF PROBLEM ITEMS");
		
		return buf.toString();
	}
	
	public JScrollPane createPanel(String messages)
	{
		JTextArea text = new JTextArea(messages);
		// The given messages come first, and the logged items are appended directly after them
		// with no separator.
		text.append(dump());
		
		text.setRows(10);
		text.setColumns(50);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		
		return new JScrollPane(text);
	}
	
	public void setEnabled(boolean enable)
	{
		this.enabled = enable;
	}
	
	public boolean isEnabled()
	{
		return enabled;
	}
}
