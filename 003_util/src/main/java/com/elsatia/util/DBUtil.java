package com.elsatia.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This is a helper class for common operations on database types. It contains some handy utility methods that are best
 * not repeated anywhere else.
 */
public class DBUtil
{

    /**
     * Best-practice method to close any JDBC resource. All arguments are closed in hierarchical order. Result sets will
     * be closed before statements and statements before connections. If closing an object
     * generates an exception, the exception is quietly ignored. Passed in null values are also quietly ignored.
     *
     * @param objects any number of supported JDBC objects
     */
    public static void closeQuietly(Object... objects)
    {
        // Three passes close result sets, then statements, then connections, whatever the argument
        // order. Nulls and other types fail every instanceof check and are skipped; an object of
        // several types is closed in each matching pass.
        for (Object o : objects)
        {
            if (o instanceof ResultSet)
            {
                try
                {
                    ((ResultSet)o).close();
                }
                catch (SQLException e)
                {
                    //ignore
                }
            }
        }
        for (Object o : objects)
        {
            if (o instanceof Statement)
            {
                try
                {
                    ((Statement)o).close();
                }
                catch (SQLException e)
                {
                    //ignore
                }
            }
        }
        for (Object o : objects)
        {
            if (o instanceof Connection)
            {
                try
                {
                    ((Connection)o).close();
                }
                catch (SQLException e)
                {
                    //ignore
                }
            }
        }
    }
}
