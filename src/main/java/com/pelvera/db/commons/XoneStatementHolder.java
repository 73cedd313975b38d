/*
 * Keeps a list of statements whose add, remove, clear and cancelAll lock on one private object.
 * cancelAll asks every statement to cancel the given process, then empties the list.
 */
package com.pelvera.db.commons;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class XoneStatementHolder extends ArrayList<Statement> 
{
	private final Object m_locker = new Object();
	
	public void cancelAll(int PID)
	{
		synchronized(m_locker)
		{
			for (Statement statement : this)
				statement.cancelProcess(PID);

			this.clear();
		}
	}

	@Override
	public boolean add(Statement object) 
	{
		synchronized(m_locker)
		{
			return super.add(object);
		}
	}

	@Override
	public boolean remove(Object object) 
	{
		synchronized(m_locker)
		{
			return super.remove(object);
		}
	}

	@Override
	public void clear() 
	{
		synchronized(m_locker)
		{
			super.clear();
		}
	}
}
