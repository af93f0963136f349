/*
 * Single-method callback that receives one boolean success flag on completion.
 */
package com.obnobex.wific;

public interface OnFinishCheckUserListener
{
    void onFinish(boolean success);
}
