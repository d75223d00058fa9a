/*
 * Closes JDBC objects given in any order: all result sets first, then statements, then
 * connections, ignoring SQLExceptions and skipping nulls and other types.
 */
package com.elsatia.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Utilities for database handling
 */
public class DBUtil
{
	/**
	 * Separate passes keep that order even for arguments such as (conn, rs).
	 */
	public static void closeQuietly(Object ...oo)
	{
		for(Object o : oo)
		{
			if (o instanceof ResultSet)
			{
				try
				{
					((ResultSet)o).close();
				}
				catch (SQLException ignore)
				{
				}
			}
		}

		for(Object o : oo)
		{
			if (o instanceof Statement)
			{
				try
				{
					((Statement)o).close();
				}
				catch (SQLException ignore)
				{
				}
			}
		}

		for(Object o : oo)
		{
			if (o instanceof Connection)
			{
				try
				{
					((Connection)o).close();
				}
				catch (SQLException ignore)
				{
				}
			}
		}

	}
}
