package com.branotra.smartcontrollerapp

//---------------------------------------------------------------
// 一般情報タブにより接続された Fragment への情報引き渡し用構造体
data class GeneralInfoTab_ConnectInfo(var type : String, var opt_addr : String, var opt_name : String)
