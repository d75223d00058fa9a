package com.elsatia.util;

/**
 * This enum is used to validate the values of the individual cron fields.
 */
public enum CronValidator
{
    /**
     * Bounds are inclusive.
     */
    DAY_OF_MONTH(1, 31),
    DAY_OF_WEEK(1, 7),
    HOUR(0, 23),
    MINUTE(0, 59),
    MONTH(1, 12),
    YEARS(0, 9999);

    private static final String ALL = "*";
    private final int _min;
    private final int _max;

    private CronValidator(int min, int max)
    {
        this._min = min;
        this._max = max;
    }

    /**
     * This validates each comma delimited value passed into the enum.
     * @param value The comma delimited value to be validated.
     * @return If the entire String input passes validation true is returned otherwise false.
     */
    public boolean isValid(String value)
    {
        // split drops trailing empty strings, so "," gives no tokens and is rejected; a leading
        // empty token, as in ",1", fails below.
        String[] splitValues = value.split(",");

        if (splitValues.length == 0)
        {
            return false;
        }

        for (String token : splitValues)
        {
            if (!isValidCronToken(token))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * This validates a cron token.
     * @param value The cron token to be validated.
     * @return true if the cron token matches the supported syntax, false otherwise.
     */
    private boolean isValidCronToken(String value)
    {
        if (StringUtil.isEmpty(value))
        {
            return false;
        }

        // The -1 keeps a trailing empty part, so "1-" or "*/" fails as blank below.
        String[] splitValues = value.split("[-/]", -1);

        for (String token : splitValues)
        {
            if (!ALL.equals(token))
            {
                if (StringUtil.isBlank(token))
                {
                    return false;
                }
                try
                {
                    int number = NumberUtil.toInteger(token);
                    if (number < _min || number > _max)
                    {
                        return false;
                    }
                }
                catch (NumberFormatException ex)
                {
                    return false;
                }
            }
        }
        return true;
    }
}
