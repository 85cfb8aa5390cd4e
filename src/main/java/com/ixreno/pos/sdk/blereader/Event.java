/*
 * Keeps a bit mask of pending events behind a private lock: Set_Events ORs bits in and wakes all
 * waiters, Retrieve_Events waits for any wanted bit, and retrieval never clears bits, so callers
 * clear them with Clear_Event.
 */
package com.ixreno.pos.sdk.blereader;

public class Event 
{
	private final String TAG = Event.class.getSimpleName();
    String 	name;
    Object 	object;
    public static final int EVENT__ALL = -1;
    public static final int EVENT__RETRIEVED_NOTHING = 0x80000000;
    public static final int INFINITE = -1;
    public static final int WAIT_TIMEOUT = -100;
    int 	eventID;
    public Event(String name)
    {
        this.name = name;
        this.object = new Object();
        this.eventID = 0;
    }
    public int Clear_Events()
    {
        synchronized(object)
        {
            eventID = 0;
            return 0;
        }
    }
    
    public int Clear_Event(int eventID)
    {
        synchronized (object)
        {
            // Clears only the given bits: mask 0x7 cleared with 0x2 leaves 0x5.
            this.eventID &= (~eventID);
            return 0;
        }
    }
    public int Set_Events(int eventID)
    {
        synchronized (object)
        {
            this.eventID |= eventID;
    		object.notifyAll();
            return 0;
        }
    }
    public int Retrieve_Events(int eventsWantToRetrieve, int[] pEventIDs)
    {
    	return Retrieve_Events(eventsWantToRetrieve, pEventIDs, -1);
    }
	/**
	 * Returns 0 with the whole mask in pEventIDs[0] once a wanted bit is set, -1 on interrupt or
	 * an immediate miss when waitMilliseconds is 0, and WAIT_TIMEOUT when time runs out; -1 waits
	 * forever.
	 */
	public int Retrieve_Events(int eventsWantToRetrieve, int[] pEventIDs, int waitMilliseconds)
	{
		boolean timed = -1 != waitMilliseconds;
		long t1 = System.currentTimeMillis(), elapsedTime = 0;
		int remainingTime = waitMilliseconds;
		
		// Keep waiting until a wanted event is set or the timeout elapses
		while (true)
		{
			synchronized (object) {
				try {
					if (0 == waitMilliseconds)
					{
						if ((eventsWantToRetrieve & eventID) == 0)
						{
							return -1;
						}
						pEventIDs[0] = eventID;
						return 0;
					}
					if ((eventID&eventsWantToRetrieve)!=0)
					{
						pEventIDs[0] = eventID;
						return 0;
					}
					if(-1==waitMilliseconds)
					{
						object.wait();
					}else
					{
						object.wait(remainingTime);
					}
				} catch (InterruptedException e) 
				{
	    			e.printStackTrace();
					return -1;
				}
			}
			int currentEvents = eventID;
			if ((currentEvents&eventsWantToRetrieve)!=0)
			{
				pEventIDs[0] = currentEvents;
				return 0;
			}
			if(timed)
			{
				elapsedTime = System.currentTimeMillis() - t1;
				// Measured from the start, so a 500 ms wait woken at 320 ms waits at most 180 ms
				// more.
				remainingTime = waitMilliseconds - (int)elapsedTime;
				if (remainingTime <= 0)
				{
					return WAIT_TIMEOUT;
				}
			}
		}
	}
}
