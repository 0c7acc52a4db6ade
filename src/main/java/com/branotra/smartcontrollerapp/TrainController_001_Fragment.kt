/*
 * Drives one train-controller screen. The speed slider, direction, whistle, sound-function and
 * emergency buttons, and three configuration panels, become commands on the inherited
 * mBPWcommandLogic, and the device's replies are drawn back onto the same widgets. Slider and
 * panel changes are not sent at once. They are stored in LastSpdValue and the LastGet* fields, and
 * TrainControllerClockTimer sends only what differs from the matching LastSend* value. Device
 * value callbacks write the Get and Send fields together, so a reported value is not echoed back.
 * onViewCreated needs mBPWcommandLogic to be set already.
 */
package com.branotra.smartcontrollerapp

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.ToggleButton

/**
 * Extends TrainController_Fragment and uses its mBPWcommandLogic, edm_mode and getUserEdmConfig.
 * Widgets are looked up through getView() on each use rather than held in fields, so every handler
 * acts on whatever view currently exists.
 */
class TrainController_001_Fragment : TrainController_Fragment() {

    companion object {
        private const val DEBUG_MODE = false
        private const val Log_TAG = "TrainController_001_Log"

        /**
         * Modes accepted by changeControlsEnabled. Any other value leaves the controls as they
         * are.
         */
        const val CCENABLE_MODE_DISABLE_ALL = 0
        const val CCENABLE_MODE_BPW_ONLY = 1
        const val CCENABLE_MODE_SB_CONNECTED = 2
    }

    /**
     * Ignores the receiver and returns a new controller for the device, with its name and address
     * in the arguments that TrainController_Fragment.onCreate reads.
     */
    fun createInstance(name: String, addr: String): TrainController_001_Fragment {
        val fg = TrainController_001_Fragment()
        val args = Bundle()
        args.putString(TrainController_Fragment.CI_DATA_DEVNAME, name)
        args.putString(TrainController_Fragment.CI_DATA_DEVADDR, addr)
        fg.arguments = args
        return fg
    }

    /**
     * Only inflates the layout. Listeners, fonts and child-panel settings are applied in
     * onViewCreated, once the hierarchy exists.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_traincontroller_001, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view,savedInstanceState)

        //ボリュームシークバー設定処理
        val volume = view.findViewById<VerticalSeekBar>(R.id.trainctrl001_vertical_seekbar)
        // The range 0..4095 is the raw value passed to setSpeed. The timer prints it as a
        // percentage and spdVolumeCtrl clamps to the same bounds, so all three must change
        // together.
        volume.progress = 0
        volume.max = 4095

        //Whistleボタン
        view.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect1).setOnTouchListener( WhistleSelect1_onTouchListener )
        view.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect2).setOnTouchListener( WhistleSelect2_onTouchListener )
        view.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect3).setOnTouchListener( WhistleSelect3_onTouchListener )
        view.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect1).setOnClickListener( WhistleSelect1_onClickListener )
        view.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect2).setOnClickListener( WhistleSelect2_onClickListener )
        view.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect3).setOnClickListener( WhistleSelect3_onClickListener )

        //EDMボタン
        view.findViewById<Button>(R.id.trainctrl001_EDMchangeButton).setOnTouchListener( SoundBox_EDM_ButtonOnTouchListener )

        //コンフィグボタン類
        view.findViewById<Button>(R.id.trainctrl001_startbutton).setOnClickListener( mOnClickStartButton )
        view.findViewById<Button>(R.id.trainctrl001_volumebutton).setOnClickListener( mOnClickVolumeButton )
        view.findViewById<Button>(R.id.trainctrl001_syncbutton).setOnClickListener( mOnClickSyncButton )

        //サウンド制御ボタン類
        view.findViewById<Button>(R.id.trainctrl001_funcbutton1).setOnTouchListener( SoundBox_Func1_ButtonTouchListener )
        view.findViewById<Button>(R.id.trainctrl001_funcbutton2).setOnTouchListener( SoundBox_Func2_ButtonTouchListener )
        view.findViewById<Button>(R.id.trainctrl001_funcbutton3).setOnTouchListener( SoundBox_Func3_ButtonTouchListener )
        view.findViewById<Button>(R.id.trainctrl001_funcbutton4).setOnTouchListener( SoundBox_Func4_ButtonTouchListener )
        view.findViewById<Button>(R.id.trainctrl001_funcbutton5).setOnTouchListener( SoundBox_Func5_ButtonTouchListener )
        view.findViewById<Button>(R.id.trainctrl001_funcbutton6).setOnTouchListener( SoundBox_Func6_ButtonTouchListener )

        //EMSボタン
        view.findViewById<Button>(R.id.trainctrl001_emergencybutton).setOnTouchListener( EmergencyStop_onTouchListener )

        //進行方向ボタン
        view.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton1).setOnClickListener( Direction_Forward_onClickListener )
        view.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton2).setOnTouchListener( DirectionStop_onTouchListener )
        view.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton3).setOnClickListener( Direction_Backward_onClickListener )

        //テキストフォントを設定
        var face = ApplicationClass.typeface_common

        val wslist = ArrayList<ToggleButton>()
        wslist.add(view.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect1))
        wslist.add(view.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect2))
        wslist.add(view.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect3))
        for ( buitem in wslist ) {
            buitem.setTypeface(face, Typeface.NORMAL)

        }

        view.findViewById<TextView>(R.id.trainctrl001_txtCardName).setTypeface(face, Typeface.NORMAL)

        val edmlist = ArrayList<Button>()
        edmlist.add(view.findViewById<Button>(R.id.trainctrl001_EDMchangeButton))
        edmlist.add(view.findViewById<Button>(R.id.trainctrl001_funcbutton1))
        edmlist.add(view.findViewById<Button>(R.id.trainctrl001_funcbutton2))
        edmlist.add(view.findViewById<Button>(R.id.trainctrl001_funcbutton3))
        edmlist.add(view.findViewById<Button>(R.id.trainctrl001_funcbutton4))
        edmlist.add(view.findViewById<Button>(R.id.trainctrl001_funcbutton5))
        edmlist.add(view.findViewById<Button>(R.id.trainctrl001_funcbutton6))
        edmlist.add(view.findViewById<Button>(R.id.trainctrl001_emergencybutton))

        for ( buitem in edmlist ) {
            buitem.setTypeface(face, Typeface.NORMAL)

        }

        view.findViewById<TextView>(R.id.trainctrl001_txtSpeedRatio).setTypeface(face, Typeface.NORMAL)

        val dirlist = ArrayList<Button>()
        dirlist.add(view.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton1))
        dirlist.add(view.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton2))
        dirlist.add(view.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton3))
        dirlist.add(view.findViewById<Button>(R.id.trainctrl001_startbutton))
        dirlist.add(view.findViewById<Button>(R.id.trainctrl001_volumebutton))
        dirlist.add(view.findViewById<Button>(R.id.trainctrl001_syncbutton))
        for ( buitem in dirlist ) {
            buitem.setTypeface(face, Typeface.NORMAL)
        }

        // The device callbacks are registered on every view creation. mBPWcommandLogic must
        // already be set at this point.
        mBPWcommandLogic!!.setWhistleCallback(mWhistleCallback)
        mBPWcommandLogic!!.setSpeedCallback(SpeedCallback(this))
        mBPWcommandLogic!!.setDirectionCallback(DirectionCallback(this))
        mBPWcommandLogic!!.setBiasCallback(mBiasCallback)
        mBPWcommandLogic!!.setMainVolumeCallback(mVolumeCallback)
        mBPWcommandLogic!!.setSyncCallback(mSyncCallback)


        // Each lookup is cast to the non-null panel type, so a layout missing one of these child
        // fragments throws here rather than later.
        var mStartCfg = childFragmentManager.findFragmentById(R.id.trainctrl001_fg_startconfig)  as TrainController_001_ConfigVolume
        var mVolumeCfg = childFragmentManager.findFragmentById(R.id.trainctrl001_fg_volumeconfig)  as TrainController_001_ConfigVolume
        var mSyncCfg = childFragmentManager.findFragmentById(R.id.trainctrl001_fg_syncconfig)  as TrainController_001_ConfigVolume

        //--------ボリュームコントロールの状態設定
        mStartCfg.setButtonDrawable( R.drawable.trainctrl001_configbutton_dark , R.color.trainctrl001_font_color_light )
        mStartCfg.setControlBackgroundColor( this.getResources().getColor( R.color.trainctrl001_config_dark ) )
        mStartCfg.setButtonCaption( getString(R.string.train_ctrl_start) )
        mStartCfg.setVolumeMax( 2047 )
        // The callback only records the value. Nothing reaches the device until the next timer
        // pass.
        mStartCfg.setChangeVolumeCallback( mStartChangeListener )
        mStartCfg.setCaptionMode( 1 )

        //--------ボリュームコントロールの状態設定
        mVolumeCfg.setButtonDrawable( R.drawable.trainctrl001_configbutton_light, R.color.trainctrl001_font_color_dark )
        mVolumeCfg.setControlBackgroundColor( this.getResources().getColor( R.color.trainctrl001_config_light ) )
        mVolumeCfg.setVolumeProgressBackground( R.drawable.config_progressbackground2 )
        mVolumeCfg.setButtonCaption( getString(R.string.train_ctrl_volume) )
        mVolumeCfg.setVolumeMax( 255 )
        mVolumeCfg.setChangeVolumeCallback( mVolumeChangeListener )
        mVolumeCfg.setCaptionMode( 0 )

        //--------ボリュームコントロールの状態設定
        mSyncCfg.setButtonDrawable( R.drawable.trainctrl001_configbutton_dark, R.color.trainctrl001_font_color_light )
        mSyncCfg.setControlBackgroundColor( this.getResources().getColor( R.color.trainctrl001_config_dark ) )
        mSyncCfg.setButtonCaption( getString(R.string.train_ctrl_sync) )
        mSyncCfg.setVolumeMax( 3300 )
        mSyncCfg.setChangeVolumeCallback( mSyncChangeListener )
        mSyncCfg.setCaptionMode( 1 )

    }


    /**
     * Re-attaches the panel callbacks removed in onPause. As a result, moving a panel slider
     * updates the LastGet* fields only while the fragment is resumed.
     */
    override fun onResume() {
        super.onResume()
        var mStartCfg = childFragmentManager.findFragmentById(R.id.trainctrl001_fg_startconfig)  as TrainController_001_ConfigVolume
        var mVolumeCfg = childFragmentManager.findFragmentById(R.id.trainctrl001_fg_volumeconfig)  as TrainController_001_ConfigVolume
        var mSyncCfg = childFragmentManager.findFragmentById(R.id.trainctrl001_fg_syncconfig)  as TrainController_001_ConfigVolume
        mStartCfg.setChangeVolumeCallback( mStartChangeListener )
        mVolumeCfg.setChangeVolumeCallback( mVolumeChangeListener )
        mSyncCfg.setChangeVolumeCallback( mSyncChangeListener )
    }

