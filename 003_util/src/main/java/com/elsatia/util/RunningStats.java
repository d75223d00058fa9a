package com.elsatia.util;

/**
 * Simple stats class for keeping track of running stats.  It is based on the running mean and sum of squares
 * necessary for calculating mean and standard deviation. Multiple instances of this class can be combined using the
 * method add(RunningStats).
 */
public class RunningStats
{
    private int _count;
    private long _total;
    // running mean and running sum of squared differences from the mean
    private double _runningMk;
    private double _runningSk;

    public RunningStats()
    {
        this(0, 0, 0.0, 0.0);
    }

    /**
     * The mean is rebuilt from total and count, e.g. count 4 and total 10 give 2.5.
     */
    public RunningStats(int count, long total, double runningSk)
    {
        this(count, total, getRunningMk(total, count), runningSk);
    }

    private RunningStats(int count, long total, double runningMk, double runningSk)
    {
        _count = count;
        _total = total;
        _runningMk = runningMk;
        _runningSk = runningSk;
    }

    /**
     * Returns the number of values tracked for this RunningStats object.
     */
    public int getCount()
    {
        return _count;
    }

    /**
     * Returns the total added for this RunningStats object.
     */
    public long getTotal()
    {
        return _total;
    }

    /**
     * Returns the running sum of squares for this RunningStats.  Used for calculating the variance.
     */
    public double getRunningVarianceSum()
    {
        return _runningSk;
    }

    /**
     * Adds the given value.
     */
    public void add(long value)
    {
        // For values 2 then 4, the mean goes from 2 to 3 and the sum becomes 2 * (4 - 3) = 2, an
        // unbiased variance of 2 / 1 = 2.
        ++_count;
        _total += value;
        if (_count == 1)
        {
            // the first value becomes the running mean
            _runningMk = value;
            return;
        }

        double delta = value - _runningMk;
        _runningMk += delta / _count;
        _runningSk += delta * (value - _runningMk);
    }

    /**
     * Adds the given RunningStats.
     */
    public void add(RunningStats stats)
    {
        if (stats == null || stats._count == 0)
        {
            return;
        }

        add(stats._count, stats._total, stats._runningMk, stats._runningSk);
    }

    /**
     * Merges two partial results. For {2,4} (mean 3, sum 2) and {6,8} (mean 7, sum 2), delta is 4.
     * The mean becomes 3 + 4 * 2/4 = 5, and the sum becomes 2 + 2 + 16 * (2*2/4) = 20. When this
     * instance is empty, the result is just the other's mean and sum.
     */
    private void add(int countB, long totalB, double runningMkB, double runningSkB)
    {
        // A single value's total equals the value itself, so the single-value update applies.
        if (countB == 1)
        {
            add(totalB);
            return;
        }

        // Both formulas need the old _count, so the count and total fields are updated only
        // afterwards.
        int count = _count + countB;
        double delta = runningMkB - this._runningMk;
        _runningMk += delta * ((double)countB / count);
        _runningSk += runningSkB + delta * delta * ((double)_count * countB / count);

        _count += countB;
        _total += totalB;
    }

    /**
     * Returns the average or mean value for this instance.
     */
    public double getMean()
    {
        // Taken from total rather than the running mean; with no values it is 0.
        return getRunningMk(_total, _count);
    }

    /**
     * Returns the biased variance for this instance, which can be expected to be smaller than the true variance when
     * sampled like this, since the true running mean is not known.
     */
    public double getBiasedVariance()
    {
        // Fewer than two values give 0 rather than dividing by a zero or one count.
        return _count > 1 ? _runningSk / _count : 0.0d;
    }

    /**
     * Returns the unbiased variance for this instance, which can be expected to better match the true variance when
     * sampled like this, since the true running mean is not known.
     */
    public double getUnbiasedVariance()
    {
        return _count > 1 ? _runningSk / (_count - 1) : 0.0d;
    }

    /**
     * Returns the biased standard deviation for this instance, which also correlates to the biased variance.
     */
    public double getBiasedStandardDeviation()
    {
        return Math.sqrt(getBiasedVariance());
    }

    /**
     * Returns the unbiased standard deviation for this instance, which also correlates to the unbiased variance.
     */
    public double getUnbiasedStandardDeviation()
    {
        return Math.sqrt(getUnbiasedVariance());
    }

    private static double getRunningMk(long total, int count)
    {
        // For a count of 0 or 1, the total is returned as is, which also avoids dividing by zero.
        return count > 1 ? (double)total / count : total;
    }
}
