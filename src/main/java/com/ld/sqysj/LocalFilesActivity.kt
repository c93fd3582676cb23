/*
 * Lets the user pick any document with the system content picker, then passes it, with its display
 * name and the user id from app_prefs, to checkAndUpload. A missing id reads as 0, which that flow
 * refuses.
 */
package com.ld.sqysj

import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

/** 本地文件：选择一个本地文件，校验后上传到云盘，与网盘的上传同一流程。 */
class LocalFilesActivity : AppCompatActivity() {

    private val pickFile = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            checkAndUpload(getSharedPreferences("app_prefs", MODE_PRIVATE).getInt("user_id", 0), uri, displayName(uri))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_local_files)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_pick_file).setOnClickListener { pickFile.launch("*/*") }
    }
}
