/*
 * Runs the Runnable it was given and holds the activity and settings fragment that the work should
 * report to. Volatile fields and synchronized setters let another thread swap these in or out
 * while the task reads them. updateStopped clears both, and readers must then expect null.
 */
package com.obnobex.wific;

import com.obnobex.wific.ui.main.SettingsFragment;

public class WificUpdateThread extends Thread {
    private volatile WificActivity   mActivity; // Activity to update
    private volatile SettingsFragment mFragment; // Settings fragment to update

    public WificUpdateThread(Runnable runnable) {
        super(runnable);
    }

    public synchronized void setActivity(WificActivity activity)
    {
        mActivity = activity;
    }

    public synchronized WificActivity getActivity()
    {
        return mActivity;
    }

    public synchronized void setFragment(SettingsFragment sfragment)
    {
        mFragment = sfragment;
    }

    public SettingsFragment getFragment()
    {
        return mFragment;
    }

    public synchronized void updateStopped()
    {
        mActivity = null;
        mFragment = null;
    }
}
