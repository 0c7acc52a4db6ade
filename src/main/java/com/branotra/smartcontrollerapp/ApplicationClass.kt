/*
 * Holds process-wide state: one ConnManager built in the companion init, plus a typeface and
 * SoundcardInfo that onCreate fills in. onCreate starts the Bluetooth adapter monitor, gives the
 * manager the application context and sets scanner options. onTerminate and onLowMemory stop the
 * monitor. Each ConnMgr_ method passes its arguments unchanged to that one manager.
 */
package com.branotra.smartcontrollerapp

import android.app.Application
import android.content.res.Configuration
import android.graphics.Typeface

class ApplicationClass : Application {

    constructor() : super()

    companion object  {

        // This is created once when the companion loads, and the exit dialog and every method here
        // use it.
        public val mConnManager : ConnManager
        init {
            mConnManager = ConnManager()
        }

        //Create TypeFace
        public var typeface_common : Typeface? = null



        // Like typeface_common, this is null until onCreate builds it.
        public var mSoundcardInfo : SoundcardInfo? = null


    }


    override fun onCreate() {
        super.onCreate()

        //Bluetooth manager
        mConnManager.startBTAdapterMonitor()
        // The application context is used so the manager holds no reference to a short-lived
        // activity.
        mConnManager.setApplicationContext(getApplicationContext())


        //BLE Scan Options (auto mode, random mode)
        mConnManager.setBLEscannerOptions(1001, 1011)


        // A font path in the resource string that matches no asset makes createFromAsset throw
        // during startup.
        typeface_common = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_path_str))



        //Soundcard information (global)
        mSoundcardInfo = SoundcardInfo(getApplicationContext())

    }

    override fun onTerminate() {
        super.onTerminate()
        mConnManager.stopBTAdapterMonitor()

    }

    override fun onLowMemory() {
        super.onLowMemory()
        // No code here restarts the monitor after low memory.
        mConnManager.stopBTAdapterMonitor()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)


    }


    //Interface definitions
    fun  ConnMgr_Connect(devaddr : String)
    {
        mConnManager.Connect(devaddr)
    }

    fun  ConnMgr_Disconnect(devaddr : String)
    {
        mConnManager.Disconnect(devaddr)
    }

    fun ConnMgr_DisconnectAll()
    {
        mConnManager.DisconnectAll()
    }

    fun ConnMgr_GetStatus(devaddr : String) : Int
    {
        return mConnManager.getStatus(devaddr)
    }

    fun ConnMgr_SetCallBack(callbacktype : Int,  Callback: Void?)
    {
        mConnManager.setCallBack(callbacktype, Callback)
    }

    fun ConnMgr_SendCommand_BPW(devaddr : String, commanddata : ByteArray)
    {
        mConnManager.SendCommand_BPW(devaddr, commanddata)
    }

    fun ConnMgr_SendCommand_KSB(devaddr : String, commanddata : ByteArray)
    {
        mConnManager.SendCommand_KSB(devaddr, commanddata)
    }

    fun ConnMgr_SendCommand_BPW_Burst(devaddr : String, commanddata : ByteArray)
    {
        mConnManager.SendCommand_BPW_Burst(devaddr, commanddata)
    }

    fun ConnMgr_SendCommand_KSB_Burst(devaddr : String, commanddata : ByteArray)
    {
        mConnManager.SendCommand_KSB_Burst(devaddr, commanddata)
    }

    fun ConnMgr_BLEScanner_Start()
    {
        mConnManager.startBLEscanner()
    }

    fun ConnMgr_BLEScanner_Stop()
    {
        mConnManager.stopBLEscanner()
    }

    fun ConnMgr_BLEScanner_Options(automode : Int, randomMode : Int)
    {
        mConnManager.setBLEscannerOptions(automode,randomMode)
    }

    fun ConnMgr_BLEScanner_SetCallback(callback: BLEScanner.BLEscanResultCallback)
    {
        mConnManager.setBLEscannerCallback(callback)
    }

    fun ConnMgr_BLEScanner_ClearCallback()
    {
        mConnManager.clearBLEscannerCallback()
    }





}
