/*
 * A fragment holding a hidden settings panel with a vertical volume slider, a percentage caption
 * and two close buttons. Moving the slider clamps the progress to 0..volume_max_value, passes it
 * to the registered changeConfigVolumeCallback and redraws the caption in the format that
 * volumeCaptionShowMode selects. The host shows the panel, and the close buttons animate it out
 * and hide it again. The public setters reach widgets through view!!, so they may only be called
 * while the fragment's view exists. setVolumeMax should come before any value is shown, because it
 * sets the divisor used for clamping and for every caption.
 */
package com.branotra.smartcontrollerapp

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

class TrainController_001_ConfigVolume : android.support.v4.app.Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_parts_traincontroller_001_configvolume, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //  動作状況を初期化する
        view.setBackgroundColor(Color.WHITE)
        // The raised Z keeps the panel drawn above sibling views, and GONE keeps it hidden until
        // the host makes it visible.
        view.setTranslationZ(10.0f)
        view.setVisibility(View.GONE)

        //  ボタンにコールバック設定および名前設定を行う
        val closeButton1: Button = view.findViewById(R.id.configCloseButton)
        closeButton1.setOnClickListener(onClickCloseButton)
        val closeButton2: Button = view.findViewById(R.id.configCloseButton2)
        closeButton2.setOnClickListener(onClickCloseButton2)

        //  ボタンなどにフォント設定を行う
        val myTypeface = ApplicationClass.typeface_common
        // Both buttons and the caption share the one typeface held by ApplicationClass.
        view.findViewById<Button>(R.id.configCloseButton).setTypeface(myTypeface, Typeface.NORMAL)
        view.findViewById<Button>(R.id.configCloseButton2).setTypeface(myTypeface, Typeface.NORMAL)

        //  スライダにコールバック設定を行う
        val sliderObj: VerticalSeekBar = view.findViewById(R.id.configVerticalSeekBar)
        // The same listener object is set again in onResume.
        sliderObj.setOnSeekBarChangeListener(onChangeVerticalSeekBar)

        //  テキストビューにフォント設定を行う
        val volChangeObj: TextView = view.findViewById(R.id.configValueRatio)
        volChangeObj.setTypeface(myTypeface, Typeface.NORMAL)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        //  完全に動作開始したら改めてスライダコールバックを設定する
        val sliderObj: VerticalSeekBar = view!!.findViewById(R.id.configVerticalSeekBar)
        sliderObj.setOnSeekBarChangeListener(onChangeVerticalSeekBar)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * The close animation is started and the view is set to GONE in the same call, so nothing
     * waits for the animation to finish; onClickCloseButton2 does exactly the same.
     */
    val onClickCloseButton = View.OnClickListener {
        //  準備したアニメーションを転換開始する
        var viewanim = AnimationUtils.loadAnimation(context, R.anim.trainctrl001_configview_off)
        view!!.startAnimation(viewanim)
        //  ビュー部分を実際に非表示にする
        view!!.setVisibility(View.GONE)
    }

    val onClickCloseButton2: View.OnClickListener = View.OnClickListener {
        //  準備したアニメーションを転換開始する
        var viewanim = AnimationUtils.loadAnimation(context, R.anim.trainctrl001_configview_off)
        view!!.startAnimation(viewanim)
        //  ビュー部分を実際に非表示にする
        view!!.setVisibility(View.GONE)
    }

    /**
     * This is the divisor for every caption, so it must stay nonzero. The default of 1 keeps the
     * division valid before setVolumeMax is called, and a max of 0 would make the caption code
     * throw ArithmeticException.
     */
    var volume_max_value: Int = 1

    val onChangeVerticalSeekBar: SeekBar.OnSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onStartTrackingTouch(seekBar: SeekBar?) {

        }
        override fun onStopTrackingTouch(seekBar: SeekBar?) {

        }
        // All work here is gated on a registered callback: with none set, the slider still moves
        // but the caption is not redrawn.
        override fun onProgressChanged(seekbar: SeekBar?, progress: Int, fromUser: Boolean) {
            if(mChangeConfigVolumeCB != null){
                //  Progress値の確認を行う（不正な値が上位に行かないように確認する）
                var pg = progress
                // Clamping keeps the value sent upward within 0..volume_max_value, even if the
                // slider reports something outside that range.
                if(pg < 0){ pg = 0 }
                if(pg > volume_max_value){ pg = volume_max_value }

                //  Callback関数を使用して経過値を通知する
                mChangeConfigVolumeCB!!.onChangeConfigVolume(pg)

                //  経過値をテキスト表示する
                if(volumeCaptionShowMode == 0){
                    //  実際に表示するメッセージは単純なパーセント表示
                    val value = (pg * 100) / volume_max_value
                    // Integer percent of full scale, e.g. pg 40 with max 50 gives 4000 / 50 = 80.
                    val printData = value.toString()
                    val volDisp: TextView = view!!.findViewById(R.id.configValueRatio)
                    volDisp.setText(getString(R.string.train_ctrl_speed_ratio, printData))
                }else if(volumeCaptionShowMode == 1){
                    //  実際に表示するメッセージは単純な絶対値で表示する -50% を基準に単純に出力
                    val value = ((pg * 100) / volume_max_value) - 50
                    // The result counts tenths of a signed offset from the midpoint, e.g. pg 30
                    // with max 40 gives 75 - 50 = 25, shown as "2.5".
                    val printData = value.toString()
                    var printData2: String
                    // A single digit, including 0, gets "0." in front, so 5 becomes "0.5" and 0
                    // becomes "0.0".
                    if(printData.length == 1){          //  位の数は１が答えである可能性がある
                        printData2 = "0." + printData
                    } else if(printData.length == 2 && (printData.substring(0, 1) == "-") ){     // -1 の場合
                        // A minus sign plus one digit, e.g. -5, becomes "-0.5".
                        printData2 = "-0." + printData.substring(printData.length - 1, printData.length)
                    } else {
                        // Otherwise a point goes before the last digit, e.g. "-25" becomes "-2.5"
                        // and "40" becomes "4.0".
                        printData2 = printData.substring(0, printData.length -1)
                        printData2 += ("." + printData.substring(printData.length -1, printData.length))
                    }
                    val volDisp: TextView = view!!.findViewById(R.id.configValueRatio)
                    volDisp.setText(getString(R.string.train_ctrl_speed_ratio_2, printData2))
                }
            }
        }
    }

    /**
     * Null means slider moves are neither reported nor captioned; it is set and cleared only
     * through setChangeVolumeCallback and clearChangeVolumeCallback.
     */
    var mChangeConfigVolumeCB: changeConfigVolumeCallback? = null

    //***********************************************************************************************
    //  パブリックメソッドの定義
    //***********************************************************************************************
    var volumeCaptionShowMode: Int = 0             //  テキスト部分の表現は０＝全速に対するパーセント（80%など） １＝絶対値の増減で表記する

    /**
     * Mode 0 shows a percentage and mode 1 a signed offset; with any other value both caption
     * paths are skipped and the text stays as it was.
     */
    fun setCaptionMode(mode: Int){
        volumeCaptionShowMode = mode
    }

    /**
     * textColor is the id of a colour state list resource, and it colours the caption as well as
     * both buttons.
     */
    fun setButtonDrawable(drawableResCode: Int, textColor: Int){
        view!!.findViewById<Button>(R.id.configCloseButton).setBackground(getResources().getDrawable(drawableResCode))
        view!!.findViewById<Button>(R.id.configCloseButton).setTextColor(getResources().getColorStateList(textColor))
        view!!.findViewById<Button>(R.id.configCloseButton2).setBackground(getResources().getDrawable(drawableResCode))
        view!!.findViewById<Button>(R.id.configCloseButton2).setTextColor(getResources().getColorStateList(textColor))
        view!!.findViewById<TextView>(R.id.configValueRatio).setTextColor(getResources().getColorStateList(textColor))
    }

    /**
     * One ColorDrawable serves as the background of both the slider and the image behind it, so
     * they match the panel colour.
     */
    fun setControlBackgroundColor(color: Int){
        view!!.setBackgroundColor(color)
        //  ビューパーツに少しだけ工夫する
        val cd = ColorDrawable(color)
        view!!.findViewById<VerticalSeekBar>(R.id.configVerticalSeekBar).setBackground(cd)
        view!!.findViewById<ImageView>(R.id.configVerticalSeekBar_Back).setBackground(cd)
    }

    fun setButtonCaption(caption: String){
        view!!.findViewById<Button>(R.id.configCloseButton).setText(caption)
        view!!.findViewById<Button>(R.id.configCloseButton2).setText(caption)
    }

    fun setVolumeProgressBackground(resID: Int){
        view!!.findViewById<VerticalSeekBar>(R.id.configVerticalSeekBar).setProgressDrawable(getResources().getDrawable(resID))
    }

    /**
     * Progress is reset to 0 after the new max is set, so the slider never keeps a position from
     * the old scale. The stored max then drives clamping and captions.
     */
    fun setVolumeMax(max: Int){
        view!!.findViewById<VerticalSeekBar>(R.id.configVerticalSeekBar).setMax(max)
        view!!.findViewById<VerticalSeekBar>(R.id.configVerticalSeekBar).setProgress(0)
        volume_max_value = max
    }

    /**
     * Returns the slider's own progress directly, without the clamping the listener applies.
     */
    fun getVolumeValue(): Int{
        return view!!.findViewById<VerticalSeekBar>(R.id.configVerticalSeekBar).getProgress()
    }

    /**
     * Posting to the UI thread lets this be called from other threads. If the view has been
     * destroyed by the time the Runnable runs, nothing happens. value is not clamped here, and
     * this method does not call the callback itself.
     */
    fun setVolumeValue(value: Int){
        //  UI スレッド上で表示を更新する
        activity!!.runOnUiThread(Runnable {
            if(view != null) {
                view!!.findViewById<VerticalSeekBar>(R.id.configVerticalSeekBar).setProgressAndThumb(value)
                //  経過値をテキスト表示する
                if(volumeCaptionShowMode == 0) {
                    //  実際に表示するメッセージは単純なパーセント表示
                    val printData = ((value * 100) / volume_max_value).toString()
                    view!!.findViewById<TextView>(R.id.configValueRatio).setText(getString(R.string.train_ctrl_speed_ratio, printData))
                }else if(volumeCaptionShowMode == 1){
                    //  実際に表示するメッセージは単純な絶対値で表示する -50% を基準に単純に出力
                    val value = ((value * 100) / volume_max_value) - 50
                    // The local value shadows the parameter and holds the same tenths offset as in
                    // onProgressChanged; the string formatting below matches that code.
                    val printData = value.toString()
                    var printData2: String
                    if(printData.length == 1){          //  位の数は１が答えである可能性がある
                        printData2 = "0." + printData
                    } else if(printData.length == 2 && (printData.substring(0, 1) == "-") ){     // -1 の場合
                        printData2 = "-0." + printData.substring(printData.length - 1, printData.length)
                    } else {
                        printData2 = printData.substring(0, printData.length -1)
                        printData2 += ("." + printData.substring(printData.length -1, printData.length))
                    }
                    view!!.findViewById<TextView>(R.id.configValueRatio).setText(getString(R.string.train_ctrl_speed_ratio_2, printData2))
                }
            }
        })
    }

    /**
     * Only one callback is held, so a later registration replaces an earlier one.
     */
    fun setChangeVolumeCallback(callback: changeConfigVolumeCallback){
        mChangeConfigVolumeCB = callback
    }

    fun clearChangeVolumeCallback() {
        mChangeConfigVolumeCB = null
    }

    //***********************************************************************************************
    //  内部構造（クラスなど）定義
    //***********************************************************************************************
    interface changeConfigVolumeCallback {
        /**
         * Receives the progress already clamped to 0..volume_max_value.
         */
        fun onChangeConfigVolume(value: Int)
    }

    //***********************************************************************************************
    //  定数や変数の定義
    //***********************************************************************************************
    companion object {
        private const val LogTAG = "ConfigVolume"

        private const val DEBUG_MODE: Boolean = false
    }
}
