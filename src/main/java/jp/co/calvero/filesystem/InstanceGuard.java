/*
 * Each construction stores the new object in a shared static field under a one-permit semaphore.
 * If the wait is interrupted, the stack trace is printed and the field is left unchanged.
 */
package jp.co.calvero.filesystem;

import java.util.concurrent.Semaphore;

public class InstanceGuard
{
    public static interface Token {}

    private static InstanceGuard instance = null;
    private static Semaphore locker = new Semaphore( 1 );

    public InstanceGuard( Token token )
    {
        try {
            locker.acquire();
            instance = this;
            locker.release();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }
}
