package com.branotra.smartcontrollerapp

//***************************************************************
// ヘルプメニュー用リストデータ構造
data class HelpMenuListItems(var icon_id : Int, var name : String)
