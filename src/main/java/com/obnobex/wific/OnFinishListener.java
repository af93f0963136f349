/*
 * Single-method callback that receives one boolean result on completion.
 */
package com.obnobex.wific;

public interface OnFinishListener
{
    public void onFinish( boolean res );
}
