package com.elsatia.util.retry;

import java.util.Arrays;

/**
 * Counts recent spikes in a fixed ring buffer and trips once the count reaches the rating's
 * maximum.
 */
public class CircuitBreaker 
{ 
    /**  
     * A circuit rating. Circuits open and close based on a rating, indicated by a maximum 
     * number of spikes over a specified period of time. 
     */ 
    public static class CircuitRating   
    {  
        private final int  _maxSpikes;  
        private final long _timeFrame;  

        /** 
         * Constructor. 
         * @param p_maxSpikes The maximum number of spikes over the specified time frame. 
         * @param p_overTime The time frame specified in milliseconds.
         */ 
        public CircuitRating(int p_maxSpikes, long p_overTime)   
        {   
            _maxSpikes = p_maxSpikes;   
            _timeFrame = p_overTime;   
        }   

        /** 
         * Returns the maximum spikes specified for this circuit. 
         * @return The maximum spikes specified for this circuit. 
         */ 
        public int getMaxSpikes() 
        {   
            return _maxSpikes;   
        }   

        /** 
         * Returns the time frame for testing the circuit. 
         * @return The time frame for testing the circuit. 
         */ 
        public long getTimeFrame() 
        {   
            return _timeFrame;   
        }   
    }  

    private final CircuitRating _rating; 
    private final long[] _circuit; 
    /* 
     * Indices into the circular buffer of spike timestamps; equal head and tail indicate an empty buffer. 
     */ 
    private int _head;
    private int _tail; 

    /** 
     * Constructor. 
     * @param p_rating The circuit rating. 
     */ 
    public CircuitBreaker(CircuitRating p_rating)   
    {   
        // One slot more than the maximum: the slot at the tail stays free, so a full buffer is not
        // taken for an empty one. A maximum below -1 fails here with NegativeArraySizeException.
        _circuit = new long[p_rating._maxSpikes + 1];   
        // Unwritten slots hold Long.MAX_VALUE, so now minus the slot is negative and never reads
        // as expired.
        Arrays.fill(_circuit, Long.MAX_VALUE);   
        _rating = p_rating;   
        reset();   
    } 

    /** 
     * Returns the rating specified for this circuit. 
     * @return The rating specified for this circuit. 
     */ 
    public CircuitRating getCapacity()  
    {   
        return _rating;   

    } 

    /** 
     * Records a current spike within the breaker.  
     */ 
    public void surge() 
    {   
        push(System.currentTimeMillis()); 

    } 

    /** 
     * Returns the number of outstanding spikes that have occurred within this 
     * breaker's rating timeframe. 
     * @return The number of outstanding spikes. 
     */ 
    public synchronized int getCount() 
    {   
        trim(); 
        if (_head >= _tail) 
        {                
            return (_head - _tail); 
        } 

        return (_head + (_circuit.length - _tail)); 

    } 

    /** 
     * Clears the breaker of any outstanding spikes without treatment of the timeframe. 
     */ 
    synchronized void reset() 
    {   
        _tail = _head; 
    } 

    /** 
     * Convenience method that indicates whether or not this circuit breaker has tripped. 
     * @return True if the breaker has tripped.  False if not. 
     */ 
    public boolean isTripped() 
    {   
        return getCount() >= _rating._maxSpikes; 
    } 

    private synchronized void push(long p_time) 
    {   
        // Only a maximum of -1 leaves no slot. With a maximum of zero each spike is dropped at once,
        // so the count stays 0 and isTripped is always true.
        if (_circuit.length == 0) 
        {   
            return; 
        } 
        _head = (_head + 1) % _circuit.length; 
        _circuit[_head] = p_time; 
        // When the head catches up with the tail, the tail moves on and the oldest spike is
        // dropped.
        if (_head == _tail) 
        {   
            _tail = (_tail + 1) % _circuit.length; 
        }   
    } 

    /**
     * Not synchronized itself; it moves _tail, so it must run under the lock that getCount holds.
     */
    private void trim() 
    {   
        long now = System.currentTimeMillis(); 
        for (; _tail != _head; _tail = (_tail + 1) % _circuit.length)   
        {   
            // Stops at the first stamp still inside the window, since every stamp after it was
            // pushed later.
            if ((now - _circuit[(_tail + 1) % _circuit.length]) < _rating._timeFrame)   
            { 
                break; 
            } 
        }   
    } 
}