    /**
     * Detaches the panel callbacks, so a paused fragment stops collecting values for the timer to
     * send.
     */
    override fun onPause() {
        super.onPause()
        var mStartCfg = childFragmentManager.findFragmentById(R.id.trainctrl001_fg_startconfig)  as TrainController_001_ConfigVolume
        var mVolumeCfg = childFragmentManager.findFragmentById(R.id.trainctrl001_fg_volumeconfig)  as TrainController_001_ConfigVolume
        var mSyncCfg = childFragmentManager.findFragmentById(R.id.trainctrl001_fg_syncconfig)  as TrainController_001_ConfigVolume
        mStartCfg.clearChangeVolumeCallback()
        mVolumeCfg.clearChangeVolumeCallback()
        mSyncCfg.clearChangeVolumeCallback()
     }


    /**
     * Enables or disables whole groups of controls for a connection state. The work is posted with
     * runOnUiThread, so the method can be called from any thread, but activity must still be
     * attached. The posted block does nothing if the view is gone by the time it runs.
     */
    fun changeControlsEnabled(mode: Int) {

        when( mode ) {
            // Everything is off. The whistles are also unchecked so no selection stays shown, and
            // the three configuration panels are hidden.
            CCENABLE_MODE_DISABLE_ALL -> {
                activity!!.runOnUiThread {
                    if (getView()!= null) {
                        getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect1).setEnabled(false)
                        getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect2).setEnabled(false)
                        getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect3).setEnabled(false)
                        getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect1).setChecked(false)
                        getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect2).setChecked(false)
                        getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect3).setChecked(false)
                        getView()!!.findViewById<Button>(R.id.trainctrl001_EDMchangeButton).setEnabled(false)
                        getView()!!.findViewById<Button>(R.id.trainctrl001_funcbutton1).setEnabled(false)
                        getView()!!.findViewById<Button>(R.id.trainctrl001_funcbutton2).setEnabled(false)
                        getView()!!.findViewById<Button>(R.id.trainctrl001_funcbutton3).setEnabled(false)
                        getView()!!.findViewById<Button>(R.id.trainctrl001_funcbutton4).setEnabled(false)
                        getView()!!.findViewById<Button>(R.id.trainctrl001_funcbutton5).setEnabled(false)
                        getView()!!.findViewById<Button>(R.id.trainctrl001_funcbutton6).setEnabled(false)
                        getView()!!.findViewById<Button>(R.id.trainctrl001_emergencybutton).setEnabled(false)
                        getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton1).setEnabled(false)
                        getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton2).setEnabled(false)
                        getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton3).setEnabled(false)
                        getView()!!.findViewById<VerticalSeekBar>(R.id.trainctrl001_vertical_seekbar).setEnabled(false)
                        getView()!!.findViewById<Button>(R.id.trainctrl001_startbutton).setEnabled(false)
                        getView()!!.findViewById<Button>(R.id.trainctrl001_volumebutton).setEnabled(false)
                        getView()!!.findViewById<Button>(R.id.trainctrl001_syncbutton).setEnabled(false)

                        // The panels hidden here are not shown again by any mode of this method.
                        // Only the start, volume and sync buttons make them visible.
                        val ft1 = childFragmentManager.findFragmentById(R.id.trainctrl001_fg_startconfig)
                        ft1!!.view!!.visibility = View.GONE
                        val ft2 = childFragmentManager.findFragmentById(R.id.trainctrl001_fg_volumeconfig)
                        ft2!!.view!!.visibility = View.GONE
                        val ft3 = childFragmentManager.findFragmentById(R.id.trainctrl001_fg_syncconfig)
                        ft3!!.view!!.visibility = View.GONE

                    }
                }
            }
            // Only driving stays available. Emergency stop, the three direction buttons and the
            // speed slider are enabled, while whistles, sound functions, EDM and configuration are
            // off and the panels are hidden.
            CCENABLE_MODE_BPW_ONLY -> {
                activity!!.runOnUiThread {
                    if (getView()!= null) {
                        getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect1).setEnabled(false)
                        getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect2).setEnabled(false)
                        getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect3).setEnabled(false)
                        getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect1).setChecked(false)
                        getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect2).setChecked(false)
                        getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect3).setChecked(false)
                        getView()!!.findViewById<Button>(R.id.trainctrl001_EDMchangeButton).setEnabled(false)
                        getView()!!.findViewById<Button>(R.id.trainctrl001_funcbutton1).setEnabled(false)
                        getView()!!.findViewById<Button>(R.id.trainctrl001_funcbutton2).setEnabled(false)
                        getView()!!.findViewById<Button>(R.id.trainctrl001_funcbutton3).setEnabled(false)
                        getView()!!.findViewById<Button>(R.id.trainctrl001_funcbutton4).setEnabled(false)
                        getView()!!.findViewById<Button>(R.id.trainctrl001_funcbutton5).setEnabled(false)
                        getView()!!.findViewById<Button>(R.id.trainctrl001_funcbutton6).setEnabled(false)
                        getView()!!.findViewById<Button>(R.id.trainctrl001_emergencybutton).setEnabled(true)
                        getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton1).setEnabled(true)
                        getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton2).setEnabled(true)
                        getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton3).setEnabled(true)
                        getView()!!.findViewById<VerticalSeekBar>(R.id.trainctrl001_vertical_seekbar).setEnabled(true)
                        getView()!!.findViewById<Button>(R.id.trainctrl001_startbutton).setEnabled(false)
                        getView()!!.findViewById<Button>(R.id.trainctrl001_volumebutton).setEnabled(false)
                        getView()!!.findViewById<Button>(R.id.trainctrl001_syncbutton).setEnabled(false)

                        val ft1 = childFragmentManager.findFragmentById(R.id.trainctrl001_fg_startconfig)
                        ft1!!.view!!.visibility = View.GONE
                        val ft2 = childFragmentManager.findFragmentById(R.id.trainctrl001_fg_volumeconfig)
                        ft2!!.view!!.visibility = View.GONE
                        val ft3 = childFragmentManager.findFragmentById(R.id.trainctrl001_fg_syncconfig)
                        ft3!!.view!!.visibility = View.GONE

                    }
                }
            }
            // Everything is enabled except the EDM button, which follows enableEDMfuncs. When that
            // returns false, the button is disabled and relabelled train_ctrl_edm_notcompatible.
            // The panels stay hidden until their buttons are pressed.
            CCENABLE_MODE_SB_CONNECTED -> {
                activity!!.runOnUiThread {
                    if (getView() != null) {
                        getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect1).setEnabled(true)
                        getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect2).setEnabled(true)
                        getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect3).setEnabled(true)
                        if (!mBPWcommandLogic!!.enableEDMfuncs()) {
                            getView()!!.findViewById<Button>(R.id.trainctrl001_EDMchangeButton).setText(R.string.train_ctrl_edm_notcompatible)
                            getView()!!.findViewById<Button>(R.id.trainctrl001_EDMchangeButton).setEnabled(false)
                        } else {
                            getView()!!.findViewById<Button>(R.id.trainctrl001_EDMchangeButton).setEnabled(true)
                        }
                        // the timer enables the button when the firmware revision arrives later
                        lastEnableEDMfuncs = mBPWcommandLogic!!.enableEDMfuncs()
                        getView()!!.findViewById<Button>(R.id.trainctrl001_funcbutton1).setEnabled(true)
                        getView()!!.findViewById<Button>(R.id.trainctrl001_funcbutton2).setEnabled(true)
                        getView()!!.findViewById<Button>(R.id.trainctrl001_funcbutton3).setEnabled(true)
                        getView()!!.findViewById<Button>(R.id.trainctrl001_funcbutton4).setEnabled(true)
                        getView()!!.findViewById<Button>(R.id.trainctrl001_funcbutton5).setEnabled(true)
                        getView()!!.findViewById<Button>(R.id.trainctrl001_funcbutton6).setEnabled(true)
                        getView()!!.findViewById<Button>(R.id.trainctrl001_emergencybutton).setEnabled(true)
                        getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton1).setEnabled(true)
                        getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton2).setEnabled(true)
                        getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton3).setEnabled(true)
                        getView()!!.findViewById<VerticalSeekBar>(R.id.trainctrl001_vertical_seekbar).setEnabled(true)
                        getView()!!.findViewById<Button>(R.id.trainctrl001_startbutton).setEnabled(true)
                        getView()!!.findViewById<Button>(R.id.trainctrl001_volumebutton).setEnabled(true)
                        getView()!!.findViewById<Button>(R.id.trainctrl001_syncbutton).setEnabled(true)
                    }

                }
            }

        }
    }

    /**
     * Refreshes captions and colours from ApplicationClass.mSoundcardInfo, then brings the
     * device's EDM state in line with the user setting. The firmware revision request goes out
     * first. Its answer can change enableEDMfuncs later, and the timer watches for that change.
     */
    override fun changeLabelCaptions() {
        super.changeLabelCaptions()

        mBPWcommandLogic!!.getSBFirmwareRevision()

        // Widget changes run on the UI thread. The EDM commands after this block run on the
        // caller's thread, so they can go out before the captions are drawn.
        activity!!.runOnUiThread {
            if (getView()!= null) {
                getView()!!.findViewById<TextView>(R.id.trainctrl001_txtCardName).text = ApplicationClass.mSoundcardInfo!!.readSoundCardInfo(SoundcardInfo.SOUNDCARDINFO_INFOID_NAME)
                val bgcolor = ApplicationClass.mSoundcardInfo!!.readSoundCardInfo(SoundcardInfo.SOUNDCARDINFO_INFOID_NAME_BACKGROUND)
                val fontcolor = ApplicationClass.mSoundcardInfo!!.readSoundCardInfo(SoundcardInfo.SOUNDCARDINFO_INFOID_NAME_FONTCOLOR)
                // Color.parseColor throws IllegalArgumentException for text it cannot parse. The
                // stored background and font colours must therefore be in a form it accepts, such
                // as a hash-prefixed hex value.
                getView()!!.findViewById<TextView>(R.id.trainctrl001_txtCardName).setBackgroundColor( Color.parseColor(bgcolor) )
                getView()!!.findViewById<TextView>(R.id.trainctrl001_txtCardName).setTextColor( Color.parseColor(fontcolor) )

                // ToggleButton shows textOn or textOff depending on its state. Giving both the
                // same whistle name keeps the label unchanged when the button is checked, and
                // setText updates the caption shown right now.
                getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect1).setTextOff(ApplicationClass.mSoundcardInfo!!.readSoundCardInfo(SoundcardInfo.SOUNDCARDINFO_INFOID_WHISTLE1))
                getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect1).setTextOn(ApplicationClass.mSoundcardInfo!!.readSoundCardInfo(SoundcardInfo.SOUNDCARDINFO_INFOID_WHISTLE1))
                getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect1).setText(ApplicationClass.mSoundcardInfo!!.readSoundCardInfo(SoundcardInfo.SOUNDCARDINFO_INFOID_WHISTLE1))


                getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect2).setTextOff(ApplicationClass.mSoundcardInfo!!.readSoundCardInfo(SoundcardInfo.SOUNDCARDINFO_INFOID_WHISTLE2))
                getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect2).setTextOn(ApplicationClass.mSoundcardInfo!!.readSoundCardInfo(SoundcardInfo.SOUNDCARDINFO_INFOID_WHISTLE2))
                getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect2).setText(ApplicationClass.mSoundcardInfo!!.readSoundCardInfo(SoundcardInfo.SOUNDCARDINFO_INFOID_WHISTLE2))


                getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect3).setTextOff(ApplicationClass.mSoundcardInfo!!.readSoundCardInfo(SoundcardInfo.SOUNDCARDINFO_INFOID_WHISTLE3))
                getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect3).setTextOn(ApplicationClass.mSoundcardInfo!!.readSoundCardInfo(SoundcardInfo.SOUNDCARDINFO_INFOID_WHISTLE3))
                getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect3).setText(ApplicationClass.mSoundcardInfo!!.readSoundCardInfo(SoundcardInfo.SOUNDCARDINFO_INFOID_WHISTLE3))


                getView()!!.findViewById<Button>(R.id.trainctrl001_funcbutton1).setText(ApplicationClass.mSoundcardInfo!!.readSoundCardInfo(SoundcardInfo.SOUNDCARDINFO_INFOID_FUNCTION1))
                getView()!!.findViewById<Button>(R.id.trainctrl001_funcbutton2).setText(ApplicationClass.mSoundcardInfo!!.readSoundCardInfo(SoundcardInfo.SOUNDCARDINFO_INFOID_FUNCTION2))
                getView()!!.findViewById<Button>(R.id.trainctrl001_funcbutton3).setText(ApplicationClass.mSoundcardInfo!!.readSoundCardInfo(SoundcardInfo.SOUNDCARDINFO_INFOID_FUNCTION3))
                getView()!!.findViewById<Button>(R.id.trainctrl001_funcbutton4).setText(ApplicationClass.mSoundcardInfo!!.readSoundCardInfo(SoundcardInfo.SOUNDCARDINFO_INFOID_FUNCTION4))
                getView()!!.findViewById<Button>(R.id.trainctrl001_funcbutton5).setText(ApplicationClass.mSoundcardInfo!!.readSoundCardInfo(SoundcardInfo.SOUNDCARDINFO_INFOID_FUNCTION5))
                getView()!!.findViewById<Button>(R.id.trainctrl001_funcbutton6).setText(ApplicationClass.mSoundcardInfo!!.readSoundCardInfo(SoundcardInfo.SOUNDCARDINFO_INFOID_FUNCTION6))

                // edmUsage picks the EDM button's look and edm_mode, and values other than 0, 1
                // and -1 change nothing. For 0 the label still depends on enableEDMfuncs: false
                // gives train_ctrl_edm_notcompatible and a disabled button, true gives
                // train_ctrl_edm_incompatible. In both cases the background is the nouse drawable.
                val edmUsage = ApplicationClass.mSoundcardInfo!!.readEdmUsage()
                if ( edmUsage == 0 ) {
                    if ( ! mBPWcommandLogic!!.enableEDMfuncs() ) {
                        getView()!!.findViewById<Button>(R.id.trainctrl001_EDMchangeButton).setText(R.string.train_ctrl_edm_notcompatible)
                        getView()!!.findViewById<Button>(R.id.trainctrl001_EDMchangeButton).setEnabled(false)
                    } else {
                        getView()!!.findViewById<Button>(R.id.trainctrl001_EDMchangeButton).setText(R.string.train_ctrl_edm_incompatible)
                    }
                    getView()!!.findViewById<Button>(R.id.trainctrl001_EDMchangeButton).setBackgroundResource(R.drawable.trainctrl001_edm_button_nouse)
                    super.edm_mode = 0
                } else if ( edmUsage == 1 ) {
                    // For usage 1 only the unsupported-firmware case is handled here. Otherwise
                    // the button keeps its caption and background until changeEDMmode sets them.
                    super.edm_mode = 1
                    if ( ! mBPWcommandLogic!!.enableEDMfuncs() ) {
                        getView()!!.findViewById<Button>(R.id.trainctrl001_EDMchangeButton).setText(R.string.train_ctrl_edm_notcompatible)
                        getView()!!.findViewById<Button>(R.id.trainctrl001_EDMchangeButton).setEnabled(false)
                    }
                } else if ( edmUsage == -1 ) {
                    getView()!!.findViewById<Button>(R.id.trainctrl001_EDMchangeButton).setText(R.string.train_ctrl_edm_notcompatible)
                    getView()!!.findViewById<Button>(R.id.trainctrl001_EDMchangeButton).setBackgroundResource(R.drawable.trainctrl001_edm_button_nouse)
                    super.edm_mode = 0
                }
            }
        }
        // edmUsage is read again outside the UI block. A user config of -1 asks the device for its
        // current EDM status, while 0 and 1 push OFF or ON, and other values send nothing. Cards
        // whose usage is not 1 get no EDM command at all.
        val edmUsage = ApplicationClass.mSoundcardInfo!!.readEdmUsage()
        if ( edmUsage == 1 ) {
            val userEDMconfig = super.getUserEdmConfig()
            if ( userEDMconfig == -1 ) {
                //EDM使用可能の場合、現在のステイータスを取得する。
                mBPWcommandLogic!!.getSBEdmStatus()
            } else if ( userEDMconfig == 0 ) {
                //EDM無効
                mBPWcommandLogic!!.setSBEdmStatus_OFF()
            } else if ( userEDMconfig == 1 ) {
                //EDM有効
                mBPWcommandLogic!!.setSBEdmStatus_ON()
            }
            //EDMステータスをユーザ設定にもどす
        }

    }

    /**
     * Mode 0 asks only for speed and direction and leaves just the driving controls enabled. Modes
     * 1 to 4 also query bias, main volume and sync, whose replies seed the panels and the
     * LastGet/LastSend pairs, and then enable everything. Any other mode, such as 5 or -1, sends
     * nothing and changes no control. Example: mode 3 sends five queries, then applies
     * CCENABLE_MODE_SB_CONNECTED.
     */
    override fun changeBPWMode(mode: Int) {
        if (mode == 0) {
            //不明
            mBPWcommandLogic!!.getSpeed()
            mBPWcommandLogic!!.getDirection()
            changeControlsEnabled( CCENABLE_MODE_BPW_ONLY )
        } else if ( ( mode <= 4 ) and  ( mode >= 1 ) ) {
            //CL通信開始
            mBPWcommandLogic!!.getSpeed()
            mBPWcommandLogic!!.getDirection()
            mBPWcommandLogic!!.getBias()
            mBPWcommandLogic!!.getMainVolume()
            mBPWcommandLogic!!.getSync()
            changeControlsEnabled( CCENABLE_MODE_SB_CONNECTED )
        }
    }

    /**
     * The previous RSSI reading, passed to checkRefreshRssiIcon. It is 0 until the first reading
     * arrives.
     */
    var LastReadRSSI = 0

    override fun changeRSSI(rssi: Int) {
        // A new RssiIconManager is built on each call. Only LastReadRSSI carries state from one
        // reading to the next.
        val mRSSI = RssiIconManager( context!! )
        // The icon is redrawn only when checkRefreshRssiIcon accepts the new reading against the
        // previous one. LastReadRSSI is updated either way, so each call compares with the reading
        // just before it.
        if ( mRSSI.checkRefreshRssiIcon(rssi, LastReadRSSI ) ) {
            activity!!.runOnUiThread {
                if (getView() != null)
                    getView()!!.findViewById<ImageView>(R.id.trainctrl001_imgRSSI).setImageBitmap(mRSSI.getRssiIcon(rssi, 0))
            }
        }
        LastReadRSSI = rssi
    }

    /**
     * Maps an EDM mode to the EDM button's caption and background: 0 gives
     * train_ctrl_edm_incompatible with the nouse drawable, 1 gives disable and 2 gives enable.
     * Other values leave the button untouched, and no mode changes whether it is enabled.
     */
    override fun changeEDMmode(mode: Int) {
        activity!!.runOnUiThread {
            if ( getView() != null ) {
                if ( mode == 0 ) {
                    getView()!!.findViewById<Button>(R.id.trainctrl001_EDMchangeButton).setText(R.string.train_ctrl_edm_incompatible)
                    getView()!!.findViewById<Button>(R.id.trainctrl001_EDMchangeButton).setBackgroundResource(R.drawable.trainctrl001_edm_button_nouse)
                } else if (mode == 1) {
                    getView()!!.findViewById<Button>(R.id.trainctrl001_EDMchangeButton).setText(R.string.train_ctrl_edm_disable)
                    getView()!!.findViewById<Button>(R.id.trainctrl001_EDMchangeButton).setBackgroundResource(R.drawable.trainctrl001_edm_button_disable)
                } else if ( mode == 2 ) {
                    getView()!!.findViewById<Button>(R.id.trainctrl001_EDMchangeButton).setText(R.string.train_ctrl_edm_enable)
                    getView()!!.findViewById<Button>(R.id.trainctrl001_EDMchangeButton).setBackgroundResource(R.drawable.trainctrl001_edm_button_enable)
                }
            }
        }
    }

    /**
     * The enableEDMfuncs value last applied to the EDM button; the timer compares against it to
     * detect a change. Starting at true means a first false reading disables the button on the
     * next timer pass.
     */
    var lastEnableEDMfuncs = true

    /**
     * Each Send/Get pair tracks one panel value. Get holds the latest value from the panel or the
     * device, and Send the last value written to the device. The timer sends only when they
     * differ, and the device callbacks set both to the reported value.
     */
    var LastSendVolumeValue = 0
    var LastSendBiasValue = 0
    var LastSendSyncValue = 0
    var LastGetVolumeValue = 0
    var LastGetBiasValue = 0
    var LastGetSyncValue = 0
    /**
     * The last slider value sent with setSpeed. It starts equal to the slider's initial 0, so
     * nothing is sent until the slider moves.
     */
    var LastSpdValue = 0
    /**
     * 0 after forward was chosen, 1 after backward. It only decides which direction button to lock
     * while the train is moving.
     */
    var LastDirectionValue = 0

    /**
     * Divides the parent's timer so that the body below runs on every second call.
     */
    var TrainControllerClockCounter: Int = 0

    override fun TrainControllerClockTimer() {
        super.TrainControllerClockTimer()
        // Example: the first call sets the counter to 1 and does nothing. The second sets it to 2,
        // runs the body and resets it to 0. Sampling therefore runs at half the rate of the
        // parent's timer.
        TrainControllerClockCounter++
        if (TrainControllerClockCounter >= 2) {
            TrainControllerClockCounter = 0
            // Reads the view without a null check, so this pass needs a created view.
            val currentSpdValue = getView()!!.findViewById<VerticalSeekBar>(R.id.trainctrl001_vertical_seekbar).getProgress()
            if (currentSpdValue != LastSpdValue) {
                LastSpdValue = currentSpdValue
                mBPWcommandLogic!!.setSpeed(currentSpdValue)
                // Integer percentage: 2048 gives 2048*100/4095 = 50, 4095 gives 100, and any value
                // below 41 gives 0.
                val print_data = (currentSpdValue * 100 / 4095).toString()
                getView()!!.findViewById<TextView>(R.id.trainctrl001_txtSpeedRatio).setText(getString(R.string.train_ctrl_speed_ratio, print_data))

                // While moving, the button for the opposite direction is disabled. Direction can
                // change only after the slider returns to 0, which re-enables both buttons.
                if (LastSpdValue == 0) {
                    getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton1).setEnabled(true)
                    getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton3).setEnabled(true)
                } else if (LastDirectionValue == 0) {
                    getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton3).setEnabled(false)
                } else if (LastDirectionValue == 1) {
                    getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton1).setEnabled(false)
                }
            }

            // Clamps to the start panel's 0..2047 range, then compares again. Example: if 2047 was
            // last sent and the panel reports 2100, the clamped 2047 equals LastSendBiasValue and
            // nothing is sent.
            if (LastGetBiasValue != LastSendBiasValue) {
                if (LastGetBiasValue < 0) LastGetBiasValue = 0
                if (LastGetBiasValue > 2047) LastGetBiasValue = 2047
                if (LastGetBiasValue != LastSendBiasValue) {
                    mBPWcommandLogic!!.setBias(LastGetBiasValue)
                    LastSendBiasValue = LastGetBiasValue
                }
            }
            // Same clamp-then-recheck as bias, for main volume in the range 0..255.
            if (LastGetVolumeValue != LastSendVolumeValue) {
                if (LastGetVolumeValue < 0) LastGetVolumeValue = 0
                if (LastGetVolumeValue > 255) LastGetVolumeValue = 255
                if (LastGetVolumeValue != LastSendVolumeValue) {
                    mBPWcommandLogic!!.setMainVolume(LastGetVolumeValue)
                    LastSendVolumeValue = LastGetVolumeValue
                }
            }
            // Same clamp-then-recheck, for sync in the range 0..3300.
            if (LastGetSyncValue != LastSendSyncValue) {
                if (LastGetSyncValue < 0) LastGetSyncValue = 0
                if (LastGetSyncValue > 3300) LastGetSyncValue = 3300
                if (LastGetSyncValue != LastSendSyncValue) {
                    mBPWcommandLogic!!.setSync(LastGetSyncValue)
                    LastSendSyncValue = LastGetSyncValue
                }
            }

            // Catches a firmware revision answer that arrives after changeControlsEnabled ran.
            // When enableEDMfuncs flips, the EDM button's enabled state follows on the UI thread
            // and the new value is remembered.
            if (lastEnableEDMfuncs != mBPWcommandLogic!!.enableEDMfuncs()) {
                activity!!.runOnUiThread {
                    if (mBPWcommandLogic!!.enableEDMfuncs()) {
                        getView()!!.findViewById<Button>(R.id.trainctrl001_EDMchangeButton).setEnabled(true)
                    } else {
                        getView()!!.findViewById<Button>(R.id.trainctrl001_EDMchangeButton).setEnabled(false)
                    }
                }
                lastEnableEDMfuncs = mBPWcommandLogic!!.enableEDMfuncs()
            }
        }
    }

    /**
     * Moves the slider by spdDelta, clamped to 0..4095. For example, 4000 with +200 gives 4095,
     * and 30 with -100 gives 0. The new value reaches the device only when the timer next samples
     * the slider.
     */
    override fun spdVolumeCtrl(spdDelta: Int) {
        super.spdVolumeCtrl(spdDelta)
        if (getView()!= null) {
            var bar = getView()!!.findViewById<VerticalSeekBar>(R.id.trainctrl001_vertical_seekbar)
            val currentSpdValue = bar.getProgress()
            if (currentSpdValue + spdDelta < 0) {
                getView()!!.findViewById<VerticalSeekBar>(R.id.trainctrl001_vertical_seekbar).setProgressAndThumb(0)
            } else if (currentSpdValue + spdDelta > 4095) {
                getView()!!.findViewById<VerticalSeekBar>(R.id.trainctrl001_vertical_seekbar).setProgressAndThumb(4095)
            } else {
                getView()!!.findViewById<VerticalSeekBar>(R.id.trainctrl001_vertical_seekbar).setProgressAndThumb(currentSpdValue + spdDelta)
            }

        }
    }

    /**
     * Shows an indefinite Snackbar that stays until its recovery action is tapped or it is
     * otherwise dismissed. The action calls recoveryShortCircuit. A view must exist.
     */
    override fun occurShortCircuit() {
        Snackbar.make(view!!, R.string.train_ctrl_shortcircuited, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.train_ctrl_shortcircuit_recovery, snackbar_sc_Listener).show()
    }

    val snackbar_sc_Listener = View.OnClickListener {
        mBPWcommandLogic!!.recoveryShortCircuit()
    }

    /**
     * Whistle 1 touch handling. A press selects whistle 0 and presses function 1, and the release
     * releases function 1. laststat keeps repeated down or up events from being sent twice.
     * Returning false lets the button's click, and so WhistleSelect1_onClickListener, still run.
     */
    val WhistleSelect1_onTouchListener = object : View.OnTouchListener {

        var laststat = false
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            if ( event!!.getAction() == MotionEvent.ACTION_DOWN ) {
                if ( ! laststat) {
                    laststat = true
                    if ( getView()!= null ) {
                        getView()?.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect2)?.setChecked(false)
                        getView()?.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect3)?.setChecked(false)
                    }
                    // setWhistle is sent before setFuncButton, so the selection reaches the device
                    // ahead of the press.
                    mBPWcommandLogic!!.setWhistle(0)
                    mBPWcommandLogic!!.setFuncButton(1,true,true)
                }
            } else if ( event.getAction() == MotionEvent.ACTION_UP ) {
                if ( laststat ) {
                    laststat = false
                    mBPWcommandLogic!!.setFuncButton(1,false)
                }
            }
            return false

        }

    }

    /**
     * Same as whistle 1, but selects whistle index 1 and clears buttons 1 and 3.
     */
    val WhistleSelect2_onTouchListener = object : View.OnTouchListener {

        var laststat = false
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            if ( event!!.getAction() == MotionEvent.ACTION_DOWN ) {
                if ( ! laststat ) {
                    laststat = true
                    if (getView () != null) {
                        getView()?.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect1)?.setChecked(false)
                        getView()?.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect3)?.setChecked(false)
                    }
                    mBPWcommandLogic!!.setWhistle(1)
                    mBPWcommandLogic!!.setFuncButton(1,true,true)
                }
            } else if ( event.getAction() == MotionEvent.ACTION_UP ) {
                if ( laststat ) {
                    laststat = false
                    mBPWcommandLogic!!.setFuncButton(1,false)
                }
            }
            return false

        }

    }

    /**
     * Same as whistle 1, but selects whistle index 2 and clears buttons 1 and 2.
     */
    val WhistleSelect3_onTouchListener = object : View.OnTouchListener {

        var laststat = false
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            if ( event!!.getAction() == MotionEvent.ACTION_DOWN ) {
                if ( ! laststat ) {
                    laststat = true
                    if (getView() != null) {
                        getView()?.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect1)?.setChecked(false)
                        getView()?.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect2)?.setChecked(false)
                    }
                    mBPWcommandLogic!!.setWhistle(2)
                    mBPWcommandLogic!!.setFuncButton(1,true,true)
                }
            } else if ( event.getAction() == MotionEvent.ACTION_UP ) {
                if ( laststat ) {
                    laststat = false
                    mBPWcommandLogic!!.setFuncButton(1,false)
                }
            }
            return false

        }

    }

    /**
     * A ToggleButton click flips its own state first. This listener forces it back to checked and
     * clears the others, so tapping the selected whistle again keeps it selected.
     */
    val WhistleSelect1_onClickListener = View.OnClickListener {
        if ( getView()!= null ) {
            getView()?.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect1)?.setChecked(true)
            getView()?.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect2)?.setChecked(false)
            getView()?.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect3)?.setChecked(false)
        }
    }

    val WhistleSelect2_onClickListener = View.OnClickListener {
        if ( getView()!= null ) {
            getView()?.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect1)?.setChecked(false)
            getView()?.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect2)?.setChecked(true)
            getView()?.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect3)?.setChecked(false)
        }
    }

    val WhistleSelect3_onClickListener = View.OnClickListener {
        if ( getView()!= null ) {
            getView()?.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect1)?.setChecked(false)
            getView()?.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect2)?.setChecked(false)
            getView()?.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect3)?.setChecked(true)
        }
    }

    /**
     * Stops the train on click. It shows the stop button checked, re-enables both directions, and
     * sends setSpeed(0) between setSBROMStatus_OFF and setSBROMStatus_ON. It then zeroes and locks
     * the slider and reapplies the user's EDM setting; a setting of -1 or any other value sends no
     * EDM command.
     */
    val EmergencyStop_onClickListener  = View.OnClickListener {
        if ( getView()!= null ) {
            getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton1).setChecked(false)
            getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton2).setChecked(true)
            getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton3).setChecked(false)
            getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton1).setEnabled(true)
            getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton3).setEnabled(true)
        }
        mBPWcommandLogic!!.setSBROMStatus_OFF()
        mBPWcommandLogic!!.setSpeed(0)
        mBPWcommandLogic!!.setSBROMStatus_ON()
        // Zeroing the slider makes the timer see 0 against a nonzero LastSpdValue, so it sends
        // setSpeed(0) again and re-enables both direction buttons. The slider stays disabled until
        // a direction is chosen.
        getView()!!.findViewById<VerticalSeekBar>(R.id.trainctrl001_vertical_seekbar).setProgress(0)
        getView()!!.findViewById<VerticalSeekBar>(R.id.trainctrl001_vertical_seekbar).setEnabled(false)

        val userEDMmode = getUserEdmConfig()
        if ( userEDMmode == 0 ) {
            //EDM無効
            mBPWcommandLogic!!.setSBEdmStatus_OFF()
        } else if ( userEDMmode == 1 ) {
            //EDM有効
            mBPWcommandLogic!!.setSBEdmStatus_ON()
        }
    }

    /**
     * Hold time in milliseconds, compared with the event's eventTime minus downTime.
     */
    val EmergencyTime = 300L
    /**
     * Set once the emergency stop has fired for the current press. Any event younger than
     * EmergencyTime clears it, including the ACTION_DOWN of the next press.
     */
    var EmergencyPushFlag  = false

    // 長押しが EmergencyTime を超えた時点で一度だけ非常停止する
    val EmergencyStop_onTouchListener = object : View.OnTouchListener {

        // Each event is measured from the moment of its press. Under 300 ms the flag is reset, and
        // over 300 ms the stop runs once. Exactly 300 ms matches neither branch. The stop fires on
        // the first move or release event past 300 ms, so a quick tap does nothing. Returning
        // false leaves normal button handling in place.
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            val diffTime = event!!.eventTime - event.downTime
            if ( diffTime < EmergencyTime ) {
                EmergencyPushFlag = false
            } else if ( diffTime > EmergencyTime ) {
                if ( ! EmergencyPushFlag ) {
                    if ( getView()!= null ) {
                        getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton1).setChecked(false)
                        getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton2).setChecked(true)
                        getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton3).setChecked(false)
                        getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton1).setEnabled(true)
                        getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton3).setEnabled(true)
                    }
                    // Same command order as the click handler: ROM status off, speed 0, ROM status
                    // on.
                    mBPWcommandLogic!!.setSBROMStatus_OFF()
                    mBPWcommandLogic!!.setSpeed(0)
                    mBPWcommandLogic!!.setSBROMStatus_ON()
                    getView()!!.findViewById<VerticalSeekBar>(R.id.trainctrl001_vertical_seekbar).setProgress(0)
                    getView()!!.findViewById<VerticalSeekBar>(R.id.trainctrl001_vertical_seekbar).setEnabled(false)

                    val userEDMmode = getUserEdmConfig()
                    if ( userEDMmode == 0 ) {
                        //EDM無効
                        mBPWcommandLogic!!.setSBEdmStatus_OFF()
                    } else if ( userEDMmode == 1 ) {
                        //EDM有効
                        mBPWcommandLogic!!.setSBEdmStatus_ON()
                    }

                    EmergencyPushFlag = true

                }
            }
            return false
        }
    }

    /**
     * Checks only forward and, while moving (LastSpdValue not 0), locks backward. It then sends
     * direction 0, records LastDirectionValue 0 and re-enables the slider. After any stop,
     * choosing a direction is what unlocks speed.
     */
    val Direction_Forward_onClickListener   = View.OnClickListener {
        if ( getView()!= null ) {
            getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton1).setChecked(true)
            getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton2).setChecked(false)
            getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton3).setChecked(false)
            if ( LastSpdValue != 0 )
                getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton3).setEnabled(false)
        }
        mBPWcommandLogic!!.setDirection(0)
        LastDirectionValue = 0
        getView()!!.findViewById<VerticalSeekBar>(R.id.trainctrl001_vertical_seekbar).setEnabled(true)
    }

    /**
     * Click form of the stop logic in DirectionStop_onTouchListener, without the hold time. It
     * only sends setSpeed(0), with no ROM status or EDM commands, and zeroes and locks the slider.
     */
    val Direction_Stop_onClickListener = View.OnClickListener {
        if ( getView()!= null ) {
            getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton1).setChecked(false)
            getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton2).setChecked(true)
            getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton3).setChecked(false)
            getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton1).setEnabled(true)
            getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton3).setEnabled(true)
        }
        mBPWcommandLogic!!.setSpeed(0)
        getView()!!.findViewById<VerticalSeekBar>(R.id.trainctrl001_vertical_seekbar).setProgress(0)
        getView()!!.findViewById<VerticalSeekBar>(R.id.trainctrl001_vertical_seekbar).setEnabled(false)
    }

    /**
     * Hold threshold in milliseconds for the stop button, half of EmergencyTime.
     */
    val stopTime = 150L
    var StopPushFlag   = false

    /**
     * Stop needs a hold longer than 150 ms and fires once per press. The flag resets the same way
     * as the emergency flag, and exactly 150 ms matches neither branch.
     */
    val DirectionStop_onTouchListener = object : View.OnTouchListener {

        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            val diffTime = event!!.eventTime - event.downTime
            if ( diffTime < stopTime ) {
                StopPushFlag = false
            } else if ( diffTime > stopTime) {
                if ( ! StopPushFlag ) {
                    if (getView() != null) {
                        getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton1).setChecked(false)
                        getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton2).setChecked(true)
                        getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton3).setChecked(false)
                        getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton1).setEnabled(true)
                        getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton3).setEnabled(true)
                    }
                    mBPWcommandLogic!!.setSpeed(0)
                    getView()!!.findViewById<VerticalSeekBar>(R.id.trainctrl001_vertical_seekbar).setProgress(0)
                    getView()!!.findViewById<VerticalSeekBar>(R.id.trainctrl001_vertical_seekbar).setEnabled(false)
                    StopPushFlag = true
                }
            }
            // Returning true consumes every event, so touching the stop ToggleButton neither
            // toggles nor clicks it. Its checked state comes only from code.
            return true
        }
    }



    /**
     * Mirror of forward: checks backward, locks forward while moving, sends direction 1, records
     * LastDirectionValue 1 and re-enables the slider.
     */
    val Direction_Backward_onClickListener  = View.OnClickListener {
        if ( getView()!= null ) {
            getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton1).setChecked(false)
            getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton2).setChecked(false)
            getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton3).setChecked(true)
            if ( LastSpdValue != 0 )
                getView()!!.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton1).setEnabled(false)
        }
        mBPWcommandLogic!!.setDirection(1)
        LastDirectionValue = 1
        getView()!!.findViewById<VerticalSeekBar>(R.id.trainctrl001_vertical_seekbar).setEnabled(true)
    }

    /**
     * A select of 0, 1 or 2 checks whistle 1, 2 or 3 and unchecks the other two.
     */
    val mWhistleCallback = object : WhistleCallback(this@TrainController_001_Fragment) {

        fun getWhistle(select: Int) {
            if ( getView()!= null ) {
                if (select == 0) {
                    getView()?.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect1)?.setChecked(true)
                    getView()?.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect2)?.setChecked(false)
                    getView()?.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect3)?.setChecked(false)
                } else {
                    // select 1 or 2 checks whistle 2 or 3. Any other value, such as 3 or -1,
                    // leaves all three unchecked.
                    getView()?.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect1)?.setChecked(false)
                    getView()?.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect2)?.setChecked(select == 1)
                    getView()?.findViewById<ToggleButton>(R.id.trainctrl001_whistleselect3)?.setChecked(select == 2)
                }
            }
        }
    }

    /**
     * Puts the reported speed on the slider through setProgressAndThumb, without clamping.
     */
    val mSpeedCallback = object : BPWcommandLogic.getSpeedCallback{
        override fun getSpeed( speed: Int ) {
            if ( getView()!= null ) getView()?.findViewById<VerticalSeekBar>(R.id.trainctrl001_vertical_seekbar)?.setProgressAndThumb(speed)
        }
    }

    /**
     * 0 checks forward, 1 backward and 2 stop. Each button is set on its own, so any other value
     * unchecks all three. LastDirectionValue is not updated here.
     */
    val mDirectionCallback = object : BPWcommandLogic.getDirectionCallback {
        override fun getDirection( direction: Int ) {
            if ( getView()!= null ) getView()?.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton1)?.setChecked( direction == 0 )
            if ( getView()!= null ) getView()?.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton3)?.setChecked( direction == 1 )
            if ( getView()!= null ) getView()?.findViewById<ToggleButton>(R.id.trainctrl001_directionbutton2)?.setChecked( direction == 2 )

        }
    }

    /**
     * Shows the reported bias on the start panel and sets both LastGetBiasValue and
     * LastSendBiasValue to it. The timer then treats the value as already sent and does not echo
     * it.
     */
    val mBiasCallback = object : BPWcommandLogic.getBiasCallback {
        override fun getBias( bias: Int ) {
            val mStartCfg = childFragmentManager.findFragmentById(R.id.trainctrl001_fg_startconfig) as TrainController_001_ConfigVolume
            mStartCfg.setVolumeValue( bias )
            LastGetBiasValue = bias
            LastSendBiasValue = bias
        }
    }

    /**
     * Same as bias, for main volume on the volume panel, so the reported volume is not sent back.
     */
    val mVolumeCallback = object : BPWcommandLogic.getMainVolumeCallback {
        override fun getMainVolume( volume: Int ) {
            val mVolumeCfg = childFragmentManager.findFragmentById(R.id.trainctrl001_fg_volumeconfig) as TrainController_001_ConfigVolume
            mVolumeCfg.setVolumeValue( volume )
            LastGetVolumeValue = volume
            LastSendVolumeValue = volume
        }
    }

    /**
     * Same as bias, for sync on the sync panel, so the reported sync value is not sent back.
     */
    val mSyncCallback = object : BPWcommandLogic.getSyncCallback{
        override fun getSync( sync: Int ) {
            val mSyncCfg = childFragmentManager.findFragmentById(R.id.trainctrl001_fg_syncconfig) as TrainController_001_ConfigVolume
            mSyncCfg.setVolumeValue( sync )
            LastGetSyncValue = sync
            LastSendSyncValue = sync
        }
    }

    /**
     * Plays trainctrl001_configview_on on the start panel and makes it visible.
     * changeControlsEnabled hides the panel again in its first two modes.
     */
    val mOnClickStartButton = View.OnClickListener {
        val ft1 = childFragmentManager.findFragmentById(R.id.trainctrl001_fg_startconfig)

        val inAnimation = AnimationUtils.loadAnimation(context, R.anim.trainctrl001_configview_on)

        ft1!!.view!!.startAnimation(inAnimation)
        ft1.view!!.visibility = View.VISIBLE
    }

    /**
     * Same reveal as the start button, for the volume panel.
     */
    val mOnClickVolumeButton = View.OnClickListener {
        val ft1 = childFragmentManager.findFragmentById(R.id.trainctrl001_fg_volumeconfig)

        val inAnimation = AnimationUtils.loadAnimation(context, R.anim.trainctrl001_configview_on)

        ft1!!.view!!.startAnimation(inAnimation)
        ft1.view!!.visibility = View.VISIBLE

    }

    /**
     * Same reveal as the start button, for the sync panel.
     */
    val mOnClickSyncButton = View.OnClickListener {
        val ft1 = childFragmentManager.findFragmentById(R.id.trainctrl001_fg_syncconfig)
        val inAnimation = AnimationUtils.loadAnimation(context, R.anim.trainctrl001_configview_on)

        ft1!!.view!!.startAnimation(inAnimation)
        ft1.view!!.visibility = View.VISIBLE
    }

    /**
     * Stores the start panel's value as pending bias. TrainControllerClockTimer clamps it to
     * 0..2047 and sends it if it differs from LastSendBiasValue.
     */
    val mStartChangeListener = object : TrainController_001_ConfigVolume.changeConfigVolumeCallback {
        override fun onChangeConfigVolume(value: Int) {
            LastGetBiasValue = value

        }
    }

    /**
     * Stores the pending main volume. The timer clamps it to 0..255 before comparing with
     * LastSendVolumeValue.
     */
    val mVolumeChangeListener = object : TrainController_001_ConfigVolume.changeConfigVolumeCallback {
        override fun onChangeConfigVolume(value: Int) {
            LastGetVolumeValue = value
        }
    }

    /**
     * Stores the pending sync value. The timer clamps it to 0..3300 before comparing with
     * LastSendSyncValue.
     */
    val mSyncChangeListener = object : TrainController_001_ConfigVolume.changeConfigVolumeCallback {
        override fun onChangeConfigVolume(value: Int) {
            LastGetSyncValue = value
        }
    }
}
