package com.priderio.app.smartheadset.android.step;

//******************************************************************************
public class StepCallbacks
{
    
    // 计步器
    public abstract interface StepCallback
    {
        
    } // end of interface StepCallback

} // end of class StepCallbacks
